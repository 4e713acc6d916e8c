package com.zebra.scannercontrol;

/**
 * The application's listener that SDKHandler hands to the BLE manager when it launches.
 */
public interface IDcsScannerEventsOnReLaunch {
}
