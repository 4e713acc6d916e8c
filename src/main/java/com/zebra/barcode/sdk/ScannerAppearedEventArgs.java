/*
 * Immutable wrapper passing one ScannerInfo to onScannerAppeared; the mutable ScannerInfo itself
 * is not copied.
 */
package com.zebra.barcode.sdk;

/** Event args of a scanner that appeared. */
public class ScannerAppearedEventArgs {
    private final ScannerInfo scannerInfo;

    public ScannerAppearedEventArgs(ScannerInfo scannerInfo) {
        this.scannerInfo = scannerInfo;
    }

    public ScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
