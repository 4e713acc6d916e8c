/*
 * Mutable metadata that ConfigFileHandler fills in; the models list is returned live and grows by
 * one entry per model element.
 */
package com.zebra.barcode.sdk.sms.entities;

import java.util.ArrayList;

/**
 * Metadata of a configuration file: the scanner models it is for, the attributes stored one at a
 * time (a comma-separated id list, empty when there are none) and how many attributes go in one
 * store command.
 */
public class SCNCNFGMetaData {
    private final ArrayList<ScannerConfigModel> models = new ArrayList<>();
    /**
     * Starts empty, so a file without an exception list still gives a non-null string.
     */
    private String rsmAttrExcList = "";
    /**
     * Stays null when the file has no batch size element, and the value is kept as text.
     */
    private String rsmAttrBatchSize;

    public ArrayList<ScannerConfigModel> getModels() {
        return models;
    }

    public String getRsmAttrExcList() {
        return rsmAttrExcList;
    }

    public void setRsmAttrExcList(String rsmAttrExcList) {
        this.rsmAttrExcList = rsmAttrExcList;
    }

    public String getRsmAttrBatchSize() {
        return rsmAttrBatchSize;
    }

    public void setRsmAttrBatchSize(String rsmAttrBatchSize) {
        this.rsmAttrBatchSize = rsmAttrBatchSize;
    }
}
