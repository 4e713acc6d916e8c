/*
 * Holds the criteria a caller sets to select beacons, one field per beacon attribute that can be
 * filtered on, with getters and setters and no logic of its own. Free-text criteria start as null,
 * the five status criteria start as BeaconManager.BEACON_FILTER_ALL, and battery percentage and
 * date of manufacture are held as maps rather than single values.
 */
package com.zebra.scannercontrol.beacon.entities;

import com.zebra.scannercontrol.beacon.BeaconManager;

import java.util.HashMap;

public class ZebraBeaconFilter {


    /**
     * Null means no value has been given for these criteria.
     */
    private String zModelNumber = null;
    private String zSerialNumber = null;
    private String zRSSIPowerReference = null;
    /**
     * Range-style criterion as string keys mapped to integers; the key names are not defined in
     * this class.
     */
    private HashMap<String,Integer> zBatteryPercentage= null;
    /**
     * Unlike the null fields above, these status criteria begin set to
     * BeaconManager.BEACON_FILTER_ALL, so a new filter already carries a value for each.
     */
    private String zBatteryChargeStatus = BeaconManager.BEACON_FILTER_ALL;
    private String zInMotion = BeaconManager.BEACON_FILTER_ALL;
    private String zInCradle = BeaconManager.BEACON_FILTER_ALL;
    private String zConnected = BeaconManager.BEACON_FILTER_ALL;
    private String zVirtualTetherAlarm = BeaconManager.BEACON_FILTER_ALL;
    private String zProductReleaseName = null;
    private HashMap<String,String>  zDateOfManufacture = null;
    private String zConfigFileName = null;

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

    public HashMap<String,Integer> getzBatteryPercentage() {
        return zBatteryPercentage;
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show up through the
     * getter.
     */
    public void setzBatteryPercentage(HashMap<String,Integer> zBatteryPercentage) {
        this.zBatteryPercentage = zBatteryPercentage;
    }

    public String getzBatteryChargeStatus() {
        return zBatteryChargeStatus;
    }

    /**
     * Passing null here replaces the BEACON_FILTER_ALL default with null.
     */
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

    public String getzProductReleaseName() {
        return zProductReleaseName;
    }

    public void setzProductReleaseName(String zProductReleaseName) {
        this.zProductReleaseName = zProductReleaseName;
    }

    public HashMap<String,String> getzDateOfManufacture() {
        return zDateOfManufacture;
    }

    /**
     * Stored by reference like the battery map; no copy is taken.
     */
    public void setzDateOfManufacture(HashMap<String,String> zDateOfManufacture) {
        this.zDateOfManufacture = zDateOfManufacture;
    }

    public String getzConfigFileName() {
        return zConfigFileName;
    }

    public void setzConfigFileName(String zConfigFileName) {
        this.zConfigFileName = zConfigFileName;
    }
}
