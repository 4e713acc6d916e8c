/*
 * Mutable holder whose three text fields start as null and are set one by one as ConfigFileHandler
 * meets the id, datatype and value elements; a missing element leaves its field null.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * One attribute of a configuration file, as text: its id, its RSM data type letter and its value.
 */
public class ScannerConfigAttribute {
    private String id;
    private String dataType;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
