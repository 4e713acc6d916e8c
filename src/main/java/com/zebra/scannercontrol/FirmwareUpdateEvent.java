/*
 * Immutable record of one firmware update step: the constructor stores its six arguments and the
 * getters return them unchanged.
 */
package com.zebra.scannercontrol;

/**
 * One step of a firmware update, as sent to dcssdkEventFirmwareUpdate: the event type, the record
 * reached out of all records of the firmware file, the result, and the file being flashed.
 */
public class FirmwareUpdateEvent {
    private final DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType;
    private final int maxRecords;
    private final int currentRecord;
    private final DCSSDKDefs.DCSSDK_RESULT status;
    private final String swComponent;
    /**
     * The scanner the update concerns; it may be null, as the tests pass it.
     */
    private final DCSScannerInfo scannerInfo;

    /**
     * No argument is checked; the tests build events with record 2 of 3 and a null scannerInfo,
     * and the getters hand back exactly those values.
     */
    public FirmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType, int maxRecords, int currentRecord, DCSSDKDefs.DCSSDK_RESULT status, String swComponent, DCSScannerInfo scannerInfo) {
        this.eventType = eventType;
        this.maxRecords = maxRecords;
        this.currentRecord = currentRecord;
        this.status = status;
        this.swComponent = swComponent;
        this.scannerInfo = scannerInfo;
    }

    public DCSSDKDefs.DCSSDK_FU_EVENT_TYPE getEventType() {
        return eventType;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public int getCurrentRecord() {
        return currentRecord;
    }

    public DCSSDKDefs.DCSSDK_RESULT getStatus() {
        return status;
    }

    /**
     * The name of the firmware file being flashed.
     */
    public String getSwComponent() {
        return swComponent;
    }

    public DCSScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
