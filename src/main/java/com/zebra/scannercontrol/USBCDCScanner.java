package com.zebra.scannercontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zebra.commoniolib.usbiomgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Driver for a scanner reached through a USB CDC interface. Outgoing SSI frames go through
 * usbiomgr. Incoming chunks are queued by postData, drained by a background thread and parsed into
 * packets by readDataFromScanner. The buffers, queue, wait locks, command status and read thread
 * are static, so every instance shares them.
 */
public class USBCDCScanner extends Scanner {

    public static final String USB_CDC_RESPONSE_ACTION = "response_action";
    public static final long waitTime = 50L;

    static final int SSI_STATUS_SUCCESS = 1;
    static final int SSI_STATUS_FAILED = 0;
    static final int SSI_STATUS_TIMEOUT = -1;
    static final int OUTPUT_DATA_BUNDLE_SIZE = 10;
    static final int SSI_PACKET_SIZE = 240;

    static final char IMAGE_TYPE_JPEG = '1';
    static final int BYTE_MAX = 255;
    static final int IMAGE_PREAMBLE_SIZE = 10;

    //operating mode status
    static final int DECODE_MODE = 0;
    static final int IMAGE_MODE = 1;
    static final int VIDEO_MODE = 2;

    private static String TAG = null;

    private static final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
    private static final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();

    private static int iCommandStatus;

    private static ByteArrayOutputStream mgmtData;
    private static ByteArrayOutputStream imageData;
    private static ByteArrayOutputStream rawDecodeData;
    private static ByteArrayOutputStream decodeData;
    private static byte[] previousDecodeData;

    private static int decodeDataLength;

    /**
     * Milliseconds to wait for an ACK or NAK after a command write.
     */
    private final int STATUS_WAITING_TIMEOUT = 8000;
    /**
     * Milliseconds to wait for a management response when no timeout is passed in.
     */
    private final int RESPONSE_WAITING_TIMEOUT = 5000;

    Context mContext;
    /**
     * true if device connected
     */
    private boolean scannerConnected = true;
    private String GUID;
    private boolean ssiPlusSupport;

    private UsbDevice mHWDevice;
    private UsbDeviceConnection mConnectionCDC;
    private UsbInterface mIntfCDC;
    private UsbEndpoint mEndpointCDCIn;
    private UsbManager mUSBManager;
    private String internalName;
    private int ProductID;
    private int VendorID;
    private boolean bulkFirmwareUpdateAvailable;

    private USBCDCScanner mUSBCDCScanner;

    private static boolean readQueueActive = false;

    private static Thread readThread = null;

    private UsbRequest request;
    private ResponseBroadCastReceiver broadCastReceiver;
    private int packetState;
    private int lastPacketNumber;
    private int multiPacketDataTotalLen;
    private int multiPacketDataCurrentLen;
    private int multiPacketPayloadType;
    private int barcodeType = 0;
    private char imageType = IMAGE_TYPE_JPEG;
    private byte[] commandBundle;

    private static final byte ADF_ASCII = 0x01;
    private static final byte ADF_PAUSE = (byte) 0xC0;

    private usbiomgr mUsbMgr;


    /**
     * Each instance built with a context replaces the shared static buffers and read queue. All
     * instances then use the ones from the most recent construction.
     */
    public USBCDCScanner(Context context) {
        super(context);
        mContext = context;

        TAG = this.getClass().getSimpleName();
        initDecodeDataBuffers();

        mgmtData = new ByteArrayOutputStream();
        imageData = new ByteArrayOutputStream();

        readDataQueue = new LinkedBlockingDeque<>();

        lastPacketNumber = -1;
        multiPacketDataCurrentLen = 0;
        multiPacketDataTotalLen = 0;
        multiPacketPayloadType = 0;
        commandBundle = new byte[2640];
        mUSBCDCScanner = this;
    }

    /**
     * Creates no buffers or queue of its own and relies on the static ones set up by a context
     * constructor.
     */
    public USBCDCScanner(Scanner oldAuxiliaryScanner) {
        super(oldAuxiliaryScanner);
        mUSBCDCScanner = this;
    }


    public USBCDCScanner(Context context, USBCDCScanner usbcdsScanner) {
        super(context);
        mContext = context;

        TAG = this.getClass().getSimpleName();
        initDecodeDataBuffers();

        mgmtData = new ByteArrayOutputStream();
        imageData = new ByteArrayOutputStream();

        readDataQueue = new LinkedBlockingDeque<>();

        lastPacketNumber = -1;
        multiPacketDataCurrentLen = 0;
        multiPacketDataTotalLen = 0;
        multiPacketPayloadType = 0;
        commandBundle = new byte[2640];
        mUSBCDCScanner = this;
    }

    /**
     * Masking stops sign extension of bytes at or above 0x80. Example: 0x01, 0x2C gives 300, and
     * 0x9C stays 156 instead of becoming negative.
     */
    private static int getInt(byte b1, byte b2) {
        //convert negative to unsigned
        int ub1 = b1 & 0xFF;
        int ub2 = b2 & 0xFF;

        return (ub1 << 8) | ub2;
    }

    private void initDecodeDataBuffers() {
        decodeData = new ByteArrayOutputStream();
        rawDecodeData = new ByteArrayOutputStream();
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public int getProductID() {
        return ProductID;
    }

    public void setProductID(int prodID) {
        ProductID = prodID;
    }

    public int getVendorID() {
        return VendorID;
    }

    public void setVendorID(int vendID) {
        VendorID = vendID;
    }

    protected UsbDevice getmHWDevice() {
        return mHWDevice;
    }

    protected void setmHWDevice(UsbDevice mHWDevice) {
        this.mHWDevice = mHWDevice;
    }


    protected void setmUSBManager(UsbManager mManager) {
        mUSBManager = mManager;
    }

    public boolean isBulkFirmwareUpdateAvailable() {
        return bulkFirmwareUpdateAvailable;
    }

    public void setBulkFirmwareUpdateAvailable(boolean bulkFirmwareUpdateAvailable) {
        this.bulkFirmwareUpdateAvailable = bulkFirmwareUpdateAvailable;
    }

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

    public boolean isSsiPlusSupport() {
        return ssiPlusSupport;
    }

    public void setSsiPlusSupport(boolean ssiPlusSupport) {
        this.ssiPlusSupport = ssiPlusSupport;
    }

    /**
     * Always reports false. The decode paths here consult isSsiPlusSupport, the field set through
     * setSsiPlusSupport.
     */
    @Override
    boolean isSsiPlusSupported() {
        return false;
    }

    /**
     * The scanner is marked active only while endpoints are enumerated. Name, tunnel address and
     * SDK handler are set only when enumeration succeeds.
     */
    public boolean initialize(SDKHandler _sdkHandler) {
        setActive(true);
        boolean ret = enumerateEndPointsAndStartReading();
        if (ret) {
            scannerConnected = true;
            updateScannerName();
            setTunnelAddress("1");
            setSdkHandler(_sdkHandler);
        }
        setActive(false);
        return ret;
    }

    protected boolean enumerateEndPointsAndStartReading() {
        boolean bRet = false;

        try {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Started for " +
                    mHWDevice.getDeviceName());

            // Search for the CDC communication interface
            int interfaceCount = mHWDevice.getInterfaceCount();

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() " +
                    mHWDevice.getDeviceName() + " has " + interfaceCount + " interfaces");

            mIntfCDC = null;

            for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
                UsbInterface intf = mHWDevice.getInterface(interfaceIndex);

                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_COMM interface found");

                    mIntfCDC = intf;
                } else {
                    setBulkFirmwareUpdateAvailable(false);
                }

            }

            // The last COMM-class interface found is used, and below, its last IN endpoint. Every
            // non-COMM interface clears the bulk firmware update flag.
            if (null != mIntfCDC) {
                mEndpointCDCIn = null;

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_COMM interface has " +
                        mIntfCDC.getEndpointCount() + " endpoints");

                for (int x = 0; x < mIntfCDC.getEndpointCount(); x++) {
                    if (mIntfCDC.getEndpoint(x).getDirection() == UsbConstants.USB_DIR_IN) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + x + " direction is USB_DIR_IN");
                        mEndpointCDCIn = mIntfCDC.getEndpoint(x);
                    } else {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + x + " direction is " + mIntfCDC.getEndpoint(x).getDirection());
                    }
                }

                // open and claim the USB CDC interface
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " +
                        mHWDevice.getDeviceName());

                UsbDeviceConnection connection = mUSBManager.openDevice(mHWDevice);

                // From here the result is true even if opening or claiming fails. Only
                // initCommonIO, run after a successful claim, can turn it false.
                bRet = true;

                if (connection != null) {

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " +
                            mHWDevice.getDeviceName() + " opened. Claim HID interface");

                    // Passing true asks Android to detach any kernel driver holding the interface
                    // before claiming it.
                    if (connection.claimInterface(mIntfCDC, true)) {

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() HID interface of " +
                                mHWDevice.getDeviceName() + " claimed");

                        mConnectionCDC = connection;
                        setScannerHWSerialNumber(mConnectionCDC.getSerial());

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() GUID of this device is " +
                                getGUID());

                        bRet = initCommonIO();
                    } else {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() " +
                                "Unable to open claim USB CDC interface for " + mHWDevice.getDeviceName());
                    }
                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() " +
                            "Unable to open UsbDeviceConnection for " + mHWDevice.getDeviceName());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * The name is set only when a model longer than 6 chars and a serial are both present.
     * Example: model "ABCDEFGH" with serial "123" gives "ABCDEF:123".
     */
    public void updateScannerName() {
        String model = this.getScannerModel();
        String serialNum = this.getSerialNumber();
        if ((null != model) && (null != serialNum)) {
            if (model.length() > 6) {
                model = model.substring(0, 6);
                model += ":";
                model += serialNum;
                this.setScannerName(model);
            }
        }
    }

    public int sendHostInit() {

        // Starts as timeout, so the method returns -1 unless an ACK or NAK arrives, or the write
        // fails. A failed write also returns -1.
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[257];


        SSIBuffer[1] = 0x90;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[4] = 0;
        SSIBuffer[5] = 2;
        SSIBuffer[6] = 0;

        SSIBuffer[7] = 5;
        SSIBuffer[8] = 0;

        SSIBuffer[9] = 9;
        SSIBuffer[10] = 2;
        SSIBuffer[11] = 0x28;

        SSIBuffer[0] = 12;
        int Checksum = 0;

        // Sums bytes 0..11: the length byte, the header and the body. The two checksum bytes
        // follow at 12 and 13, so 14 bytes are sent.
        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[12] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[13] = (char) (-Checksum & 0xFF);

        try {
            // ISO-8859-1 maps each char 0..255 to one byte of the same value. This keeps the frame
            // byte-for-byte, where UTF-8 would expand values at or above 0x80.
            int result = writeData(String.valueOf(SSIBuffer, 0, 14).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit command write successful. Wait for Status.");
                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            // Object.wait with a timeout returns on notify or after 8000 ms. If
                            // processAck or processNack runs before this thread starts waiting,
                            // the wait runs to its timeout. The status they already stored is
                            // still returned.
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted state
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    /**
     * Returns -1 without a claimed connection or an I/O manager. Otherwise it returns 1 once the
     * bytes are handed to mUsbMgr; that is not a confirmation from the scanner.
     */
    private int writeData(byte[] buffer) {
        if ((mConnectionCDC == null) || (null == mUsbMgr)) {
            return -1;
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeData " + DebugConfig.GetLogHexString(buffer));
        mUsbMgr.send(buffer);

        return 1;
    }

    /**
     * Returns true only when this call created mUsbMgr. If one already exists, it returns false
     * and nothing changes.
     */
    private boolean initCommonIO() {

        boolean initOk = false;

        try {
            if (null == mUsbMgr) {

                mUsbMgr = usbiomgr.getInstance(mContext, mUSBCDCScanner, mContext.getPackageName());

                mUsbMgr.setUsbPermissionStatusListener(new usbiomgr.UsbPermissionStatusListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Clearing mUsbMgr lets initCommonIO build a fresh manager now that
                        // permission is granted. The result of that call is not checked.
                        mUsbMgr = null;
                        initCommonIO();
                    }

                    @Override
                    public void onPermissionDenied() {

                    }
                });
                initOk = true;
            }
        } catch (Exception e) {
            initOk = false;
        }

        return initOk;
    }

    public boolean connect() {
        boolean connected = false;
        try {
            connected = mUsbMgr.UsbConnect(this.mContext);
        } catch (Exception e) {
            connected = false;
        }

        if (connected) {

            broadCastReceiver = new ResponseBroadCastReceiver();
            ContextCompat.registerReceiver(mContext, broadCastReceiver, new IntentFilter(USB_CDC_RESPONSE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "USB CDC broadcast receiver registered: " + broadCastReceiver.hashCode());
            this.initReadQueue();

        }

        return connected;
    }

    private void initReadQueue() {

        // One read thread serves all instances. It polls every 100 ms, so clearing readQueueActive
        // stops it within about 100 ms plus the chunk being handled.
        if (!readQueueActive) {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readQueueActive = true;
                    while (readQueueActive) {
                        byte[] readData = new byte[0];
                        try {
                            readData = readDataQueue.poll(100, TimeUnit.MILLISECONDS);
                            if (readData != null) {
                                readData(readData);
                            }

                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            readQueueActive = false;
                        }

                    }
                }
            });
            // The thread runs at maximum priority so queued chunks are parsed promptly.
            readThread.setPriority(Thread.MAX_PRIORITY);
            readThread.start();
        }
    }

    /**
     * Order matters: the USB link is closed before the receiver is removed and the read thread is
     * told to stop.
     */
    public synchronized void disconnect() {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnect starting");

        if (null != mUsbMgr) {
            mUsbMgr.UsbDisconnect();
        }

        if (null != broadCastReceiver) {
            mContext.unregisterReceiver(broadCastReceiver);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "USB CDC broadcast receiver unregistered: " + broadCastReceiver.hashCode());
        }

        this.uninitReadQueue();

    }

    private void uninitReadQueue() {
        readQueueActive = false;
    }

    private class ResponseBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents whose action equals USB_CDC_RESPONSE_ACTION, ignoring case, are
            // examined.
            if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase(USB_CDC_RESPONSE_ACTION))) {
                intent.getByteArrayExtra("response");
            }
        }

    }


    // Reassembly state of readData, kept from one chunk to the next.
    byte[] SSIBuffer = new byte[257];
    int packetLen = 0, currentLen = 0;
    boolean firstTime = true;
    long t0 = System.nanoTime();

    /**
     * Handles one queued chunk. Byte 0 of the first chunk is the frame length, so a full frame is
     * that value plus two checksum bytes. Chunks are gathered until they are at least that long,
     * then handed to the parser.
     */
    public void readData(byte[] incomingMsg) {
        boolean threadStatus;
        threadStatus = true;
        try {
            if (incomingMsg.length > 0) {
                if (firstTime) {
                    packetLen = (incomingMsg[0] & 0xFF);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "First Packet Received. Packet Length = " + packetLen + ". Buffer Length =" + incomingMsg.length + ". Set t0 to = " + t0);
                    firstTime = false;
                }

                // The buffer grows when the gathered chunks pass its size, so the copy cannot
                // overflow.
                if (currentLen + incomingMsg.length > SSIBuffer.length) {
                    SSIBuffer = Arrays.copyOf(SSIBuffer, currentLen + incomingMsg.length);
                }
                System.arraycopy(incomingMsg, 0, SSIBuffer, currentLen, incomingMsg.length);
                currentLen = currentLen + incomingMsg.length;

                t0 = System.nanoTime();
                if (currentLen >= packetLen + 2) {
                    Log.i(TAG, "" + currentLen + " SSI bytes rcv'd: " + DebugConfig.GetLogHexString(SSIBuffer, currentLen));
                    readDataFromScanner(SSIBuffer, currentLen);
                    SSIBuffer = new byte[SSI_PACKET_SIZE + 17];
                    currentLen = 0;
                    packetLen = 0;
                    firstTime = true;
                    threadStatus = false;
                }
            } else {
                long t1 = System.nanoTime();
                long diff = t1 - t0;
                if (diff > 1000000000 && currentLen > 0) {
                    //Time Elapse between two packets are greater than 1s and scanner buffer doesn't contain an data. Reset buffers
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Time Elapse between two packets are greater than 1s and scanner buffer doesn't contain an data. Reset buffers ");
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "tmpBuffer rcv'd:", DebugConfig.GetLogHexString(SSIBuffer));
                    SSIBuffer = new byte[SSI_PACKET_SIZE + 17];
                    currentLen = 0;
                    packetLen = 0;
                    firstTime = true;
                    threadStatus = false;
                }

            }

        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "disconnected" + e);
            e.printStackTrace();
            threadStatus = false;
        }
        // On API levels above 19, each chunk costs at least 20 ms. This bounds how fast the read
        // thread drains the queue.
        if (Build.VERSION.SDK_INT > 19) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }
    }

    private static LinkedBlockingDeque<byte[]> readDataQueue = null;

    /**
     * The queue is unbounded, so put only throws when the calling thread is interrupted. In that
     * case the chunk is not queued.
     */
    public void postData(byte[] readData) {

        try {
            readDataQueue.put(readData);

        } catch (InterruptedException e) {
            Log.e(TAG, "USBCDCScanner post Data Error");
            //restore interrupted status
            Thread.currentThread().interrupt();

        }

    }

    /**
     * Management opcodes go through mgmtCommand and wait for the response. The accumulated
     * mgmtData is copied into the response and then reset, so the next command starts empty. The
     * 2000+ opcodes send fixed SSI frames instead.
     */
    @Override
    DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket,
                                                     boolean isSSICommand) {
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

        switch (cmd.getOpcode()) {
            case 1:
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 1);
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
            case 2:
                byte[] payload = cmd.getManagementPayload();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.GetLogHexString(payload));
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true,
                        false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 2);
                }
                break;
            case 5:
            case 6:
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true,
                        false)) {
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
                byte[] flashRecordPayload = cmd.getManagementPayload();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.GetLogHexString(flashRecordPayload));
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), cmd.isWaitForResponse(), false, cmd.getResponseWaitingTimeout())) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response " + DebugConfig.GetLogHexString(responsePacket.getResponseBuffer()));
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
            // Unknown opcodes leave the result at FAILURE. In Java the position of default among
            // the labels does not change which case matches.
            default:
                break;
            case 2002:
                if (SSI_STATUS_SUCCESS == aimOff()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2003:
                if (SSI_STATUS_SUCCESS == aimOn()) {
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
            case 2013:
                if (SSI_STATUS_SUCCESS == scanDisable()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2014:
                if (SSI_STATUS_SUCCESS == scanEnable()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                break;
            case 2020:
                if (SSI_STATUS_SUCCESS == vibrationFeedback()) {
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
                // A non-numeric value throws NumberFormatException, which is not caught here.
                int action_code = Integer.parseInt((String) ((RSMAttribute) cmd.getParams().get(0)).getAttributeValue());
                // LED codes 42..48 and beeper codes 0..26 are sent as direct SSI frames only when
                // isSSICommand is set. Code 44 matches no LED case, so it returns FAILURE without
                // reaching setAction.
                if ((action_code >= 42) && (48 >= action_code) && isSSICommand) {
                    // LED actions
                    switch (action_code) {
                        case 42:
                            if (SSI_STATUS_SUCCESS == ledOff((char) 0x01)) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 43:
                            if (SSI_STATUS_SUCCESS == ledOn((char) 0x01)) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 45:
                            if (SSI_STATUS_SUCCESS == ledOn((char) 0x04)) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 46:
                            if (SSI_STATUS_SUCCESS == ledOff((char) 0x04)) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 47:
                            if (SSI_STATUS_SUCCESS == ledOn((char) 0x02)) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                        case 48:
                            if (SSI_STATUS_SUCCESS == ledOff((char) 0x02)) {
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            }
                            break;
                    }
                    break;
                } else if ((action_code >= 0) && (26 >= action_code) && isSSICommand) {
                    // beeper actions
                    char beepCode = (char) action_code;
                    if (SSI_STATUS_SUCCESS == soundBeeper(beepCode)) {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    }
                    break;
                }
                // Everything else goes out as a management frame. The cast keeps the low 8 bits,
                // so 200 is sent as 0xC8.
                if (SSI_STATUS_SUCCESS == setAction((byte) action_code)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    mgmtData.reset();
                }
                break;
        }
        return status;
    }

    /**
     * Reported as success once written; no ACK is awaited. Frame length 5, with the beep code as
     * the parameter.
     */
    private int soundBeeper(char beepCode) {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE6;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = beepCode;
        SSIBuffer[0] = 5;

        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    private int scanDisable() {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xEA;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0x08;
        SSIBuffer[0] = 4;

        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        // The checksum covers bytes 0..3. Example: 4 + 0xEA + 0x04 + 0x08 = 250, giving FF 06.
        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    private int scanEnable() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE9;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0x08;
        SSIBuffer[0] = 4;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    private int pullTrigger() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE4;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[0] = 4;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    private int releaseTrigger() {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE5;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[0] = 4;

        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    private int aimOff() {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xC4;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[0] = 4;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    private int aimOn() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xC5;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[0] = 4;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    /**
     * Same opcode as captureBarcode but with parameter 1. This one returns success on write
     * without waiting for an ACK.
     */
    private int captureImage() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xF7;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = 0x01;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    /**
     * Parameter 0. Unlike captureImage, this waits up to 8 s for an ACK or NAK.
     */
    private int captureBarcode() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xF7;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = 0;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful. Wait for Status.");

                //after writing command wait for response write
                {
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    /**
     * Index 4 is the first byte after the four header bytes. Every frame of length 5 here puts its
     * one parameter there, with the checksum at 5 and 6, so 7 bytes are sent.
     */
    final int BARCODE_TYPE_OFFSET = 4;

    /**
     * Reported as success once written; no ACK is awaited.
     */
    private int vibrationFeedback() {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xCA;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;

        SSIBuffer[BARCODE_TYPE_OFFSET] = 0;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);
        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    /**
     * Builds a fixed 9-byte management payload with the action code in byte 7, then waits for the
     * management response.
     */
    private int setAction(byte action) {
        byte[] SSIBuffer = new byte[9];
        SSIBuffer[0] = 0x00;
        SSIBuffer[1] = 0x09;
        SSIBuffer[2] = 0x05;
        SSIBuffer[3] = 0x00;
        SSIBuffer[4] = 0x17;
        SSIBuffer[5] = 0x70;
        SSIBuffer[6] = 0x58;
        SSIBuffer[7] = action;
        SSIBuffer[8] = 0x00;

        return mgmtCommand(SSIBuffer, true, false);
    }

    /**
     * Wraps a management payload in an SSI frame. The frame is a length byte, opcode 0x80, 0x04,
     * 0, the payload, then a 16-bit two's-complement checksum over every byte before it. Example:
     * a 9-byte payload gives length 13 and a 15-byte frame.
     */
    private int mgmtCommand(byte[] mgmtPayload, boolean waitForResults, boolean waitForAck) {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        // The length travels in one byte, so the frame is correct only for payloads of at most 251
        // bytes.
        int length = 4 + mgmtPayload.length;
        byte[] SSIBuffer = new byte[length + 2];
        SSIBuffer[0] = (byte) length;
        SSIBuffer[1] = (byte) 0x80; //opcode mgmt
        SSIBuffer[2] = (byte) 0x04;
        SSIBuffer[3] = 0;

        System.arraycopy(mgmtPayload, 0, SSIBuffer, 4, mgmtPayload.length);

        int Checksum = 0;
        // Java bytes are signed, so each one is masked to 0..255 before summing. Without the mask,
        // bytes at or above 0x80 would lower the sum.
        for (int i = 0; i < length; i++)
            Checksum += SSIBuffer[i] & 0xFF;

        // The checksum is the negated byte sum, split big-endian. Example: a sum of 250 gives
        // 0xFF06, sent as FF 06.
        SSIBuffer[length] = (byte) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[length + 1] = (byte) (-Checksum & 0xFF);

        try {
            int result = writeData(SSIBuffer);
            if (0 < result) {
                //after writing command wait for response write
                if (waitForAck) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
                    {
                        synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                            try {
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                                WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                            } catch (InterruptedException e) {
                                //restore interrupted status
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // With waitForResults, status moves off SSI_STATUS_TIMEOUT only if some packet
                // handler writes iCommandStatus within the timeout, normally processMgmtData.
                // Without it, a successful write counts as success.
                if (waitForResults) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
                    synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                } else {
                    iCommandStatus = SSI_STATUS_SUCCESS;
                }

            }
        } catch (Exception e) {
            //restore interrupted status
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
        return iCommandStatus; //return status
    }

    /**
     * Same as the other overload, except the results wait uses the caller's timeout in
     * milliseconds. A timeout of 0 waits until notified, per Object.wait.
     */
    private int mgmtCommand(byte[] mgmtPayload, boolean waitForResults, boolean waitForAck, int responseWaitingTimeout) {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        int length = 4 + mgmtPayload.length;
        byte[] SSIBuffer = new byte[length + 2];
        SSIBuffer[0] = (byte) length;
        SSIBuffer[1] = (byte) 0x80; //opcode mgmt
        SSIBuffer[2] = (byte) 0x04;
        SSIBuffer[3] = 0;

        System.arraycopy(mgmtPayload, 0, SSIBuffer, 4, mgmtPayload.length);

        int Checksum = 0;
        for (int i = 0; i < length; i++)
            Checksum += SSIBuffer[i] & 0xFF;

        SSIBuffer[length] = (byte) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[length + 1] = (byte) (-Checksum & 0xFF);

        try {
            int result = writeData(SSIBuffer);
            if (0 < result) {
                //after writing command wait for response write
                if (waitForAck) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");

                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {

                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");

                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }

                    }

                }

                if (waitForResults) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");

                    synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
                        try {

                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait " + responseWaitingTimeout + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            WAIT_OBJECT_SSI_MGMT_RSP.wait(responseWaitingTimeout);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");

                        } catch (InterruptedException e) {
                            //restore interrupted status
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }

                    }

                } else {
                    iCommandStatus = SSI_STATUS_SUCCESS;
                }

            }
        } catch (Exception e) {
            //restore interrupted status
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
        return iCommandStatus; //return status
    }

    /**
     * LED on and off take the same LED code and differ only in opcode. Neither waits for an ACK.
     */
    private int ledOn(char code) {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE7;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = code;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    private int ledOff(char code) {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE8;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = code;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    @Override
    public void cleanUp() {
        // new Handler() binds to the calling thread's Looper, so cleanUp must be called from a
        // thread that has one. The connection is closed on that thread 1.5 s later.
        Handler handler = new Handler();
        // Delay of 1.5 second before closing the connection
        handler.postDelayed(() -> {
            mConnectionCDC.close();
        }, 1500);

    }

    protected void readDataFromScanner(final byte[] scanBuffer, final int size) {

        // A delta frame is recognised by its second byte and handled whole. Everything else goes
        // through the packet state machine below.
        if ((size >= 2) && isDeltaCommand((char) (scanBuffer[1] & 0xFF))) {
            processDeltaCommand(scanBuffer, size);
        } else {
            Packet packet = new Packet();
            packetState = 0;

            for (int i = 0; i < size; i++) {
                char currentByte = (char) (scanBuffer[i] & 0xFF);

                switch (packetState) {
                    case 0: // length
                        packet = new Packet();
                        packet.setLength(currentByte);

                        // A normal packet needs a length of at least 4 (length, type, source and
                        // status bytes). The computed checksum starts at 0x10000 and each header
                        // and data byte is subtracted from it. Example: bytes 04 D0 00 00 give
                        // 0x10000 - 4 - 208 = 0xFF2C, which must equal the two received checksum
                        // bytes.
                        if ((packet.getLength() >= 4) && (packet.getLength() <= 255)) {
                            packet.setComputedChecksum(0x10000);
                            packet.setComputedChecksum(packet.getComputedChecksum() - currentByte);
                            packetState = 1;
                        } else if ((packet.getLength() >= 2) && (size > (i + 1)) && isDeltaCommand((char) (scanBuffer[i + 1] & 0xFF))) {
                            byte[] deltaData = Arrays.copyOfRange(scanBuffer, i, i + packet.getLength() + 2);
                            processDeltaCommand(deltaData, deltaData.length);
                            i = i + packet.getLength() + 1;
                            packetState = 0;
                        } else {
                            // Stepping back one byte makes the next iteration revisit it in state
                            // 7, which ends the loop. Bytes after an invalid length are never
                            // parsed.
                            packetState = 7;
                            i--;
                        }
                        break;

                    case 1: // type
                        packet.setType(currentByte);
                        packet.setComputedChecksum(packet.getComputedChecksum() - currentByte);
                        packetState = 2;
                        break;

                    case 2: // source
                        packet.setSource(currentByte);
                        packetState = 3;
                        packet.setComputedChecksum(packet.getComputedChecksum() - currentByte);
                        break;

                    case 3: // status
                        packet.setStatus(currentByte);
                        packet.setComputedChecksum(packet.getComputedChecksum() - currentByte);

                        // A four-byte packet has no data, so parsing goes straight to the
                        // checksum.
                        if (packet.getLength() == 4) {
                            // Packet contains no data
                            packetState = 5;
                        } else {
                            packetState = 4;
                        }

                        packet.setBytesReceived(4);
                        break;

                    case 4: // data
                        packet.getData()[packet.getBytesReceived() - 4] = currentByte;
                        packet.setBytesReceived(packet.getBytesReceived() + 1);
                        packet.setComputedChecksum(packet.getComputedChecksum() - currentByte);

                        // The length byte counts the header, so data runs until bytesReceived
                        // reaches the length. Example: length 10 carries data bytes 0..5.
                        if (packet.getBytesReceived() == packet.getLength()) {
                            packetState = 5;
                        }

                        break;

                    case 5: // checksum high byte
                        // The data array gets a zero after its last byte. For a four-byte packet
                        // this is data[0].
                        packet.getData()[packet.getBytesReceived() - 4] = 0;
                        packet.setChecksum(currentByte << 8);
                        packetState = 6;
                        break;

                    case 6: // checksum low byte
                        packet.setChecksum(packet.getChecksum() | currentByte);

                        // A packet whose checksum does not match is skipped without any NAK.
                        // Parsing still continues with any following packet.
                        if (packet.getChecksum() == packet.getComputedChecksum()) {
                            this.processData(packet);
                        }

                        // One USB chunk can hold several SSI frames. Returning to state 0 parses
                        // the next one from the same buffer. Otherwise the state stays at 6 until
                        // the loop ends.
                        if (size > i + 1) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
                            packetState = 0;
                        }

                        break;

                    case 7: // error, stop parsing
                        i = size;
                        break;
                }
            }
        }
    }

    /**
     * These opcodes are handled outside the packet state machine. The log strings in
     * processDeltaCommand name them.
     */
    private boolean isDeltaCommand(char opCode) {
        switch (opCode) {
            case 'p': // SESSION_LOCK_REQ
            case 'r': // SESSION_LOCK_END
            case '\u0093': // SSI_PARAM_BARCODE
                return true;
            default:
                return false;
        }
    }

    private void processDeltaCommand(byte[] scanBuffer, int size) {
        Packet packet = new Packet();
        char opCode = (char) (scanBuffer[1] & 0xFF);

        switch (opCode) {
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
        }
    }

    /**
     * Three-byte frame with checksum, five bytes sent. It is written without waiting and its
     * result is ignored.
     */
    private void processSessionReq(Packet packet) {
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0x71;
        SSIBuffer[2] = 0x00;
        SSIBuffer[0] = 3;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[3] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[4] = (char) (-Checksum & 0xFF);

        try {
            writeData(String.valueOf(SSIBuffer, 0, 5).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void processLockEnd(Packet packet) {
        cmdAck();
    }

    /**
     * Four-byte frame, six bytes sent. Used as the reply to lock-end, non-SSI-plus decode data and
     * imager mode packets.
     */
    private void cmdAck() {
        // Command acknowledged
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xD0;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[0] = 4;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);

        try {
            writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void processParamBarcode(Packet packet) {
        ackParamBarcode();
    }

    /**
     * Frame of length 5 with parameter 1. Success means only that it was written.
     */
    private int ackParamBarcode() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xE6;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = 01;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    /**
     * Packet types are the numeric values of the type byte. 145 is treated like an ACK. 121 is
     * only logged.
     */
    private void processData(Packet packet) {
        switch (packet.getType()) {
            case 209:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_NAK");
                processNack();
                break;
            case 208:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_ACK");
                processAck();
                break;
            case 121:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_BT_BULK_PAUSE");
                break;
            case 128:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MGMT_COMMAND");
                processMgmtData(packet);
                break;
            case 145:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_SCANNER_INIT");
                processAck();
                break;
            case 115:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MULTIPACKET");
                processMultipacketData(packet);
                break;
            case 243:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData DECODE_DATA");
                processDecodeData(packet);
                break;
            case 247:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData IMAGER_MODE");
                processImagerMode(packet);
                break;
            default:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Error: processData default case reached.");
                break;
        }
    }

    /**
     * Both ACK and NAK wake every thread waiting on the ACK/NAK lock. They share one status, so a
     * waiter sees whichever arrived last.
     */
    private void processAck() {
        synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_CMD_ACK_NACK.notifyAll();
        }
    }

    private void processNack() {
        synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
            iCommandStatus = SSI_STATUS_FAILED;
            WAIT_OBJECT_CMD_ACK_NACK.notifyAll();
        }
    }

    /**
     * Responses accumulate in mgmtData across packets until the caller resets it. Each packet adds
     * its length minus 4 bytes, and each char is narrowed to its low 8 bits.
     */
    private void processMgmtData(Packet packet) {
        synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
            try {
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
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_SSI_MGMT_RSP.notifyAll();
        }
    }

    /**
     * Status bit 0x2 marks a continuation: the data is appended and no event is raised. The final
     * packet appends, raises the barcode event unless skipped, and clears the buffers.
     */
    private void processDecodeData(Packet packet) {
        boolean bIgnoreBarcode = false;
        if ((packet.getStatus() & 0x2) > 0) {
            try {
                //continuation
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");

                if (isSsiPlusSupport()) {
                    byte[] rawDecodeDataArr = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if (null != rawDecodeDataArr)
                        rawDecodeData.write(rawDecodeDataArr);
                } else
                    rawDecodeData.write(SSIDecodeData.getDecodeData(packet));

            } catch (IOException e) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }
        } else {

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");
            //End of Decode Data

            try {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
                if (isSsiPlusSupport()) {
                    byte[] rawDecodeDataArr = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if (null != rawDecodeDataArr)
                        rawDecodeData.write(rawDecodeDataArr);
                } else
                    rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
            } catch (IOException e) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }

            if ((packet.getStatus() & 0x1) > 0) {
                //retransmit
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
                if (Arrays.equals(previousDecodeData, rawDecodeData.toByteArray())) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");

                    // same as previous barcode for retransmit bit set condition. ignore it.
                    bIgnoreBarcode = true;
                }
            }

            if (!bIgnoreBarcode) {

                byte[] decodeDataOutput = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());

                int decodeDataType = SSIDecodeData.getDecodeDataType(packet);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(decodeDataOutput) + " Type = " + decodeDataType);
                barcodeEvent(decodeDataOutput, decodeDataType);

            }

            previousDecodeData = rawDecodeData.toByteArray();

            clearDecodeDataBuffers();

            // SSI plus scanners get a host result after the final packet. Other scanners get
            // cmdAck after every decode packet, continuation or final.
            if (isSsiPlusSupport())
                cmdHostResult((byte) 1, false, false);
        }

        if (!isSsiPlusSupport())
            cmdAck();
    }

    /**
     * Inputs are chars 0..255 taken from packet data, so no masking is needed. Example: 0x01, 0x2C
     * gives 300.
     */
    private int getInt(char msb, char lsb) {
        int i = msb << 8;
        i |= lsb;
        return i;
    }

    private static class SSIDecodeData {
        public static byte[] getDecodeData(Packet ssiPacket) {
            // Data is the length minus the 4 header bytes minus the type byte at data[0]. Example:
            // length 10 copies data[1..5].
            byte[] decodeData = new byte[ssiPacket.getLength() - 4 - 1];
            char[] receivedData = ssiPacket.getData();

            //getting decode data output after removing first character which is data type
            for (int i = 1; i <= decodeData.length; i++) {
                decodeData[i - 1] = (byte) receivedData[i];
            }

            return decodeData;
        }

        public static int getDecodeDataType(Packet ssiPacket) {
            return ssiPacket.getData()[0];
        }
    }

    /**
     * Frame of length 6: host result at 4, option bits at 5. Option bits 2 and 4 are set by
     * beepResult and ledResult. Eight bytes are sent.
     */
    private int cmdHostResult(byte hostResult, boolean beepResult, boolean ledResult) {
        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[0] = 6;
        SSIBuffer[1] = 0x96;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[4] = (char) hostResult;
        SSIBuffer[5] = 0b00000000; //option bits

        if (beepResult) SSIBuffer[5] |= 2;
        if (ledResult) SSIBuffer[5] |= 4;

        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[6] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[7] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 8).getBytes("ISO-8859-1"));
            if (0 < result) {
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    /**
     * Resets the shared decode buffers in place rather than replacing them.
     */
    private void clearDecodeDataBuffers() {
        decodeData.reset();
        rawDecodeData.reset();
        decodeDataLength = 0;
    }

    public static class SSIDecodeDataPlus {
        public static byte[] getRawDecodeData(Packet ssiPacket) {
            // Packets of length 8 or less return null, and callers then append nothing.
            if (ssiPacket.getLength() > 8) {
                byte[] rawDecodeData = new byte[ssiPacket.getLength() - 4 - 1];
                char[] receivedData = ssiPacket.getData();
                int indexOfDataStart = 1; // offset of data type
                for (int i = 0; i < rawDecodeData.length; i++) {
                    rawDecodeData[i] = (byte) receivedData[i + indexOfDataStart];
                }
                return rawDecodeData;
            } else {
                return null;
            }
        }

        /**
         * Walks type-length-value records. ADF_ASCII and unknown types carry a two-byte big-endian
         * length after the type; ADF_PAUSE is two bytes in total. Example: 01 00 03 41 42 43
         * yields "ABC" and advances 6 bytes.
         */
        public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData) {
            ByteArrayOutputStream extractedASCII = new ByteArrayOutputStream();
            try {
                byte[] data = rawData.toByteArray();
                int i = 0;
                while (i < data.length) {
                    // Both the data and the constants are signed bytes, so (byte) 0xC0 still
                    // matches.
                    switch (data[i]) {
                        case ADF_ASCII: {
                            int len = getInt(data[i + 1], data[i + 2]);
                            // A declared length past the end pads with zeros, per
                            // Arrays.copyOfRange. A record cut off before its length bytes throws,
                            // and the catch returns what was extracted so far.
                            extractedASCII.write(Arrays.copyOfRange(data, i + 3, i + 3 + len));
                            i = i + 3 + len;
                            break;
                        }

                        case ADF_PAUSE: {
                            i = i + 1 + 1;
                            break;
                        }

                        default: {
                            int len = getInt(data[i + 1], data[i + 2]);
                            // not in interest. Do nothing
                            //and directly jump to next TLV
                            i = i + 3 + len;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return extractedASCII;
        }
    }

    private static class SSIMultipacketDecodeData {
        public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
            byte[] decodeData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();

            //after removing packet number
            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) {
                    decodeData[i] = (byte) receivedData[i + 7];
                } else {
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

            //after removing packet number; the first packet's data starts at offset 10
            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) {
                    decodeData[i] = (byte) receivedData[i + 10];
                } else {
                    decodeData[i] = (byte) receivedData[i + 1];
                }
            }
            return decodeData;
        }

        public static byte[] getRawDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
            if (packetNumber == 0) {
                //on the first packet there are three extra bytes after packet number
                data_size = data_size + 3;
            }

            byte[] decodeData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();

            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) {
                    // On the first packet, copying starts at data[7], after the packet number,
                    // payload type, total length and barcode type. Example: 89 bytes from a
                    // length-100 packet fill data[7..95].
                    decodeData[i] = (byte) receivedData[i + 7];
                } else {
                    decodeData[i] = (byte) receivedData[i + 1];
                }
            }
            return decodeData;
        }
    }

    private static class SSIMultipacketImageDataPlus {
        public static byte[] getImageData(Packet ssiPacket, int data_size, int packetNumber) {
            byte[] imageData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();

            //after removing packet number
            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) {
                    //on the first packet the image preamble precedes the image data
                    imageData[i] = (byte) receivedData[i + IMAGE_PREAMBLE_SIZE + 6];
                } else {
                    imageData[i] = (byte) receivedData[i + 1];
                }
            }
            return imageData;
        }
    }

    private void processMultipacketData(Packet packet) {
        int data_size = 0;
        int currentPacketNumber = packet.getData()[0];
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: Packet Number =  " + currentPacketNumber + " last packet number = " + lastPacketNumber);

        // The packet number on the wire is one byte. Once 255 packets have been counted, the
        // received number is replaced by the expected one, so sequence checking stops for the rest
        // of the transfer.
        if (lastPacketNumber >= BYTE_MAX) {
            currentPacketNumber = lastPacketNumber + 1;
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
        }

        // Packet 0 always starts a new transfer. If the previous one never finished, its partial
        // decode data is discarded.
        if (0 == currentPacketNumber) {
            if (-1 != lastPacketNumber) {
                //new session while previous is not terminated.
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");
                clearDecodeDataBuffers();
            }
            lastPacketNumber = 0;
            multiPacketPayloadType = packet.getData()[1];
            multiPacketDataTotalLen = 0;
            multiPacketDataCurrentLen = 0;
            // The total length is big-endian in data[2..5]. Packet data is stored as chars 0..255,
            // so the shifts cannot sign-extend. Example: 00 00 01 2C gives 300.
            multiPacketDataTotalLen = packet.getData()[2] << 24;
            multiPacketDataTotalLen |= packet.getData()[3] << 16;
            multiPacketDataTotalLen |= packet.getData()[4] << 8;
            multiPacketDataTotalLen |= packet.getData()[5];

            // The first packet's payload size is the length minus 4 header bytes, 1 packet-number
            // byte, 1 payload-type byte and 4 total-length bytes. Example: length 100 gives 90.
            // With SSI plus and decode payload, 3 more are taken off, giving 87.
            if ((243 == multiPacketPayloadType) && isSsiPlusSupport()) {
                // 4 will be data length bytes
                // 3 will be data type and data length at offset 6 inside SSI message
                data_size = packet.getLength() - 4 - 1 - 1 - 4 - 3;
            } else
                data_size = packet.getLength() - 4 - 1 - 1 - 4;

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: First Packet Payload Type =  " + String.format("%02x", multiPacketPayloadType) + " Size =  " + multiPacketDataTotalLen);

        } else if (currentPacketNumber == (lastPacketNumber + 1)) {
            //-1 for removing packet number.
            data_size = packet.getLength() - 4 - 1;
            lastPacketNumber = currentPacketNumber;
        } else {
            //packet numbering error
            cmdNak((byte) 1);
            return;
        }

        // Only decode (243) and image (177) payloads are stored and acknowledged. Any other
        // payload type updates the sequence state only.
        if (243 == multiPacketPayloadType) {
            try {
                if (0 == currentPacketNumber) {
                    // The barcode type sits in the first packet's data[6] and is excluded from the
                    // counted payload. Example: 90 becomes 89, or 87 becomes 86 with SSI plus.
                    barcodeType = packet.getData()[6];//7th position
                    data_size--;
                }

                if (isSsiPlusSupport())
                    rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, data_size, currentPacketNumber));
                else
                    rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, data_size, currentPacketNumber));

                // With SSI plus the first packet also carries 3 bytes that getRawDecodeData adds
                // back, so they count toward the total. Example: 86 + 3 = 89. decodeDataLength is
                // read big-endian from data[8] and data[9].
                if (isSsiPlusSupport() && (0 == currentPacketNumber)) {
                    multiPacketDataCurrentLen = multiPacketDataCurrentLen + data_size + 3;
                    //data type + data length
                    // on first packet 1 byte data type and 2 byte data lenght remove from offset 8 and +9 for complete big endian
                    decodeDataLength = getInt(packet.getData()[8], packet.getData()[9]);

                } else {
                    multiPacketDataCurrentLen = multiPacketDataCurrentLen + data_size;
                }

                // Sending Multipacket Ack
                cmdMPAck(lastPacketNumber);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  " + data_size + " Total Length = " + multiPacketDataTotalLen);

                // Completion is judged by byte count, not by a last-packet flag. Resetting
                // lastPacketNumber to -1 means the next transfer must start at packet 0.
                if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
                    //end of the multipacket data

                    cmdHostResult((byte) 1, false, false);
                    byte[] decodeDataOutput = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(decodeDataOutput) + " Type = " + barcodeType);
                    barcodeEvent(decodeDataOutput, barcodeType);

                    //clear ByteArrayOutputStream
                    clearDecodeDataBuffers();
                    lastPacketNumber = -1;

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (177 == multiPacketPayloadType) {
            try {
                // For images the whole first-packet payload, preamble included, counts toward the
                // total. Only the bytes copied into imageData exclude the preamble.
                multiPacketDataCurrentLen = multiPacketDataCurrentLen + data_size;
                if (0 == currentPacketNumber) {
                    data_size = data_size - IMAGE_PREAMBLE_SIZE;
                    imageType = ImagePreamble.getImageType(packet);
                }

                imageData.write(SSIMultipacketImageDataPlus.getImageData(packet, data_size, currentPacketNumber));

                // Sending Multipacket Ack
                cmdMPAck(lastPacketNumber);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  " + data_size + " Total Length = " + multiPacketDataTotalLen);

                if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
                    //end of the multipacket data
                    cmdHostResult((byte) 1, false, false);

                    byte[] decodeDataOutput = imageData.toByteArray();
                    imageEvent(decodeDataOutput);
                    //clear ByteArrayOutputStream
                    imageData.reset();
                    lastPacketNumber = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class ImagePreamble {
        public static char getImageType(Packet ssiPacket) {
            // The image type is read from data[14], which lies inside the first packet's preamble.
            int offset = 14;
            return ssiPacket.getData()[offset];
        }
    }

    /**
     * NAK frame of length 5 with the error code as its parameter. Sent without waiting.
     */
    private int cmdNak(byte error_code) {
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[1] = 0xD1;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0;
        SSIBuffer[BARCODE_TYPE_OFFSET] = (char) error_code;
        SSIBuffer[0] = 5;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[BARCODE_TYPE_OFFSET + 1] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[BARCODE_TYPE_OFFSET + 2] = (char) (-Checksum & 0xFF);

        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"));
            if (0 < result) {
                iCommandStatus = SSI_STATUS_SUCCESS;

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus; //return status
    }

    /**
     * Acknowledges a multipacket packet by number. The frame has length 4 and the number in byte
     * 3.
     */
    public int cmdMPAck(int packetNumber) {

        char SSIBuffer[] = new char[SSI_PACKET_SIZE + 17];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0x74;
        SSIBuffer[2] = 0x00;
        // Only the low byte of the packet count fits in the frame. Example: 256 is sent as 0 and
        // 300 as 44.
        if (packetNumber > 255)
            packetNumber = packetNumber % 256;
        SSIBuffer[3] = (char) packetNumber;
        int Checksum = 0;

        for (int i = 0; i < SSIBuffer[0]; i++)
            Checksum += SSIBuffer[i];

        SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
        SSIBuffer[5] = (char) (-Checksum & 0xFF);
        try {
            int result = writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
            if (0 < result) {
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return iCommandStatus; //return status
    }

    /**
     * Every mode, known or not, is acknowledged with cmdAck.
     */
    private void processImagerMode(Packet packet) {
        int mode = packet.getData()[0];
        switch (mode) {
            case DECODE_MODE:
                break;

            case IMAGE_MODE:
                break;

            case VIDEO_MODE:
                break;

            default:
                break;
        }
        cmdAck();
    }

    @Override
    DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] symbolFlashCommand, boolean isLastDlBlock) {
        return null;
    }
}
