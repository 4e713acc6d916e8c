/*
 * Drives SDKHandler in BT_LE mode through Robolectric against a BleScannerStandIn that advertises
 * and answers over GATT, checking discovery, sessions, barcode delivery, commands, credits, link
 * loss and connection by host address. setUp turns on the BLE feature and the default adapter,
 * builds a fresh handler subscribed to events, and tearDown closes it. Events reach the shared
 * list through RecordingDelegate, and expect() waits on the delegate's monitor and removes each
 * event it finds, so later checks see only what is left. Frames the scanner received are counted
 * by opcode with received(), and the idle helpers run the main looper because the host's
 * acknowledgements and results are posted there.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;
import com.zebra.scannercontrol.standin.BleScannerStandIn;
import com.zebra.scannercontrol.standin.ScannerDevice;
import com.zebra.scannercontrol.standin.SsiDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** BT_LE mode from SDKHandler against a scanner stand-in on the BLE scan and GATT. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {
    /**
     * Shared with the delegate, which appends under its own monitor; expect() reads it while
     * holding that monitor.
     */
    private final List<String> events = new ArrayList<>();
    private final RecordingDelegate delegate = new RecordingDelegate(events);
    private SDKHandler sdk;
    private BleScannerStandIn scanner;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the BLE system feature and an enabled default adapter are set before SDKHandler is
        // built; btLeModeFailsWithoutTheBleFeature clears the feature afterwards to see the mode
        // change refused.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = new SDKHandler(app);
        sdk.dcssdkSetDelegate(delegate);
        // 0xFF sets every bit of the low byte of the event mask, so all the event kinds
        // RecordingDelegate records can reach it.
        sdk.dcssdkSubsribeForEvents(0xFF);
        // The SDK reports this scanner as scanner ID 1, which every helper below assumes.
        scanner = new BleScannerStandIn("C0:FF:EE:00:00:01", "SCN100 S0001", new ScannerDevice("SCN100", "S0001"));
    }

    @After
    public void tearDown() {
        // Each test builds its own handler in setUp, so this one is closed after every test.
        sdk.dcssdkClose();
    }

    /** Waits up to 5 s for the event and takes it off the list. */
    private void expect(String event) throws InterruptedException {
        // The deadline is checked only while the event is missing, so an event already in the list
        // returns at once even when the time is up.
        long end = System.currentTimeMillis() + 5000;
        synchronized (delegate) {
            // remove takes the first equal entry only, so two identical events need two expect
            // calls; the assertion message prints what did arrive.
            while (!events.remove(event)) {
                assertTrue(event + " not in " + events, System.currentTimeMillis() < end);
                // wait releases the monitor so the delegate's add can append and notifyAll; the 50
                // ms cap re-checks the deadline even if no notify comes.
                delegate.wait(50);
            }
        }
    }

    /**
     * Takes scanner 1 from advertisement to an open session; the appeared event must come first
     * because the session call names ID 1.
     */
    private void connect() throws InterruptedException {
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE));
        // null advertises with no host address, so the session must be asked for; with the address
        // bytes, as in addressSetBeforeBtLeModeLetsTheScannerConnectToThisHost, it opens without a
        // call.
        scanner.advertise(null);
        expect("appeared 1");
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
        expect("session 1");
    }

    private DCSSDK_RESULT execute(DCSSDK_COMMAND_OPCODE opcode, String args, StringBuilder outXML) {
        // Wraps args in the inArgs and cmdArgs envelope for scanner 1 and passes scanner ID 1 as
        // the last argument; get commands fill outXML.
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>1</scannerID><cmdArgs>" + args + "</cmdArgs></inArgs>", outXML, 1);
    }

    /** Frames with this opcode the scanner received. */
    private int received(int opcode) {
        // Counts over a copy of the received list, so the count is taken on a snapshot;
        // SsiDevice.opcode picks the opcode out of each frame.
        return (int) new ArrayList<>(scanner.ssi.received).stream().filter(frame -> SsiDevice.opcode(frame) == opcode).count();
    }

    /** Runs the main looper, where the host acknowledges multipackets, for up to 5 s until done. */
    private void idleUntil(BooleanSupplier done) {
        // Each pass advances the looper clock by 100 ms and runs what became due; the loop stops
        // when done holds or after 5 s of real time without failing, leaving the caller's
        // assertion to report a timeout.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper, where the host acknowledges decode data and 500 ms later sends its result. */
    private void idleUntilHostResult() {
        // Same loop as idleUntil with the condition fixed to a first 0x96 frame; with 100 ms steps
        // the posted 500 ms delay has elapsed after five passes.
        for (long end = System.currentTimeMillis() + 5000; received(0x96) == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void btLeModeFailsWithoutTheBleFeature() {
        // The feature is cleared after setUp built the handler, so it is checked when the mode is
        // set, not at construction.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE));
    }

    @Test
    public void scannerSeenAppearsConnectsOverGattAndTerminates() throws InterruptedException {
        connect();
        List<DCSScannerInfo> active = new ArrayList<>();
        sdk.dcssdkGetActiveScannersList(active);
        // The serial must be the one given to the ScannerDevice in setUp.
        assertEquals("S0001", ((Scanner) active.get(0)).getSerialNumber());
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(1));
        // After termination the scanner is still listed as available, with the model from the same
        // ScannerDevice.
        expect("terminated 1");
        List<DCSScannerInfo> available = new ArrayList<>();
        sdk.dcssdkGetAvailableScannersList(available);
        assertEquals("SCN100", available.get(0).getScannerModel());
    }

    @Test
    public void bleScannerIsListedOnlyInBtLeMode() throws InterruptedException {
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE));
        scanner.advertise(null);
        expect("appeared 1");
        // A scanner seen in BT_LE mode must vanish from the available list, in both its returning
        // and its filling form, once the mode is DISABLED and then SNAPI.
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
        assertEquals(List.of(), sdk.dcssdkGetAvailableScannersList());
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
        List<DCSScannerInfo> available = new ArrayList<>();
        sdk.dcssdkGetAvailableScannersList(available);
        assertEquals(List.of(), available);
    }

    @Test
    public void barcodeCommandsAndAttributesWorkOverGattWithCredits() throws InterruptedException {
        // A 200-character string value that the attribute get below must return whole.
        scanner.ssi.device.putAttribute(1000, 'S', "x".repeat(200));
        connect();
        // false marks a first transmission; the retransmit test passes true.
        scanner.send(scanner.ssi.barcode(3, "123".getBytes(), false));
        // Line format is data, barcode type and scanner ID, as RecordingDelegate writes it.
        expect("barcode 123 3 1");
        idleUntilHostResult();
        // One barcode must bring exactly one 0xD0 frame and one 0x96 frame to the scanner.
        assertEquals(1, received(0xD0));
        assertEquals(1, received(0x96));

        StringBuilder outXML = new StringBuilder();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, "", outXML));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>1</arg-int>", outXML));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>43</arg-int>", outXML));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET,
                "<arg-xml><attrib_list><attribute><id>1001</id><datatype>B</datatype><value>7</value></attribute></attrib_list></arg-xml>", outXML));
        // The get runs twice and only the second reply is checked; outXML is cleared before each
        // run so the match sees a single reply.
        for (int i = 0; i < 2; i++) {
            outXML.setLength(0);
            assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, "<arg-xml><attrib_list>1000,1001</attrib_list></arg-xml>", outXML));
        }
        // (?s) lets .* cross line breaks and \s* allows whitespace around 7, so the value of 1001
        // set above may be formatted either way.
        assertTrue(outXML.toString(), outXML.toString().contains("x".repeat(200)) && outXML.toString().matches("(?s).*<value>\\s*7\\s*</value>.*"));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER, "", outXML));
        assertEquals(List.of(1, 1, 1, 1), List.of(received(0xE4), received(0xE5), received(0xE6), received(0xE7)));
        // the host granted 60 credits at connect and topped them up once the scanner had used more than 30
        assertEquals(2, scanner.creditsGranted.size());
        // The first grant is the 60 given at connect; the size of the top-up is left unchecked.
        assertEquals(60, (int) scanner.creditsGranted.get(0));
    }

    @Test
    public void commandsTheHostCannotWriteFail() throws InterruptedException {
        connect();
        // Writes are refused only after the session is up, so the connection itself is unaffected
        // and both SET_ACTION commands report FAILURE.
        scanner.refuseWrites();
        StringBuilder outXML = new StringBuilder();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>1</arg-int>", outXML));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, execute(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, "<arg-int>43</arg-int>", outXML));
    }

    @Test
    public void aScannerSeenDuringAMultipacketBarcodeLeavesItWhole() throws InterruptedException {
        connect();
        // 500 bytes of data, sent so that the host has to acknowledge the barcode in parts on the
        // main looper.
        String data = "0123456789".repeat(50);
        scanner.send(scanner.ssi.barcode(3, data.getBytes(), false));
        // Waits for at least one 0x74 frame from the host, so the second scanner appears while the
        // barcode is only partly delivered.
        idleUntil(() -> received(0x74) > 0);
        // A second scanner, ID 2, advertising mid-transfer; the barcode for scanner 1 must still
        // arrive whole.
        new BleScannerStandIn("C0:FF:EE:00:00:02", "SCN100 S0002", new ScannerDevice("SCN100", "S0002")).advertise(null);
        expect("appeared 2");
        // The looper has to keep running for the remaining parts to be acknowledged; expect alone
        // does not advance it.
        idleUntil(() -> events.contains("barcode " + data + " 3 1"));
        expect("barcode " + data + " 3 1");
    }

    @Test
    public void retransmittedBarcodeIsDroppedOnlyWhenItRepeatsThePrevious() throws InterruptedException {
        connect();
        String[] barcodes = {"AAA", "BBB", "BBB", "CCC"};
        for (int i = 0; i < barcodes.length; i++) {
            // Both BBB frames carry the retransmit flag: the first is still delivered because AAA
            // came before it, and the second repeats the previous barcode and is dropped.
            scanner.send(scanner.ssi.barcode(3, barcodes[i].getBytes(), i == 1 || i == 2));
        }
        expect("barcode CCC 3 1");
        // Once CCC is taken off, what remains must be exactly AAA and BBB in order, so a duplicate
        // BBB or any other event fails the check.
        assertEquals(List.of("barcode AAA 3 1", "barcode BBB 3 1"), events);
    }

    @Test
    public void linkLossIsReportedAndTheSessionComesBackWhenTheScannerIsSeenAgain() throws InterruptedException {
        connect();
        // Reestablishment for scanner 1 is turned on before the link drops, so the session can
        // come back without an establish call.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEnableAutomaticSessionReestablishment(true, 1));
        scanner.dropLink();
        // Both events are required: the session ends, then the scanner leaves the available list.
        expect("terminated 1");
        expect("disappeared 1");
        scanner.advertise(null);
        expect("appeared 1");
        // No establish call here: the session comes back from reestablishment alone.
        expect("session 1");
    }

    @Test
    public void addressSetBeforeBtLeModeLetsTheScannerConnectToThisHost() throws InterruptedException {
        // The address is set before BT_LE mode; the advertisement then carries the same six bytes,
        // and the session opens with no establish call.
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetBTAddress("11:22:33:44:55:66"));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE));
        scanner.advertise(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        expect("appeared 1");
        expect("session 1");
    }

    @Test
    public void unansweredHostResultIsSentAgainEvenAfterASuccessfulCommand() throws InterruptedException {
        connect();
        // The scanner leaves one host result without an ACK, so the host must send it again.
        scanner.unanswered = 1;
        scanner.send(scanner.ssi.barcode(3, "123".getBytes(), false));
        expect("barcode 123 3 1");
        // The main thread runs idleUntilHostResult and is the thread that waits for the ACK.
        Thread main = Thread.currentThread();
        Thread wake = new Thread(() -> {
            // ends the 8 s wait for the ACK of the host result at once
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                // Interrupts only once the first 0x96 has arrived and the main thread is in a
                // timed wait, so the interrupt lands in the wait for the ACK.
                if (received(0x96) > 0 && main.getState() == Thread.State.TIMED_WAITING) {
                    main.interrupt();
                    return;
                }
                // Polls about every millisecond and gives up after 5 s without interrupting.
                LockSupport.parkNanos(1_000_000);
            }
        });
        wake.start();
        idleUntilHostResult();
        // join ensures the helper has finished before counting, so it cannot interrupt anything
        // later.
        wake.join();
        // Two 0x96 frames: the unanswered one and its resend.
        assertEquals(2, received(0x96));
    }
}
