/*
 * Immutable wrapper passing one ScannerInfo to onScannerDisappeared; the mutable ScannerInfo
 * itself is not copied.
 */
package com.zebra.barcode.sdk;

/** Event args of a scanner that disappeared. */
public class ScannerDisappearedEventArgs {
    private final ScannerInfo scannerInfo;

    public ScannerDisappearedEventArgs(ScannerInfo scannerInfo) {
        this.scannerInfo = scannerInfo;
    }

    public ScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
