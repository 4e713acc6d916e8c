/*
 * Single-method callback invoked with each barcode's event args.
 */
package com.zebra.barcode.sdk;

/** Receives barcodes. */
public interface BarcodeDataListener {
    void onBarcodeDataReceived(BarcodeDataEventArgs barcodeDataEventArgs);
}
