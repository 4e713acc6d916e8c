/*
 * Drives SDKHandler through the LegacySdkEventHandler listener API under Robolectric. The first
 * test runs a whole session against a bonded scanner created in the test and waits for each
 * listener event in turn. The other two call the handler's SDK callbacks directly and check how
 * each result, event type and connection type is translated to the legacy enums. setUp builds a
 * fresh SDKHandler and a fresh handler for it, and tearDown closes the SDK.
 */
package com.zebra.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateData;
import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.SDKHandler;
import com.zebra.scannercontrol.standin.BluetoothScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The legacy listener API on an app's SDKHandler, against the Bluetooth classic scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacySdkEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by listener callbacks, which may run on SDK threads; every access synchronizes on the
     * list, whose monitor await() waits on.
     */
    private final List<String> events = new ArrayList<>();
    private SDKHandler sdk;
    private LegacySdkEventHandler handler;

    @Before
    public void setUp() {
        // The shadowed adapter starts disabled; enabling it lets the SDK's Bluetooth paths run.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Sets a private static flag of SDKHandler by reflection, before the instance is built.
        ReflectionHelpers.setStaticField(SDKHandler.class, "sessionPairedDevicesOnly", true);
        sdk = new SDKHandler(context);
        // The proxy must hold this test's SDK before the handler below is built, since building
        // the handler registers it with the SDK.
        LegacySdkProxy.setSdk(sdk);
        // The handler registers with the SDK when it is built: build it anew for this test's SDK.
        ReflectionHelpers.setStaticField(LegacySdkEventHandler.class, "legacySdkEventHandler", null);
        handler = LegacySdkEventHandler.getEventHandler();
    }

    @After
    public void tearDown() {
        // Closes the SDK so the links and threads of one test do not reach the next.
        sdk.dcssdkClose();
    }

    private void add(String event) {
        synchronized (events) {
            events.add(event);
            // Wakes await(), which may be blocked in wait() on the same list.
            events.notifyAll();
        }
    }

    private static String info(ScannerInfo info) {
        // Fields the args leave unset print as "null", as in the disconnected event expected
        // below.
        return info.getId() + " " + info.getName() + " " + info.getHardwareId() + " " + info.getBarcodeScannerType();
    }

    private void await(String event) throws InterruptedException {
        synchronized (events) {
            // Polls every 50 ms for up to 9 seconds; wait() releases the lock so callbacks can add
            // events meanwhile.
            for (long end = System.currentTimeMillis() + 9000; !events.contains(event) && System.currentTimeMillis() < end; ) {
                events.wait(50);
            }
            // Fails with the events seen so far when the deadline passes without the event.
            assertTrue(event + " in " + events, events.contains(event));
        }
    }

    @Test
    public void listenersGetTheScannerItsSessionABarcodeAndAConfigurationEvent() throws Exception {
        // Listeners are set before detection is enabled so the appeared event cannot be missed.
        handler.setScannerWatcherEventListeners(new BarcodeScannerWatcherEventsListener() {
            public void onScannerAppeared(ScannerAppearedEventArgs args) { add("appeared " + info(args.getScannerInfo())); }
            public void onScannerDisappeared(ScannerDisappearedEventArgs args) { add("disappeared " + info(args.getScannerInfo())); }
            public void onScannerConnected(ScannerConnectedEventArgs args) { add("connected " + info(args.getScannerInfo())); }
            public void onScannerDisconnected(ScannerDisconnectedEventArgs args) { add("disconnected " + info(args.getScannerInfo())); }
        });
        handler.setDataEventListeners(args -> add("barcode " + new String(args.getBarcodeData()) + " " + args.getBarcodeType()));
        handler.setConfigurationUpdateEventListeners(args -> {
            ConfigurationUpdateData data = args.getConfigurationUpdateData();
            add("config " + data.getEventType() + " " + data.getStatus());
        });
        // Marked bonded; getAvailableScannersList lists only bonded devices.
        BluetoothScannerStandIn standIn = new BluetoothScannerStandIn("00:11:22:33:44:21", "SCN200 legacy", "SCN200-SR", "S21").bonded(true);
        standIn.listen();
        sdk.dcssdkEnableAvailableScannersDetection(true);
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
        // Expected form: ID 1, the full device name, the device address as hardware ID, and
        // BLUETOOTH for a Bluetooth classic scanner.
        String scanner = "1 SCN200 legacy 00:11:22:33:44:21 BLUETOOTH";
        await("appeared " + scanner);
        // ID 1 is the one the appeared event reported.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
        await("connected " + scanner);
        // The barcode event must show the data and the type 3 given here.
        standIn.send(standIn.ssi.barcode(3, "123".getBytes(), false));
        await("barcode 123 3");
        File config = new File(context.getCacheDir(), "c.scncfg");
        Files.write(config.toPath(), "<scncfg><self-hash>0</self-hash></scncfg>".getBytes());
        // The file is one the SDK rejects, so loading it must produce one ERROR event with the
        // invalid-file status.
        sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION,
                "<inArgs><scannerID>1</scannerID><cmdArgs><arg-string>" + config.getPath() + "</arg-string></cmdArgs></inArgs>", new StringBuilder(), 1);
        await("config ERROR CONFIG_UPDATE_INVALID_CONFIG_FILE");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(1));
        // After termination only the ID is filled in; name, hardware ID and type print as null.
        await("disconnected 1 null null null");
        standIn.stop();
        // Exactly the five events awaited above; any extra event recorded by then fails the test.
        assertEquals(5, events.size());
    }

    @Test
    public void everyResultMapsToItsLegacyStatus() {
        List<String> firmware = new ArrayList<>();
        List<String> config = new ArrayList<>();
        handler.setFirmwareUpdateEventListeners(args -> firmware.add(args.getFirmwareUpdateData().getStatus().name()));
        handler.setConfigurationUpdateEventListeners(args -> config.add(args.getConfigurationUpdateData().getStatus().name()));
        // Each result, in declaration order, produces one firmware and one configuration status,
        // so index i in both lists belongs to the i-th result.
        for (DCSSDK_RESULT result : DCSSDK_RESULT.values()) {
            handler.dcssdkEventFirmwareUpdate(new FirmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_STATUS, 0, 0, result, "fw.dat", null));
            handler.dcssdkEventConfigurationUpdate(new ConfigurationUpdateEvent(DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.SCANNER_UC_STATUS, 0, 0, result, "", "", null));
        }
        // The first eight results map to the same legacy names for both event kinds.
        List<String> common = Arrays.asList("SUCCESS", "FAILURE", "SCANNER_NOT_AVAILABLE", "SCANNER_NOT_ACTIVE", "INVALID_PARAMETER",
                "RESPONSE_TIME_OUT", "OPCODE_NOT_SUPPORTED", "SCANNER_ALREADY_ACTIVE");
        // The subList calls need at least 17 results; any beyond the 17th are not checked.
        assertEquals(common, firmware.subList(0, 8));
        assertEquals(common, config.subList(0, 8));
        // Firmware results 9 to 15 keep their own legacy names, and results 16 and 17 map to
        // FAILURE.
        assertEquals(Arrays.asList("FIRMWARE_UPDATE_IN_PROGRESS", "FIRMWARE_UPDATE_ABORTED", "SCALE_NOT_PRESENTED",
                "FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL", "FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC",
                "FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS", "FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR", "FAILURE", "FAILURE"), firmware.subList(8, 17));
        // For configuration, firmware-specific results map to FAILURE except the scale one, while
        // results 16 and 17 keep configuration names.
        assertEquals(Arrays.asList("FAILURE", "FAILURE", "SCALE_NOT_PRESENTED", "FAILURE", "FAILURE", "FAILURE", "FAILURE",
                "CONFIG_UPDATE_INVALID_CONFIG_FILE", "CONFIG_UPDATE_INCOMPATIBLE_CONFIG_FILE"), config.subList(8, 17));
    }

    @Test
    public void eventAndConnectionTypesMap() {
        List<String> got = new ArrayList<>();
        handler.setFirmwareUpdateEventListeners(args -> {
            FirmwareUpdateData data = args.getFirmwareUpdateData();
            got.add(data.getEventType() + " " + data.getCurrentRecord() + "/" + data.getMaxRecords() + " " + data.getSwComponent());
        });
        handler.setConfigurationUpdateEventListeners(args -> {
            ConfigurationUpdateData data = args.getConfigurationUpdateData();
            got.add(data.getEventType() + " " + data.getCurrentRecord() + "/" + data.getMaxRecords());
        });
        for (DCSSDKDefs.DCSSDK_FU_EVENT_TYPE type : DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.values()) {
            // Every firmware event type gets record 2 of 3 and the same file name, so only the
            // type mapping varies.
            handler.dcssdkEventFirmwareUpdate(new FirmwareUpdateEvent(type, 3, 2, DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, "fw.dat", null));
        }
        for (DCSSDKDefs.DCSSDK_UC_EVENT_TYPE type : DCSSDKDefs.DCSSDK_UC_EVENT_TYPE.values()) {
            handler.dcssdkEventConfigurationUpdate(new ConfigurationUpdateEvent(type, 3, 2, DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, "", "", null));
        }
        // Six firmware types and four configuration types, each mapped one-to-one in order; the
        // names are the legacy enum's own spellings.
        assertEquals(Arrays.asList("SESSION_START 2/3 fw.dat", "Dl_START 2/3 fw.dat", "DL_PROGRESS 2/3 fw.dat", "Dl_END 2/3 fw.dat",
                "SESSION_END 2/3 fw.dat", "ERROR 2/3 fw.dat", "SESSION_START 2/3", "UC_PROGRESS 2/3", "SESSION_END 2/3", "ERROR 2/3"), got);
        // USB CDC has no legacy scanner type: it stays unset.
        List<BarcodeScannerType> types = new ArrayList<>();
        for (DCSSDK_CONN_TYPES connectionType : new DCSSDK_CONN_TYPES[]{DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE,
                DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL, DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI, DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC}) {
            // Only connectionType is set, by reflection, so the type mapping is tested alone.
            DCSScannerInfo scanner = new DCSScannerInfo();
            ReflectionHelpers.setField(scanner, "connectionType", connectionType);
            types.add(handler.getScannerInfo(scanner).getBarcodeScannerType());
        }
        assertEquals(Arrays.asList(BarcodeScannerType.BLUETOOTH_LE, BarcodeScannerType.BLUETOOTH, BarcodeScannerType.USB, null), types);
    }
}
