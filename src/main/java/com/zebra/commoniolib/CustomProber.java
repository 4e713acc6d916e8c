/*
 * Walks a USB device's interfaces once and groups them into UsbSerialPort objects, which it wraps
 * in a UsbSerialDriver.
 */
package com.zebra.commoniolib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the CDC-ACM serial ports of a device: each communication interface (class 2) is paired
 * with the next data interface (class 0x0A), giving one port per pair in interface order.
 */
public class CustomProber {

    public static CustomProber getCustomProber() {
        return new CustomProber();
    }

    /**
     * Returns null when the device has no such pair.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        List<UsbSerialPort> ports = new ArrayList<>();
        // The last communication interface not yet paired. It is cleared after pairing, so each
        // one serves only one port, and a newer one replaces an unpaired older one.
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = intf;
            } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && control != null) {
                ports.add(new UsbSerialPort(control, intf));
                control = null;
            }
        }
        return ports.isEmpty() ? null : new UsbSerialDriver(device, ports);
    }
}
