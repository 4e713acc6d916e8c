/*
 * Immutable pair of an added-or-removed status and the ContextAddress of the auxiliary device,
 * both set once in the constructor and read back through getters.
 */
package com.zebra.barcode.sdk;

/** Event args of an auxiliary device that was added or removed. */
public class AuxiliaryDeviceStatusEventArgs {
    public enum DeviceStatus {
        ADDED, REMOVED
    }

    private final DeviceStatus deviceStatus;
    private final ContextAddress contextAddress;

    public AuxiliaryDeviceStatusEventArgs(DeviceStatus deviceStatus, ContextAddress contextAddress) {
        this.deviceStatus = deviceStatus;
        this.contextAddress = contextAddress;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public ContextAddress getContextAddress() {
        return contextAddress;
    }
}
