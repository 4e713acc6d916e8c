/*
 * Immutable record of one configuration update step in DCSSDKDefs types rather than the public
 * enums of ConfigurationUpdateData, set entirely by the constructor and read through getters.
 */
package com.zebra.barcode.sdk.sms;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;

/**
 * One step of a configuration update, as sent to dcssdkEventConfigurationUpdate: the event type,
 * the attributes pushed out of all attributes of the file, the result, and the scanner's model and
 * serial number as read from it.
 */
public class ConfigurationUpdateEvent {
    private final DCSSDKDefs.DCSSDK_UC_EVENT_TYPE eventType;
    /**
     * Attribute counts as given; currentRecord over maxRecords gives progress, e.g. 30 of 120 is
     * 25 percent.
     */
    private final int maxRecords;
    private final int currentRecord;
    /**
     * Result of the step as a DCSSDK_RESULT; this class does no mapping to
     * ConfigurationUpdateData.Status.
     */
    private final DCSSDKDefs.DCSSDK_RESULT status;
    private final String modelNumber;
    private final String serialNumber;
    /**
     * Reference to the scanner's info object, kept as given, so changes made to it elsewhere show
     * through.
     */
    private final DCSScannerInfo scannerInfo;

    public ConfigurationUpdateEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE eventType, int maxRecords, int currentRecord, DCSSDKDefs.DCSSDK_RESULT status, String modelNumber, String serialNumber, DCSScannerInfo scannerInfo) {
        this.eventType = eventType;
        this.maxRecords = maxRecords;
        this.currentRecord = currentRecord;
        this.status = status;
        this.modelNumber = modelNumber;
        this.serialNumber = serialNumber;
        this.scannerInfo = scannerInfo;
    }

    public DCSSDKDefs.DCSSDK_UC_EVENT_TYPE getEventType() {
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

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public DCSScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
