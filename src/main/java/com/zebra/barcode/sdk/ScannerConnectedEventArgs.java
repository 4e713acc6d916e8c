/*
 * Immutable wrapper passing one ScannerInfo to onScannerConnected; the mutable ScannerInfo itself
 * is not copied.
 */
package com.zebra.barcode.sdk;

/** Event args of a scanner whose session was established. */
public class ScannerConnectedEventArgs {
    private final ScannerInfo scannerInfo;

    public ScannerConnectedEventArgs(ScannerInfo scannerInfo) {
        this.scannerInfo = scannerInfo;
    }

    public ScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
