/*
 * Single-method callback invoked with each firmware update step's event args.
 */
package com.zebra.barcode.sdk;

/** Receives firmware update events. */
public interface FirmwareUpdateEventListener {
    void onFirmwareUpdateEventReceived(FirmwareUpdateEventArgs firmwareUpdateEventArgs);
}
