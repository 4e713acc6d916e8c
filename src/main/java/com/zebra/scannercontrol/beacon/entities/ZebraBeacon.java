/*
 * Holds one scanner beacon's reported attributes as plain strings, together with the scanner ID,
 * connection type and an auto-reestablishment flag, all set and read through getters and setters
 * with no validation or parsing. Identity rests on the serial number alone: equals and hashCode
 * both read only zSerialNumber, so two instances with the same serial count as one beacon in sets
 * and map keys even if every other field differs.
 */
package com.zebra.scannercontrol.beacon.entities;

import com.zebra.scannercontrol.DCSSDKDefs;

import java.util.Objects;

public class ZebraBeacon {

    /**
     * Stays 0 until setScannerID is called, so 0 cannot be told apart from an unset ID.
     */
    private int scannerID;

    /**
     * Every string attribute starts as null and is stored exactly as given, so callers must handle
     * null before comparing or parsing.
     */
    private String zCompanyId;
    private String zScannerBeaconCode;
    private String zModelNumber;
    private String zSerialNumber;
    private String zRSSIPowerReference;
    private String zBatteryPercentage;
    private String zBatteryChargeStatus;
    private String zInMotion;
    private String zInCradle;
    private String zConnected;
    private String zVirtualTetherAlarm;
    private String zReserved;

    public String getzCompanyId() {
        return zCompanyId;
    }

    public void setzCompanyId(String zCompanyId) {
        this.zCompanyId = zCompanyId;
    }

    public String getzScannerBeaconCode() {
        return zScannerBeaconCode;
    }

    public void setzScannerBeaconCode(String zScannerBeaconCode) {
        this.zScannerBeaconCode = zScannerBeaconCode;
    }

    public String getzModelNumber() {
        return zModelNumber;
    }

    public void setzModelNumber(String zModelNumber) {
        this.zModelNumber = zModelNumber;
    }

    public String getzSerialNumber() {
        return zSerialNumber;
    }

    public void setzSerialNumber(String zSerialNumber) {
        this.zSerialNumber = zSerialNumber;
    }

    public String getzRSSIPowerReference() {
        return zRSSIPowerReference;
    }

    public void setzRSSIPowerReference(String zRSSIPowerReference) {
        this.zRSSIPowerReference = zRSSIPowerReference;
    }

    public String getzBatteryPercentage() {
        return zBatteryPercentage;
    }

    public void setzBatteryPercentage(String zBatteryPercentage) {
        this.zBatteryPercentage = zBatteryPercentage;
    }

    public String getzBatteryChargeStatus() {
        return zBatteryChargeStatus;
    }

    public void setzBatteryChargeStatus(String zBatteryChargeStatus) {
        this.zBatteryChargeStatus = zBatteryChargeStatus;
    }

    public String getzInMotion() {
        return zInMotion;
    }

    public void setzInMotion(String zInMotion) {
        this.zInMotion = zInMotion;
    }

    public String getzInCradle() {
        return zInCradle;
    }

    public void setzInCradle(String zInCradle) {
        this.zInCradle = zInCradle;
    }

    public String getzConnected() {
        return zConnected;
    }

    public void setzConnected(String zConnected) {
        this.zConnected = zConnected;
    }

    public String getzVirtualTetherAlarm() {
        return zVirtualTetherAlarm;
    }

    public void setzVirtualTetherAlarm(String zVirtualTetherAlarm) {
        this.zVirtualTetherAlarm = zVirtualTetherAlarm;
    }

    public String getzReserved() {
        return zReserved;
    }

    public void setzReserved(String zReserved) {
        this.zReserved = zReserved;
    }

    /**
     * Null until setConnectionType is called; the boolean flag below defaults to false.
     */
    private DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
    private boolean isAutoCommunicationSessionReestablishment;

    public DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isAutoCommunicationSessionReestablishment() {
        return isAutoCommunicationSessionReestablishment;
    }

    public void setAutoCommunicationSessionReestablishment(boolean autoCommunicationSessionReestablishment) {
        isAutoCommunicationSessionReestablishment = autoCommunicationSessionReestablishment;
    }

    public int getScannerID() {
        return scannerID;
    }

    public void setScannerID(int scannerID) {
        this.scannerID = scannerID;
    }

    public String getzBeaconCode() {
        return zBeaconCode;
    }

    public void setzBeaconCode(String zBeaconCode) {
        this.zBeaconCode = zBeaconCode;
    }

    /**
     * Kept separately from zScannerBeaconCode, and setting one never changes the other.
     */
    private String zBeaconCode;

    // Beacons are considered equal when their serial numbers match
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; subclass instances pass the
        // check and are compared by serial too.
        if (o instanceof ZebraBeacon) {
            // Objects.equals treats two null serials as equal, so beacons with no serial set all
            // match each other; with serial "A" on both, differing battery or motion values still
            // give true.
            return Objects.equals(this.getzSerialNumber(), ((ZebraBeacon) o).getzSerialNumber());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null serial, matching equals; the serial must not change
        // while the beacon is held in a hash set or map, or it will no longer be found.
        return Objects.hashCode(getzSerialNumber());
    }

    public String getzProductReleaseName() {
        return zProductReleaseName;
    }

    public void setzProductReleaseName(String zProductReleaseName) {
        this.zProductReleaseName = zProductReleaseName;
    }

    public String getzDateOfManufacture() {
        return zDateOfManufacture;
    }

    public void setzDateOfManufacture(String zDateOfManufacture) {
        this.zDateOfManufacture = zDateOfManufacture;
    }

    public String getzConfigFileName() {
        return zConfigFileName;
    }

    public void setzConfigFileName(String zConfigFileName) {
        this.zConfigFileName = zConfigFileName;
    }

    /**
     * These three also stay null until their setters run.
     */
    private String zProductReleaseName;
    private String zDateOfManufacture;
    private String zConfigFileName;
}
