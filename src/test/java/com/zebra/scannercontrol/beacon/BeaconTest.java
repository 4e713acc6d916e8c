/*
 * Checks how BLE beacons seen in SDKHandler's BT_LE mode reach an IDcsBeaconEvents listener: which
 * beacons the listener's filter keeps, when each beacon is found, updated and removed, and how
 * many timer threads expiry needs. BleScannerStandIn sends each advertisement. The anonymous
 * listener turns every callback into a text event, and events waits for a given count. setUp turns
 * Bluetooth LE on in Robolectric, shortens the expiry timer and clears the static beacon list,
 * then starts the mode with the listener set.
 */
package com.zebra.scannercontrol.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.SDKHandler;
import com.zebra.scannercontrol.beacon.entities.ZebraBeacon;
import com.zebra.scannercontrol.beacon.entities.ZebraBeaconFilter;
import com.zebra.scannercontrol.standin.BleScannerStandIn;
import com.zebra.scannercontrol.standin.ScannerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Scanner beacons from the BLE scan of SDKHandler's BT_LE mode to the app's IDcsBeaconEvents. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private final List<String> events = new ArrayList<>();
    private final ZebraBeaconFilter filters = new ZebraBeaconFilter();
    private final IDcsBeaconEvents app = new IDcsBeaconEvents() {
        // Events carry the trimmed serial and, for found and updated, the battery percentage, so
        // successive sightings of one scanner can be told apart.
        public void onFoundBeacon(ArrayList<ZebraBeacon> beaconList, ZebraBeacon zebraBeacon) { add("found " + zebraBeacon.getzSerialNumber().trim() + " " + zebraBeacon.getzBatteryPercentage()); }
        public boolean getBeaconScanEnable() { return true; }
        public void onBeaconUpdated(ArrayList<ZebraBeacon> beaconList, ZebraBeacon zebraBeacon) { add("updated " + zebraBeacon.getzSerialNumber().trim() + " " + zebraBeacon.getzBatteryPercentage()); }
        public void onBeaconRemoved(ArrayList<ZebraBeacon> beaconList, ZebraBeacon zebraBeacon) { add("removed " + zebraBeacon.getzSerialNumber().trim()); }
        public ZebraBeaconFilter getBeaconFilters() { return filters; }
    };
    private SDKHandler sdk;

    private void add(String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both the expiry timer on the BeaconManager instance and the static beaconList outlive a
        // single test, so they are reset here; eachBeaconIsRemovedItself depends on this short
        // timer.
        BeaconManager.getInstance(context, app).BEACON_EXPIRE_TIMER = 400;
        BeaconManager.beaconList.clear();
        sdk = new SDKHandler(context);
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);
        sdk.setiDcsBeaconEvents(app);
    }

    @After
    public void tearDown() {
        sdk.dcssdkClose();
    }

    /** A scanner whose beacon passes the filters of filtersKeepOrDropBeacons. */
    private static BleScannerStandIn scanner(int n, String model, String serial) {
        // n must be a single digit to keep the address well formed. The advertised name is the
        // model and serial joined by a space.
        BleScannerStandIn scanner = new BleScannerStandIn("C0:FF:EE:00:01:0" + n, model + " " + serial, new ScannerDevice(model, serial));
        scanner.battery = 80;
        scanner.charging = true;
        // Read as day, month, year, 15 6 24 lies inside the date range 01 01 23 to 31 12 25 that
        // the filter test uses.
        scanner.date = new int[]{15, 6, 24};
        return scanner;
    }

    /** Waits up to 3 s for this many events and returns them. */
    private List<String> events(int count) throws InterruptedException {
        synchronized (events) {
            // Returns once count events exist or after 3 s, whichever comes first, and hands back
            // a copy taken under the lock; add's notifyAll ends a wait early.
            for (long end = System.currentTimeMillis() + 3000; events.size() < count && System.currentTimeMillis() < end; ) {
                events.wait(50);
            }
            return new ArrayList<>(events);
        }
    }

    @Test
    public void filtersOnModelBatteryChargingAndDateKeepOrDropBeacons() throws InterruptedException {
        // Only KEEP passes all four filters. mod1 matches MOD100 but not MOD200, battery 20 is
        // below the floor of 50, NOTCHARGING fails the charge filter, and 1 1 20 falls before 01
        // 01 23.
        filters.setzModelNumber("mod1");
        filters.setzBatteryPercentage(new HashMap<>(Map.of(BeaconManager.BEACON_FILTER_FROM, 50)));
        filters.setzBatteryChargeStatus(BeaconManager.BEACON_FILTER_ON);
        filters.setzDateOfManufacture(new HashMap<>(Map.of(BeaconManager.BEACON_FILTER_FROM, "01 01 23", BeaconManager.BEACON_FILTER_TO, "31 12 25")));
        scanner(1, "MOD100", "KEEP").beacon();
        scanner(2, "MOD200", "MODEL").beacon();
        BleScannerStandIn low = scanner(3, "MOD100", "LOW");
        low.battery = 20;
        low.beacon();
        BleScannerStandIn notCharging = scanner(4, "MOD100", "NOTCHARGING");
        notCharging.charging = false;
        notCharging.beacon();
        BleScannerStandIn old = scanner(5, "MOD100", "OLD");
        old.date = new int[]{1, 1, 20};
        old.beacon();
        assertEquals(List.of("found KEEP 80"), events(1));
    }

    @Test
    public void listenerSetBeforeTheModeGetsTheBeacons() throws InterruptedException {
        // The handler from setUp is closed and replaced, so that the listener is set first and the
        // mode second.
        sdk.dcssdkClose();
        sdk = new SDKHandler(RuntimeEnvironment.getApplication());
        sdk.setiDcsBeaconEvents(app);
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);
        scanner(1, "MOD100", "EARLY").beacon();
        assertEquals(List.of("found EARLY 80"), events(1));
    }

    @Test
    public void eachBeaconIsRemovedItselfAndAnUpdatePutsItsRemovalOff() throws InterruptedException {
        BleScannerStandIn a = scanner(1, "MOD100", "A"), b = scanner(2, "MOD100", "B");
        a.beacon();
        // A is seen first, B 100 ms later, then A again after another 100 ms with battery 50. With
        // the expiry set in setUp, the expected removal order, B before A, shows that A's update
        // put its own removal off past B's.
        Thread.sleep(100);
        b.beacon();
        Thread.sleep(100);
        a.battery = 50;
        a.beacon();
        assertEquals(List.of("found A 80", "found B 80", "updated A 50", "removed B", "removed A"), events(5));
        // Both removals must also empty the static beaconList.
        assertTrue(BeaconManager.beaconList.isEmpty());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer- followed by a number by default, so this counts
        // such threads across the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void repeatedSightingsShareOneExpiryThread() throws InterruptedException {
        long before = timerThreads();
        BleScannerStandIn a = scanner(1, "MOD100", "A");
        for (int battery : new int[]{80, 70, 60}) {
            a.battery = battery;
            a.beacon();
        }
        assertEquals(List.of("found A 80", "updated A 70", "updated A 60"), events(3));
        // Three sightings of one scanner may start at most one new timer thread.
        assertTrue(timerThreads() <= before + 1);
    }
}
