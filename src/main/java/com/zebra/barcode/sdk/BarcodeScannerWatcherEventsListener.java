/*
 * Callback contract for a scanner's life cycle, one method per change, each taking its own event
 * args type that wraps a ScannerInfo.
 */
package com.zebra.barcode.sdk;

/** Receives scanners appearing, disappearing, connecting and disconnecting. */
public interface BarcodeScannerWatcherEventsListener {
    void onScannerAppeared(ScannerAppearedEventArgs scannerAppearedEventArgs);

    void onScannerDisappeared(ScannerDisappearedEventArgs scannerDisappearedEventArgs);

    void onScannerConnected(ScannerConnectedEventArgs scannerConnectedEventArgs);

    void onScannerDisconnected(ScannerDisconnectedEventArgs scannerDisconnectedEventArgs);
}
