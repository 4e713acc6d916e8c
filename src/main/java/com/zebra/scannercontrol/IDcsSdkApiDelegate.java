/*
 * Callback interface an application implements to receive SDK events: scanners appearing and
 * disappearing, sessions opening and closing, barcode, image, video and binary payloads tagged
 * with the scanner ID, plus update progress.
 */
package com.zebra.scannercontrol;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;

public interface IDcsSdkApiDelegate
{

	void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner);
	void dcssdkEventScannerDisappeared(int scannerID);
	void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner);
    void dcssdkEventCommunicationSessionTerminated(int scannerID);
    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerID);
    void dcssdkEventImage(byte[] imageData, int scannerID);
    void dcssdkEventVideo(byte[] videoData, int scannerID);
    void dcssdkEventBinaryData(byte[] binaryData, int scannerID);
    /**
     * Receives two scanner infos: the one passed as newTopology and the auxiliary scanner that
     * appeared.
     */
    void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
    /**
     * Firmware and configuration update events reach the delegate whatever the event mask.
     */
    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent);
    void dcssdkEventConfigurationUpdate(ConfigurationUpdateEvent configurationUpdateEvent);
}
