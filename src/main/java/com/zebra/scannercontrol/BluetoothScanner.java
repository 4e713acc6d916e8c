package com.zebra.scannercontrol;

import android.content.Context;
import android.util.Log;

import com.zebra.scannercontrol.fipssupport.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 *
 * This class is for BluetoothScanner for the SDK
 *
 */
 
 class BluetoothScanner extends Scanner{

	private static String TAG;
	private boolean ssiPlusSupport;
	public boolean isSsiPlusSupport() {
		return ssiPlusSupport;
	}

	// Bluetooth - Connection direction
	private int connectionDirection;

	int getConnectionDirection() {
		return connectionDirection;
	}

	void setConnectionDirection(int _connectionDirection) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setConnectionDirection to " + _connectionDirection);
		connectionDirection = _connectionDirection;
	}
	
	/**
	 * Static, so every instance writes to whichever stream was set last. It must be set through
	 * setOutStream before any command is sent.
	 */
	private static OutputStream mOutStream;
	private static OutputStream mBulkOutStream;
	
	/**
	 * Takes values 0 to 7 in readDataFromScanner: length, opcode, source, status, data, checksum
	 * high, checksum low, discard.
	 */
	private int packetState;
	
	/**************************************************************
	 * SSI command / response synchronisation
	 *************************************************************/
	private final static Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
	private final static Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	
	private final int STATUS_WAITING_TIMEOUT = 8000; // 8 seconds
	private final int RESPONSE_WAITING_TIMEOUT = 5000; // 5 seconds
	
	/**************************************************************
	 * ADF block markers
	 *************************************************************/
	private static final byte ADF_ASCII  = 0x01; 
	private static final byte ADF_PAUSE  = (byte)0xC0;
	
	/**************************************************************
	 * SSI reply ACK/NACK handling
	 *************************************************************/
	/**
	 * One result slot shared by every command and every instance. It is set to SSI_STATUS_TIMEOUT
	 * before a command is written and then overwritten by the ACK, NAK or management-response
	 * handlers. Commands return whatever it holds when their wait ends.
	 */
	private static int iCommandStatus;

	final static int SSI_STATUS_TIMEOUT = -1;
	final static int SSI_STATUS_SUCCESS = 1;
	final static int SSI_STATUS_FAILED  = 0;	
	final static int BYTE_MAX 			= 255;
	final static int IMAGE_PREAMBLE_SIZE= 10;
	final static char IMAGE_TYPE_JPEG   = 0x31;
	final static char IMAGE_TYPE_BMP    = 0x33;
	final static char IMAGE_TYPE_TIFF   = 0x34;
	final static int DECODE_MODE 	    = 0;
	final static int IMAGE_MODE 		= 1;
	final static int VIDEO_MODE	        = 2;
	final static int OUTPUT_DATA_BUNDLE_SIZE = 10;
	final static int SSI_PACKET_SIZE    = 240;
	
	private static final byte CRYPTO_SUBOPCODE_RSP       = 0x00;
	private static final byte CRYPTO_SUBOPCODE_KEY       = 0x01;
	private static final byte CRYPTO_AES_KEY             = 0x02;
	private static final byte CRYPTO_SHARED_KEY          = 0x03;
	private static final byte CRYPTO_ACK                 = 0x00;
	private static final byte CRYPTO_NAK                 = 0x01;

		/**
		 * Set when a bulk pause frame arrives, and polled every 10 ms by the write paths.
		 */
		static volatile boolean bulkMsgReceived;
	
	private static final int wrapperKeySize = 40;
	private static final int initializationVectorSize = 16;
	private static ByteArrayOutputStream decodeData;
	private static int decodeDataLength;
	private static ByteArrayOutputStream rawDecodeData;
	private static ByteArrayOutputStream mgmtData;
	private static byte[] previousDecodeData;
	private static ByteArrayOutputStream imageData;
	/**
	 * Holds -1 until segment 0 of a multipacket session arrives, and afterwards the number of the
	 * last accepted segment.
	 */
	private int lastPacketNumber; 
	private int multiPacketDataTotalLen;
	private int multiPacketDataCurrentLen;
	private int multiPacketPayloadType;
	private int barcodeType=0;
	private char imageType = IMAGE_TYPE_JPEG;
	private int bundleOfDataPacketPointer = 0;
	private byte [] commandBundle;
	private int nextPacketSize = 0;
	private int totalReceived = 0;
	private int available = 0;
	private Crypto crypto = new Crypto(256);

	// SSI - Packet State Machine
	/**
	 * Splits a received buffer into SSI frames. Each frame is a length byte (4 to 255, counting
	 * header and data but not the checksum), then opcode, source, status, data and a two-byte
	 * checksum. Frames whose checksum matches go to processData.
	 * Parses one read buffer as a run of back-to-back frames. Parsing restarts in state 0 on every
	 * call, so the first byte of each buffer is always taken as a length byte. A frame with a bad
	 * checksum is dropped without a reply, and parsing goes on with the next frame.
	 */
	protected void readDataFromScanner(byte[] newData ,int iDataLength)
  {
		//CHECK FOR SESISON_LOCK_* DATA
		// A buffer whose second byte is a delta opcode ('p', 'r' or 0x93) is handled as one delta
		// command and is never parsed as SSI frames.
		if(iDataLength >= 2 && isDeltaCommand((char) (newData[1] & 0xFF))) {
			processDeltaCommand(newData, iDataLength);
			return;
		}
		Packet packet = null;
		packetState = 0;
    // Each call starts at a length byte with packetState 0. Parse state is not carried between
    // calls, so a call must hold whole frames.
    for (int i = 0; i < iDataLength; i++) {
        char newChar = (char) (newData[i] & 0xFF );
        switch (packetState) {
            case 0: // get length
                // Packet Format = Length - 1 , byte; Type - 1 , byte; Source ID - 1
                // , byte; Status - 1 , byte; Payload - 0..255, n bytes; Checksum -
                // 2, bytes
                packet = new Packet();
                packet.setLength(newChar);
                if (packet.getLength() >= 4 && packet.getLength() <= 255) {
                    // The checksum is 65536 minus the sum of the length, opcode, source, status
                    // and data bytes. For an ACK of 04 D0 04 00 the sum is 4 + 208 + 4 + 0 = 216,
                    // giving 65320 = 0xFF28, so the frame must end FF 28.
                    packet.setComputedChecksum(65536);
                    packet.setComputedChecksum(packet.getComputedChecksum() - newChar);
                    packetState = 1;
                } else if (packet.getLength() >= 2 && iDataLength > i+1 && isDeltaCommand((char) (newData[i + 1] & 0xFF))) {
									// A length of 2 or 3 followed by a delta opcode marks an
									// embedded delta command. It is copied with two bytes beyond
									// the stated length, and copyOfRange pads with zeros if that
									// runs past the end of newData.
									byte[] copied = Arrays.copyOfRange(newData, i, i+packet.getLength()+2);
									processDeltaCommand(copied, copied.length);
									i += packet.getLength() + 1;
									packetState = 0;
								} else {
                    // Any other length makes the rest of the buffer unparseable. The i-- lets
                    // state 7 see this byte again, and state 7 ends the loop.
                    packetState = 7;
                    i--;
                }
                break;
            case 1: // get type
                packet.setType(newChar);
                packet.setComputedChecksum(packet.getComputedChecksum() - newChar);
                packetState = 2;
                break;
            case 2: // get Source
                packet.setSource(newChar);
                packetState = 3;
                packet.setComputedChecksum(packet.getComputedChecksum() - newChar);
                break;
            case 3: // get Status
                // This is the status byte.. 
                packet.setStatus(newChar);
                packet.setComputedChecksum(packet.getComputedChecksum() - newChar);
                // A length of 4 means no data bytes, so parsing goes straight to the checksum.
                if (packet.getLength() == 4) {
                    packetState = 5;
                } else {
                    packetState = 4;
                }
                // Counts the four header bytes already read. Data bytes therefore land at
                // data[bytesReceived - 4], and the frame ends when bytesReceived equals the
                // length.
                packet.setBytesReceived(4);
                break;
            case 4: // get data
                packet.getData()[packet.getBytesReceived() - 4] = newChar;
                packet.setBytesReceived(packet.getBytesReceived() + 1);
                packet.setComputedChecksum(packet.getComputedChecksum() - newChar);
                if (packet.getBytesReceived() == packet.getLength()) {
                    packetState = 5;
                }
                break;
            case 5: // get Upper Checksum
                // This byte is the checksum high byte; the data is first terminated with 0 at
                // index length - 4.
                packet.getData()[packet.getBytesReceived() - 4] = 0;
                packet.setChecksum(newChar << 8);
                packetState = 6;
                break;
            case 6: // get Lower Checksum
                packet.setChecksum(packet.getChecksum() | newChar);
                // A frame whose checksum does not match is dropped silently, and nothing is sent
                // back to the scanner.
                if (packet.getChecksum() == packet.getComputedChecksum()) {
                    //We have a valid, checked packet.
                    processData(packet);
                }
                // If more bytes follow, a new frame starts at the next byte. Otherwise the loop
                // ends with this frame.
                if (iDataLength > i + 1) {
										DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
                    packetState = 0;
                }
                break;
            case 7: // clear pending dummy chars
                //discard
                // Skips the rest of the buffer once a bad length is seen.
                i = iDataLength;
                break;
        }
    }

	}

	/**
	 * Dispatches on the opcode at bytes[1]. The handlers get an empty Packet and only send a
	 * reply; the rest of bytes is not read.
	 * This method will cater Codes from SESISON_LOCK_* 
	 * and generate the response as expected
	 */
	private void processDeltaCommand(byte[] bytes, int length) {
		Packet packet = new Packet();

		char opcode = (char) (bytes[1] & 0xFF);
		switch (opcode) {
			case 'p':
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processDeltaCommand SESSION_LOCK_REQ");
				processSessionReq(packet);
				break;
			case 'r':
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processDeltaCommand SESSION_LOCK_END");
				processLockEnd(packet);
				break;
			case ProtocolDefs.SSI_PARAM_BARCODE:
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processDeltaCommand SSI_PARAM_BARCODE");
				processParamBarcode(packet);
				break;
		}
	}

	private void processParamBarcode(Packet packet) {
		ackParamBarcode();
	}

	/**
	 * Must list the same opcodes as processDeltaCommand.
	 */
	private boolean isDeltaCommand(char opcode) {
		switch (opcode) {
			case 'p': return true;
			case 'r': return true;
			case ProtocolDefs.SSI_PARAM_BARCODE: return true;
			default: return false;

		}
	}

	/**
	 * Dispatches a checksum-verified frame by opcode. ACK, NAK and the scanner init frame wake the
	 * thread waiting on WAIT_OBJECT_CMD_ACK_NACK. Unknown opcodes are only logged.
	 */
	private void processData(Packet packet) 
	{			
		switch (packet.getType()) {
		case ProtocolDefs.SSI_SCANNER_INIT:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData SSI_SCANNER_INIT");
			// The init reply releases a sendHostInit waiter before the queue size is read.
			processAck(); 
			checkFasterFirmwareUpdateSupport(packet);
			break;
		case ProtocolDefs.CMD_ACK:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData CMD_ACK");
			processAck();
			break;
		case ProtocolDefs.CMD_NAK:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData CMD_NAK");
			processNack();
			break;			
		case ProtocolDefs.SSI_MGMT_COMMAND:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData SSI_MGMT_COMMAND");
			processMgmtData(packet);
			break;
		case ProtocolDefs.IMAGER_MODE:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData IMAGER_MODE");
			processImagerMode(packet);
			break;
		case 121:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData SSI_BT_BULK_PAUSE");
			// The bulk pause frame carries two big-endian 4-byte counters: bytes the scanner has
			// received (data 0 to 3) and bytes it can still take (data 4 to 7). Setting
			// bulkMsgReceived releases the polling loops in the two write methods.
			totalReceived =calculateTotalReceivedDataOverBTBulk(packet);
			available = calculateAvailableDataOverBTBulk(packet);
			bulkMsgReceived = true;
			break;
		case ProtocolDefs.DECODE_DATA:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData DECODE_DATA");
			processDecodeData(packet);
			break;	
		case ProtocolDefs.SSI_MULTIPACKET:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData SSI_MULTIPACKET");
			processMultipacketData(packet);
			break;
		case 101:
		{
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData crypto packet data");
			// Only a key message sets the ACK/NAK waiter's status: success when the key was
			// accepted, failure otherwise. Other crypto messages wake no one.
			boolean result = processCryptoMsg(packet);
			char[] receivedData = packet.getData();
			if((byte) receivedData[0] == CRYPTO_SUBOPCODE_KEY)
			{
				if(result)
				{
					processAck();
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData Crypto Ack");
				}
				else
				{
					processNack();
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData Crypto Nak");
				}
			}
		}
			break;
		default:

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"Error: processData default case reached.");
		}
	}
	private int calculateTotalReceivedDataOverBTBulk(Packet packet) {
		int startPositionOfCopy = 0;
		int dataSectionSizeOfpacket = 4;
		int indexTotalReceived = dataSectionSizeOfpacket -4;
		byte[]  data = new byte[dataSectionSizeOfpacket];
		char[] dataArray = packet.getData();
		byte[]  bytes  = toBytes(dataArray);
		System.arraycopy(bytes, indexTotalReceived, data, startPositionOfCopy, dataSectionSizeOfpacket);
		return convertToInt(data);
	}

	/**
	 * Reads the available counter from data bytes 4 to 7.
	 */
	private int calculateAvailableDataOverBTBulk(Packet packet) {
		int ssiResponsePacketSize = 8;
		int dataSectionSizeOfpacket = 4;
		int availableIndex = ssiResponsePacketSize -4;
		byte[]  data = new byte[dataSectionSizeOfpacket];

		char[] dataArray = packet.getData();
		byte[]  bytes  = toBytes(dataArray);
		System.arraycopy(bytes, availableIndex, data, 0, dataSectionSizeOfpacket);
		return convertToInt(data);
	}

	/**
	 * Keeps the low 8 bits of each char, which is the whole value since the parser stores bytes as
	 * 0 to 255.
	 */
	private byte[] toBytes(char[] dataArray) {
		byte[]  bytes  = new byte[dataArray.length];
		for(int index = 0;index<dataArray.length;index++) {
			bytes[index] = (byte) (0xff & dataArray[index]);
		}
		return bytes;
	}
	/**
	 * Big-endian: 00 00 01 2C gives 300. A first byte of 0x80 or more gives a negative int.
	 */
	private int convertToInt(byte[] buf) {
		int value=0;
		value +=	(buf[0]&0xFF)<<24;
		value +=	(buf[1]&0xFF)<<16;
		value +=	(buf[2]&0xFF)<<8;
		value +=	(buf[3]&0xFF);
		return value;
	}

	/**
	 * Returns the credit still open at the scanner: its last reported free space minus bytes sent
	 * but not yet reported as received. Example: available 1000, totalSent 5000 and totalReceived
	 * 4600 give 1000 - 400 = 600.
	 */
	public int getBulkInfo(int totalSent) {
		return available - (totalSent - totalReceived);
	}
	/**
	 * Reads the queue size from data index 36 of the init reply. A shorter data array or a zero
	 * value turns faster firmware update off. The %04x format and hex parse give back the char's
	 * own value.
	 */
	private void checkFasterFirmwareUpdateSupport(Packet packet){
		int index = 36;
		int fastFirmwareQueueSize =0;
		if(packet.getData().length > index) {
			String queueSizeInHex;
			char queueSizeInChar;
			queueSizeInChar = Array.getChar(packet.getData(), index);
			queueSizeInHex = String.format("%04x", (int) queueSizeInChar);
			fastFirmwareQueueSize = Integer.parseInt(queueSizeInHex, 16);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Faster Firmware Update queue size: " + fastFirmwareQueueSize);
		}
		if(0 != fastFirmwareQueueSize) {
			FASTER_FIRMWARE_SUPPORTED = true;
		} else {
			FASTER_FIRMWARE_SUPPORTED = false;
		}
		// The scanner starts with its whole queue free, so writes go out until bulk data is pending.
		hostCapacity = canSendToHost = fastFirmwareQueueSize;
		// Cleared on every init reply, whatever the queue size.
		FASTER_FIRMWARE_THREAD_STARTED = false;
	}
	
    
    /**
     * Every mode, including values outside the three constants, gets the same ACK.
     */
    private void processImagerMode(Packet packet)
    {
    	int mode = packet.getData()[0];
    	
    	switch(mode)
    	{
    	case DECODE_MODE:
    	case IMAGE_MODE:
    	case VIDEO_MODE:
    	default:
    		cmdAck();
    	}
    	
    }
	
    
    private void processLockEnd(Packet packet)
    {
		cmdAck();

	}
    
    /**
     * Replies to a session request with opcode 'q' and no data. Length 3 gives a sum of 3 + 0x71 +
     * 0 = 116, so the frame is 03 71 00 FF 8C.
     */
    private void processSessionReq(Packet packet)
    {
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = 'q'; //op code
		SSIBuffer[2] = 0; // src
		// The checksum loop sums SSIBuffer[0] bytes, so the length must be in place first.
		SSIBuffer[0] = 0x03;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[3] = (char)(((-Checksum)>>8)&0x00FF);
		SSIBuffer[4] =(char)((-Checksum)&0x00FF);
		try {
			// Each char is 0 to 255, and ISO-8859-1 maps each such char to exactly one byte of the
			// same value.
			String lDataStr = String.valueOf(SSIBuffer, 0, 5);
			writeData(lDataStr.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Reassembles a multipacket transfer, where data[0] is the sequence number. Packet 0 also
	 * carries the payload type in data[1] and a big-endian total length in data[2] to data[5].
	 * Each later packet must follow lastPacketNumber by exactly one.
	 * Each packet is acknowledged; when all data is received the
	 * barcode or image event is raised.
	 */
	private void processMultipacketData(Packet packet)
	{		
		// In a multipacket segment, data[0] is the packet number. Segment 0 adds the payload type
		// at data[1] and a big-endian total length at data[2..5].
		int currentPacketNumber = packet.getData()[0];
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: Packet Number =  " + currentPacketNumber + " last packet number = " + lastPacketNumber);
		
		int data_size;
		//The packet number field is one byte; beyond 255 packets keep counting from the last packet number.
		if(lastPacketNumber >= 255)
		{
			// Once lastPacketNumber reaches 255 the received number is ignored. A packet 0 is then
			// taken as the next in sequence until the session completes and lastPacketNumber
			// returns to -1.
			currentPacketNumber = lastPacketNumber + 1;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
		}
		
		if(currentPacketNumber == 0)
		{

			//Clean the buffers if a new session comes while old session is not terminated normally. 
			if(lastPacketNumber != -1)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");

				clearDecodeDataBuffers(); 
			}

			lastPacketNumber = 0;
			multiPacketPayloadType = packet.getData()[1];
			multiPacketDataTotalLen = 0;
			multiPacketDataCurrentLen = 0;
			// Big-endian total length. Example: 00 00 01 2C gives 300.
			multiPacketDataTotalLen = (packet.getData()[2] << 24);
			multiPacketDataTotalLen |= (packet.getData()[3] << 16);
			multiPacketDataTotalLen |= (packet.getData()[4] << 8);
			multiPacketDataTotalLen |= (packet.getData()[5]);

			// Example for a frame of length 240: 240 - 10 = 230 payload bytes, or 227 for SSI+
			// decode data.
			if(ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType && isSsiPlusSupport())
				data_size = packet.getLength() - 4 - 1 - 1 - 4 - 3; //4 Header Bytes + 1 SEQ Number + 1 Payload Type + 4 Total Length + 3 = Barcode Type (1) + Data Length (2) 
			else
				// Payload bytes in this segment are the length minus the 10-byte preface; a length of
				// 60 carries 50.
				data_size = packet.getLength() - 4 - 1 - 1 - 4; //4 Header Bytes + 1 SEQ Number + 1 Payload Type + 4 Total Length

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: First Packet Payload Type =  "+String.format("%02x", multiPacketPayloadType) + " Size =  " + multiPacketDataTotalLen);
		}
		else
		{
			if(currentPacketNumber != lastPacketNumber + 1)
			{
				// An out-of-order packet gets a NAK with reason 1. lastPacketNumber is kept, so
				// the next in-sequence packet is still accepted.
				cmdNak((byte) 1);
				return;
			}
			
			data_size = packet.getLength() - 4 - 1; //4 Header Bytes + 1 SEQ Number
			lastPacketNumber = currentPacketNumber;
		}

		// The first decode packet must hold at least the barcode type byte, and the first image
		// packet must hold the 10-byte preamble. A shorter first packet drops the whole session.
		int minimumDataSize = 0;
		if(currentPacketNumber == 0 && ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType)
			minimumDataSize = 1;
		else if(currentPacketNumber == 0 && ProtocolDefs.SST_MP_PAYLOAD_IMAGE == multiPacketPayloadType)
			minimumDataSize = IMAGE_PREAMBLE_SIZE;
		if(data_size < minimumDataSize)
		{
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: packet too short, length = " + (int) packet.getLength());
			cmdNak((byte) 1);
			clearDecodeDataBuffers();
			imageData.reset();
			lastPacketNumber = -1;
			return;
		}
	
		if(ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType)
		{
			// ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares
			// IOException, hence the catch.
			try {
				if(currentPacketNumber == 0)
				{
					// The barcode type byte is taken out of the payload count.
					barcodeType = packet.getData()[6]; //after 1 SEQ Number + 1 Payload Type + 4 Total Length
					data_size--;
				}
				
				/***********************
				 * SSI+ related
				 */
				if(isSsiPlusSupport())
					rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, data_size, currentPacketNumber));
				else
					rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, data_size, currentPacketNumber));
				/**********************/
	
				/***********************
				 * SSI+ related
				 */
				// Under SSI+, packet 0 copies 3 extra bytes, so they count toward the total.
				// decodeDataLength is read big-endian from data[8] and data[9].
				if(isSsiPlusSupport() && currentPacketNumber == 0) {
					multiPacketDataCurrentLen += data_size + 3;
					decodeDataLength = getInt(packet.getData()[8], packet.getData()[9]);
				} else {
					multiPacketDataCurrentLen += data_size;
				}
				/*********************/
				// The ACK carries lastPacketNumber, which is 0 for packet 0 and the received
				// sequence number after that.
				// Each segment is acknowledged by its number, and only after its bytes are
				// buffered.
				cmdMPAck(lastPacketNumber);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  "+data_size+ " Total Length = " + multiPacketDataTotalLen);
	
				// The total is compared with >=, so bytes beyond the announced length still
				// complete the transfer. Resetting lastPacketNumber to -1 lets the next packet 0
				// start a new session.
				// Completion is decided by byte count, not by segment number. Once the total is
				// reached, the host result is sent, the event is raised and the buffer is emptied
				// for the next barcode.
				if(multiPacketDataCurrentLen >= multiPacketDataTotalLen)
				{
					cmdHostResult((byte) ProtocolDefs.SST_SSI_HOST_RESULT_DATA_SENT_OK, false, false);
					//get start decoded data bytes (SSI+)
					byte []actualBarcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,isSsiPlusSupport(), getOperationMode());
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = "+DebugConfig.GetLogHexString(actualBarcodeData)+" Type = "+barcodeType);				
					barcodeEvent(actualBarcodeData,barcodeType);
					clearDecodeDataBuffers();
					lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (ProtocolDefs.SST_MP_PAYLOAD_IMAGE == multiPacketPayloadType) {
			try{
				// The count is taken before the preamble is removed, so the announced total
				// includes the 10 preamble bytes. Example: a first frame of length 240 counts 230
				// bytes and copies 220 image bytes from data[16].
				multiPacketDataCurrentLen += data_size;
				if(0 == currentPacketNumber) {
					data_size = data_size - IMAGE_PREAMBLE_SIZE;
					imageType = ImagePreamble.getImageType(packet);
				}
				imageData.write(SSIMultipacketImageDataPlus.getImageData(packet, data_size, currentPacketNumber));
				cmdMPAck(lastPacketNumber);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  "+data_size+ " Total Length = " + multiPacketDataTotalLen);
				if(multiPacketDataCurrentLen >= multiPacketDataTotalLen)
				{
					cmdHostResult((byte) ProtocolDefs.SST_SSI_HOST_RESULT_DATA_SENT_OK, false, false);
					byte []actualImageData = imageData.toByteArray();
					imageEvent(actualImageData);
                    imageData.reset();
                    lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The chars are already limited to 0 to 255, so no masking is done: 0x01, 0x2C gives 300.
	 */
	private int getInt(char msb, char lsb) {
		int retval = (msb<<8);
		retval |= lsb;
		return retval;
	}

	/**
	 * Masks each byte first, so (byte)0xC8 counts as 200, not -56.
	 */
	private static int getInt(byte msb, byte lsb) {
		int retval = ((msb&0xFF)<<8);
		retval |= lsb & 0xFF;
		return retval;
	}

	/**
	 * Builds a timestamped name with an extension chosen by image type; '1', '3' and '4' equal
	 * IMAGE_TYPE_JPEG, _BMP and _TIFF. Any other type gets no extension. Locale.US keeps the
	 * digits ASCII on every device locale.
	 */
	private String getFileName(char imageType) {
		String fileName = "ASSDK_IMG_";
		String fileNameExtension = "";
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		fileName += DateFormat.format(new Date());
		switch(imageType) {
			case '1':
				fileNameExtension = "_.jpg";
				break;
			case '3':
				fileNameExtension = "_.bmp";
				break;
			case '4':
				fileNameExtension = "_.tif";
				break;
		}
		fileName += fileNameExtension;
		return fileName;
	}

	/**
	 * Appends the frame's data (length - 4 bytes) to mgmtData, marks success and wakes one thread
	 * waiting on WAIT_OBJECT_SSI_MGMT_RSP. Data accumulates until the caller resets mgmtData, so
	 * several response frames join into one buffer.
	 */
	private void processMgmtData(Packet packet)
	{
		synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
			try {
				// Copies every data byte: the length minus the 4 header bytes.
				byte[] managementResponse = new byte[packet.getLength() - 4];
				char[] receivedData = packet.getData();
				for (int i = 0; i < managementResponse.length; i++) {
					managementResponse[i] = (byte) receivedData[i];
				}
				mgmtData.write(managementResponse);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.GetLogHexString(managementResponse));
			} catch (IOException e) {
				e.printStackTrace();
			}
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
			// The status is set before notify, so the waiter returns it whether it wakes by this
			// notify or by its own timeout.
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_SSI_MGMT_RSP.notify();
		}
	}
	
	/**
	 * Needs at least 2 bytes. A key message holds the IV at bytes 2 to 17 and the 40-byte wrapped
	 * key at bytes 20 to 59. A shorter message throws inside the copies and returns false.
	 */
	private boolean processCryptoMsg(Packet packet)
	{
		byte[] cryptoMessage = new byte[packet.getLength() - 4]; 
		char[] receivedData = packet.getData();
		for(int i = 0; i<cryptoMessage.length; i++)
		{
			cryptoMessage[i] = (byte) receivedData[i];
		}

		if(cryptoMessage.length < 2)
		{
			return false;
		}
			
		if((cryptoMessage[0] == CRYPTO_SUBOPCODE_KEY) && (CRYPTO_AES_KEY == cryptoMessage[1]))
		{
			try
			{
				byte [] wrappedKey = new byte[wrapperKeySize];
				System.arraycopy(cryptoMessage, 20, wrappedKey, 0, wrapperKeySize);
				byte []initializationVector = new byte[initializationVectorSize];
				System.arraycopy(cryptoMessage, 2, initializationVector, 0, initializationVectorSize);
				return crypto.setKeyInfo(wrappedKey, initializationVector);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if((cryptoMessage[0] == CRYPTO_SUBOPCODE_RSP) && (cryptoMessage[1] == CRYPTO_ACK))
		{
			//ACK for Encrypted Session.
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Handles single-frame decode data. Status bit 0x02 means more frames follow, so the frame is
	 * only appended. Without it this is the final frame: it is appended, the barcode event is
	 * raised unless skipped, and the buffers are cleared. Status bit 0x01 flags a retransmission.
	 */
	private void processDecodeData(Packet packet)
	{
		boolean bIgnoreBarcode = false;
		// status bit 1: continuation
		if ((packet.getStatus() & 2) > 0) {
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				if(isSsiPlusSupport()) {
					byte []rawDecodeDataArr = SSIDecodeDataPlus.getRawDecodeData(packet);
					if(rawDecodeDataArr != null)
						rawDecodeData.write(rawDecodeDataArr);
				} else
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));

			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. "+e.getMessage());
				e.printStackTrace();
			}
		} else { //continuation flag is not set - final PACKET
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");
			try
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				if(isSsiPlusSupport()) {
					byte []rawDecodeDataArr = SSIDecodeDataPlus.getRawDecodeData(packet);
					if(rawDecodeDataArr != null)
						rawDecodeData.write(rawDecodeDataArr);
				} else
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));

			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. "+e.getMessage());
				e.printStackTrace();
			}
			
			// status bit 0: retransmission
			if ((packet.getStatus() & 1) > 0){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
				// this is re transmit, then we need to compare the data with previous data.
				if(Arrays.equals(previousDecodeData, rawDecodeData.toByteArray()))
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					bIgnoreBarcode = true;
				}
			}
			
			if(!bIgnoreBarcode)
			{
				//get start decoded data bytes (SSI+)
				byte []actualBarcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,isSsiPlusSupport(), getOperationMode());
				// The barcode type is always read from data[0], in SSI+ mode too.
				int barcodeType = SSIDecodeData.getDecodeDataType(packet);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = "+DebugConfig.GetLogHexString(actualBarcodeData)+" Type = "+barcodeType);				
				barcodeEvent(actualBarcodeData,barcodeType);
			}
			
			previousDecodeData = rawDecodeData.toByteArray();
			
			clearDecodeDataBuffers();
			
			//Host result only for SSI+ scanners
			if(isSsiPlusSupport())
				cmdHostResult((byte) ProtocolDefs.SST_SSI_HOST_RESULT_DATA_SENT_OK, false, false);
		}
		
		// Non-SSI+ scanners get an ACK for every frame, continuations included. SSI+ scanners get
		// only the host result sent after the final frame.
		if(!isSsiPlusSupport())
			cmdAck();
	}

	/**
	 * Empties the buffers in place; the stream objects stay the same.
	 */
	private void clearDecodeDataBuffers() {
		decodeData.reset();
		rawDecodeData.reset();
		decodeDataLength = 0;
	}

	/**
	 * Sets the status before notify so the thread woken from wait reads it. Only one waiter is
	 * woken.
	 * A NAK ends the current command wait with SSI_STATUS_FAILED; notify wakes only one waiter.
	 */
	private void processNack()
	{
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
			iCommandStatus = SSI_STATUS_FAILED;
			WAIT_OBJECT_CMD_ACK_NACK.notify();	
		}
	}

	/**
	 * Sets the status before notify so the thread woken from wait reads it. Only one waiter is
	 * woken.
	 * An ACK ends the current command wait with SSI_STATUS_SUCCESS.
	 */
	private void processAck()
	{
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_CMD_ACK_NACK.notify();	
		}
	}

		/**
		 * Write SSI Packet to the output stream
		 * Returns 1 once the frame is written, and 0 on an IO error or interrupt; callers treat >
		 * 0 as sent. With faster firmware update on, it first polls every 10 ms until
		 * canSendToHost equals hostCapacity, recomputing the credit each pass. This loop does not
		 * clear bulkMsgReceived.
		 * @return 1 on success, 0 on failure
		 */
		protected int writeData(byte[] buffer)
		{
			try 
			{
				Log.i(TAG,buffer.length+" SSI bytes sent: "+DebugConfig.GetLogHexString(buffer));
				if(FASTER_FIRMWARE_SUPPORTED)
				{
					while(canSendToHost!=hostCapacity) {
						while (!bulkMsgReceived) {
							Thread.sleep(10);
							if (bulkMsgReceived)
								break;
						}
						canSendToHost = getBulkInfo(bytesSentOverBulk);
					}
				}
				mOutStream.write(buffer);
				return 1;

			} catch (IOException e) 
			{
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 0;
		}

	/**
	 * Writes the whole buffer in one bulk write once canSendToHost is strictly larger than its
	 * length; the buffer is never split. Otherwise it waits for a bulk pause frame, recomputes the
	 * credit and tries again. Each write lowers the credit and raises bytesSentOverBulk by the
	 * buffer length.
	 */
	protected int writeDataToBulkOutputStrem(byte[] buffer)
	{
		try
		{
			Log.i(TAG,buffer.length+" SSI bytes sent: "+DebugConfig.GetLogHexString(buffer));
			boolean writePending = true;
			while (writePending) {
				if(buffer.length < canSendToHost)
				{
					mBulkOutStream.write(buffer);
					canSendToHost = canSendToHost - buffer.length;
					bytesSentOverBulk = bytesSentOverBulk + buffer.length;
					writePending = false;
				}
				else
				{
					while(!bulkMsgReceived) {
						{
							Thread.sleep(10);
							if (bulkMsgReceived)
								break;
						}
					}

					canSendToHost = getBulkInfo(bytesSentOverBulk);
					// Cleared so the next shortfall waits for a fresh pause frame instead of
					// reusing this one.
					bulkMsgReceived = false;
					writePending = true;
				}
			}
			return 1;
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void cleanUp() {

	}

	/**
	 * Public Constructor
	 * The streams, decode buffers, mgmtData, imageData, iCommandStatus and TAG are static. A new
	 * instance therefore replaces the buffers used by every earlier one.
	 */
	public BluetoothScanner(Context ctx)
	{
		super(ctx);
		TAG = this.getClass().getSimpleName();
		initDecodeDataBuffers();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();		
		// -1 means no multipacket session is open.
		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;
		// 2640 = 11 × SSI_PACKET_SIZE (240): ten buffered blocks plus the one that triggers the
		// flush.
		commandBundle = new byte[2640];
	}	
	
	/**
	 * Does not create the static buffers; they must already exist from the no-argument constructor
	 * before any data is parsed.
	 */
	public BluetoothScanner(int _scannerID)
	{
		super(_scannerID);
		TAG = this.getClass().getSimpleName();
		this.lastPacketNumber = -1;
		multiPacketDataCurrentLen = multiPacketDataTotalLen = multiPacketPayloadType = 0;
	}

	/**
	 * TAG and the static buffers are replaced on every construction, so partial data held from an
	 * earlier instance is dropped.
	 */
	public BluetoothScanner()
	{
		TAG = this.getClass().getSimpleName();
		initDecodeDataBuffers();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		this.lastPacketNumber = -1;
		multiPacketDataCurrentLen = multiPacketDataTotalLen = multiPacketPayloadType = 0;
		commandBundle = new byte[2640];
	}

	/**
	 * Initialize Decode Data related Buffers
	 */
	private void initDecodeDataBuffers()
	{
		decodeData = new ByteArrayOutputStream();
		rawDecodeData = new ByteArrayOutputStream();
	}
	
	/**
	 * Returns this so the call can follow the constructor. Drops any half-built command bundle.
	 */
	public BluetoothScanner initAsBTDevice(String serialNumber,String deviceName, String deviceModel, SDKHandler sdkHandler)
	{
		super.setScannerName(deviceName);
		super.setScannerHWSerialNumber(serialNumber);
		setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
		setTunnelAddress("1");
		setSdkHandler(sdkHandler);
		commandBundle = new byte[2640];
		return this;
	}

	public BluetoothScanner initAsBTDevice(String serialNumber, String deviceName, String deviceModel)
	{
		super.setScannerName(deviceName);
		super.setScannerHWSerialNumber(serialNumber);
		this.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
		return this;
	}

	/**
	 * The streams are the link of the scanner in session, so a scanner without a session runs no command.
	 */
	@Override
	protected DCSSDKDefs.DCSSDK_RESULT executeCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, boolean isSync, boolean isSSICommand) {
		return isActive() ? super.executeCommand(opCode, inXML, outXML, isSync, isSSICommand) : DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
	}

	/**
	 * Maps a command opcode to an SSI exchange. Management opcodes wait up to
	 * RESPONSE_WAITING_TIMEOUT for the reply, copy mgmtData into the response and then reset it.
	 * On timeout mgmtData is left as is and the result is failure.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket,boolean isSSICommand) {

		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

		switch (cmd.getOpcode()) {
		case 1:
			// Waits only for the management response, not for an ACK. mgmtData is reset after
			// copying so the next response starts empty.
			if (SSI_STATUS_SUCCESS == this.mgmtCommand(cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 1);
			}
			break;

		case 2:
			byte[] mgmtPayload = cmd.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload "+DebugConfig.GetLogHexString(mgmtPayload));		
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 2);
			}
			break;

		case 4:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 4);
			}
			break;

		case 5:
		case 6:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode(cmd.getOpcode());
			}
			break;

		case 32:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 32);
			}
			break;

		case 100:
			byte[] mgmtPayloadFlashRecord = cmd.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload "+DebugConfig.GetLogHexString(mgmtPayloadFlashRecord));		
			// Flash records use the caller's wait flag and timeout instead of the fixed 5 s wait.
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), cmd.isWaitForResponse(), false, cmd.getResponseWaitingTimeout())) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response "+DebugConfig.GetLogHexString(responsePacket.getResponseBuffer()));		
				mgmtData.reset();
				responsePacket.setOpcode((short) 100);
			}
			break;

		case 101:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 101);
			}
			break;

		case 2003:
			if (SSI_STATUS_SUCCESS ==  aimOn()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 2002:
			if (SSI_STATUS_SUCCESS ==  aimOff()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 2014:
			if (SSI_STATUS_SUCCESS == scanEnable()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 2013:
			if (SSI_STATUS_SUCCESS == scanDisable()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 2011:
			if (SSI_STATUS_SUCCESS == pullTrigger()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 2012:
			if (SSI_STATUS_SUCCESS == releaseTrigger()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 3000:
			if (SSI_STATUS_SUCCESS == captureImage()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 3500:
			if (SSI_STATUS_SUCCESS == captureBarcode()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;

		case 6000:
			// The first parameter must hold a decimal string. Otherwise parseInt throws
			// NumberFormatException, which is not caught here.
			int action_code = Integer.parseInt((String) ((RSMAttribute) cmd.getParams().get(0)).getAttributeValue());

			// LED and beeper codes go out as SSI frames only when isSSICommand is set. Otherwise,
			// and for codes outside 0 to 26 and 42 to 48, the code goes through setAction. Code 44
			// is in the LED range but matches no case, so it returns failure.
			if((action_code >= 42 && action_code <= 48) && isSSICommand)
			{
				// LED actions
				switch(action_code)
				{
					case 42:
						if(SSI_STATUS_SUCCESS == ledOff((char) 0x01))
						{
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						}
						break;

					case 43:
						if(SSI_STATUS_SUCCESS == ledOn((char) 0x01))
						{
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						}
						break;

					case 45:
						if(SSI_STATUS_SUCCESS == ledOn((char) 0x04))
						{
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						}
						break;

					case 46:
						if(SSI_STATUS_SUCCESS == ledOff((char) 0x04))
						{
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						}
						break;

					case 47:
						if(SSI_STATUS_SUCCESS == ledOn((char) 0x02))
						{
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						}
						break;

					case 48:
						if(SSI_STATUS_SUCCESS == ledOff((char) 0x02))
						{
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						}
						break;
				}

			}
			else if((action_code >= 0 && action_code <= 26) && isSSICommand)
			{
				// beeper actions
				if(SSI_STATUS_SUCCESS == soundBeeper((char)action_code))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
			}
			else if (SSI_STATUS_SUCCESS == setAction((byte)action_code))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				mgmtData.reset();
			}

		break;
		case 2020:
			if (SSI_STATUS_SUCCESS == vibrationFeedback()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}

		return status;
	}
	/**
	 * Collects up to OUTPUT_DATA_BUNDLE_SIZE (10) blocks in commandBundle. They go out as one bulk
	 * write when the last block arrives or an eleventh block is added. A buffered block reports
	 * success although nothing has been sent yet.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] symbolFlashCommand, boolean isLastDlBlock) {
		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		try {
			if (bundleOfDataPacketPointer < OUTPUT_DATA_BUNDLE_SIZE) {
				nextPacketSize += symbolFlashCommand.length;
				// A block that would pass the end of the 2640-byte bundle makes arraycopy throw.
				// The exception is caught and the call returns failure.
				System.arraycopy(symbolFlashCommand, 0, commandBundle, nextPacketSize - symbolFlashCommand.length, symbolFlashCommand.length);
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

				bundleOfDataPacketPointer++;
				if (isLastDlBlock) {
					byte[] combinedArray = new byte[nextPacketSize];
					System.arraycopy(commandBundle, 0, combinedArray, 0, combinedArray.length);
					if (SSI_STATUS_SUCCESS == writeDataToBulkOutputStrem(combinedArray)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					} else {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
					}
					// The bundle is reset whether or not the write succeeded.
					discardFasterFirmwareBlocks();
				}
			} else {
				byte[] combinedArray = new byte[nextPacketSize + symbolFlashCommand.length];
				System.arraycopy(symbolFlashCommand, 0, commandBundle, nextPacketSize, symbolFlashCommand.length);
				System.arraycopy(commandBundle, 0, combinedArray, 0, combinedArray.length);
				if (SSI_STATUS_SUCCESS == writeDataToBulkOutputStrem(combinedArray)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				} else {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
				}
				discardFasterFirmwareBlocks();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	@Override
	void discardFasterFirmwareBlocks() {
		commandBundle = new byte[2640];
		nextPacketSize = 0;
		bundleOfDataPacketPointer = 0;
	}

	@Override
	boolean isSsiPlusSupported() {
		return isSsiPlusSupport();
	}

	/**
	 * Builds a 9-byte management payload with actionID at index 7. mgmtCommand adds the header and
	 * checksum, giving a 15-byte frame.
	 */
	private int setAction(byte actionID)
	{
		
		byte [] setAction = new byte[9];
		
		setAction[0] = 0x00;
		setAction[1] = 0x09; //Length
		setAction[2] = 0x05; //Opcode Set Action
		setAction[3] = 0;
		setAction[4] = 0x17;
		setAction[5] = 0x70;
		setAction[6] = 0x58;
		setAction[7] = actionID;
		setAction[8] = 0;
	
	return mgmtCommand(setAction, true, false);
	}
	
	/**
	 * Success means only that the frame was written; there is no wait for an ACK.
	 * The frame is length 5, type 0xCA, source 4, status 0 and one data byte of 0, followed by the
	 * checksum: 7 bytes in all.
	 */
	private int vibrationFeedback()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		// 257 slots hold a length of up to 255 plus two checksum bytes; only the first length + 2
		// are sent.
		char SSIBuffer[]=new char[257];
		//Offset.
		SSIBuffer[0] = 0x00;
		//Message Type.
		SSIBuffer[1] = '\u00ca'; //op code
		//Source ID
		SSIBuffer[2] = 0x04; // src
		//Status Byte.
		SSIBuffer[3] = 0; // status
		SSIBuffer[4] = 0;
		//Length of Msg
		SSIBuffer[0] = 0x05;
		int Checksum = 0;
		// The sum covers bytes 0 through length - 1, so the length byte itself is included.
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		// Two's complement of the sum, high byte first, which is the same value the parser
		// computes for received frames.
		SSIBuffer[5] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[6] =(char)((-Checksum)&0xFF);
		try {
			// ISO-8859-1 maps each char from 0 to 255 onto one byte of the same value, so the
			// frame goes out unchanged.
			String lDataStr = String.valueOf(SSIBuffer, 0, 7);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Host result frame of length 6: the result is in data byte 0, followed by flag bits 0x02 to
	 * beep and 0x04 to light the LED after transmit. Example with result 1 and no flags: 6 + 150 +
	 * 4 + 0 + 1 + 0 = 161, so the checksum bytes are FF 5F. Nothing waits for an answer.
	 */
	private int cmdHostResult(byte result, boolean beepAfterTransmit, boolean ledAfterTransmit)
	{
		char SSIBuffer[]=new char[257];
		//Length of Msg
		SSIBuffer[0] = 0x06;
		//Message Type.
		SSIBuffer[1] = '\u0096'; //op code
		//Source ID
		SSIBuffer[2] = 0x04; // src
		//Status Byte.
		SSIBuffer[3] = 0; // status
		//Host result
		SSIBuffer[4] = (char)result; // Result
		// indicator for transmit after decode and after led
		SSIBuffer[5] = 0;
		if(beepAfterTransmit)
			SSIBuffer[5] |= 0x02;
		if(ledAfterTransmit)
			SSIBuffer[5] |= 0x04;
		
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[6] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[7] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 8);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
		
	}
/**
 * Acknowledges a scanner frame with no data. The write result is not checked.
 * Sends CMD_ACK to the scanner
 * The frame is length 4, type 0xD0, source 4, status 0. Its checksum is 4 + 208 + 4 = 216,
 * sent as 0xFF 0x28. No reply is awaited.
 */
private void cmdAck(){
		
		char SSIBuffer[]=new char[257];
		//Offset
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] =  '\u00d0'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[0] = 0x04;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			writeData(lDataStr.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// This is a generic multipacket ACK, for reassembly
	/**
	 * Multipacket ACK with the packet number in the status byte. The number is reduced modulo 256
	 * because it is one byte, so 257 goes out as 1.
	 */
	public int cmdMPAck(int number)
	{
		// Type 0x74 with source 0 and the segment number in the status position; only the low byte
		// of the number fits.
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x04;
		SSIBuffer[1] =  't'; //op code
		SSIBuffer[2] = 0; // src
		if(number > 255)
			number = number%256;
		//Packet number.
		SSIBuffer[3] = (char)number; // Status used for Packet Number
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * A 7-byte frame with the error code in byte 4; processMultipacketData uses error 1.
	 */
	private int cmdNak(byte reason)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[] = new char[257];
		//Offset
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] =  '\u00d1'; //op code
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;
		//Error
		SSIBuffer[4] = (char)reason;
		//Length of Msg
		SSIBuffer[0] = 5;
		int Checksum = 0;
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		SSIBuffer[5] = (char)(((-Checksum) >> 8) & 0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		try {
			if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Sends a management frame: length (4 + payload), opcode 0x80, source 4, status 0, payload,
	 * then 2 checksum bytes. The payload must be at most 251 bytes so the length fits in one byte.
	 * With waitForAck it first waits up to 8 s for ACK/NAK, and with waitForResults it then waits
	 * up to 5 s for processMgmtData. The result is whatever iCommandStatus holds afterwards: a
	 * missing reply leaves SSI_STATUS_TIMEOUT, and without waitForResults a successful write
	 * counts as success.
	 * Sends SSSI Management Command
	 * waitForResults means the response packet is present for this command and the same is expected to be received
	 * waitForAck means the acknowledgement packet is present for this command and the same is expected to be received
	 */
	private int mgmtCommand(byte []mgmtPayload, boolean waitForResults, boolean waitForAck)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		// The length field is a single byte, so 4 + payload length must stay within 255, which
		// limits the payload to 251 bytes.
		int commandLength = 4+mgmtPayload.length;
		// The frame holds 4 header bytes, the payload and 2 checksum bytes.
		byte SSIBuffer[] = new byte[commandLength + 2];
		SSIBuffer[0] =  (byte)commandLength;
		SSIBuffer[1] =  (byte) 0x80;   		  //op code
		SSIBuffer[2] =  (byte) 0x04;          //src
		SSIBuffer[3] = 0;          		  //status
		// Copy all the incoming bytes at offset 4 in the SSIBuffer.
		System.arraycopy(mgmtPayload,0,SSIBuffer,4,mgmtPayload.length);
		//assign checksum
		// Bytes are signed, so each is masked before summing. The checksum bytes are the high and
		// low bytes of minus that sum.
		int Checksum = 0;
		for(int i=0;i<commandLength;i++)
			Checksum = Checksum+(SSIBuffer[i] & 0xFF);

		SSIBuffer[commandLength] = (byte)(((-Checksum)>>8)&0xFF);
		SSIBuffer[commandLength + 1] =(byte)((-Checksum)&0xFF);
		try {
			// If the write fails, both waits are skipped and the call returns SSI_STATUS_TIMEOUT
			// at once.
			if((writeData(SSIBuffer)) > 0)
			{
				//Wait status byte here, if required
				if (waitForAck) {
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

				if (waitForResults) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					//No response to wait for. set iCommandStatus = SSI_STATUS_SUCCESS
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}//write data success
		} //try end
		catch (Exception e) {
			e.printStackTrace();
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning "+iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Same as the three-argument form, but the result wait uses the caller's timeout.
	 * Object.wait(0) waits until notified, with no time limit.
	 */
	private int mgmtCommand(byte []mgmtPayload, boolean waitForResults, boolean waitForAck, int timeout)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int commandLength = 4+mgmtPayload.length;
		byte SSIBuffer[] = new byte[commandLength + 2];
		SSIBuffer[0] =  (byte)commandLength;
		SSIBuffer[1] =  (byte) 0x80;   		  //op code
		SSIBuffer[2] =  (byte) 0x04;          //src
		SSIBuffer[3] = 0;          		  //status
		System.arraycopy(mgmtPayload,0,SSIBuffer,4,mgmtPayload.length);
		int Checksum = 0;
		for(int i=0;i<commandLength;i++)
			Checksum = Checksum+(SSIBuffer[i] & 0xFF);

		SSIBuffer[commandLength] = (byte)(((-Checksum)>>8)&0xFF);
		SSIBuffer[commandLength + 1] =(byte)((-Checksum)&0xFF);
		try {
			if((writeData(SSIBuffer)) > 0)
			{
				if (waitForAck) {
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

				if (waitForResults) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait " + timeout + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(timeout);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning "+iCommandStatus);
		return iCommandStatus;
	}
	
	/**
	 * Command For LED ON - CODE: 0xE7
	 * Sends the LED code as one data byte and reports success once written, without waiting for an
	 * ACK.
	 * LED frames are length 5 with type 0xE7 here (0xE8 in ledOff) and one LED-code byte. The call
	 * does not wait for the ACK or NAK.
	 */
	private int ledOn(char ledCode)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00e7'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		//LED Code.
		SSIBuffer[4] = ledCode;
		SSIBuffer[0] = 0x05;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[5] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[6] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 7);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Command For LED OFF - CODE: 0xE8
	 * Same frame as ledOn, with opcode 0xE8.
	 */
	private int ledOff(char ledCode)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00e8'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[4] = ledCode; //data
		SSIBuffer[0] = 0x05;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[5] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[6] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 7);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Sends opcode 0xE6 with data 1, the same frame as soundBeeper(1).
	 */
	private int ackParamBarcode()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00e6'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[4] = 0x01;
		SSIBuffer[0] = 0x05;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[5] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[6] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 7);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Beep command - CODE: 0xE6
	 * Returns success once written; there is no wait for an ACK.
	 * The same frame layout with type 0xE6 and the beep code as the data byte.
	 */
	private int soundBeeper(char beepCode)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		/* SSI Packet Code */
		char pktLen = 0x04;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xE6;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		//BeepArgument.
		SSIBuffer[4] = beepCode;
		SSIBuffer[0] = (char) (pktLen + 1);
		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[6] = (char) (-Checksum & 0xFF);
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,7).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Waits up to 8 s for ACK or NAK. The result is SSI_STATUS_SUCCESS, SSI_STATUS_FAILED, or
	 * SSI_STATUS_TIMEOUT if neither arrived. The status byte here is 0x08.
	 */
	private int scanEnable()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00e9'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0x08; // status
		SSIBuffer[0] = 0x04;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}

	/**
	 * Same exchange as scanEnable, with opcode 0xEA.
	 */
	private int scanDisable()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00ea'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0x08; // status
		SSIBuffer[0] = 0x04;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Aim off command - CODE: 0xC4
	 */
	private int aimOff()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char pktLen = 0x04;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00c4'; //op code
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[0] = pktLen;
		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	private int aimOn()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00c5'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[0] = 0x04;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Switches the imager to image mode (IMAGER_MODE 0x01)
	 * Opcode 0xF7 with data 1 (IMAGE_MODE). Success means only that the frame was written.
	 * @return 1 if the command was written, -1 otherwise
	 */
	private int captureImage()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00f7'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[4] = 1;
		SSIBuffer[0] = 0x05;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[5] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[6] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 7);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Switches the imager back to decode mode (IMAGER_MODE 0x00)
	 * Same opcode with data 0 (DECODE_MODE). Unlike captureImage, this waits for ACK or NAK.
	 * @return command status after waiting for ACK/NAK
	 */
	private int captureBarcode()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00f7'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[4] = 0;
		SSIBuffer[0] = 0x05;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[5] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[6] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 7);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage Waiting completed");
					}
					catch (InterruptedException e)
					{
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
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00e4'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[0] = 0x04;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger Waiting completed");
					}
					catch (InterruptedException e)
					{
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
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u00e5'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0; // status
		SSIBuffer[0] = 0x04;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[4] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[5] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 6);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Assigns a static field, so the stream is shared by all instances.
	 */
	public void setOutStream(OutputStream tmpOut) {
		this.mOutStream = tmpOut;		
	}

	public void setBulkOutStream(OutputStream tmpBulkOut) {
		this.mBulkOutStream = tmpBulkOut;
	}

	public void setBTSupervisionTimeout()
	{
		ArrayList<RSMAttribute> attributesToSet = new ArrayList<RSMAttribute>();

		//Set BT Supervision Timeout = 8000ms
		// attribute 0x06A2, type 'W', value 8000
		attributesToSet.add(new RSMAttribute(1698,'W',8000,(byte)0x00));		

		CommandPacket cmd = new CommandPacket((short)5,attributesToSet);
		setStoreAttributes(cmd);
	}
	/**
	 * Host init frame: 12 bytes plus checksum. Either an ACK or the scanner's init reply (opcode
	 * 145) ends the wait, since both call processAck.
	 */
	public int sendHostInit()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSIBuffer[]=new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = '\u0090'; //op code
		SSIBuffer[2] = 0x04; // src
		SSIBuffer[3] = 0x00; // status
		SSIBuffer[4] = 0x00;
		SSIBuffer[5] = 0x02;
		SSIBuffer[6] = 0x00;
		SSIBuffer[7] = 0x05;
		SSIBuffer[8] = 0x00;
		SSIBuffer[9] = 0x09;
		SSIBuffer[10] = 0x02;
		SSIBuffer[11] = 0x28;
		SSIBuffer[0] = 0x0C;
		int Checksum = 0;
		for(int i=0;i<SSIBuffer[0];i++)
			Checksum = Checksum+SSIBuffer[i];
		SSIBuffer[12] = (char)(((-Checksum)>>8)&0xFF);
		SSIBuffer[13] =(char)((-Checksum)&0xFF);
		try {
			String lDataStr = String.valueOf(SSIBuffer, 0, 14);
			if((writeData(lDataStr.getBytes("ISO-8859-1"))) > 0)
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK)
				{
					try
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit Waiting completed");
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}

	/**
	 * Selects the SSI+ frame layouts for decode data and the reply policy in processDecodeData.
	 */
	public void setSsiPlusSupport(boolean ssiPlusSupport) {
		this.ssiPlusSupport = ssiPlusSupport;
	}
	
	private static class SSIDecodeData{

		/**
		 * In a single-packet decode payload, data[0] is the barcode type and the barcode bytes
		 * follow it. The length counts 4 header bytes plus that type byte, so a length of 10
		 * copies 5 bytes from data[1..5]. A length of 4 gives an empty array rather than a
		 * negative size.
		 */
		public static byte[] getDecodeData(Packet ssiPacket)
		{
			byte [] decodeData = new byte[Math.max(0, ssiPacket.getLength()-4-1)];
			char[] receivedData = ssiPacket.getData();
			for(int i=1; i<=decodeData.length; i++)
				decodeData[i-1] = (byte) receivedData[i];
			return decodeData;
		}
	        
	        /**
	         * Used in Data Packets where the decode data type present
	         * @param ssiPacket decode data packet
	         * @return barcode type (first payload byte)
	         */
	        public static int getDecodeDataType(Packet ssiPacket) {
	    		return ssiPacket.getData()[0];
	    	}
	    }
	
	public static class SSIDecodeDataPlus {
		/**
		 * Walks records made of a tag byte, a 2-byte big-endian length and that many bytes,
		 * keeping only ADF_ASCII payloads. Example: 01 00 03 41 42 43 yields 41 42 43. ADF_PAUSE
		 * skips the tag and one following byte. A payload running past the end is padded with
		 * zeros, and a cut-off length field throws, which is caught; the bytes gathered so far are
		 * returned.
		 * Extracts the ASCII data from raw ADF data
		 * 
		 * <<* starts>>
		 * ADF:ASCII (marker, 2 bytes length, n bytes data) :: data is kept
		 * ADF:PAUSE (marker, 1 byte)                         :: skipped
		 * other     (marker, 2 bytes length, n bytes data) :: skipped
		 * >... Repeats
		 * <<* stops  >>
		 */
		public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData)
		{
			ByteArrayOutputStream extractedASCII = new ByteArrayOutputStream();
			
			try
			{
			byte [] data = rawData.toByteArray();
			
			for(int i = 0; i<data.length; )
			{
				switch(data[i])
				{
				case ADF_ASCII :
					i++;
					//ADF Length
					int length = getInt(data[i], data[i+1]);
					// Skip Headers
					i+=2;
					//Data
					extractedASCII.write(Arrays.copyOfRange(data, i, i+length));
					//Set i to next ADF Marker
					i = i+length;
					break;
					
				case ADF_PAUSE :
					i+=2;
					break;
					
				default:
					i++;
					length = getInt(data[i], data[(i + 1)]);
					i += (2 + length);
					break;
				}
			}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return extractedASCII;
		}
		
		/**
		 * Returns null for frames of 8 bytes or fewer, and callers then skip the write. Otherwise
		 * copies length - 5 bytes after data[0].
		 */
		public static byte[] getRawDecodeData(Packet ssiPacket)
		{
			if(ssiPacket.getLength() > 8) {
				byte[] rawDecodeData = new byte[ssiPacket.getLength() - 4 - 1];
				char[] receivedData = ssiPacket.getData();
				int padding = 1;
				for (int i = 0; i < rawDecodeData.length; i++)
					rawDecodeData[i] = (byte) receivedData[i + padding];
				return rawDecodeData;
			}
			return null;
		}
    }
	
	private static class SSIMultipacketDecodeData{
		/**
		 * Segment 0 carries a 7-byte preface (packet number, payload type, 4-byte total length,
		 * barcode type) before its payload; later segments carry only the packet number.
		 */
		public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber)
		{
			byte [] decodeData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for(int i = 0; i<data_size; i++)
			{
				if(packetNumber == 0)
					decodeData[i] = (byte) receivedData[i+7];
				else
					decodeData[i] = (byte) receivedData[i+1];
			}			
			return decodeData;
		}
	}
	
	private static class SSIMultipacketDecodeDataPlus{
		public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber)
		{
			byte [] decodeData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for(int i = 0; i<data_size; i++)
			{
				if(packetNumber == 0)
					decodeData[i] = (byte) receivedData[i+10];
				else
					decodeData[i] = (byte) receivedData[i+1];
			}
			return decodeData;
		}
		
		/**
		 * Packet 0 copies 3 more bytes than data_size, starting at data[7].
		 * This will return RAW Decoded Data as it is i.e. Headers, Packet Size and Data + tail data
		 * 
		 * @param ssiPacket multipacket data packet
		 * @param data_size payload size
		 * @param packetNumber multipacket sequence number
		 * @return raw decode data
		 */
		public static byte[] getRawDecodeData(Packet ssiPacket, int data_size, int packetNumber)
		{
			if(packetNumber == 0)
				data_size += 3;		//3 Extra bytes = 1 barcode type + 2 data size
				
			byte [] decodeData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for(int i = 0; i<data_size; i++)
			{
				if(packetNumber == 0)
					decodeData[i] = (byte) receivedData[i+7];
				else
					decodeData[i] = (byte) receivedData[i+1];
			}
			return decodeData;
		}
	}
	
	private static class SSIMultipacketImageDataPlus{
		/**
		 * Packet 0 image bytes start at data[16]: 6 header bytes plus the 10-byte preamble.
		 */
		public static byte[] getImageData(Packet ssiPacket, int data_size, int packetNumber)
		{
			byte [] imageData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for(int i = 0; i<data_size; i++)
			{
				if(packetNumber == 0)
					imageData[i] = (byte) receivedData[i+16];
				else
					imageData[i] = (byte) receivedData[i+1];
			}
			return imageData;
		}
	}
	
	private static class ImagePreamble {

		/**
		 * The image type is byte 8 of the preamble, which begins at data[6].
		 */
		public static char getImageType(Packet ssiPacket) {
			return ssiPacket.getData()[14];
		}
	}

}
