/*
 * Immutable wrapper handing one FirmwareUpdateData to a FirmwareUpdateEventListener; the data
 * object is passed through as given, not copied.
 */
package com.zebra.barcode.sdk;

/** Event args of one step of a firmware update. */
public class FirmwareUpdateEventArgs {
    private final FirmwareUpdateData firmwareUpdateData;

    public FirmwareUpdateEventArgs(FirmwareUpdateData firmwareUpdateData) {
        this.firmwareUpdateData = firmwareUpdateData;
    }

    public FirmwareUpdateData getFirmwareUpdateData() {
        return firmwareUpdateData;
    }
}
