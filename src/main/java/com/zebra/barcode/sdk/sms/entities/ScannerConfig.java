/*
 * Owns one metadata object and one attribute list for its whole life; both getters return the live
 * objects, which ConfigFileHandler fills in place.
 */
package com.zebra.barcode.sdk.sms.entities;

import java.util.ArrayList;

/**
 * A configuration file (.scncfg) as read by ConfigFileHandler: its metadata and its attributes in
 * file order.
 */
public class ScannerConfig {
    private final SCNCNFGMetaData scncnfgMetaData = new SCNCNFGMetaData();
    private final ArrayList<ScannerConfigAttribute> attrList = new ArrayList<>();

    public SCNCNFGMetaData getSCNCNFGMetaData() {
        return scncnfgMetaData;
    }

    public ArrayList<ScannerConfigAttribute> getAttrList() {
        return attrList;
    }
}
