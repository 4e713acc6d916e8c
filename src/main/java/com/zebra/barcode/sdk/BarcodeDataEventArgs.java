/*
 * Immutable holder of a barcode's raw bytes and its integer type; the array is stored and returned
 * as passed, so later changes to it show through.
 */
package com.zebra.barcode.sdk;

/** Event args of a barcode: its data and its type as the scanner reports it. */
public class BarcodeDataEventArgs {
    private final byte[] barcodeData;
    private final int barcodeType;

    public BarcodeDataEventArgs(byte[] barcodeData, int barcodeType) {
        this.barcodeData = barcodeData;
        this.barcodeType = barcodeType;
    }

    public byte[] getBarcodeData() {
        return barcodeData;
    }

    public int getBarcodeType() {
        return barcodeType;
    }
}
