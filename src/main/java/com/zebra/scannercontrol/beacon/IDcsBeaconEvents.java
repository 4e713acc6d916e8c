/*
 * Callback contract for the beacon manager, which polls scan enablement and filters per record and
 * reports additions, updates and removals with the shared list; removals arrive on the timer
 * thread.
 */
package com.zebra.scannercontrol.beacon;

import com.zebra.scannercontrol.beacon.entities.ZebraBeacon;
import com.zebra.scannercontrol.beacon.entities.ZebraBeaconFilter;

import java.util.ArrayList;

public interface IDcsBeaconEvents{
    void onFoundBeacon(ArrayList<ZebraBeacon> beaconList, ZebraBeacon zebraBeacon);
    boolean getBeaconScanEnable();
    void onBeaconUpdated(ArrayList<ZebraBeacon> beaconList,ZebraBeacon zebraBeacon);
    void onBeaconRemoved(ArrayList<ZebraBeacon> beaconList,ZebraBeacon zebraBeacon);
    ZebraBeaconFilter getBeaconFilters();
}
