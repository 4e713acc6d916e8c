/*
 * Callback contract with one method per auxiliary device status, each given the same event args
 * type.
 */
package com.zebra.barcode.sdk;

/** Receives auxiliary devices being added and removed. */
public interface AuxiliaryScannerStatusChangeListener {
    void onAuxillaryDeviceAdded(AuxiliaryDeviceStatusEventArgs auxiliaryDeviceStatusEventArgs);

    void onAuxillaryDeviceRemoved(AuxiliaryDeviceStatusEventArgs auxiliaryDeviceStatusEventArgs);
}
