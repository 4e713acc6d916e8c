package com.zebra.scannercontrol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/****************************************************************************************************************************
 Scanner class to hold the functionality of BLE interface.
 *****************************************************************************************************************************/
class BluetoothLEScanner extends Scanner{

    private final static int BARCODE_PROCESSED      		=   1;
    private final static int MULTI_PACKET_BARCODE_PROCESSED =   2;
    private final static int MULTI_PACKET_ACK 				=   3;
    private final static int BYTE_MAX       				=   255;

    private BluetoothGatt  mBluetoothGatt;
    private BluetoothGattCharacteristic  mOutCharacteristic;
    private BluetoothGattCharacteristic  mOutCharacteristicCredit;

    CountDownLatch signalCharacteristicWrite;
    private boolean ssiPlusSupport;
    private int connectionDirection;
    private boolean isSsiPlusSupport() {
        return ssiPlusSupport;
    }
    /*get the direction for connection (active, passive)*/
    int getConnectionDirection() {
        return connectionDirection;
    }
    /*set the direction for connection (active, passive)*/
    void setConnectionDirection(int _connectionDirection) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"setConnectionDirection to " + _connectionDirection);
        connectionDirection = _connectionDirection;
    }
    private static String TAG;

    private final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
    private final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();

    private final int STATUS_WAITING_TIMEOUT   =   8000;
    private final int RESPONSE_WAITING_TIMEOUT = 5000;

    // Process SSI Command/Response
    private static final byte ADF_ASCII         = 0x01;
    private static final byte ADF_PAUSE         = -0x40; // 0xC0;
    private int iCommandStatus;
    private static final int SSI_STATUS_TIMEOUT = -1;
    private static final int SSI_STATUS_SUCCESS = 1;
    private static final int SSI_STATUS_FAILED  = 0;
    private ByteArrayOutputStream decodeData;
    private ByteArrayOutputStream rawDecodeData;
    private ByteArrayOutputStream mgmtData;
    private byte[] previousDecodeData;

    private int multiPacketPayloadType;

    private int multiPacketDataCurrentLen;
    private int multiPacketDataTotalLen;
    private int lastPacketNumber;  	//-1 indicates no multi-packet session in progress
    private int barcodeType = 0 ; //for multi-packet
    BluetoothDevice hwDevice;
    private LEScannerHandler leScannerHandler;

    BluetoothLEScanner(Context context, BluetoothDevice _device ){
        super(context);
        TAG = getClass().getSimpleName();
        initDecodeDataBuffers();
        mgmtData = new ByteArrayOutputStream();
        lastPacketNumber = -1;
        multiPacketDataCurrentLen = 0;
        multiPacketDataTotalLen = 0;
        multiPacketPayloadType = 0;
        this.hwDevice = _device;
        this.leScannerHandler = new LEScannerHandler(this);
        this.signalCharacteristicWrite = new CountDownLatch(1);
    }

    private void initDecodeDataBuffers() {
        decodeData = new ByteArrayOutputStream();
        rawDecodeData = new ByteArrayOutputStream();
    }

    private static class LEScannerHandler extends Handler {
        BluetoothLEScanner bluetoothLEScanner;
        LEScannerHandler(BluetoothLEScanner _bluetoothLEScanner){
            this.bluetoothLEScanner = _bluetoothLEScanner;
        }
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BARCODE_PROCESSED:
                    int retryCount = 0;
                    bluetoothLEScanner.cmdAck();
                    bluetoothLEScanner.Sleep(500);
                    while(SSI_STATUS_SUCCESS !=  bluetoothLEScanner.cmdHostResult((byte) 1,false,false) && ++retryCount <=3){
                        bluetoothLEScanner.Sleep(1000);
                    }
                    break;

                case MULTI_PACKET_BARCODE_PROCESSED:
                    int count=0;
                    while(SSI_STATUS_SUCCESS !=  bluetoothLEScanner.cmdHostResult((byte) 1,false,false) && ++count <=3){
                        bluetoothLEScanner.Sleep(2000);
                    }
                    break;

                case MULTI_PACKET_ACK:
                    bluetoothLEScanner.cmdMPAck(msg.arg1);
                    break;
                default:
                    break;
            }
        }

    }

    private static class SSIDecodeData {
        static byte[] getDecodeData(Packet ssiPacket){

            byte[] decodeData = new byte[ssiPacket.getLength() - 4 - 1];

            char[] receivedData = ssiPacket.getData();
            for(int i = 1; i <= decodeData.length; i++){
                decodeData[i - 1] = (byte) receivedData[i];
            }
            return decodeData;
        }
        static int getDecodeDataType(Packet ssiPacket){
            return ssiPacket.getData()[0];
        }
    }
    public static class SSIDecodeDataPlus {
        public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData)
        {
            ByteArrayOutputStream extractedASCII = new ByteArrayOutputStream();
            byte[] data = rawData.toByteArray();
            for (int i=0 ; i< data.length ; ) {
                switch (data[i]) {
                    case BluetoothLEScanner.ADF_ASCII:
                        try {
                            int end = getBlockEnd(data, i);
                            extractedASCII.write(Arrays.copyOfRange(data, Math.min(i + 3, end), end));
                            i = end;
                        } catch (IOException e) {
                            e.printStackTrace();
                            i = data.length;
                        }
                        break;
                    case BluetoothLEScanner.ADF_PAUSE:
                        i = i + 2;
                        break;
                    default:
                        // Skip any other block without copying it
                        i = getBlockEnd(data, i);
                        break;
                }
            }
            return extractedASCII;
        }

        public static ByteArrayOutputStream getADFDataFromRawData(ByteArrayOutputStream adfData)
        {
            ByteArrayOutputStream extractedData = new ByteArrayOutputStream();
            byte[] data = adfData.toByteArray();

            for (int i=0 ; i< data.length ; ) {
                switch (data[i]) {
                    case BluetoothLEScanner.ADF_PAUSE:
                        i = i + 2;
                        break;
                    default:
                        try {
                            int end = getBlockEnd(data, i);
                            extractedData.write(Arrays.copyOfRange(data, Math.min(i + 3, end), end));
                            i = end;
                        } catch (IOException e) {
                            e.printStackTrace();
                            i = data.length;
                        }
                        break;
                }
            }
            return extractedData;
        }

        private static int getBlockEnd(byte[] data, int i) {
            if (i + 3 > data.length) {
                return data.length;
            }
            int length = BluetoothLEScanner.getInt(data[i + 1], data[i + 2]);
            return Math.min(i + 3 + length, data.length);
        }
        static byte[] getRawDecodeData(Packet ssiPacket){
            if(ssiPacket.getLength() > 8) {
                byte[] rawDecodeData = new byte[ssiPacket.getLength() - 4 - 1];

                char[] receivedData = ssiPacket.getData();
                for (int i = 0; i < rawDecodeData.length; i++) {
                    rawDecodeData[i] = (byte) receivedData[i + 1];
                }
                return rawDecodeData;
            }
            return null;
        }
        public static int getDecodeDataType(Packet ssiPacket){
            return ssiPacket.getData()[0];
        }
    }

    private static class SSIMultipacketDecodeData {
        static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber){
            byte[] decodeData = new byte[data_size];

            char[] receivedData = ssiPacket.getData();
            for(int i = 0; i < data_size; i++){
                if(packetNumber == 0){ // First packet
                    decodeData[i] = (byte) receivedData[i + 7];
                }else{
                    decodeData[i] = (byte) receivedData[i + 1];
                }
            }
            return decodeData;
        }
    }
    private static class SSIMultipacketDecodeDataPlus {
        public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
            byte[] decodeData = new byte[data_size];

            char[] receivedData = ssiPacket.getData();
            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) { // First packet
                    decodeData[i] = (byte) receivedData[i + 10];
                } else {
                    decodeData[i] = (byte) receivedData[i + 1];
                }
            }
            return decodeData;
        }
        static byte[] getRawDecodeData(Packet ssiPacket, int data_size, int packetNumber){
            if(packetNumber == 0){
                data_size +=3;
            }
            byte[] decodeData = new byte[data_size];

            char[] receivedData = ssiPacket.getData();
            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) { // First packet
                    decodeData[i] = (byte) receivedData[i + 7];
                } else {
                    decodeData[i] = (byte) receivedData[i + 1];
                }
            }
            return decodeData;
        }
    }

    @Override
    public void cleanUp() {

    }

    protected void readDataFromScanner(byte [] _buffer, int size){
        byte [] buffer = new byte[size-2];

        System.arraycopy(_buffer, 2, buffer, 0, size-2);

        size = size -2;
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "readDataFromScanner processing buffer ", DebugConfig.GetLogHexString(buffer));

        // Delta commands use a different format, so checking here
        if(size >= 2 && isDeltaCommand((char)(buffer[1] & 0xff))){
            processDeltaCommand(buffer,size);
        }else {
            Packet packet = null;
            int  byteVal;
            // Parser states: 0 length, 1 type, 2 source, 3 status, 4 data, 5 checksum MSB, 6 checksum LSB, 7 error
            int state = 0;
            for(int i = 0; i < size; i++){
                byteVal = buffer[i] & 0xff;
                switch (state){
                    case 0:
                        packet = new Packet();
                        packet.setLength((char)byteVal);

                        if(packet.getLength() >= 4 && packet.getLength() <= 255){
                            packet.setComputedChecksum(65536); // Init checksum value
                            packet.setComputedChecksum(packet.getComputedChecksum() - byteVal);

                            state = 1;
                        }else{
                            state = 7;
                            i--; // Reprocess same data byte
                        }
                        break;
                    case 1:
                        packet.setType((char)byteVal);
                        packet.setComputedChecksum(packet.getComputedChecksum() - byteVal);
                        state = 2;
                        break;
                    case 2:
                        packet.setSource((char)byteVal);
                        state = 3;
                        packet.setComputedChecksum(packet.getComputedChecksum() - byteVal);
                        break;
                    case 3:
                        packet.setStatus((char)byteVal);
                        packet.setComputedChecksum(packet.getComputedChecksum() - byteVal);

                        if(packet.getLength() == 4){
                            state = 5;
                        }else{
                            state = 4;
                        }
                        packet.setBytesReceived(4);
                        break;
                    case 4:
                        packet.getData()[packet.getBytesReceived() - 4] = (char)byteVal;
                        packet.setBytesReceived((packet.getBytesReceived() + 1));
                        packet.setComputedChecksum(packet.getComputedChecksum() - byteVal);

                        if(packet.getBytesReceived() == packet.getLength()){
                            state = 5;
                        }
                        break;
                    case 5:
                        packet.getData()[packet.getBytesReceived() - 4] = 0;
                        packet.setChecksum(byteVal << 8);
                        state = 6;
                        break;
                    case 6:
                        packet.setChecksum(packet.getChecksum() | byteVal);
                        // If checksum is valid then continue with the procedure.
                        if(packet.getChecksum() == packet.getComputedChecksum()){
                            processData(packet); // Process byte data
                        }
                        state = 0;

                        if(size > i+1) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
                        }
                        break;
                    case 7:
                        size = 0;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Processing delta commands by comparing with specific characters
     * @param buffer
     * @param size
     */
    private void processDeltaCommand(byte[] buffer, int size){
        Packet packet = new Packet();
        char opcode = (char) (buffer[1] & 0xff);

        switch (opcode){
            case 'p':
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_REQ");
                processSessionReq(packet);
                break;
            case 'r':
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_END");
                processLockEnd(packet);
                break;
            case '\u0093':
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SSI_PARAM_BARCODE");
                processParamBarcode(packet);
                break;
            default:
                break;
        }
    }

    private void processParamBarcode(Packet packet){
        ackParamBarcode();
    }

    private boolean isDeltaCommand(char opcode){
        switch (opcode){
            case 'p':
            case 'r':
            case '\u0093': return true;
        }
        return false;
    }

    private void processData(Packet packet){
        switch (packet.getType()){

            case ProtocolDefs.DECODE_DATA:
                processDecodeData(packet);
                break;

            case ProtocolDefs.SSI_SCANNER_INIT:
            case ProtocolDefs.CMD_ACK:  processAck();
                break;
            case ProtocolDefs.CMD_NAK:processNack();
                break;
            case ProtocolDefs.SSI_MULTIPACKET:
                processMultiPacketData(packet);
                break;
            case ProtocolDefs.SSI_MGMT_COMMAND:// Management response received
                processMgmtData(packet);
                break;
        }
    }

    private void processLockEnd(Packet packet){
        // Send Ack
        cmdAck();
    }

    private void processSessionReq(Packet packet){
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = 'q';
        SSIBuffer[2] = 0;

        SSIBuffer[0] = (char) (3 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[3] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[4] = (char) (-Checksum & 0xFF);
        try {
            writeData(String.valueOf(SSIBuffer, 0, 5).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void processMultiPacketData(Packet packet){
        int currentPacketNumber = packet.getData()[0];
        int data_size = 0;
        boolean valid = true;
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultiPacketData: Packet Number =  " + currentPacketNumber + " last packet number = " + lastPacketNumber);
        if (lastPacketNumber >= BYTE_MAX){
            // The packet number byte cannot go past 255, so keep counting from the last packet
            currentPacketNumber = lastPacketNumber +1;
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultiPacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
        }

        if(currentPacketNumber == 0){

            if(lastPacketNumber != -1)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultiPacketData session while previous is not terminated");
                clearDecodeDataBuffers();
            }


            lastPacketNumber = 0;
            multiPacketPayloadType = packet.getData()[1];
            multiPacketDataTotalLen = 0;
            multiPacketDataCurrentLen = 0;

            multiPacketDataTotalLen = (packet.getData()[2] << 24); // MSB
            multiPacketDataTotalLen |= packet.getData()[3] << 16;
            multiPacketDataTotalLen |= packet.getData()[4] << 8;
            multiPacketDataTotalLen |= packet.getData()[5]; // LSB


            // Get data size
             if((ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType) && isSsiPlusSupport()){
                data_size = packet.getLength() - 4 - 1 - 1 - 4 -3;
             }else {
                data_size = packet.getLength() - 4 - 1 - 1 - 4; //4 bytes for DataSize
             }


            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultiPacketData: First Packet Payload Type =  " + String.format("%02x", multiPacketPayloadType) + " Size =  " + multiPacketDataTotalLen);

        }else if(currentPacketNumber == lastPacketNumber+1){
            // Get data size
            data_size = packet.getLength() - 4 - 1;

            lastPacketNumber = currentPacketNumber; // update current packet number
        }else{
            valid = false; // Data is not in Sequence, Breaking loop
        }

        // If valid, now start processing
        if(valid){
            if(ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType)
            {
                try {
                    if(currentPacketNumber == 0){
                        barcodeType = packet.getData()[6]; //first byte after data size
                        data_size--; // 1 for data type
                    }
                    if(isSsiPlusSupport()) {
                        rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, data_size, currentPacketNumber));
                    }else {
                        rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, data_size, currentPacketNumber));
                    }

                    if(isSsiPlusSupport() && currentPacketNumber == 0){
                        multiPacketDataCurrentLen += (data_size + 3);
                    }else {
                        multiPacketDataCurrentLen += data_size;
                    }

                    Intent intent = new Intent();
                    Message msg = leScannerHandler.obtainMessage(MULTI_PACKET_ACK, intent);
                    msg.arg1=lastPacketNumber;
                    leScannerHandler.sendMessageDelayed(msg, 100);

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  " + data_size  + " Total Length = " + multiPacketDataTotalLen);

                    if(multiPacketDataCurrentLen >= multiPacketDataTotalLen){
                        byte []barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType );
                        barcodeEvent(barcodeData ,barcodeType);
                        intent = new Intent();
                        leScannerHandler.sendMessageDelayed(leScannerHandler.obtainMessage(MULTI_PACKET_BARCODE_PROCESSED,intent),4000);
                        clearDecodeDataBuffers();
                        lastPacketNumber = -1;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }else{
            // Data is not valid. Reject the out of sequence packet
            cmdNak((byte) 1);
        }
    }

    private int getInt(char val1, char val2){
        int length = val1 << 8; // MSB
        length |= val2; // LSB
        return length;
    }

    private static int getInt(byte val1, byte val2){
        int length = (val1 & 0xff) << 8; // MSB
        length |= (val2 & 0xff); // LSB
        return length;
    }

    private void processMgmtData(Packet packet){
        synchronized (WAIT_OBJECT_SSI_MGMT_RSP){
            byte[] managementResponse ;
            try {
                managementResponse = new byte[packet.getLength() - 4] ;

                char[] receivedData = packet.getData();

                for(int i = 0; i < managementResponse.length; i++){
                    managementResponse[i] =(byte)(receivedData[i]);
                }

                mgmtData.write(managementResponse);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.GetLogHexString(managementResponse));
            } catch (IOException e) {
                e.printStackTrace();
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_SSI_MGMT_RSP.notify();
        }
    }

    private void processDecodeData(Packet packet){

        boolean bIgnoreBarcode = false;
        // Partial decode data
        if((packet.getStatus() & 2) > 0){

            try {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
                if(isSsiPlusSupport()) {
                    byte[] rawDecodeDataArr = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if(rawDecodeDataArr != null) {
                        rawDecodeData.write(rawDecodeDataArr);
                    }
                }
                else
                    rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
            } catch (IOException e) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }
        }else{

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"ProtocolDefs.DECODE_DATA Final packet received");
            try {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
                if(isSsiPlusSupport()) {
                    byte[] rawDecodeDataArr = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if(rawDecodeDataArr != null) {
                        rawDecodeData.write(rawDecodeDataArr);
                    }
                }
                else
                    rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
            } catch (IOException e) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }
            // If the retransmit flag is on, then check previous barcode
            if((packet.getStatus() & 1) > 0){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"ProtocolDefs.DECODE_DATA retransmit");
                if(Arrays.equals(previousDecodeData, rawDecodeData.toByteArray())){
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
                    bIgnoreBarcode = true;
                }
            }
            if(!bIgnoreBarcode) {
                byte []barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
                int barcodeType = SSIDecodeData.getDecodeDataType(packet);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
                barcodeEvent(barcodeData ,barcodeType);
            }
            previousDecodeData = rawDecodeData.toByteArray();
            clearDecodeDataBuffers();
        }

        leScannerHandler.sendMessageDelayed(leScannerHandler.obtainMessage(BARCODE_PROCESSED,new Intent()),500);
    }


    private void clearDecodeDataBuffers() {
        decodeData.reset();
        rawDecodeData.reset();
    }

    private void processNack(){
        synchronized (WAIT_OBJECT_CMD_ACK_NACK){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
            iCommandStatus = SSI_STATUS_FAILED;
            WAIT_OBJECT_CMD_ACK_NACK.notify();
        }
    }

    private void processAck(){
        synchronized (WAIT_OBJECT_CMD_ACK_NACK){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_CMD_ACK_NACK.notify();
        }
    }

    boolean sendConnectionCredits(int credits) {
        try {

            // Credit count, low byte first
            char[] creditBasedConnectReq = new char[2];
            creditBasedConnectReq[0] = (char) (credits & 0xff);
            creditBasedConnectReq[1] = (char) (credits >> 8);
            boolean ret;

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"sendConnectionCredits: writeCharacteristic Data = " + DebugConfig.GetLogHexString(String.valueOf(creditBasedConnectReq, 0, 2).getBytes("ISO-8859-1")));
            ret = writeCharacteristic(mOutCharacteristicCredit, String.valueOf(creditBasedConnectReq, 0, 2).getBytes("ISO-8859-1"));
            if (ret) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"sendConnectionCredits:successful ");
                BluetoothLEManager.localCredits = 60;
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"sendConnectionCredits:failed ");
            }

            return ret;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    private int writeData(byte[] ssiCommand) {
        if (BluetoothLEManager.localCredits <= 30){

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData need some credits. Current credits =  " + BluetoothLEManager.localCredits);
            int requiredCredits = 60 - BluetoothLEManager.localCredits;
            sendConnectionCredits(requiredCredits);
        }

        // Prepend length
        byte [] leBuffer = new byte[ssiCommand.length + 2];
        int length = ssiCommand.length + 2;
        leBuffer[1] = (byte)((length >> 8) & 0xFF);
        leBuffer[0] = (byte)(length & 0xFF);

        System.arraycopy(ssiCommand, 0, leBuffer, 2, ssiCommand.length);

        if (leBuffer.length > 20){
            int numberOfPackets;
            int startPosition; // First position
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData length is " + leBuffer.length);
            numberOfPackets = (leBuffer.length / 20);
            if(0 != (leBuffer.length % 20)) {
                numberOfPackets = numberOfPackets + 1;
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData num of packets required is " + numberOfPackets);
            startPosition = 0;
            for (int i=0; i < numberOfPackets;++i) {

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData packet # "+ (i+1) + " started");

                byte [] pktPayload;

                if(i == 0) // first packet
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData Sending First Packet");
                    pktPayload = Arrays.copyOfRange(leBuffer,startPosition,startPosition+20);
                    Log.i(TAG,"writeData: Set characteristics UUID = "+ mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(pktPayload));
                    if(!writeCharacteristic(mOutCharacteristic,pktPayload)) return 0;
                    startPosition = startPosition + 20;
                }
                else if ((i+1) == numberOfPackets) // last packet
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData Sending Last Packet");
                    pktPayload = Arrays.copyOfRange(leBuffer, startPosition, leBuffer.length);
                    Log.i(TAG,"writeData: Set characteristics UUID = "+ mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(pktPayload));
                    if(!writeCharacteristic(mOutCharacteristic,pktPayload)) return 0;
                    startPosition = leBuffer.length;
                }
                else // intermediate packet
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"writeData Sending Intermediate Packet");
                    pktPayload = Arrays.copyOfRange(leBuffer, startPosition, startPosition + 20);
                    Log.i(TAG,"writeData: Set characteristics UUID = "+ mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(pktPayload));
                    if(!writeCharacteristic(mOutCharacteristic,pktPayload)) return 0;
                    startPosition = startPosition + 20;
                }
                if(startPosition >= leBuffer.length) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeData startPosition is " +  startPosition + " breaking loop");
                    break;
                }

            }
            return 1;
        }
        else{

            Log.i(TAG,"writeData: Set characteristics UUID = "+ mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(leBuffer));
            if(!writeCharacteristic(mOutCharacteristic,leBuffer)) return 0;
        }
        return 1;
    }

    boolean writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte [] pktPayload)
    {
        try
        {
            int tryCount = 0;
            boolean status = false;
            Log.i(TAG,"writeCharacteristic: started.");
            this.signalCharacteristicWrite = new CountDownLatch(1);
            bluetoothGattCharacteristic.setValue(pktPayload);
            while(tryCount++ <= 3){
                status  = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                if(status)
                    break;
            }
            if(status){
                Log.i(TAG,"writeCharacteristic: Write success. waiting.");
                if(this.signalCharacteristicWrite.await(5, TimeUnit.SECONDS)){
                    //completed
                    Log.i(TAG,"writeCharacteristic: waiting completed. Write successful. ");
                    return true;
                }
                else {
                    //timed out
                    Log.i(TAG,"writeCharacteristic: Timeout occurred");
                    return false;
                }
            }
            else{
                Log.i(TAG,"writeCharacteristic: Write Failed.");
                return false;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void setOutCharacteristic(BluetoothGattCharacteristic tmpOut) {
        mOutCharacteristic = tmpOut;
    }

    public void setOutCharacteristicCredit(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        mOutCharacteristicCredit = bluetoothGattCharacteristic;
    }

    public void setBTGatt(BluetoothGatt _mBluetoothGatt) {
        mBluetoothGatt = _mBluetoothGatt;
    }

    public BluetoothLEScanner initAsBTDevice(String serialNumber, String deviceName, String deviceModel, SDKHandler sdkHandler) {
        super.setScannerName(deviceName);
        super.setScannerHWSerialNumber(serialNumber);
        setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
        setTunnelAddress("1");
        setSdkHandler(sdkHandler);
        return this;
    }

    @Override
    DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket) {
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

        // First process accepted command

        switch (cmd.getOpcode()) {
            case 5:
            case 6:
                // SSI command
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(),true,false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode(cmd.getOpcode());
                }
                break;
            case 2020:
                if (SSI_STATUS_SUCCESS ==vibrationFeedback()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 6000:
                int action_code = Integer.parseInt((String) ((RSMAttribute) cmd.getParams().get(0)).getAttributeValue());
                if (action_code >= 42 && 48 >= action_code) {
                    switch (action_code) {
                        case 42:
                            if (SSI_STATUS_SUCCESS == ledOff('\u0001')) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 43:
                            if (SSI_STATUS_SUCCESS ==ledOn('\u0001')) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 45:
                            if (SSI_STATUS_SUCCESS ==ledOn('\u0004')) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 46:
                            if (SSI_STATUS_SUCCESS ==ledOff('\u0004')) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 47:
                            if (SSI_STATUS_SUCCESS ==ledOn('\u0002')) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 48:
                            if (SSI_STATUS_SUCCESS ==ledOff('\u0002')) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (action_code >= 0 && 26 >= action_code) {
                    if (SSI_STATUS_SUCCESS ==soundBeeper((char) action_code)) {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    }
                } else // Any other value is sent as an action attribute
                {
                    if (SSI_STATUS_SUCCESS ==setAction((byte) action_code)) {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                        mgmtData.reset();
                    }
                }
                break;
            case 2013:
                // SSI command
                if (SSI_STATUS_SUCCESS ==scanDisable()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2014:
                // SSI command
                if (SSI_STATUS_SUCCESS ==scanEnable()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2011:
                // SSI command
                if (SSI_STATUS_SUCCESS ==pullTrigger()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2012:
                // SSI command
                if (SSI_STATUS_SUCCESS ==releaseTrigger()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2002:
                // SSI command
                if (SSI_STATUS_SUCCESS ==aimOff()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2003:
                // SSI command
                if (SSI_STATUS_SUCCESS ==aimOn()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2:
                // SSI command
                byte[] mgmtPayload = cmd.getManagementPayload();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.GetLogHexString(mgmtPayload));

                if (SSI_STATUS_SUCCESS ==mgmtCommand(cmd.getManagementPayload(),true,false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 2);
                }
                break;
            case 1:
                // SSI command
                if (SSI_STATUS_SUCCESS ==mgmtCommand(cmd.getManagementPayload(),true,false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 1);
                }
                break;
            case 4:
                // SSI command
                if (SSI_STATUS_SUCCESS ==mgmtCommand(cmd.getManagementPayload(),true,false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 4);
                }
                break;
            case 100:
                // SSI command
                byte[] mgmtPayloadFlashRecord = cmd.getManagementPayload();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.GetLogHexString(mgmtPayloadFlashRecord));

                if (SSI_STATUS_SUCCESS ==mgmtCommand(cmd.getManagementPayload(),cmd.isWaitForResponse(),false,
                                cmd.getResponseWaitingTimeout())) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response " + DebugConfig.GetLogHexString(responsePacket.getResponseBuffer()));
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 100);
                }
                break;
            case 32:
                // SSI command
                if (SSI_STATUS_SUCCESS ==mgmtCommand(cmd.getManagementPayload(),true,false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 32);
                }
                break;
            case 101:
                // SSI command
                if (SSI_STATUS_SUCCESS ==mgmtCommand(cmd.getManagementPayload(),true,false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 101);
                }
                break;
            default:
                break;
        }
        return status;
    }

    @Override
    boolean isSsiPlusSupported() {
        return isSsiPlusSupport();
    }

    private int setAction(byte actionID){
        byte[] setAction = new byte[9];
        setAction[0] = 0;
        setAction[1] = 9;
        setAction[2] = 5;
        setAction[3] = 0;
        setAction[4] = 0x17;
        setAction[5] = 0x70;
        setAction[6] = 0x58;
        setAction[7] =actionID;
        setAction[8] = 0;

        return mgmtCommand(setAction,true,false);
    }

    private int vibrationFeedback(){
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00ca';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = 0;

        SSIBuffer[0] = (char) (5 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[6] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
                iCommandStatus = SSI_STATUS_SUCCESS;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus;
    }

    private int cmdHostResult(byte hostResult,boolean beepAfterTransmit,boolean ledAfterTransmit){
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 6;
        SSIBuffer[1] = '\u0096';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = (char) hostResult;
        SSIBuffer[5] = 0;
        if(beepAfterTransmit){
            SSIBuffer[5] |= 2;
        }

        if(ledAfterTransmit){
            SSIBuffer[5] |= 4;
        }
        // Data Packet completed now send it
        int Checksum = 0;
        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[6] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[7] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 8).getBytes("ISO-8859-1"))){

                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"cmdHostResult wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"cmdHostResult Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private void cmdAck(){
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00d0';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private int cmdMPAck(int number){
        char[] SSIBuffer = new char[257];

        SSIBuffer[0] = 4;
        SSIBuffer[1] = 't';
        SSIBuffer[2] =0 ;
        if(number > 0xff){
            number = number % 0x100;
        }
        SSIBuffer[3] = (char) number;
        int Checksum = 0;
        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                iCommandStatus = SSI_STATUS_SUCCESS;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus;
    }

    private int cmdNak(byte reason){
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00d1';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = (char) reason;

        SSIBuffer[0] = (char) (5 & 0xff);

        int Checksum = 0;
        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[6] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus;
    }

    private int mgmtCommand(byte[] mgmtPayload,boolean waitForResults, boolean waitForAck){
        int Checksum = 0;
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int commandLength = 4 + mgmtPayload.length;
        byte[] SSIBuffer = new byte[commandLength+2]; // + 2 For checksum

        SSIBuffer[0] = (byte)commandLength;
        SSIBuffer[1] = -128;
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        System.arraycopy(mgmtPayload, 0, SSIBuffer, 4, mgmtPayload.length);

        for (int i = 0; i < commandLength; i++ )
        {
            Checksum += (SSIBuffer[i] & 0xff); // Remove negative value
        }

        SSIBuffer[commandLength] = (byte) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[commandLength + 1] = (byte) (-Checksum & 0xFF);

        try {
            if(0 < writeData(SSIBuffer)){
                if(waitForAck) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(waitForResults){
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand command write successful. Wait for Results.");
                    synchronized (WAIT_OBJECT_SSI_MGMT_RSP){
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    iCommandStatus = SSI_STATUS_SUCCESS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand returning " + iCommandStatus);
        return iCommandStatus;
    }

    private int mgmtCommand(byte[] mgmtPayload,boolean waitForResults, boolean waitForAck,int timeout){
        int Checksum = 0;
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int commandLength = 4 + mgmtPayload.length;
        byte[] SSIBuffer = new byte[commandLength+2]; // + 2 For checksum

        SSIBuffer[0] = (byte)commandLength;
        SSIBuffer[1] = -128;
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        System.arraycopy(mgmtPayload, 0, SSIBuffer, 4, mgmtPayload.length);

        for (int i = 0; i < commandLength; i++ )
        {
            Checksum += (SSIBuffer[i] & 0xff); // Remove negative value
        }

        SSIBuffer[commandLength] = (byte) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[commandLength + 1] = (byte) (-Checksum & 0xFF);

        try {
            if(0 < writeData(SSIBuffer)){
                if(waitForAck) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(waitForResults){
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand command write successful. Wait for Results.");
                    synchronized (WAIT_OBJECT_SSI_MGMT_RSP){
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand wait " + timeout + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            if(mgmtData.size() > 0){
                                iCommandStatus = SSI_STATUS_SUCCESS;
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand no need to wait. We already got data.");
                            }else {
                                WAIT_OBJECT_SSI_MGMT_RSP.wait(timeout);
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    iCommandStatus = SSI_STATUS_SUCCESS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"mgmtCommand returning " + iCommandStatus);
        return iCommandStatus;
    }
    private int ledOn(char ledCode)
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e7';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = ledCode;

        SSIBuffer[0] = (char) (5 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[6] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
                iCommandStatus = SSI_STATUS_SUCCESS;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus;
    }
    private int ledOff(char ledCode)
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e8';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = ledCode;

        SSIBuffer[0] = (char) (5 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[6] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
                iCommandStatus = SSI_STATUS_SUCCESS;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int ackParamBarcode()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e6';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = 1;

        SSIBuffer[0] = (char) (5 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[6] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int soundBeeper(char beepCode){
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e6';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = beepCode;

        SSIBuffer[0] = (char) (5 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[6] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"soundBeeper command write successful. Wait for Status.");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int scanEnable()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e9';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 8;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"scanEnable command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"scanEnable Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int scanDisable()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00ea';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 8;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"scanDisable command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"scanDisable Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private int aimOff()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00c4';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"aimOff command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"aimOff Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int aimOn()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00c5';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"aimOn command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"aimOn Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int pullTrigger()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e4';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"pullTrigger command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"pullTrigger Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }
    private int releaseTrigger()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u00e5';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;

        SSIBuffer[0] = (char) (4 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"releaseTrigger command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"releaseTrigger Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    public void setBTSupervisionTimeout(){
        ArrayList<RSMAttribute> attributesToSet =  new ArrayList<RSMAttribute>();
        attributesToSet.add(new RSMAttribute(1698,'W', 8000, (byte) 0));
        CommandPacket cmd = new CommandPacket((short) 5,attributesToSet);
        setStoreAttributes(cmd);
    }

    public int sendHostInit()
    {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        int Checksum = 0;
        char[] SSIBuffer = new char[257];
        SSIBuffer[0] = 0 << 8;
        SSIBuffer[1] = '\u0090';
        SSIBuffer[2] = 4; // Mdata = 4
        SSIBuffer[3] = 0;
        SSIBuffer[4] = 0;
        SSIBuffer[5] = 0x02;
        SSIBuffer[6] = 0;
        SSIBuffer[7] = 0x05;

        SSIBuffer[0] = (char) (8 & 0xff);

        for (int i = 0; i < SSIBuffer[0]; i++ )
        {
            Checksum += SSIBuffer[i];
        }
        SSIBuffer[8] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[9] = (char) (-Checksum & 0xFF);

        try {
            if(0 < writeData(String.valueOf(SSIBuffer, 0, 10).getBytes("ISO-8859-1"))){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"sendHostInit command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK){
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG ,"sendHostInit Waiting completed");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private void Sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setSsiPlusSupport(boolean ssiPlusSupport) {
        this.ssiPlusSupport = ssiPlusSupport;
    }
}
