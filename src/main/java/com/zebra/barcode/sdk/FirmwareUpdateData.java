/*
 * Immutable record of one firmware update step, set once in the constructor and read through
 * getters, with two nested enums for the step type and the result.
 */
package com.zebra.barcode.sdk;

/**
 * One step of a firmware update: its type, the record reached out of all records, the firmware
 * file being flashed and the result.
 */
public class FirmwareUpdateData {
    public enum FirmwareUpdateEventType {
        SESSION_START, Dl_START, DL_PROGRESS, Dl_END, SESSION_END, ERROR
    }

    public enum Status {
        SUCCESS, FAILURE, SCANNER_NOT_AVAILABLE, SCANNER_NOT_ACTIVE, INVALID_PARAMETER, RESPONSE_TIME_OUT, OPCODE_NOT_SUPPORTED,
        SCANNER_ALREADY_ACTIVE, FIRMWARE_UPDATE_IN_PROGRESS, FIRMWARE_UPDATE_ABORTED, SCALE_NOT_PRESENTED,
        FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL, FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC,
        FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS, FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR
    }

    private final FirmwareUpdateEventType eventType;
    /**
     * Total record count of the update; currentRecord over maxRecords gives progress, e.g. 50 of
     * 200 records is 25 percent. Nothing here ties the two together, so both are reported exactly
     * as given.
     */
    private final int maxRecords;
    private final String swComponent;
    private final int currentRecord;
    private final Status status;

    public FirmwareUpdateData(FirmwareUpdateEventType eventType, int maxRecords, String swComponent, int currentRecord, Status status) {
        this.eventType = eventType;
        this.maxRecords = maxRecords;
        this.swComponent = swComponent;
        this.currentRecord = currentRecord;
        this.status = status;
    }

    public FirmwareUpdateEventType getEventType() {
        return eventType;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public String getSwComponent() {
        return swComponent;
    }

    public int getCurrentRecord() {
        return currentRecord;
    }

    public Status getStatus() {
        return status;
    }
}
