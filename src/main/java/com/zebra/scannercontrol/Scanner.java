package com.zebra.scannercontrol;

import android.content.Context;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateManager;
import com.zebra.barcode.sdk.sms.SmsPackageUpdateManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract Scanner class
 *
 */
abstract class Scanner extends DCSScannerInfo {
    /**
     * A bit set of DCSSDK_EVENT values. An event reaches the delegate only when every bit of its
     * value is set here. The default 0 delivers no events.
     */
    private int notificationEventsMask;

    /**
     * Gets the notification events mask.
     *
     * @return the notification events mask
     */
    public int getNotificationEventsMask() {
        return notificationEventsMask;
    }

    /**
     * Sets the notification events mask.
     *
     * @param notificationEventsMask the new notification events mask
     */
    public void setNotificationEventsMask(int notificationEventsMask) {
        this.notificationEventsMask = notificationEventsMask;
    }

    /**
     * Both fields are static and shared by all scanners. Each constructor overwrites TAG with its
     * own subclass name. setDelegate on any instance replaces the delegate for all of them.
     */
    private static IDcsSdkApiDelegate sdkDelegate;
    private static String TAG;
    /**
     * The SDK that owns the scanners; set by each scanner as it is initialised.
     */
    static SDKHandler sdkHandler;

    // Faster firmware download (bulk writes with host credits), as reported by the scanner's host init reply
    boolean FASTER_FIRMWARE_SUPPORTED;
    static boolean FASTER_FIRMWARE_THREAD_STARTED;
    int canSendToHost;
    int hostCapacity;
    int bytesSentOverBulk;

    /**
     * Address of this scanner in the tunnel topology: "1" for a directly connected scanner, the
     * parent's address followed by the next hop for an auxiliary scanner.
     */
    private String tunnelAddress;
    private ExecutorService rsmEventThread;
    // The app's Context, for the configuration update and SMS package commands
    private Context context;
    // Set by the abort firmware update command; the running update stops before its next record
    private volatile boolean abortFirmwareUpdate;

    public static final int ATTRIBUTE_NUMBER_MODEL = 0x0215;
    public static final int ATTRIBUTE_NUMBER_SERIAL = 0x0216;

    // RSM response status
    private final int RSM_STATUS_UNKNOWN_CMD = 1;
    private final int RSM_STATUS_TUNNEL_ERROR = 2;
    private final int RSM_STATUS_GET_PACKET_SIZE_NOT_RECEIVED = 3;
    private final int RSM_STATUS_UNKNOWN_PROTOCOL_ENCAPSULATION_TYPE = 5;
    private final int RSM_STATUS_SUCCESS = 0;

    /**
     * This bound includes the two-byte length prefix, which is why each fit check adds
     * RSM_PAYLOAD_LENGTH_SIZE.
     */
    public final static int MAX_RSM_PAYLOAD_SIZE = 240;
    public final static int RSM_PAYLOAD_LENGTH_SIZE = 2;

    private String SerialNumber;
    public String getSerialNumber() {
        return SerialNumber;
    }
    public void setSerialNumber(String RMDAttrSerialNumber) {
        this.SerialNumber = RMDAttrSerialNumber;
    }

    /**
     * Filled across get-all rounds and emptied by createOutXML.
     */
    private ArrayList<Integer> rsmGetAllResponseBuffer;
    /**
     * Filled across get rounds and read by isAlreadyAvailable. createOutXML and updateAssetInfo
     * empty it.
     */
    private ArrayList<RSMAttribute> rsmGetResponseBuffer;
    /**
     * Filled by barcodeEvent and drained by BarcodeSender on its own thread, hence the concurrent
     * queue.
     */
    ConcurrentLinkedQueue<Barcode> clqBarcodes;
    volatile boolean bStopBarcodeSender;
    private boolean ready;
    /**
     * Subclasses send cmd and fill responsePacket; every request in this class goes through here.
     * Each subclass overrides one of the two forms: the two-argument form sends no SSI-only commands.
     */
    DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket) {
        return processInterfaceCommand(cmd, responsePacket, false);
    }

    DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket, boolean isSSICommand) {
        return processInterfaceCommand(cmd, responsePacket);
    }

    /**
     * Sends one block of a firmware download over the faster (bulk) path; only transports that
     * have one override this.
     */
    DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] symbolFlashCommand, boolean isLastDlBlock) {
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
    }

    /** Drops the blocks that the faster path holds back unsent; only transports that have one override this. */
    void discardFasterFirmwareBlocks() {
    }

    abstract boolean isSsiPlusSupported();


    public Scanner(){
        TAG = this.getClass().getSimpleName();
        rsmGetAllResponseBuffer = new ArrayList<>();
        rsmGetResponseBuffer = new ArrayList<>();
        clqBarcodes = new ConcurrentLinkedQueue<>();
        ready = false;
    }

    Scanner(int _scannerID) {

        this();
        setScannerID(_scannerID);
    }

    Scanner(Context context) {
        this();
        this.context = context;
    }

    /**
     * Makes an auxiliary scanner reached through the given one: it starts with that scanner's
     * details, and enumerateAuxScanners gives it its own tunnel address.
     */
    Scanner(Scanner scanner) {
        this();
        setScannerName(scanner.getScannerName());
        setScannerModel(scanner.getScannerModel());
        setConnectionType(scanner.getConnectionType());
        setNotificationEventsMask(scanner.getNotificationEventsMask());
        context = scanner.context;
    }

    static void setSdkHandler(SDKHandler handler) {
        sdkHandler = handler;
    }

    void setTunnelAddress(String address) {
        tunnelAddress = address;
    }

    String getTunnelAddress() {
        return tunnelAddress;
    }

    /**
     * The operational mode of the transport this scanner is reached through.
     */
    DCSSDKDefs.DCSSDK_MODE getOperationMode() {
        for (DCSSDKDefs.DCSSDK_MODE mode : DCSSDKDefs.DCSSDK_MODE.values()) {
            if (getConnectionType() != null && mode.value == getConnectionType().value) {
                return mode;
            }
        }
        return DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED;
    }

    /**
     * Sets the delegate.
     *
     * @param _sdkDelegate the new delegate
     */
    void setDelegate (IDcsSdkApiDelegate _sdkDelegate){
        // Because sdkDelegate is static, this replaces the delegate for every Scanner.
        sdkDelegate = _sdkDelegate;
    }

    /**
     * The Class BarcodeSender.
     *
     */
    class BarcodeSender implements Runnable{
        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run(){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BarcodeSender thread started bStopBarcodeSender = " + bStopBarcodeSender);
            // The loop never sleeps. It re-checks the queue continuously until bStopBarcodeSender
            // is set.
            while(!bStopBarcodeSender){
                if(!clqBarcodes.isEmpty()){
                    // This can still return null if the queue was emptied after isEmpty, so the
                    // result is checked. A barcode taken while the barcode event bit is clear is
                    // dropped, not kept.
                    Barcode head = clqBarcodes.poll();
                    if(head !=null) {
                        if((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BarcodeSender thread barcode available in the queue and send it to client");
                            sdkDelegate.dcssdkEventBarcode(head.getBarcodeData(), head.getBarcodeType(), head.getScannerID());
                        }
                        else{
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BarcodeSender thread barcode available but notifications are disabled");
                        }
                    }
                }
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BarcodeSender thread stopping bStopBarcodeSender = " + bStopBarcodeSender);
        }
    }

    /**
     * Communication session established.
     *
     */
    public void communicationSessionEstablished(){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventCommunicationSessionEstablished starting barcode event thread for " + getScannerName());
        // Cleared before the thread starts so its loop runs. Each call starts a further thread.
        bStopBarcodeSender = false;
        new Thread(new BarcodeSender()).start();
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventCommunicationSessionEstablished event sending for " + getScannerName());
        if ((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value) {
            sdkDelegate.dcssdkEventCommunicationSessionEstablished(this);
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventCommunicationSessionEstablished notifications are disabled. Event not sent.");
        }
        // A scanner back after the new firmware of an SMS package started gets the package's configuration
        SmsPackageUpdateManager.getInstance().onScannerConnected();
    }

    /**
     * Scanner appeared.
     *
     */
    public void scannerAppeared(){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventScannerAppeared event sending for " + getScannerName());
        if ((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) {
            sdkDelegate.dcssdkEventScannerAppeared(this);
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventScannerAppeared event not sent. Notifications are disabled.");
        }
    }

    /**
     * Barcode event.
     *
     * @param barcodeData the barcode data in byte format
     * @param barcodeType the barcode type
     */
    public void barcodeEvent(byte[] barcodeData, int barcodeType){
        // Barcodes arriving while the scanner is not active are discarded, not queued.
        if(isActive()){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "barcodeEvent added into the queue");
            clqBarcodes.add(new Barcode(barcodeData,barcodeType, getScannerID()));

        }
        else{
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Scanner is not active. Ignore this Barcode event.");
        }
    }

    private boolean isSubscribed(DCSSDKDefs.DCSSDK_EVENT event) {
        return sdkDelegate != null && (notificationEventsMask & event.value) == event.value;
    }

    public void imageEvent(byte[] imageData) {
        if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE)) {
            sdkDelegate.dcssdkEventImage(imageData, getScannerID());
        }
    }

    public void videoEvent(byte[] videoData) {
        if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO)) {
            sdkDelegate.dcssdkEventVideo(videoData, getScannerID());
        }
    }

    public void binaryDataEvent(byte[] binaryData) {
        if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA)) {
            sdkDelegate.dcssdkEventBinaryData(binaryData, getScannerID());
        }
    }

    /**
     * An RSM event (opcode 0x30) tells that the scanners reached through this one changed. It
     * arrives on the transport's reader thread, so the topology is read again on a thread of its own.
     */
    public void rsmEvent(byte[] rsmEventData) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "rsmEvent " + DebugConfig.GetLogHexString(rsmEventData));
        if (rsmEventThread == null) {
            rsmEventThread = Executors.newSingleThreadExecutor();
        }
        rsmEventThread.execute(this::refresh);
    }

    void stopRSMEventThread() {
        if (rsmEventThread != null) {
            rsmEventThread.shutdownNow();
            rsmEventThread = null;
        }
    }

    boolean isAtleastOneActive() {
        if (isActive()) {
            return true;
        }
        if (auxiliaryScanners != null) {
            for (Scanner aux : auxiliaryScanners.values()) {
                if (aux.isAtleastOneActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the scanner for the next hops of its tunnel (one byte each) and keeps one auxiliary
     * scanner per hop in its auxiliaryScanners map, reusing those it already has. A failed request
     * leaves the map as it is.
     */
    void enumerateAuxScanners(Scanner scanner) {
        CommandPacket cmd = new CommandPacket(CommandPacket.TUNNEL_REPORT_NEXT_HOP, new ArrayList<>());
        cmd.addToMgmtPayload(new byte[]{0x00, 0x04, (byte) CommandPacket.TUNNEL_REPORT_NEXT_HOP, 0x00});
        ResponsePacket responsePacket = new ResponsePacket(cmd.getOpcode());
        HashMap<Integer, Scanner> known = scanner.auxiliaryScanners;
        HashMap<Integer, Scanner> found = new HashMap<>();
        if (scanner.processInterfaceCommand(cmd, responsePacket) == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS
                && responsePacket.getResponseBuffer().length >= 4 && RSMResponse.getStatus(responsePacket.getResponseBuffer()) == RSM_STATUS_SUCCESS) {
            for (byte hop : RSMResponse.getPayload(responsePacket.getResponseBuffer())) {
                Scanner aux = (known != null) ? known.get((int) hop) : null;
                try {
                    if (aux == null) {
                        aux = scanner.getClass().getConstructor(Scanner.class).newInstance(scanner);
                        aux.setTunnelAddress(scanner.getTunnelAddress() + hop);
                    }
                    found.put((int) hop, aux);
                } catch (Exception e) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "enumerateAuxScanners " + e);
                }
            }
            scanner.auxiliaryScanners = found.isEmpty() ? null : found;
        }
    }

    /**
     * Passes this scanner's event subscription on to the scanners reached through it.
     */
    void setupScannerForEvents() {
        if (auxiliaryScanners != null) {
            for (Scanner aux : auxiliaryScanners.values()) {
                aux.setNotificationEventsMask(getNotificationEventsMask());
                aux.setupScannerForEvents();
            }
        }
    }

    /**
     * Reads the topology again; each auxiliary scanner that is new gets an ID and is reported.
     */
    void refresh() {
        HashMap<Integer, Scanner> known = auxiliaryScanners;
        enumerateAuxScanners(this);
        setupScannerForEvents();
        if (auxiliaryScanners == null) {
            return;
        }
        for (Map.Entry<Integer, Scanner> entry : auxiliaryScanners.entrySet()) {
            Scanner aux = entry.getValue();
            if (known == null || known.get(entry.getKey()) != aux) {
                if (sdkHandler != null) {
                    aux.setScannerID(aux instanceof USBScanner ? sdkHandler.assignNextScannerID((USBScanner) aux) : sdkHandler.assignNextScannerID((USBCDCScanner) aux));
                    aux.setScannerHWSerialNumber(getScannerHWSerialNumber() + "-" + aux.getTunnelAddress().charAt(aux.getTunnelAddress().length() - 1));
                }
                if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE)) {
                    sdkDelegate.dcssdkEventAuxScannerAppeared(this, aux);
                }
            }
        }
    }

    /**
     * Creates the comand packet based on the command operation code and input parameters of command
     *
     * @param opCode the operation code
     * @param paramXML the parameter xml
     * @return the command packet
     */
    private CommandPacket createComandPacket(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String paramXML) {

        // Opcodes not listed return null, which executeCommand reports as failure.
        CommandPacket cmd = null;
        switch (opCode)
        {
            case DCSSDK_SET_ACTION:
                cmd = new CommandPacket(CommandPacket.SET_ACTION, paramXML);
                break;

            case DCSSDK_DEVICE_PULL_TRIGGER:
                cmd = new CommandPacket(CommandPacket.PULL_TRIGGER, paramXML);
                break;

            case DCSSDK_DEVICE_RELEASE_TRIGGER:
                cmd = new CommandPacket(CommandPacket.RELEASE_TRIGGER, paramXML);
                break;

            case DCSSDK_DEVICE_AIM_ON:
                cmd = new CommandPacket(CommandPacket.AIM_ON, paramXML);
                break;

            case DCSSDK_DEVICE_AIM_OFF:
                cmd = new CommandPacket(CommandPacket.AIM_OFF, paramXML);
                break;

            case DCSSDK_DEVICE_SCAN_DISABLE:
                cmd = new CommandPacket(CommandPacket.SCAN_DISABLE, paramXML);
                break;

            case DCSSDK_DEVICE_SCAN_ENABLE:
                cmd = new CommandPacket(CommandPacket.SCAN_ENABLE, paramXML);
                break;

            case DCSSDK_RSM_ATTR_GET:
                cmd = new CommandPacket(CommandPacket.ATTRIBUTE_GET, paramXML);
                break;

            case DCSSDK_RSM_ATTR_GETALL:
                cmd = new CommandPacket(CommandPacket.ATTRIBUTE_GETALL, paramXML);
                break;

            case DCSSDK_RSM_ATTR_SET:
                cmd = new CommandPacket(CommandPacket.ATTRIBUTE_SET, paramXML);
                break;
            case DCSSDK_RSM_ATTR_STORE:
                cmd = new CommandPacket(CommandPacket.ATTRIBUTE_STORE, paramXML);
                break;

            case DCSSDK_DEVICE_VIBRATION_FEEDBACK:
                cmd = new CommandPacket(CommandPacket.VIBRATION_FEEDBACK, paramXML);
                break;

            case DCSSDK_DEVICE_CAPTURE_IMAGE:
                cmd = new CommandPacket(CommandPacket.DEVICE_CAPTURE_IMAGE, paramXML);
                break;

            case DCSSDK_DEVICE_CAPTURE_BARCODE:
                cmd = new CommandPacket(CommandPacket.DEVICE_CAPTURE_BARCODE, paramXML);
                break;

            case DCSSDK_DEVICE_CAPTURE_VIDEO:
                cmd = new CommandPacket(CommandPacket.DEVICE_CAPTURE_VIDEO, paramXML);
                break;

            case DCSSDK_UPDATE_FIRMWARE:
                // Takes the firmware file's path from the arg-string.
                cmd = new CommandPacket(CommandPacket.FLASH_RECORD, paramXML);
                break;

            case DCSSDK_START_NEW_FIRMWARE:
                cmd = new CommandPacket(CommandPacket.FLASH_START, paramXML);
                break;

            case DCSSDK_ABORT_UPDATE_FIRMWARE:
                cmd = new CommandPacket(CommandPacket.ABORT_FIRMWARE_UPDATE, paramXML);
                break;

            case DCSSDK_LOAD_CONFIGURATION:
            case DCSSDK_EXECUTE_SMS_PACKAGE:
                // Both run through the SDK's own API, and report to the delegate, for this scanner.
                cmd = new CommandPacket(opCode == DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION ? CommandPacket.LOAD_CONFIGURATION : CommandPacket.EXECUTE_SMS_PACKAGE, paramXML);
                cmd.setSdkHandler(sdkHandler);
                cmd.setScannerInfo(this);
                cmd.setiDcsSdkApiDelegate(sdkDelegate);
                break;
        }
        return cmd;
    }

    /**
     * Gets the packet size.
     *
     * @return true, if successful
     */
    protected boolean getPacketSize()
    {
        // The command result is ignored, so this always returns true.
        ResponsePacket responsePacket = new ResponsePacket(CommandPacket.RMD_GET_PACKETSIZE);
        CommandPacket cmd = new CommandPacket(CommandPacket.RMD_GET_PACKETSIZE, new ArrayList<>());

        generateGetPacketSizeManagementPayload(cmd);
        processInterfaceCommand(cmd, responsePacket);
        return true;
    }

    /**
     * Execute command by invoking command
     *
     * @param opCode the operation code
     * @param inXML the in xml
     * @param outXML the out xml
     * @param isSync flag is not used
     * @return the DCSSDKDEfs operation result
     */
    protected DCSSDKDefs.DCSSDK_RESULT executeCommand (DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,  StringBuilder outXML, boolean isSync){
        return executeCommand(opCode, inXML, outXML, isSync, false);
    }

    /**
     * As above; isSSICommand lets the device and action opcodes go out as SSI commands where the
     * transport has them.
     */
    protected DCSSDKDefs.DCSSDK_RESULT executeCommand (DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,  StringBuilder outXML, boolean isSync, boolean isSSICommand){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "executeCommand started. opcode = " + opCode +" inXML = " + inXML );
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        CommandPacket cmd = createComandPacket(opCode, inXML);
        if ( cmd == null)
            return status;

        // Only the device opcodes use this packet; the attribute paths create their own.
        ResponsePacket responsePacket = new ResponsePacket(cmd.getOpcode());

        switch(cmd.getOpcode())
        {
            case CommandPacket.ATTRIBUTE_GETALL:
                status = getAllAttributes(cmd);
                break;
            case CommandPacket.ATTRIBUTE_GET:
                status = getAttribute(cmd);
                break;
            case CommandPacket.ATTRIBUTE_SET:
            case CommandPacket.ATTRIBUTE_STORE:
                status = setStoreAttributes(cmd);
                break;

            case CommandPacket.SCAN_DISABLE:
            case CommandPacket.SCAN_ENABLE:
            case CommandPacket.PULL_TRIGGER:
            case CommandPacket.RELEASE_TRIGGER:
            case CommandPacket.AIM_ON:
            case CommandPacket.AIM_OFF:
            case CommandPacket.VIBRATION_FEEDBACK:
            case CommandPacket.DEVICE_CAPTURE_IMAGE:
            case CommandPacket.DEVICE_CAPTURE_BARCODE:
            case CommandPacket.DEVICE_CAPTURE_VIDEO:
                status = processInterfaceCommand(cmd, responsePacket, isSSICommand);
                break;

            case CommandPacket.SET_ACTION:
                status = setAction(cmd, isSSICommand);
                break;

            case CommandPacket.FLASH_RECORD:
                status = updateFirmware(cmd);
                break;
            case CommandPacket.FLASH_START:
                cmd.addToMgmtPayload(new byte[]{0x00, 0x04, (byte) CommandPacket.FLASH_START, 0x00});
                status = processInterfaceCommand(cmd, responsePacket);
                break;
            case CommandPacket.ABORT_FIRMWARE_UPDATE:
                abortFirmwareUpdate = true;
                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                break;
            case CommandPacket.LOAD_CONFIGURATION:
                status = ConfigurationUpdateManager.getInstance().executeConfigurationUpdate(context, cmd);
                break;
            case CommandPacket.EXECUTE_SMS_PACKAGE:
                status = SmsPackageUpdateManager.getInstance().executeSmsPackage(context, cmd);
                break;
        }
        // This runs whatever the status, so attributes decoded before a failure still reach
        // outXML. It also empties the response buffers.
        createOutXML(opCode, outXML);
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "executeCommand returning" + status);
        return status;
    }

    /**
     * Flashes the firmware file named in the command. The file is a sequence of records, each one
     * FLASH_RECORD management payload as sent: [length16, high byte first, counting its own two
     * bytes][0x64][0x00][data]. Each record goes out on its own, or in bundles over the faster
     * path when the scanner announced one; a reply with a non-zero RSM status fails it (the bulk
     * paths wait for no reply, and an abort or failure drops the records a bundle still holds unsent). Events: session start, download
     * start, progress after each record, download end, session end; a failure or an abort ends it
     * with a status event instead. An update started by an SMS package then starts the new firmware.
     */
    private DCSSDKDefs.DCSSDK_RESULT updateFirmware(CommandPacket cmd) {
        ArrayList<byte[]> records = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(cmd.getFirmwarePath()))) {
            while (in.available() > 0) {
                byte[] record = new byte[in.readUnsignedShort()];
                record[0] = (byte) (record.length >> 8);
                record[1] = (byte) record.length;
                in.readFully(record, 2, record.length - 2);
                records.add(record);
            }
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "updateFirmware cannot read " + cmd.getFirmwarePath() + ": " + e);
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        String swComponent = new File(cmd.getFirmwarePath()).getName();
        int maxRecords = records.size();
        abortFirmwareUpdate = false;
        cmd.setWaitForResponse(true);
        cmd.setResponseWaitingTimeout(ProtocolDefs.RESPONSETIMEOUT);
        firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_SESS_START, maxRecords, 0, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, swComponent);
        firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_DL_START, maxRecords, 0, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, swComponent);
        for (int i = 0; i < maxRecords; i++) {
            cmd.clearManagementPayload();
            cmd.addToMgmtPayload(records.get(i));
            ResponsePacket responsePacket = new ResponsePacket(cmd.getOpcode());
            DCSSDKDefs.DCSSDK_RESULT status = abortFirmwareUpdate ? DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED : FASTER_FIRMWARE_SUPPORTED
                    ? processFasterFirmwareInterfaceCommand(records.get(i), i == maxRecords - 1) : processInterfaceCommand(cmd, responsePacket);
            if (status == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS && responsePacket.getResponseBuffer().length >= 4 && RSMResponse.getStatus(responsePacket.getResponseBuffer()) != RSM_STATUS_SUCCESS) {
                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
            if (status != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                discardFasterFirmwareBlocks();
                firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_STATUS, maxRecords, i, status, swComponent);
                return status;
            }
            firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_DL_PROGRESS, maxRecords, i + 1, status, swComponent);
        }
        firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_DL_END, maxRecords, maxRecords, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, swComponent);
        SmsPackageUpdateManager.getInstance().launchNewFirmware(firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_SESS_END, maxRecords, maxRecords, DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, swComponent));
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    private FirmwareUpdateEvent firmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType, int maxRecords, int currentRecord, DCSSDKDefs.DCSSDK_RESULT status, String swComponent) {
        FirmwareUpdateEvent event = new FirmwareUpdateEvent(eventType, maxRecords, currentRecord, status, swComponent, this);
        if (sdkDelegate != null) {
            sdkDelegate.dcssdkEventFirmwareUpdate(event);
        }
        return event;
    }

    /**
     * Sets the action.
     *
     * @param cmd the command packet created
     * @return the DCSSDK_RESULT operation result
     */
    private DCSSDKDefs.DCSSDK_RESULT setAction(CommandPacket cmd, boolean isSSICommand){
        ResponsePacket responsePacket = new ResponsePacket(cmd.getOpcode());
        return processInterfaceCommand(cmd, responsePacket, isSSICommand);

    }

    /**
     * Sets the store attributes.
     *
     * @param cmd the command packet created
     * @return the DCSSDK_RESULT operation result
     */
    DCSSDKDefs.DCSSDK_RESULT setStoreAttributes(CommandPacket cmd){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setStoreAttributes starting");
        ResponsePacket responsePacket = new ResponsePacket(CommandPacket.ATTRIBUTE_SET);
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        // send payload chunks until every attribute has been sent
		while(cmd.getLastSentAttributeIndex() < cmd.getParams().size())
		{
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setStoreAttributes generateManagementPayload attribute index = "+ cmd.getLastSentAttributeIndex() + " offset = " + cmd.getLastAttributeDataOffSet() );
			// Each pass rebuilds the whole management payload from the resume point stored in cmd,
			// so the same cmd must be used across passes.
			generateSetStoreAttributeManagementPayload(cmd);
			status = processInterfaceCommand(cmd, responsePacket);
		}
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setStoreAttributes returning " + status);
        return status;
    }

    /**
     * Generate get packet size management payload and adds to command packet management paylaod
     *
     * @param cmd the command packet produced
     */
    private void generateGetPacketSizeManagementPayload(CommandPacket cmd){
        // Layout: length (2), opcode 0x20, status 0, encapsulation 0, server 0xFF. The 4 body
        // bytes plus 2 give a length of 6, placed at positions 0 and 1.
        short length = 0;
        cmd.addToMgmtPayload((byte) CommandPacket.RMD_GET_PACKETSIZE); // opcode

        // Status
        cmd.addToMgmtPayload((byte) 0x00);

        // Protocol Encapsulation
        cmd.addToMgmtPayload((byte) 0x00);

        // Server ID
        cmd.addToMgmtPayload((byte) 0xFF);

        // Payload length
        length = (short) (cmd.getMgmtPayloadSize() + 2);
        cmd.addToMgmtPayload(0,(byte)(length >> 8));
        cmd.addToMgmtPayload(1, (byte) (length & 0x00ff));
    }

    /**
     * Generate set or store attributes management payload and adds to command packet management paylaod
     *
     * @param cmd the command packet produced
     */
    private void generateSetStoreAttributeManagementPayload(CommandPacket cmd){
        // Builds one set/store chunk, starting at the attribute cmd.getLastSentAttributeIndex()
        // points to. The index and the data offset kept in cmd are the resume point, so the next
        // call continues where this one stopped. Layout: two length bytes, opcode, status, then
        // one record per attribute.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload starting");
        short length = 0;
        cmd.clearManagementPayload();
        cmd.addToMgmtPayload((byte) cmd.getOpcode()); // opcode
        cmd.addToMgmtPayload((byte) 0x00); // status

        // stops as soon as an attribute does not fit into this packet
        attributeLoop:
        while (cmd.getMgmtPayloadSize() < MAX_RSM_PAYLOAD_SIZE && cmd.getParams().size() > cmd.getLastSentAttributeIndex())
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload processing attribute index = "+ ( cmd.getLastSentAttributeIndex() + 1 ) );
            // The index is advanced before the fit check. Every "does not fit" branch below must
            // call decrementLastSentAttributeIndex, or that attribute is skipped. For example,
            // index 3 is read and becomes 4; if it doesn't fit, it goes back to 3 for the next
            // chunk.
            RSMAttribute attr = (RSMAttribute) cmd.getParams().get(cmd.getAndIncrementLastSentAttributeIndex());
            int attr_id = attr.getAttributeID();
            char data_type = attr.getAttributeType();
            switch (data_type)
            {
                case 'B':
                case 'X':
                    // Record sizes are 5 bytes for B, X, C and F (ID 2, type 1, length MSB 1,
                    // value 1), 6 for W and I, and 8 for D and L. RSM_PAYLOAD_LENGTH_SIZE is added
                    // because the length prefix is inserted afterwards. The test is strict: a
                    // 5-byte record fits at payload size 232 (232+5+2 = 239) but not at 233.
                    if ( cmd.getMgmtPayloadSize() + 5 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte) (attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte)data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte)0x00); // Length MSB
                        // The value must be a boxed Short, or this cast throws ClassCastException.
                        // Only its low 8 bits are sent.
                        short byteValue = (short) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte)byteValue); // Actual value
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'C':
                    if ( cmd.getMgmtPayloadSize() + 5 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte) (attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte)data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte)0x00); // Length MSB
                        // The value must be a Character. Only the low 8 bits of the char are sent.
                        cmd.addToMgmtPayload((byte) ((Character)attr.getAttributeValue()).charValue()); // Actual value
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;

                case 'W':
                    if ( cmd.getMgmtPayloadSize() + 6 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte)(attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte) data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte) 0x00); // Length MSB
                        // The value must be an Integer. Only the low 16 bits are sent, high byte
                        // first: 0x1234 gives 0x12, 0x34.
                        int wordValue = (int) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte)((wordValue & 0xff00) >> 8)); // Actual value
                        cmd.addToMgmtPayload((byte)(wordValue & 0x00ff)); // Actual value
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'I':
                    if ( cmd.getMgmtPayloadSize() + 6 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte)(attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte) data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte) 0x00); // Length MSB
                        // The value must be a Short. It is sent high byte first, so -2 gives 0xFF,
                        // 0xFE.
                        short swordValue = (short) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte)(swordValue >> 8)); // Actual value
                        cmd.addToMgmtPayload((byte)(swordValue & 0x00ff)); // Actual value
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'D':
                    if ( cmd.getMgmtPayloadSize() + 8 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte) (attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte)data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte)0x00); // Length MSB

                        // The value must be a Long, and only its low 32 bits are sent. The int
                        // literal 0xff000000 is negative and sign-extends when widened to long.
                        // The byte cast still keeps only bits 24-31, so the first byte is correct.
                        long dwordValue = (long) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte) ((dwordValue & 0xff000000) >> 24)); // Actual value
                        cmd.addToMgmtPayload((byte) ((dwordValue & 0xff0000) >> 16)); // Actual value
                        cmd.addToMgmtPayload((byte) ((dwordValue & 0xff00) >> 8)); // Actual value
                        cmd.addToMgmtPayload((byte) (dwordValue & 0x00ff)); // Actual value
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'L':
                    if ( cmd.getMgmtPayloadSize() + 8 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte) (attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte)data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte)0x00); // Length MSB

                        // The value must be an Integer. The >> 24 is an arithmetic shift, but the
                        // byte cast keeps only the low 8 bits, so the sign does not leak into the
                        // output.
                        int sdwordValue = (int) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte) (sdwordValue >> 24)); // Actual value
                        cmd.addToMgmtPayload((byte) ((sdwordValue & 0xff0000) >> 16)); // Actual value
                        cmd.addToMgmtPayload((byte) ((sdwordValue & 0xff00) >> 8)); // Actual value
                        cmd.addToMgmtPayload((byte) (sdwordValue & 0x00ff)); // Actual value
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'F':
                    if ( cmd.getMgmtPayloadSize() + 5 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte)(attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte)(attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte)data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte)0x00); // Length MSB
                        // The value must be a Boolean. It is sent as 1 or 0.
                        if ((boolean) attr.getAttributeValue()) {
                            cmd.addToMgmtPayload((byte) 0x01);
                        } else {
                            cmd.addToMgmtPayload((byte) 0x00);
                        }
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'S':
                    // The check asks for 10 free bytes although the string header below is 8. At
                    // least one data byte therefore fits whenever the header is written.
                    if ( cmd.getMgmtPayloadSize() + 10 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE )
                    {
                        cmd.addToMgmtPayload((byte) (attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte) data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte) 0x00); // Length MSB
                        // The value must be a String, and each char is sent as its low 8 bits
                        // only. The length field is the full string length. The offset field is
                        // where this chunk's data starts, so the receiver can place partial
                        // pieces.
                        String stringValue = (String) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte)(stringValue.length() >> 8)); // String Length MSB
                        cmd.addToMgmtPayload((byte)(stringValue.length() & 0x00ff)); // String Length LSB
                        cmd.addToMgmtPayload((byte) (cmd.getLastAttributeDataOffSet() >> 8)); // String Offset MSB
                        cmd.addToMgmtPayload((byte) (cmd.getLastAttributeDataOffSet() & 0x00ff)); // String Offset LSB
                        // Attribute Data
                        while ( cmd.getLastAttributeDataOffSet() < stringValue.length() )
                        {
                            // here 2 is for the value byte and the terminating zero, plus the payload length field
                            if (cmd.getMgmtPayloadSize() + 2 +  RSM_PAYLOAD_LENGTH_SIZE >= MAX_RSM_PAYLOAD_SIZE)
                            {
                                // A partly sent string keeps its data offset. The next chunk
                                // repeats the header for the same attribute, with that offset, and
                                // continues from the next unsent char.
                                cmd.decrementLastSentAttributeIndex();
                                break attributeLoop;
                            }
                            char element = stringValue.charAt(cmd.getAndIncrementLastAttributeDataOffSet());
                            cmd.addToMgmtPayload((byte) element);
                        }
                        // Only the chunk that sends the last char adds the zero terminator and
                        // resets the offset for the next attribute. An empty string sends only the
                        // header and the terminator.
                        if (cmd.getLastAttributeDataOffSet() == stringValue.length())
                        {
                            cmd.setLastAttributeDataOffSet(0);
                            cmd.addToMgmtPayload((byte)'\0'); // add end of string
                        }
                    }
                    else
                    {
                        cmd.decrementLastSentAttributeIndex();
                        break attributeLoop;
                    }
                    break;
                case 'A':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload ATTRIBUTE_TYPE_ARRAY");
                    if ( cmd.getMgmtPayloadSize() + 10 + RSM_PAYLOAD_LENGTH_SIZE < MAX_RSM_PAYLOAD_SIZE ) {
                        cmd.addToMgmtPayload((byte) (attr_id >> 8));  // Attribute ID MSB
                        cmd.addToMgmtPayload((byte) (attr_id & 0x00ff)); // Attribute ID LSB
                        cmd.addToMgmtPayload((byte) data_type); // Attribute Type
                        cmd.addToMgmtPayload((byte) 0x00); // Length MSB
                        // The subtype byte is always 0x42, whatever the list holds.
                        cmd.addToMgmtPayload((byte) 0x42); // Array Subtype
                        // The value must be an ArrayList<Byte> with no null elements; unboxing a
                        // null element below would throw NullPointerException.
                        ArrayList<Byte> arrayList = (ArrayList<Byte>) attr.getAttributeValue();
                        cmd.addToMgmtPayload((byte) (arrayList.size() >> 8)); // Array Length MSB
                        cmd.addToMgmtPayload((byte) (arrayList.size() & 0x00ff)); // Array  Length LSB
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload offset = "+ cmd.getLastAttributeDataOffSet() );
                        cmd.addToMgmtPayload((byte) (cmd.getLastAttributeDataOffSet() >> 8)); // Array Offset MSB
                        cmd.addToMgmtPayload((byte) (cmd.getLastAttributeDataOffSet() & 0x00ff)); // Array Offset LSB

                        while ( cmd.getLastAttributeDataOffSet() < arrayList.size() )
                        {
                            // here 1 is for the value to be set and 2 is the payload length field
                            if (cmd.getMgmtPayloadSize() + 1 +  RSM_PAYLOAD_LENGTH_SIZE >= MAX_RSM_PAYLOAD_SIZE) { // If it is greater than maximum MGMT Payload size
                                // As with strings, the data offset is left where it stopped so the
                                // next chunk resumes there.
                                cmd.decrementLastSentAttributeIndex(); // Decrement the Last Sent InProgress
                                // Attribute Index
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload this packet is not enough for this attribute lastSentAttributeIndex = " + cmd.getLastSentAttributeIndex()+ " offset = " + cmd.getLastAttributeDataOffSet());
                                break attributeLoop;
                            }
                            Byte element = arrayList.get(cmd.getAndIncrementLastAttributeDataOffSet());
                            cmd.addToMgmtPayload((byte) element);
                        }
                        // Arrays get no terminator, unlike strings. An empty list sends only the
                        // 9-byte header.
                        if (cmd.getLastAttributeDataOffSet() == arrayList.size()) {
                            cmd.setLastAttributeDataOffSet(0);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload attribute completed. offset = "+ cmd.getLastAttributeDataOffSet() );
                        }
                    } else {
                        cmd.decrementLastSentAttributeIndex();
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateSetStoreAttributeManagementPayload this packet is not enough for this attribute lastSentAttributeIndex = " + cmd.getLastSentAttributeIndex());
                        break attributeLoop;
                    }
                    break;
            }
        }
        // The length counts its own two bytes. Every fit check keeps the body at 237 bytes or
        // fewer, so the value never exceeds 239. A 200-byte body gives 202, written as 0x00, 0xCA.
        length = (short) (cmd.getMgmtPayloadSize() + 2);
        cmd.addToMgmtPayload(0,(byte)(length >> 8));
        cmd.addToMgmtPayload(1, (byte) (length & 0x00ff));
    }

    /**
     * Requests attribute IDs in rounds. Each round starts one past the last ID the previous reply
     * held. The loop ends when a reply contains the 0xFFFF end marker, or when a request fails
     * (a lost link brings no marker); the status from processInterfaceCommand is returned.
     */
    private DCSSDKDefs.DCSSDK_RESULT getAllAttributes(CommandPacket cmd){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAllAttributes starting");
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        int startAttributeNumber = 0;

        while(true) {
            generateGetAllAttributesManagementPayload(cmd, startAttributeNumber);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAllAttributes call processInterfaceCommand startAttributeNumber = " + startAttributeNumber);
            ResponsePacket responsePacket = new ResponsePacket(CommandPacket.ATTRIBUTE_GETALL);
            status = processInterfaceCommand(cmd, responsePacket);
            if (status != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
                break;
            // Returns 0xffff at the end marker, otherwise the last ID read. If a reply ends at ID
            // 0x0150, the next request starts at 0x0151. IDs accumulate in rsmGetAllResponseBuffer
            // until createOutXML clears it.
            startAttributeNumber = processGetAllResponse(responsePacket);
            if (startAttributeNumber == 0xffff)
                break;
            else
                startAttributeNumber++;
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAllAttributes Got all required attributes");
        return status;
    }

    /**
     * Generate the get all attributes management payload and adds to command packet management payload
     *
     * @param cmd the command packet produced
     * @param  startAttribNumber the start attribute number
     */
    private void  generateGetAllAttributesManagementPayload(CommandPacket cmd, int startAttribNumber)
    {
        // Layout: length (2), opcode 0x01, status 0, start number high then low byte. The length
        // is always 6.
        short length = 0;
        cmd.clearManagementPayload();
        cmd.addToMgmtPayload((byte) CommandPacket.ATTRIBUTE_GETALL); // opcode
        cmd.addToMgmtPayload((byte) 0x00); // Status

        // Attribute Number
        cmd.addToMgmtPayload((byte)(startAttribNumber >>8)); // MSB
        cmd.addToMgmtPayload((byte)(startAttribNumber & 0x00ff)); // LSB

        // Payload length
        length = (short) (cmd.getMgmtPayloadSize() + 2);
        cmd.addToMgmtPayload(0,(byte)(length >> 8));
        cmd.addToMgmtPayload(1, (byte) (length & 0x00ff));
    }

    /**
     * Generate the get attribute packet and then send to get attributes
     *
     * @param cmd  the command packet produced
     * @return the DCSSDK operation result
     */
    private DCSSDKDefs.DCSSDK_RESULT getAttribute(CommandPacket cmd){
        // Repeats get requests until processGetResponse reports every requested attribute decoded.
        // It also stops on a transport failure or a nonzero RSM status byte. Decoded attributes
        // accumulate in rsmGetResponseBuffer across rounds, and the caller must clear it.
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        do {
            generateGetAttributeManagementPayload(cmd);
            ResponsePacket responsePacket = new ResponsePacket(CommandPacket.ATTRIBUTE_GET);
            status = processInterfaceCommand(cmd, responsePacket);

            if (status != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS || RSM_STATUS_SUCCESS != RSMResponse.getStatus(responsePacket.getResponseBuffer())) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAttribute response status is " +status );
                break;
            }
            if (processGetResponse(responsePacket, cmd)) {
                break;
            }
        }while(true);
        return status;
    }

    /**
     * Generate the get attribute management payload and adds to command packet management payload
     *
     * @param cmd the command packet produced
     */
    private void generateGetAttributeManagementPayload(CommandPacket cmd){
        // Each round rescans the whole parameter list from index 0. IDs already in
        // rsmGetResponseBuffer are skipped, so later rounds ask only for the rest. If all are
        // received, the payload is just the 2-byte header and the length is 4.
        short length = 0;
        cmd.clearManagementPayload();
        cmd.addToMgmtPayload((byte) CommandPacket.ATTRIBUTE_GET); // opcode
        cmd.addToMgmtPayload((byte) 0x00); // Server ID
        int paramIndex = 0;

        // Create a chunk and re-send if needed
        while(	cmd.getMgmtPayloadSize() < 200 && cmd.getParams().size() > paramIndex)
        {
            // Parameters for the get path must be Integers; RSMAttribute objects here would throw
            // ClassCastException.
            int iAttr = (Integer) cmd.getParams().get(paramIndex++);

            if (!isAlreadyAvailable(iAttr)) {
                cmd.addToMgmtPayload((byte) (iAttr >> 8)); // Upper byte of the attribute
                cmd.addToMgmtPayload((byte) (iAttr & 0x00ff)); // Lower byte of the attribute
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateGetAttributeManagementPayload attribute id " + iAttr + " added");
            }
        }
        length= ((short)(cmd.getMgmtPayloadSize()+2));
        cmd.addToMgmtPayload(0,(byte)(length >> 8));
        cmd.addToMgmtPayload(1, (byte) (length & 0x00ff));

    }

    /**
     * Checks whether it is already available on attribute
     *
     * @param  iAttr  integer parameter to check
     * @return true, if successful
     */
    private boolean isAlreadyAvailable(int iAttr) {
        for(RSMAttribute attribute : this.rsmGetResponseBuffer) {
            if (attribute.getAttributeID() == iAttr) {

                return true;
            }
        }
        return false;
    }

    /**
     * Generate the out XML as per the organized the retrieved input data
     *
     * @param opCode the operation code
     * @param outXML the out XML string builder
     */
    private void createOutXML(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, StringBuilder outXML ){
        // Only GET and GETALL produce XML; other opcodes leave outXML untouched. The text is
        // appended to whatever outXML already holds.
        StringBuilder xml_res;
        switch(opCode)
        {
            case  DCSSDK_RSM_ATTR_GETALL:
                xml_res = new StringBuilder();
                xml_res.append("<?xml version=\"1.0\" encoding = \"UTF-8\"?>");
                xml_res.append("<outArgs>");
                xml_res.append("<scannerID>" + getScannerID() + "</scannerID>");
                xml_res.append("<arg-xml>");
                xml_res.append("<modelnumber>" + this.getScannerModel()+ "</modelnumber>");
                xml_res.append("<serialnumber>" + this.getSerialNumber()+ "</serialnumber>");
                xml_res.append("<response>");
                xml_res.append("<opcode>" + opCode + "</opcode>");
                xml_res.append("<attrib_list>");
                for (Integer attr : rsmGetAllResponseBuffer){
                    // Stops at the first end marker. IDs listed after it are not written.
                    if (attr >= 0xFFFF)
                        break;
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "GET_ALL response " + attr);

                    xml_res.append("<attribute name=\"\">" + attr.toString() + "</attribute>");
                }
                xml_res.append("</attrib_list>");
                xml_res.append("</response>");
                xml_res.append("</arg-xml>");
                xml_res.append("</outArgs>");
                // Cleared here so the next get-all starts empty.
                rsmGetAllResponseBuffer.clear();
                outXML.append(new XmlFormatter().formatXml(xml_res.toString()));
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "createOutXML DCSSDK_RSM_ATTR_GETALL \n"+ outXML.toString());
                break;

            case DCSSDK_RSM_ATTR_GET:
                xml_res = new StringBuilder();
                xml_res.append("<?xml version=\"1.0\" encoding = \"UTF-8\"?>");
                xml_res.append("<outArgs>");
                xml_res.append("<scannerID>" + getScannerID() + "</scannerID>");
                xml_res.append("<arg-xml>");
                xml_res.append("<modelnumber>" + this.getScannerModel()+ "</modelnumber>");
                xml_res.append("<serialnumber>" + this.getSerialNumber()+ "</serialnumber>");
                xml_res.append("<response>");
                xml_res.append("<opcode>" + opCode + "</opcode>");
                xml_res.append("<attrib_list>");
                for(RSMAttribute attribute : rsmGetResponseBuffer)
                {
                    xml_res.append("<attribute><id>");
                    xml_res.append(attribute.getAttributeID());
                    xml_res.append("</id><name></name><datatype>");
                    xml_res.append(attribute.getAttributeType());
                    xml_res.append("</datatype><permission>");
                    // Property bits: 1 adds R, 2 adds W, 4 adds P. A value of 7 prints RWP, and 0
                    // prints an empty permission.
                    if (1 == (attribute.getAttributeProperties() & 1))
                    {
                        xml_res.append("R");
                    }
                    if (2 == (attribute.getAttributeProperties() & 2))
                    {
                        xml_res.append("W");
                    }
                    if (4 == (attribute.getAttributeProperties() & 4))
                    {
                        xml_res.append("P");
                    }
                    xml_res.append("</permission>");
                    xml_res.append("<value>");
                    if (attribute.getAttributeType() == 'A')
                    {
                        ArrayList<Byte> lst = (ArrayList<Byte>) attribute.getAttributeValue();
                        for(Object b : lst)
                        {
                            // Each byte is shown unsigned as two hex digits: -1 prints 0xff and 5
                            // prints 0x05.
                            char c = (char)(((byte)b) & 0x00ff);
                            if( c > 0x000F)
                            {
                                xml_res.append("0x" + Integer.toHexString(c) );
                            }
                            else
                            {
                                xml_res.append("0x0" + Integer.toHexString(c) );
                            }
                            xml_res.append(" ");
                        }
                        xml_res.deleteCharAt(xml_res.lastIndexOf(" "));
                    }
                    else if (attribute.getAttributeType() == 'B')
                    {
                        // Printed unsigned, so a stored -1 prints 255.
                        xml_res.append(((int)(byte)attribute.getAttributeValue()) & 0x00ff);
                    }
                    else if (attribute.getAttributeType() == 'W')
                    {
                        // Printed unsigned, so a stored -1 prints 65535.
                        xml_res.append(((int)(short)attribute.getAttributeValue()) & 0xFFFF);
                    }
                    else if (attribute.getAttributeType() == 'D')
                    {
                        // to make it uint when returning it to end user

                        long unsignedValue = ((long)attribute.getAttributeValue()& 0xFFFFFFFFL);
                        // For example, a stored -1L prints 4294967295.
                        xml_res.append( unsignedValue);
                    }
                    else
                    {
                        xml_res.append(attribute.getAttributeValue());
                    }

                    xml_res.append("</value>");
                    xml_res.append("</attribute>");
                }
                xml_res.append("</attrib_list>");
                xml_res.append("</response>");
                xml_res.append("</arg-xml>");
                xml_res.append("</outArgs>");
                // Cleared here so the next get request is not skipped by isAlreadyAvailable and
                // old results do not reappear.
                rsmGetResponseBuffer.clear();
                outXML.append(new XmlFormatter().formatXml(xml_res.toString())); // Assign formatted
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "createOutXML DCSSDK_RSM_ATTR_GET \n"+ outXML.toString());
                break;
        }
    }

    /**
     * Process reponse for the get atribute offset
     *
     * @param responsePacket the reponse for atrribute offset
     * @param attributeValue the retrieved attribute value
     * @return the int
     */
    private int processGetOffsetResponse(ResponsePacket responsePacket, Object attributeValue){
        // Decodes a get-offset reply for A and S attributes. It returns the index reached within
        // the attribute, or 0 if nothing was decoded. Array bytes are appended to the list passed
        // in, so the caller's list grows.
        int offset = 0;
        int attributeOffset = 0;

        byte[] getOffsetResponse = RSMResponse.getPayload(responsePacket.getResponseBuffer());
        int currentAttributeID= -1;
        byte attributeProperties;

        while (offset + 2 <=  getOffsetResponse.length) {
            currentAttributeID = this.getTwoBytes(getOffsetResponse, offset);
            offset += 2;

            if (currentAttributeID == 0xFFFF) {
                break;
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetOffsetResponse currentAttributeID is "+ currentAttributeID );

            char attributeType = (char) getOffsetResponse[offset++];
            attributeProperties =getOffsetResponse[offset++];
            int str_length =0;
            int str_offset = 0;
            int arr_length =0;
            ArrayList<Byte> arrayValue = new ArrayList<>();
            String stringValue ="";
            byte attr_subtype = 0;
            int arr_offset =0;
            switch(attributeType)
            {
                case 'A' :
                    arrayValue = (ArrayList<Byte>)attributeValue;
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetOffsetResponse Attribute Type = ATTRIBUTE_TYPE_ARRAY");
                    attr_subtype = getOffsetResponse[offset++];
                    arr_length = this.getTwoBytes(getOffsetResponse, offset);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetOffsetResponse Attribute Length = "+  arr_length );
                    offset += 2;
                    arr_offset = this.getTwoBytes(getOffsetResponse, offset);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetOffsetResponse Attribute Offset = "+ arr_offset );
                    offset += 2;
                    
                    // The copy starts at the offset the reply reports, not the one the request
                    // asked for.
                    for (int i = arr_offset; i < arr_length; ++i) {
                        // If we didn't get all needed data break
                        if (offset + 1 >= getOffsetResponse.length) {
                            attributeValue = arrayValue;
                            attributeOffset = i;
                            break;
                        }
                        arrayValue.add(getOffsetResponse[offset++]);
                        attributeOffset = i +1;
                    }
                    attributeValue = arrayValue;
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetOffsetResponse Attribute Value = "+  attributeValue.toString() );

                    break;

                case 'S':
                    stringValue = attributeValue.toString();
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetOffsetResponse Attribute Type = ATTRIBUTE_TYPE_STRING");

                    // If we didn't read all minimum fields required for string break
                    if (offset + 6 > getOffsetResponse.length) {
                        // A string record needs at least its length and offset fields plus two
                        // more bytes.
                        break;
                    }

                    str_length = this.getTwoBytes(getOffsetResponse, offset);
                    offset += 2;
                    str_offset = this.getTwoBytes(getOffsetResponse, offset);
                    offset += 2;

                    for (int i = str_offset; i < str_length; ++i) {
                        // If we didn't get all needed data break
                        if (offset + 1 >= getOffsetResponse.length) {
                            attributeOffset = i;
                            break;
                        }
                        byte value = getOffsetResponse[offset++];
                        // Zero bytes, such as the terminator, are dropped rather than appended.
                        // Other bytes map to chars 0-255.
                        if (value != 0) {
                            stringValue += (char)((int)value & 0x00ff);
                        }
                        attributeOffset = i +1;
                    }
                    // The caller's builder carries the string across the get-offset rounds.
                    ((StringBuilder) attributeValue).replace(0, Integer.MAX_VALUE, stringValue);
                    break;
            }
        }
        return attributeOffset;
    }

    /**
     * Process the get response and adds to response buffer
     *
     * @param responsePacket the reponse for the get command
     * @param cmd the command packet transmitted
     * @return true, if successful
     */
    private boolean processGetResponse(ResponsePacket responsePacket, CommandPacket cmd){
        // Decodes the records in a get reply: ID (2), type (1), properties (1), then a value whose
        // layout depends on the type. Each decoded value is appended to rsmGetResponseBuffer. It
        // returns true when the buffer holds as many attributes as were requested, or when the
        // reply carries no attributes at all.
        byte[] getResponse = RSMResponse.getPayload(responsePacket.getResponseBuffer());
        int currentAttributeID= -1;
        byte attributeProperties;
        int offset = 0;

        while (offset+2 <= getResponse.length) {
            currentAttributeID = this.getTwoBytes(getResponse, offset);
            offset += 2;

            if (currentAttributeID == 0xFFFF) {
                // The 6 is the 4 header bytes (length, opcode, status) plus the 2-byte 0xFFFF
                // marker.
                if (3*2 == RSMResponse.getLength(responsePacket.getResponseBuffer())) // the response holds only the end marker
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse No More attributes. Returning");
                    return true;
                }
                break;
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse currentAttributeID is "+ currentAttributeID );
            // Each bounds check asks for one byte beyond the value itself. A value ending exactly
            // at the last payload byte is not decoded, and no attribute is stored for it.
            if (offset +3 > getResponse.length) {
                break;
            }

            char attributeType = (char)getResponse[offset++];
            attributeProperties =getResponse[offset++];

            Object attributeValue = null;
            byte byteValue = 0;
            char charValue ='0';
            boolean flagValue = false;
            short wordValue = 0;
            short swordValue = 0;
            long dwordValue = 0;
            int sdwordValue = 0;
            int str_length =0;
            int arr_length =0;

            ArrayList<Byte> arrayValue = new ArrayList<>();
            String stringValue ="";
            byte attr_subtype = 0;
            byte actionValue =0;

            switch(attributeType)
            {
                case 'B':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_BYTE");
                    if (offset +2 > getResponse.length) {
                        break;
                    }
                    byteValue = getResponse[offset++];
                    attributeValue = byteValue;
                    break;

                case 'C':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_CHA)");
                    if (offset +2 > getResponse.length) {
                        break;
                    }
                    charValue = (char) getResponse[offset++];
                    attributeValue = charValue;
                    break;

                case 'F':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_BIT_FLAGS");
                    if (offset +2 > getResponse.length) {
                        break;
                    }
                    // Any byte other than 1 decodes as false.
                    if (1 == getResponse[offset++]) {
                        flagValue = true;
                    }
                    attributeValue = flagValue;
                    break;

                case 'I':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_SWORD");
                    if (offset + 3 > getResponse.length) {
                        break;
                    }
                    swordValue = getShort(getResponse, offset);
                    offset += 2;
                    attributeValue = swordValue;
                    break;

                case 'W':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_WORD");
                    if (offset + 3 > getResponse.length) {
                        break;
                    }

                    wordValue =  getShort(getResponse, offset);
                    offset += 2;
                    attributeValue = wordValue;
                    break;

                case 'D':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_DWORD");
                    if (offset + 5 > getResponse.length) {
                        break;
                    }

                    dwordValue = getLong(getResponse, offset);
                    offset += 4;

                    attributeValue = dwordValue;
                    break;

                case 'L':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_SDWORD");
                    if (offset + 5 > getResponse.length) {
                        break;
                    }
                    sdwordValue = getInt(getResponse, offset);
                    offset += 4;
                    attributeValue = sdwordValue;
                    break;

                case 'S':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_STRING");
                    if (offset + 6 > getResponse.length) {
                        break;
                    }

                    // The offset field of a first reply is skipped, and data is read from index 0.
                    str_length = this.getTwoBytes(getResponse, offset);
                    offset += 2;
                    this.getTwoBytes(getResponse, offset); // offset field is ignored
                    offset += 2;

                    for (int i = 0; i < str_length; ++i) {
                        // If we didn't get all needed data break
                        if (offset + 1 >= getResponse.length) {
                            attributeValue = new StringBuilder(stringValue);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Didn't get all data of this attribute in this packet. Call Get ATTRIBUTE_GET_OFFSET." );
                            // The rest of a long string is fetched with get-offset requests,
                            // starting at index i, the first char not yet read; they append to the builder.
                            getAttributeOffset(currentAttributeID, i, str_length,attributeValue );
                            stringValue = attributeValue.toString();
                            break;
                        }
                        byte value = getResponse[offset++];
                        if (value != 0) {
                            stringValue += (char)((int)value & 0x00ff);
                        }
                    }
                    attributeValue = stringValue;
                    break;

                case 'A':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_ARRAY");
                    if (offset + 6 > getResponse.length) {
                        break;
                    }
                    attr_subtype = getResponse[offset++];
                    arr_length = this.getTwoBytes(getResponse, offset);
                    offset += 2;
                    this.getTwoBytes(getResponse, offset); // offset field is ignored
                    offset += 2;

                    for (int i = 0; i < arr_length; ++i) {
                        // If we didn't get all needed data break
                        if (offset + 1 >= getResponse.length) {
                            attributeValue = arrayValue;
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Didn't get all data of this attribute in this packet. Call Get ATTRIBUTE_GET_OFFSET.");
                            // The same list object is passed down. Bytes fetched by the offset
                            // requests are appended to it before it is stored below.
                            getAttributeOffset(currentAttributeID, i, arr_length,attributeValue);
                            break;
                        }
                        arrayValue.add(getResponse[offset++]);
                    }
                    attributeValue = arrayValue;
                    break;
                case 'X':
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Attribute Type = ATTRIBUTE_TYPE_ACTION");
                    if (offset +2 > getResponse.length) {
                        break;
                    }
                    actionValue = getResponse[offset++];
                    attributeValue = actionValue;
                    break;

                default :
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetResponse Unknown Attribute Type = " + attributeType);
                    break;
            }

            if (attributeValue != null) {
                RSMAttribute attribute = new RSMAttribute(currentAttributeID ,attributeType, attributeValue, attributeProperties );
                rsmGetResponseBuffer.add(attribute);
            }
        }

        // Completion is counted, not matched by ID. The count includes attributes stored in
        // earlier rounds.
        if(this.rsmGetResponseBuffer.size() != cmd.getParams().size()) {
            {
                return false;
            }
        }
        else{
            return true;
        }
    }

    /**
     * Gets the attribute offset
     *
     * @param attributeID the attribute id
     * @param offset the offset of the attribute
     * @param length the length of the attribute
     * @param attributeValue the attribute value
     */
    private void getAttributeOffset(int attributeID, int offset, int length, Object attributeValue){
        // Fetches the remainder of one attribute with opcode 4 requests. It does nothing when
        // offset is already at or past length. It stops on a transport failure, a nonzero status,
        // a reply that decodes nothing (returned offset 0), or once offset reaches length. For
        // example, with length 300 and 230 bytes read, the next request asks from 230.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAttributeOffset started");
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        if (offset >= length)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAttributeOffset offset>=length");
            return;
        }
        while(true)
        {
            CommandPacket cmd = new CommandPacket(CommandPacket.ATTRIBUTE_GET_OFFSET,new String());
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAttributeOffset generateGetAttributeOffsetPayload offset = "+ offset );
            generateGetAttributeOffsetPayload(cmd,attributeID, offset);
            ResponsePacket responsePacketIntermediate = new ResponsePacket(cmd.getOpcode());
            status = processInterfaceCommand(cmd, responsePacketIntermediate);

            if (status != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS || RSM_STATUS_SUCCESS != RSMResponse.getStatus(responsePacketIntermediate.getResponseBuffer()))
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAttributeOffset response status is " +status );
                break;
            }
            offset = processGetOffsetResponse(responsePacketIntermediate,attributeValue);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAttributeOffset processGetOffsetResponse completed offset = "+ offset +" length= " +length);
            if ((offset == 0) || (length <= offset))
                break;
        }
    }

    /**
     * Generate the get attribute offset payload and adds to command ppacket payload
     *
     * @param cmd the command packet produced
     * @param attributeID the attribute id
     * @param attributeOffset the attribute offset
     */
    void generateGetAttributeOffsetPayload(CommandPacket cmd,int attributeID, int attributeOffset)
    {
        // Layout: length (2), opcode 0x04, 0, attribute ID (2), offset (2), each high byte first.
        // The length is always 8. Offsets above 0xFFFF lose their upper bits.
        short length = 0;
        cmd.clearManagementPayload();
        cmd.addToMgmtPayload((byte) CommandPacket.ATTRIBUTE_GET_OFFSET); // opcode
        cmd.addToMgmtPayload((byte) 0x00); // Server ID
        cmd.addToMgmtPayload((byte) (attributeID >> 8)); // Upper byte of the attribute
        cmd.addToMgmtPayload((byte) (attributeID & 0x00ff)); // Lower byte of the attribute
        cmd.addToMgmtPayload((byte) (attributeOffset >> 8)); // Upper byte of the offset
        cmd.addToMgmtPayload((byte) (attributeOffset & 0x00ff)); // Lower byte of the offset
        length = (short) (cmd.getMgmtPayloadSize() + 2);
        cmd.addToMgmtPayload(0,(byte)(length >> 8));
        cmd.addToMgmtPayload(1, (byte) (length & 0x00ff));
    }

    /**
     * Process the get attribute all response
     *
     * @param responsePacket the response for get all command
     * @return the int
     */
    private int processGetAllResponse(ResponsePacket responsePacket){
        // An odd trailing byte is ignored. If the payload holds fewer than 2 bytes, this returns
        // 0, and the next get-all round then starts at 1.
        int offset = 0;
        int currentAttributeID = 0;

        byte[] getAllResponse = RSMResponse.getPayload(responsePacket.getResponseBuffer());
        while(offset+2 <= getAllResponse.length){
            currentAttributeID =  this.getTwoBytes(getAllResponse, offset);
            // Move to next location
            offset += 2;
            // If we reached 0xFFFF than we reached to the end of "Get All Attributes" list
            if (currentAttributeID == 0xffff)
            {
                return currentAttributeID;
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processGetAllResponse Attribute ID = " + currentAttributeID);
            rsmGetAllResponseBuffer.add(currentAttributeID);
        }
        return currentAttributeID;
    }

    /* Get Short from buffer */
    private short getShort(byte[] buffer, int offset)
    {
        // Big-endian and signed: 0xFF, 0xFE gives -2.
        short sNumber = 0;
        char firstChar = (char)(buffer[offset++] & 0x00ff);
        char secondChar = (char)(buffer[offset] & 0x00ff);

        sNumber = (short)(firstChar << 8);
        sNumber |= secondChar;
        return sNumber;
    }

    /* Get unsigned two-byte value from buffer as int */
    private int getTwoBytes(byte[] buffer, int offset)
    {
        // Big-endian and unsigned, 0 to 65535. 0xFF, 0xFF gives 65535, which is why callers
        // compare against 0xFFFF rather than -1.
        int value = -1;
        char firstChar = (char)(buffer[offset++] & 0x00ff);
        char secondChar = (char)(buffer[offset] & 0x00ff);

        value = (firstChar << 8);
        value |= secondChar;
        return value;
    }

    /* Get Integer from buffer */
    private int getInt(byte[] buffer, int offset)
    {
        // Big-endian and signed: 0x80, 0, 0, 0 gives Integer.MIN_VALUE.
        int iNumber = 0;
        char firstChar = (char)(buffer[offset++] & 0x00ff);
        char secondChar = (char)(buffer[offset++] & 0x00ff);
        char thirdChar = (char)(buffer[offset++] & 0x00ff);
        char fourthChar = (char)(buffer[offset++] & 0x00ff);

        iNumber = (firstChar << 24);
        iNumber |= (secondChar << 16);
        iNumber |= (thirdChar << 8);
        iNumber |= fourthChar;
        return iNumber;
    }

    /* Get Long from buffer */
    private long getLong(byte[] buffer, int offset)
    {
        // The shifts are done in int, so a first byte of 0x80 or more yields a negative value.
        // That value is sign-extended to long: 0xFF, 0xFF, 0xFF, 0xFF gives -1L. createOutXML
        // masks D values with 0xFFFFFFFFL, which turns this into 4294967295.
        long iNumber = 0;
        char firstChar = (char)(buffer[offset++] & 0x00ff);
        char secondChar = (char)(buffer[offset++] & 0x00ff);
        char thirdChar = (char)(buffer[offset++] & 0x00ff);
        char fourthChar = (char)(buffer[offset++] & 0x00ff);

        iNumber = (firstChar << 24);
        iNumber |= (secondChar << 16);
        iNumber |= (thirdChar << 8);
        iNumber |= fourthChar;
        return iNumber;
    }

    /**
     * Scanner disappeared
     */
    public void scannerDisAppeared(){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventScannerDisappeared event sending for " + getScannerName());
        if ((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) {
            sdkDelegate.dcssdkEventScannerDisappeared(getScannerID());
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventScannerDisappeared event not sent. Notifications are disabled");
        }
    }

    /**
     * Communication session terminated
     */
    public void communicationSessionTerminated(){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventCommunicationSessionTerminated event sending for " + getScannerName());
        if ((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value) {
            sdkDelegate.dcssdkEventCommunicationSessionTerminated(getScannerID());
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEventCommunicationSessionTerminated event not sent. Notifications are disabled");
        }
        // The stop flag is set regardless of the mask. The sender thread exits at its next check,
        // and anything still queued stays in the queue.
        bStopBarcodeSender = true;
    }

    /**
     * Reads the model and serial number attributes from the scanner and stores them
     */
    public void updateAssetInfo() {
        // Reads the model and serial attributes through the same get path as GET commands. The
        // status is not checked. A field the reply does not carry keeps its previous value.
        ArrayList<Integer> params = new ArrayList<>();
        ArrayList<String> attrIds= new ArrayList<>();
        params.add(ATTRIBUTE_NUMBER_MODEL);
        params.add(ATTRIBUTE_NUMBER_SERIAL);
        CommandPacket cmd = new CommandPacket(CommandPacket.ATTRIBUTE_GET, params);
        getAttribute(cmd);

        for(RSMAttribute rsmAttribute : rsmGetResponseBuffer) {
            if (rsmAttribute.getAttributeID() == ATTRIBUTE_NUMBER_MODEL)
            {
                // These casts require both attributes to come back as type S strings.
                this.setScannerModel((String) rsmAttribute.getAttributeValue());
            }
            else if (rsmAttribute.getAttributeID() == ATTRIBUTE_NUMBER_SERIAL)
            {
                this.setSerialNumber((String) rsmAttribute.getAttributeValue());
            }
        }
        // Cleared so these two attributes are not treated as already received by a later get
        // request.
        rsmGetResponseBuffer.clear();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Cleans all resources allocated in Scanner class
     */
    public abstract void cleanUp();

    /**
     * Helper for reading the fields of an RSM response packet.
     */
    static class RSMResponse {
        /**
         * This method is used to get the length of the RSM Response from the actual response packet.
         *
         * @param byteBuffer the buffer containing the response packet
         * @return the RSM response length
         */
        static short getLength(byte[] byteBuffer) {
            // Bytes 0-1 hold the length, high byte first, read as a signed short. Byte 2 is the
            // opcode, byte 3 the status, and the payload starts at byte 4.
            short length = 0;
            char firstChar = (char) (byteBuffer[0] & 0x00ff);
            char secondChar = (char) (byteBuffer[1] & 0x00ff);

            length = (short) (firstChar << 8);
            length |= secondChar;
            return length;
        }

        /**
         * This method is used to get the opcode from the actual response packet.
         *
         * @param byteBuffer the buffer containing the response packet
         * @return the RSM opcode
         */
        static byte getOpcode(byte[] byteBuffer) {
            return byteBuffer[2];
        }

        /**
         * This method is used to get the status from the actual response packet.
         *
         * @param byteBuffer the buffer containing the response packet
         * @return the RSM status
         */
        static byte getStatus(byte[] byteBuffer) {
            return byteBuffer[3];
        }

        /**
         * This method is used to get the payload from the actual response packet.
         *
         * @param byteBuffer the buffer containing the response packet
         * @return the RSM payload
         */
        static byte[] getPayload(byte[] byteBuffer) {
            // A buffer of exactly 4 bytes gives an empty payload. A shorter buffer makes
            // copyOfRange throw.
            return Arrays.copyOfRange(byteBuffer, 4, byteBuffer.length);
        }
    }
}
