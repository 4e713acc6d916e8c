/*
 * Immutable record of one decoded barcode, tagged with the ID of the scanner that read it; the
 * data array is kept as passed, not copied.
 */
package com.zebra.scannercontrol;

/**
 * A decoded barcode waiting in a Scanner's queue for the delegate.
 */
class Barcode {
    private final byte[] barcodeData;
    private final int barcodeType;
    private final int scannerID;

    Barcode(byte[] barcodeData, int barcodeType, int scannerID) {
        this.barcodeData = barcodeData;
        this.barcodeType = barcodeType;
        this.scannerID = scannerID;
    }

    byte[] getBarcodeData() {
        return barcodeData;
    }

    int getBarcodeType() {
        return barcodeType;
    }

    int getScannerID() {
        return scannerID;
    }
}
