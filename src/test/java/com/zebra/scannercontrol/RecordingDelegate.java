/*
 * Turns each IDcsSdkApiDelegate callback into a space-separated line, the event kind first and the
 * scanner ID last, appended to a list owned by the test. Appending and notifyAll run under the
 * delegate's own monitor, so a test waiting on the delegate wakes on each new event and reads the
 * list while holding that monitor.
 */
package com.zebra.scannercontrol;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;

import java.util.List;

/** A delegate for tests: writes each event it gets into a list as one line. */
class RecordingDelegate implements IDcsSdkApiDelegate {
    /**
     * The test's own list, not a copy; tests remove entries after reading them.
     */
    final List<String> events;

    RecordingDelegate(List<String> events) {
        this.events = events;
    }

    /**
     * Synchronized on this delegate, the same lock tests take to wait or read; notifyAll wakes
     * every waiter.
     */
    private synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    public void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner) { add("appeared " + availableScanner.getScannerID()); }
    public void dcssdkEventScannerDisappeared(int scannerID) { add("disappeared " + scannerID); }
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner) { add("session " + activeScanner.getScannerID()); }
    public void dcssdkEventCommunicationSessionTerminated(int scannerID) { add("terminated " + scannerID); }
    /**
     * The bytes become text with the platform default charset.
     */
    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerID) { add("barcode " + new String(barcodeData) + " " + barcodeType + " " + scannerID); }
    /**
     * Image, video and binary events record only their byte length, not their content.
     */
    public void dcssdkEventImage(byte[] imageData, int scannerID) { add("image " + imageData.length + " " + scannerID); }
    public void dcssdkEventVideo(byte[] videoData, int scannerID) { add("video " + videoData.length + " " + scannerID); }
    public void dcssdkEventBinaryData(byte[] binaryData, int scannerID) { add("binary " + binaryData.length + " " + scannerID); }
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner) { add("aux " + auxScanner.getScannerID()); }
    /**
     * The scanner ID is read from getScannerInfo and put last, after the software component.
     */
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent e) { add("firmware " + e.getEventType() + " " + e.getCurrentRecord() + "/" + e.getMaxRecords() + " " + e.getStatus() + " " + e.getSwComponent() + " " + e.getScannerInfo().getScannerID()); }
    public void dcssdkEventConfigurationUpdate(ConfigurationUpdateEvent e) { add("config " + e.getEventType() + " " + e.getCurrentRecord() + "/" + e.getMaxRecords() + " " + e.getStatus() + " " + e.getModelNumber() + " " + e.getSerialNumber() + " " + e.getScannerInfo().getScannerID()); }
}
