/*
 * Immutable record of one configuration update step in the public API's own enums, set once in the
 * constructor. maxRecords and currentRecord count attributes, e.g. 30 of 120 pushed, and nothing
 * checks them against each other.
 */
package com.zebra.barcode.sdk.sms;

/** One step of a configuration update: its type, the attributes pushed out of all attributes, and the result. */
public class ConfigurationUpdateData {
    public enum ConfigurationUpdateEventType {
        SESSION_START, UC_PROGRESS, SESSION_END, ERROR
    }

    /**
     * Result codes for the step; this set differs from the firmware update's Status and has two
     * codes of its own for config files.
     */
    public enum Status {
        SUCCESS, FAILURE, SCANNER_NOT_AVAILABLE, SCANNER_NOT_ACTIVE, INVALID_PARAMETER, RESPONSE_TIME_OUT, OPCODE_NOT_SUPPORTED,
        SCANNER_ALREADY_ACTIVE, SCALE_NOT_PRESENTED, CONFIG_UPDATE_INVALID_CONFIG_FILE, CONFIG_UPDATE_INCOMPATIBLE_CONFIG_FILE
    }

    private final ConfigurationUpdateEventType eventType;
    private final int maxRecords;
    private final int currentRecord;
    private final Status status;

    public ConfigurationUpdateData(ConfigurationUpdateEventType eventType, int maxRecords, int currentRecord, Status status) {
        this.eventType = eventType;
        this.maxRecords = maxRecords;
        this.currentRecord = currentRecord;
        this.status = status;
    }

    public ConfigurationUpdateEventType getEventType() {
        return eventType;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public int getCurrentRecord() {
        return currentRecord;
    }

    public Status getStatus() {
        return status;
    }
}
