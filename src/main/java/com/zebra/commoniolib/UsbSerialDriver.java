/*
 * Immutable pairing of a UsbDevice with its port list. Only package code such as CustomProber can
 * construct it, and the list is returned as stored.
 */
package com.zebra.commoniolib;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A USB device and the serial ports that CustomProber found on it.
 */
public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, List<UsbSerialPort> ports) {
        this.device = device;
        this.ports = ports;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
