/*
 * Runs SDKHandler in Robolectric as an app would, against BluetoothScannerStandIn objects that
 * play bonded or unbonded Bluetooth classic scanners and exchange SSI frames with it. Each test
 * creates its standIns, usually switches the handler to BT normal mode, and then waits for
 * delegate callbacks. RecordingDelegate writes those callbacks as short strings such as "appeared
 * 1", "session 1" or "barcode 123 3 1" into the shared events list. Assertions then check the
 * frames each standIn received, its attribute and firmware state, or the strings recorded.
 * tearDown ends every open session, then stops the standIns, then closes the handler.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;
import com.zebra.scannercontrol.standin.BluetoothScannerStandIn;
import com.zebra.scannercontrol.standin.ScannerDevice;
import com.zebra.scannercontrol.standin.SsiDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Bluetooth classic scanners run from SDKHandler as an app runs them, against the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
    /**
     * Event strings written by the delegate; this class reads or clears them only while holding
     * the delegate's monitor, which is also the object await waits on.
     */
    private final List<String> events = new ArrayList<>();
    private final RecordingDelegate delegate = new RecordingDelegate(events);
    /**
     * Every standIn made through standIn(), so tearDown can stop each one even when a test fails
     * partway.
     */
    private final List<BluetoothScannerStandIn> standIns = new ArrayList<>();
    /**
     * Fully qualified because, in this package, the plain name BluetoothManager is the handler's
     * own connection class, read through connMgr further down.
     */
    private final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
    private SDKHandler sdk;

    @Before
    public void setUp() throws Exception {
        // Bluetooth is switched on in the shadow adapter before the handler is built and before
        // any operational mode is set.
        shadowOf(adapter).setEnabled(true);
        // Static field written through reflection with a null receiver; being static it would
        // outlive a test, so every setUp writes it again before the handler is constructed.
        field(SDKHandler.class, "sessionPairedDevicesOnly").set(null, true);
        sdk = new SDKHandler(RuntimeEnvironment.getApplication());
        sdk.dcssdkSetDelegate(delegate);
        // Mask 0xFF sets all eight low bits, so the delegate is subscribed to every event type
        // those bits select.
        sdk.dcssdkSubsribeForEvents(0xFF);
    }

    @After
    public void tearDown() throws Exception {
        // Sessions are ended first, while the standIns are still running and can answer; stopping
        // the standIns first would drop the links under open sessions.
        for (DCSScannerInfo scanner : sdk.dcssdkGetActiveScannersList()) {
            sdk.dcssdkTerminateCommunicationSession(scanner.getScannerID());
        }
        for (BluetoothScannerStandIn standIn : standIns) {
            standIn.stop();
        }
        sdk.dcssdkClose();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The serial is "S" plus the last two address characters: "00:11:22:33:44:06".substring(15) is
     * "06", giving "S06", which attribute 534 later reports.
     */
    private BluetoothScannerStandIn standIn(String address, String name, boolean bonded) {
        BluetoothScannerStandIn standIn = new BluetoothScannerStandIn(address, name, "SCN200-SR", "S" + address.substring(15)).bonded(bonded);
        standIns.add(standIn);
        return standIn;
    }

    private void startBtNormal() {
        // Detection is switched on before the mode is set, so bonded scanners are announced as
        // soon as BT normal mode starts.
        sdk.dcssdkEnableAvailableScannersDetection(true);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL));
    }

    /**
     * Polls for up to 9 s; wait(50) releases the monitor so the delegate can add events, and it
     * returns early if the monitor is notified; the final assert prints the whole list when the
     * event never arrives.
     */
    private void await(String event) throws InterruptedException {
        synchronized (delegate) {
            for (long end = System.currentTimeMillis() + 9000; !events.contains(event) && System.currentTimeMillis() < end; ) {
                delegate.wait(50);
            }
            assertTrue(event + " in " + events, events.contains(event));
        }
    }

    /**
     * Looks the scanner up by its Bluetooth name in the available list; a missing name throws
     * AssertionError, which fails the test instead of returning a bad id.
     */
    private int idOf(String name) {
        for (DCSScannerInfo scanner : sdk.dcssdkGetAvailableScannersList()) {
            if (scanner.getScannerName().equals(name)) {
                return scanner.getScannerID();
            }
        }
        throw new AssertionError(name + " not available");
    }

    /** A bonded scanner in session; the stand-in answers as an SSI+ scanner or not. */
    private int connect(BluetoothScannerStandIn standIn, boolean ssiPlus) throws Exception {
        // Set before listen(), so the session's opening exchange already answers in the chosen
        // protocol.
        standIn.ssi.ssiPlus = ssiPlus;
        standIn.listen();
        int id = idOf(standIn.bluetoothDevice.getName());
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
        // A SUCCESS return is not taken as a live session; the test waits for the delegate's
        // session event for this id.
        await("session " + id);
        return id;
    }

    /**
     * Wraps id and args in the inArgs document the XML calls expect, e.g. id 3 with empty args
     * gives <inArgs><scannerID>3</scannerID><cmdArgs></cmdArgs></inArgs>.
     */
    private DCSSDK_RESULT execute(DCSSDK_COMMAND_OPCODE opcode, int id, String args, StringBuilder outXML) {
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>" + id + "</scannerID><cmdArgs>" + args + "</cmdArgs></inArgs>", outXML, id);
    }

    /** The last frame the stand-in got, once it has this opcode. */
    private byte[] lastFrame(BluetoothScannerStandIn standIn, int opcode) throws InterruptedException {
        List<byte[]> received = standIn.ssi.received;
        // Waits at most 400 × 5 ms, about 2 s; only the newest frame is checked, so an older frame
        // with the opcode that was followed by another frame does not count.
        for (int i = 0; i < 400 && (received.isEmpty() || SsiDevice.opcode(received.get(received.size() - 1)) != opcode); i++) {
            Thread.sleep(5);
        }
        assertEquals(opcode, SsiDevice.opcode(received.get(received.size() - 1)));
        return received.get(received.size() - 1);
    }

    /**
     * Deterministic payload cycling A to Z: character i is 'A' + i % 26, so index 27 is 'B'; tests
     * can then compare delivered data exactly.
     */
    private static String text(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append((char) ('A' + i % 26));
        }
        return text.toString();
    }

    @Test
    public void bondedScannersAppearAndGoWhenTheAdapterTurnsOff() throws Exception {
        standIn("00:11:22:33:44:01", "SCN200 one", true);
        standIn("00:11:22:33:44:02", "SCN200 two", true);
        startBtNormal();
        await("appeared 1");
        await("appeared 2");
        List<String> serials = new ArrayList<>();
        for (DCSScannerInfo scanner : sdk.dcssdkGetAvailableScannersList()) {
            serials.add(scanner.getScannerHWSerialNumber());
        }
        // The hardware serial of a classic scanner is expected to be its Bluetooth address.
        assertTrue(serials.toString(), serials.containsAll(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02")));

        // A STATE_TURNING_OFF broadcast alone, without the adapter actually switching off, is
        // enough to withdraw both scanners.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // Broadcasts are delivered on the main looper, so it must be idled before the receiver
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        await("disappeared 1");
        await("disappeared 2");
    }

    @Test
    public void classicFilterKeepsSupportedAndCustomNames() throws Exception {
        // Only the first name starts with a supported model prefix; "Gun 7" matches nothing until
        // a custom name is added.
        standIn("00:11:22:33:44:01", ProtocolDefs.SUPPORTED_SCANNERS[1] + " red", true);
        standIn("00:11:22:33:44:02", "Gun 7", true);
        sdk.dcssdkEnableBluetoothClassicFiltration(true);
        startBtNormal();
        await("appeared 1");
        // The exact list proves the filtered-out scanner raised no event at all.
        assertEquals(Arrays.asList("appeared 1"), events);
        // "gun" lets "Gun 7" through on the next list call, so the custom-name match ignores
        // letter case.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkAddCustomFriendlyName("gun"));
        idOf("Gun 7");
        // a name added after a list call is written too, for the next app start
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkAddCustomFriendlyName("pen"));
        // Flushes SharedPreferences writes queued by apply(), so Prefs.xml is on disk before it is
        // read.
        QueuedWork.waitToFinish();
        String prefs = Files.readString(new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/Prefs.xml").toPath());
        assertTrue(prefs, prefs.contains(">gun<") && prefs.contains(">pen<"));
    }

    @Test
    public void classicFilterPassesOverADeviceWithoutAName() throws Exception {
        // A scanner with a null name that is not bonded, so it can only show up through inquiry.
        BluetoothScannerStandIn unnamed = standIn("00:11:22:33:44:05", null, false);
        sdk.dcssdkEnableBluetoothClassicFiltration(true);
        startBtNormal();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkStartScanForAvailableDevices());
        // Found as an imaging device; with the filter on, a missing name must neither add it nor
        // throw.
        unnamed.found(android.bluetooth.BluetoothClass.Device.Major.IMAGING);
        // A disconnect for a device never listed must be ignored too; no appeared or disappeared
        // event follows.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unnamed.bluetoothDevice));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void inquiryFindsAScannerThatConnectPairsAndUnbondingRemoves() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:03", "SCN200 new", false);
        startBtNormal();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkStartScanForAvailableDevices());
        // Starting the scan starts classic discovery on the adapter; stopping it at 198 ends
        // discovery.
        assertTrue(adapter.isDiscovering());
        standIn.found(android.bluetooth.BluetoothClass.Device.Major.IMAGING);
        await("appeared 1");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkStopScanningDevices());
        assertFalse(adapter.isDiscovering());

        standIn.listen();
        AtomicReference<DCSSDK_RESULT> result = new AtomicReference<>();
        // Connecting blocks until the standIn pairs, so it runs on its own thread while this
        // thread answers the pairing request.
        Thread connect = new Thread(() -> result.set(sdk.dcssdkEstablishCommunicationSession(1)));
        connect.start();
        assertTrue(standIn.pairWhenAsked(5000));
        connect.join(5000);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, result.get());
        await("session 1");

        // Bond state going from bonded to none both ends the session and removes the scanner.
        standIn.bonded(false).bondStateChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        await("terminated 1");
        await("disappeared 1");
    }

    @Test
    public void sessionIsEstablishedListedAndTerminated() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:04", "SCN200 four", true);
        startBtNormal();
        int id = connect(standIn, false);
        List<DCSScannerInfo> active = sdk.dcssdkGetActiveScannersList();
        assertEquals(1, active.size());
        assertEquals(id, active.get(0).getScannerID());
        // The model is the one the standIn reports, here "SCN200-SR" as set in standIn().
        assertEquals("SCN200-SR", active.get(0).getScannerModel());
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(id));
        await("terminated " + id);
        assertTrue(sdk.dcssdkGetActiveScannersList().isEmpty());
    }

    @Test
    public void commandOpcodesReachTheScanner() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:05", "SCN200 five", true);
        startBtNormal();
        int id = connect(standIn, false);
        // Pairs of an SDK opcode value and the opcode the SSI frame reaching the scanner must
        // carry.
        int[][] commands = {{2011, 0xE4}, {2012, 0xE5}, {2003, 0xC5}, {2002, 0xC4}, {2014, 0xE9}, {2013, 0xEA}, {2020, 0xCA}};
        for (int[] command : commands) {
            DCSSDK_COMMAND_OPCODE opcode = null;
            for (DCSSDK_COMMAND_OPCODE value : DCSSDK_COMMAND_OPCODE.values()) {
                // Linear search of the enum by numeric value; the last match is kept.
                opcode = value.value == command[0] ? value : opcode;
            }
            assertEquals(opcode.toString(), DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(opcode, id, "", new StringBuilder()));
            lastFrame(standIn, command[1]);
        }
        // Beeper and LED: as SSI frames through the SSI call, else as an RSM set-action
        String beep = "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-int>3</arg-int></cmdArgs></inArgs>";
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, beep, new StringBuilder(), id));
        // The arg-int 3 is carried in byte 4 of the frame with opcode 0xE6.
        assertEquals(3, lastFrame(standIn, 0xE6)[4]);
        String led = beep.replace(">3<", ">43<");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, led, new StringBuilder(), id));
        // Value 43 in the same call instead yields an 0xE7 frame with 1 in byte 4.
        assertEquals(1, lastFrame(standIn, 0xE7)[4]);
        // Through the plain XML call the same action goes as an RSM request; its bytes 2, 4, 5 and
        // 7 are checked, the last one holding the 43.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, id, "<arg-int>43</arg-int>", new StringBuilder()));
        byte[] request = standIn.ssi.device.requests.get(standIn.ssi.device.requests.size() - 1);
        assertEquals(Arrays.asList(5, 0x17, 0x70, 43), Arrays.asList((int) request[2], (int) request[4], (int) request[5], (int) request[7]));
    }

    @Test
    public void rsmAttributesGetAllGetSetStore() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:06", "SCN200 six", true);
        // Preloads attribute 140 with type 'W' and value 10, so both GETALL and the value and
        // stored-value split below have something to show.
        standIn.ssi.device.putAttribute(140, 'W', 10L);
        startBtNormal();
        int id = connect(standIn, false);
        StringBuilder outXML = new StringBuilder();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GETALL, id, "", outXML));
        // GETALL lists the preloaded 140 and also 534, the attribute that carries the serial.
        assertTrue(outXML.toString(), outXML.toString().contains(">140<") && outXML.toString().contains(">534<"));
        String set = "<arg-xml><attrib_list><attribute><id>140</id><datatype>W</datatype><value>20</value></attribute></attrib_list></arg-xml>";
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, id, set, new StringBuilder()));
        ScannerDevice.Attribute attribute = standIn.ssi.device.attributes.get(140);
        // A set changes only the live value: 20 live, 10 still stored.
        assertEquals(Arrays.asList(20L, 10L), Arrays.asList(attribute.value, attribute.storedValue));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_STORE, id, set.replace(">20<", ">30<"), new StringBuilder()));
        // A store writes both, so value and stored value are 30.
        assertEquals(Arrays.asList(30L, 30L), Arrays.asList(attribute.value, attribute.storedValue));
        outXML.setLength(0);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, id, "<arg-xml><attrib_list>140,534</attrib_list></arg-xml>", outXML));
        // Whitespace is removed so the checks do not depend on how the reply XML is indented.
        String out = outXML.toString().replaceAll("\\s", "");
        assertTrue(out, out.contains("<id>140</id>") && out.contains("<value>30</value>") && out.contains("<value>S06</value>"));
    }

    @Test
    public void capturedImageReachesTheDelegate() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:07", "SCN200 seven", true);
        startBtNormal();
        int id = connect(standIn, false);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_CAPTURE_IMAGE, id, "", new StringBuilder()));
        // The capture command reaches the scanner as an 0xF7 frame with 1 in byte 4.
        assertEquals(1, lastFrame(standIn, 0xF7)[4]);
        // Image type '1' with 700 bytes; the event carries the length received, so "image 700"
        // shows the whole image arrived.
        standIn.send(standIn.ssi.image('1', text(700).getBytes()));
        await("image 700 " + id);
    }

    private void barcodes(boolean ssiPlus) throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:08", "SCN200 eight", true);
        startBtNormal();
        int id = connect(standIn, ssiPlus);
        // A 3-character barcode fits in one frame; the 600-character one at 294 is sent as several
        // packets that must be rejoined.
        standIn.send(standIn.ssi.barcode(3, "123".getBytes(), false));
        // Event form is "barcode <data> <type> <scanner id>".
        await("barcode 123 3 " + id);
        String long_ = text(600);
        standIn.send(standIn.ssi.barcode(15, long_.getBytes(), false));
        await("barcode " + long_ + " 15 " + id);
    }

    @Test
    public void ssiBarcodesInOneFrameAndMultipacket() throws Exception {
        barcodes(false);
    }

    @Test
    public void ssiPlusBarcodesInOneFrameAndMultipacket() throws Exception {
        barcodes(true);
    }

    @Test
    public void retransmittedBarcodeIsDroppedOnlyWhenItRepeatsThePrevious() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:09", "SCN200 nine", true);
        startBtNormal();
        int id = connect(standIn, false);
        // Sequence AAA, BBB marked retransmitted, BBB marked retransmitted again, CCC. The first
        // BBB is kept because it differs from AAA; the second repeats the previous barcode and is
        // dropped.
        for (String[] barcode : new String[][]{{"AAA", ""}, {"BBB", "r"}, {"BBB", "r"}, {"CCC", ""}}) {
            standIn.send(standIn.ssi.barcode(3, barcode[0].getBytes(), !barcode[1].isEmpty()));
        }
        await("barcode CCC 3 " + id);
        // Only the last three events are compared, so earlier connect events do not matter.
        assertEquals(Arrays.asList("barcode AAA 3 " + id, "barcode BBB 3 " + id, "barcode CCC 3 " + id), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void frameAfterALockEndInTheSameReadIsParsed() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:19", "SCN200 nineteen", true);
        startBtNormal();
        int id = connect(standIn, false);
        // Three frames are concatenated into a single write, so the reader gets them in one read
        // and must split them.
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        read.writeBytes(standIn.ssi.barcode(3, "AAA".getBytes(), false).get(0));
        read.writeBytes(new byte[]{3, 0x72, 0, (byte) 0xFF, (byte) 0x8B}); // session lock end, length 3
        read.writeBytes(standIn.ssi.barcode(3, "BBB".getBytes(), false).get(0));
        standIn.send(List.of(read.toByteArray()));
        // Getting BBB shows the frame after the lock-end frame was not lost with it.
        await("barcode BBB 3 " + id);
    }

    @Test
    public void sessionIsReestablishedAfterTheLinkDrops() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:10", "SCN200 ten", true);
        startBtNormal();
        int id = connect(standIn, false);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEnableAutomaticSessionReestablishment(true, id));
        // Cleared under the monitor, so the earlier session event cannot satisfy the await after
        // the drop.
        synchronized (delegate) {
            events.clear();
        }
        standIn.dropLink();
        // The drop first ends the session, then reestablishment opens a new one for the same id.
        await("terminated " + id);
        await("session " + id);
    }

    @Test
    public void secondScannerGetsNoSessionWhileOneIsOpen() throws Exception {
        BluetoothScannerStandIn first = standIn("00:11:22:33:44:16", "SCN200 first", true);
        BluetoothScannerStandIn second = standIn("00:11:22:33:44:17", "SCN200 second", true);
        startBtNormal();
        int id = connect(first, false);
        second.listen();
        // The second scanner is available and listening, yet the handler refuses a second session
        // while the first is open.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, sdk.dcssdkEstablishCommunicationSession(idOf("SCN200 second")));
        StringBuilder outXML = new StringBuilder();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, id, "<arg-xml><attrib_list>534</attrib_list></arg-xml>", outXML));
        // The open session still answers, and attribute 534 shows "S16", the first scanner's
        // serial, not the second's.
        assertTrue(outXML.toString(), outXML.toString().replaceAll("\\s", "").contains("<value>S16</value>"));
    }

    @Test
    public void scannerConnectingToTheListeningSideGetsASession() throws Exception {
        // Not bonded and no detection enabled: the scanner is known only because it connects to
        // the handler.
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:11", "SCN200 stc", false);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL));
        // The listening socket is read through reflection from the handler's connection manager.
        BluetoothManager connMgr = (BluetoothManager) field(SDKHandler.class, "connMgr").get(sdk);
        standIn.connectTo(connMgr.mServerSocket);
        await("appeared 1");
        await("session 1");
        // in the background with a scanner connected the app stops listening, in the foreground it listens again
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_START is sent first, so ON_STOP is a real move from started to stopped.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // With a scanner connected, going to the background closes the listening socket.
        assertNull(connMgr.mServerSocket);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertNotNull(connMgr.mServerSocket);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(1));
        // Ending the session also removes this scanner from the available list.
        await("disappeared 1");
    }

    @Test
    public void commandsForUnknownOrIdleScannersFail() throws Exception {
        standIn("00:11:22:33:44:12", "SCN200 idle", true);
        startBtNormal();
        // Id 9 was never listed, so both calls report it as not available.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, 9, "", new StringBuilder()));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, sdk.dcssdkEstablishCommunicationSession(9));
        // Id 1 is listed but has no session, so ending a session or sending a command reports not
        // active.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE, sdk.dcssdkTerminateCommunicationSession(1));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, 1, "", new StringBuilder()));
    }

    @Test
    public void bondEventAfterAFailedConnectAddsTheNewScanner() throws Exception {
        startBtNormal();
        sdk.dcssdkStartScanForAvailableDevices();
        // Connecting to an unknown id fails before any scanner is known.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, sdk.dcssdkEstablishCommunicationSession(9));
        // The standIn is made only now, and a bond change from bonding to bonded adds it as
        // scanner 1.
        standIn("00:11:22:33:44:13", "SCN200 paired", true).bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        await("appeared 1");
    }

    @Test
    public void connectFailsWhenThePairingWaitEndsWithoutAPairing() throws Exception {
        BluetoothScannerStandIn standIn = standIn("00:11:22:33:44:14", "SCN200 shy", false);
        // The shadow device will not report a created bond, so no pairing ever completes.
        shadowOf(standIn.bluetoothDevice).setCreatedBond(false);
        startBtNormal();
        sdk.dcssdkStartScanForAvailableDevices();
        standIn.found(android.bluetooth.BluetoothClass.Device.Major.IMAGING);
        await("appeared 1");
        standIn.listen();
        AtomicReference<DCSSDK_RESULT> result = new AtomicReference<>();
        Thread connect = new Thread(() -> result.set(sdk.dcssdkEstablishCommunicationSession(1)));
        connect.start();
        // Spins until the connect thread is in a timed wait, taken as the wait on pairWait, or has
        // ended.
        while (connect.isAlive() && connect.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        Object pairWait = field(SDKHandler.class, "pairWait").get(sdk);
        synchronized (pairWait) {
            // A notify that no bond change caused; the connect must find the device still unpaired
            // and fail instead of going on.
            pairWait.notifyAll(); // a wake-up that no pairing caused
        }
        connect.join(5000);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, result.get());
    }

    /**
     * Flashes twelve 7-byte records to a scanner that announces this queue size, after an update of the same file that the
     * app aborts at record abortAt, if above 0; returns the frames the update that ran through took.
     */
    private int flash(String address, int queueSize, int abortAt) throws Exception {
        BluetoothScannerStandIn standIn = standIn(address, "SCN200 fw", true);
        // Queue size the scanner announces; zero means it announces none.
        standIn.ssi.queueSize = queueSize;
        startBtNormal();
        // With no queue the scanner sends no init reply at all, so SSI+ is used only when there is
        // a queue.
        int id = connect(standIn, queueSize > 0); // with no queue, the scanner answers no init reply at all
        // Waits until the handler, having read the queue size, marks the active scanner as
        // supporting the faster path.
        while (queueSize > 0 && !((Scanner) sdk.dcssdkGetActiveScannersList().get(0)).FASTER_FIRMWARE_SUPPORTED) {
            Thread.sleep(5); // the reader takes the queue size from the init reply after waking the host init
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fw.dat");
        // Expected firmware events in order: start, download start, progress 1 to 12, download
        // end, end; the numbers are the current record.
        List<String> expected = new ArrayList<>(List.of("SESS_START 0", "DL_START 0"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 1; i <= 12; i++) {
                // Each record is 7 bytes and byte 4 holds its index, so records stored out of
                // order or twice would show.
                out.write(new byte[]{0, 7, 0x64, 0, (byte) i, 0, 0});
                expected.add("DL_PROGRESS " + i);
            }
        }
        expected.addAll(List.of("DL_END 12", "SESS_END 12"));
        if (abortAt > 0) {
            // A separate delegate takes the aborted run's events, so only the complete run reaches
            // events; it calls abort from inside the progress callback for record abortAt.
            sdk.dcssdkSetDelegate(new RecordingDelegate(new ArrayList<>()) {
                @Override
                public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent e) {
                    if (e.getCurrentRecord() == abortAt) {
                        execute(DCSSDK_COMMAND_OPCODE.DCSSDK_ABORT_UPDATE_FIRMWARE, id, "", new StringBuilder());
                    }
                }
            });
            // The update aborted partway must return FIRMWARE_UPDATE_ABORTED.
            assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, id, "<arg-string>" + file + "</arg-string>", new StringBuilder()));
            sdk.dcssdkSetDelegate(delegate);
        }
        // Frames are counted only from here, so they cover just the complete update.
        int frames = standIn.ssi.received.size();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, id, "<arg-string>" + file + "</arg-string>", new StringBuilder()));
        frames = standIn.ssi.received.size() - frames;
        // the next command goes out once the scanner has taken every record
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_AIM_ON, id, "", new StringBuilder()));
        // Exactly twelve records, equal to the file's, so nothing is left from the aborted run.
        assertEquals(12, standIn.ssi.device.firmware.size());
        for (int i = 1; i <= 12; i++) {
            assertArrayEquals(new byte[]{0, 7, 0x64, 0, (byte) i, 0, 0}, standIn.ssi.device.firmware.get(i - 1));
        }
        synchronized (delegate) {
            // Each expected step becomes, for example, "firmware SCANNER_UF_DL_PROGRESS 3/12
            // DCSSDK_RESULT_SUCCESS fw.dat 1"; the whole list must match in order.
            assertEquals(expected.stream().map(e -> "firmware SCANNER_UF_" + e + "/12 DCSSDK_RESULT_SUCCESS fw.dat " + id).collect(Collectors.toList()),
                    events.stream().filter(e -> e.startsWith("firmware")).collect(Collectors.toList()));
        }
        // SSI frames the complete update produced; zero means every record went by the bulk path.
        return frames;
    }

    @Test(timeout = 20000)
    public void firmwareGoesInBundlesOverTheBulkPathToAScannerThatAnnouncedAQueue() throws Exception {
        // Twelve 7-byte records are 84 bytes, more than 80, so at least two bundles are needed,
        // yet no SSI frame is sent.
        assertEquals(0, flash("00:11:22:33:44:15", 80, 0)); // room for a bundle of eleven records (77 bytes)
    }

    @Test(timeout = 20000)
    public void anUpdateAbortedOverTheBulkPathLeavesNoRecordsForTheNext() throws Exception {
        // Abort at record 5 over the bulk path; the next update still sends no SSI frames and the
        // scanner ends with exactly the twelve records.
        assertEquals(0, flash("00:11:22:33:44:18", 80, 5));
    }

    @Test
    public void firmwareGoesRecordByRecordToAScannerThatAnnouncedNoQueue() throws Exception {
        // Without a queue each record goes as its own SSI frame: twelve records, twelve frames.
        assertEquals(12, flash("00:11:22:33:44:16", 0, 0));
    }
}
