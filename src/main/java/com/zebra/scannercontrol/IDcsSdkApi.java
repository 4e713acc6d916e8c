/*
 * Declares the operations a host app calls to drive scanners: register an IDcsSdkApiDelegate to
 * receive callbacks, choose an operational mode, subscribe to event bits, list available and
 * active scanners, open and close sessions by scanner ID, and send opcode commands with XML input.
 * Most calls report their outcome as a DCSSDK_RESULT, while scanner events come back through the
 * delegate's callbacks. The later group configures Bluetooth discovery and filtering, builds
 * pairing barcodes as BarCodeView objects, and reads or writes the IDCConfig.
 */
package com.zebra.scannercontrol;

import java.util.List;

public interface IDcsSdkApi
{  
	DCSSDKDefs.DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate);
	DCSSDKDefs.DCSSDK_RESULT dcssdkClose(IDcsSdkApiDelegate delegate);
    DCSSDKDefs.DCSSDK_RESULT dcssdkClose();

    String dcssdkGetVersion();

    /**
     * Takes a single DCSSDK_MODE constant rather than an int mask, so one call names one mode.
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode);

    /**
     * nEvents is an OR of DCSSDK_EVENT values.
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int nEvents);
	/**
	 * Takes the same kind of mask as subscribing. Example: DCSSDK_EVENT_IMAGE.value |
	 * DCSSDK_EVENT_VIDEO.value = 6 names the image and video events together.
	 */
	DCSSDKDefs.DCSSDK_RESULT dcssdkUnsubsribeForEvents(int nEvents);

    /**
     * Both methods take a list from the caller; the return value carries only the status.
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> availableScannersList);
    DCSSDKDefs.DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> activeScannersList);

    /**
     * scannerID is the value from DCSScannerInfo.getScannerID().
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID);
    DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID);

    DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable);
    DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerID);

    /**
     * outXML is a StringBuilder supplied by the caller, so reply text can come back alongside the
     * status. The next overload omits scannerID, and the one after returns a String in place of
     * both the status and the builder.
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,
            StringBuilder outXML, int scannerID);
    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,
            StringBuilder outXML);
    String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML);
    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,
            StringBuilder outXML, int scannerID);

    /**
     * These overloads return a List instead of filling one passed in, so no DCSSDK_RESULT is
     * given.
     */
    List<DCSScannerInfo> dcssdkGetAvailableScannersList();
    List<DCSScannerInfo> dcssdkGetActiveScannersList();
    DCSSDKDefs.DCSSDK_RESULT dcssdkStartScanForAvailableDevices();
    DCSSDKDefs.DCSSDK_RESULT dcssdkStopScanningDevices();
    DCSSDKDefs.DCSSDK_RESULT dcssdkStartScanForTopologyChanges();
    DCSSDKDefs.DCSSDK_RESULT dcssdkEnableBluetoothClassicFiltration(boolean enable);
    DCSSDKDefs.DCSSDK_RESULT dcssdkAddCustomFriendlyName(String friendlyName);
    boolean dcssdkGetClassicFiltrationStatus();
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetCommunicationProtocol(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol);
    DCSSDKDefs.DCSSDK_RESULT dcssdkEnableBluetoothScannersDiscovery(boolean enable);
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetSTCEnabledState(boolean enable);

    BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL bluetoothProtocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG defaultOption, String bluetoothMAC);
    /**
     * Same as the overload above but without the bluetoothMAC argument.
     */
    BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL bluetoothProtocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG defaultOption);
    BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode();
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetBTAddress(String bluetoothMAC);
    DCSSDKDefs.DCSSDK_RESULT dcssdkClearBTAddress();

    DCSSDKDefs.DCSSDK_RESULT dcssdkSetIDCConfig(IDCConfig idcConfig);
    IDCConfig dcssdkGetIDCConfig();
}
