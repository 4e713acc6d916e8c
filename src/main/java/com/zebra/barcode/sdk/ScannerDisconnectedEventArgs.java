/*
 * Immutable wrapper passing one ScannerInfo to onScannerDisconnected; the mutable ScannerInfo
 * itself is not copied.
 */
package com.zebra.barcode.sdk;

/** Event args of a scanner whose session ended. */
public class ScannerDisconnectedEventArgs {
    private final ScannerInfo scannerInfo;

    public ScannerDisconnectedEventArgs(ScannerInfo scannerInfo) {
        this.scannerInfo = scannerInfo;
    }

    public ScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
