package com.zebra.scannercontrol;

import java.util.List;

public interface IDcsSdkApi
{  
	DCSSDKDefs.DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate);
	DCSSDKDefs.DCSSDK_RESULT dcssdkClose(IDcsSdkApiDelegate delegate);

    String dcssdkGetVersion();

    DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode);

    /**
     * nEvents is an OR of DCSSDK_EVENT values.
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int nEvents);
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

    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,
            StringBuilder outXML, int scannerID);
    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML,
            StringBuilder outXML);
}
