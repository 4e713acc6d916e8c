/*
 * Mutable bean describing one scanner; its fields start as null or 0 and are filled through
 * setters, which do no checks on the values.
 */
package com.zebra.barcode.sdk;

/** A scanner as the legacy events describe it. */
public class ScannerInfo {
    private String hardwareId;
    private String name;
    /**
     * Plain int with no reserved value here; it stays 0 until setId runs.
     */
    private int id;
    private BarcodeScannerType barcodeScannerType;

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BarcodeScannerType getBarcodeScannerType() {
        return barcodeScannerType;
    }

    public void setBarcodeScannerType(BarcodeScannerType barcodeScannerType) {
        this.barcodeScannerType = barcodeScannerType;
    }
}
