/*
 * Immutable wrapper of one model string, which ConfigFileHandler trims before it gets here.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * One scanner model a configuration file is for.
 */
public class ScannerConfigModel {
    private final String modelValue;

    public ScannerConfigModel(String modelValue) {
        this.modelValue = modelValue;
    }

    public String getModelValue() {
        return modelValue;
    }
}
