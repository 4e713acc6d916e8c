/*
 * Three connection kinds a scanner may report: BLE, classic Bluetooth or USB.
 */
package com.zebra.barcode.sdk;

/** How a scanner is connected. */
public enum BarcodeScannerType {
    BLUETOOTH_LE, BLUETOOTH, USB
}
