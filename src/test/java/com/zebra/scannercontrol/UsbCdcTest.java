/*
 * Runs USB CDC scanners end to end through SDKHandler against UsbCdcScannerStandIn, which answers
 * behind Robolectric's UsbManager shadow and records the SSI frames it receives. start plugs the
 * device in, then brings up the SDK in USB_CDC mode with detection on; most tests then open
 * session 1 through startSession. Commands go through run with scanner ID 1 prefixed. Delegate
 * callbacks collect in events, and checks on work done off the test thread poll through await. The
 * @After method ends every active session, closes the SDK and the device, and joins the static
 * reader thread before the next test.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.zebra.commoniolib.usbiomgr;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;
import com.zebra.scannercontrol.standin.ScannerDevice;
import com.zebra.scannercontrol.standin.SsiDevice;
import com.zebra.scannercontrol.standin.UsbCdcScannerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** USB CDC scanners from SDKHandler, in mode USB_CDC alone, against the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCdcScannerStandIn.UsbManagerShadow.class)
public class UsbCdcTest {
    /**
     * Opening of every inArgs document run sends; run appends the command's arguments and the
     * closing tag.
     */
    static final String ID = "<inArgs><scannerID>1</scannerID>";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because barcode events are added while the test thread polls the list through
     * await.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The one device every test talks to; commandsAreAnsweredByTheScanner presets and reads its
     * attribute table directly.
     */
    final ScannerDevice device = new ScannerDevice("SCN300-SR", "21017010551234");
    UsbCdcScannerStandIn standIn;
    SDKHandler sdk;

    /** The stand-in plugged in (permitted or not) before the app starts the SDK in mode USB_CDC with detection on. */
    void start(boolean permitted, boolean portOpens) {
        // Clears usbiomgr's static mCmniomgr, so getInstance state from an earlier test does not
        // carry over into this one.
        ReflectionHelpers.setStaticField(usbiomgr.class, "mCmniomgr", null);
        standIn = new UsbCdcScannerStandIn(app, new SsiDevice(device), portOpens);
        // Attaching before the SDKHandler exists puts the device on the bus when detection starts.
        // With permitted false, nothing appears until answerPermission is called.
        standIn.attach(permitted);
        sdk = new SDKHandler(app);
        sdk.dcssdkSetDelegate(new RecordingDelegate(events));
        sdk.dcssdkSubsribeForEvents(0xFF);
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC);
        sdk.dcssdkEnableAvailableScannersDetection(true);
    }

    void startSession() {
        start(true, true);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
    }

    DCSSDK_RESULT run(DCSSDK_COMMAND_OPCODE opcode, String args, StringBuilder outXML) {
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, ID + args + "</inArgs>", outXML, 1);
    }

    /**
     * Re-checks every 5 ms and fails with timed out after 3 s. The condition is tested before the
     * clock, so a condition that is already true never fails.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    List<Integer> opcodesReceived() {
        List<Integer> opcodes = new ArrayList<>();
        // Holds the list's lock while copying, since frames may be added from another thread
        // meanwhile; SsiDevice.opcode extracts each frame's opcode.
        synchronized (standIn.ssi.received) {
            standIn.ssi.received.forEach(frame -> opcodes.add(SsiDevice.opcode(frame)));
        }
        return opcodes;
    }

    void revokePermission() {
        shadowOf(app.getSystemService(UsbManager.class)).revokePermission(standIn.usbDevice, app.getPackageName());
    }

    @After
    public void stop() throws InterruptedException {
        if (sdk != null) {
            // Sessions a test leaves open are ended before close.
            for (DCSScannerInfo active : sdk.dcssdkGetActiveScannersList()) {
                sdk.dcssdkTerminateCommunicationSession(active.getScannerID());
            }
            sdk.dcssdkClose();
        }
        standIn.close();
        // readThread is a static field of USBCDCScanner, so it outlives the handler; join waits at
        // most 1 s for it.
        Thread reader = ReflectionHelpers.getStaticField(USBCDCScanner.class, "readThread");
        if (reader != null) {
            reader.join(1000); // else the next session's reader may share its queue with this one
        }
    }

    // Discovery asks for permission; attach and detach add and remove the scanner

    @Test
    public void scannerAppearsOnPermissionAndFollowsDetachAndAttach() throws Exception {
        // With permitted false the start raises no event; the scanner appears only when the
        // permission broadcast carries a grant.
        start(false, true);
        assertTrue(events.isEmpty());
        standIn.answerPermission("com.android.example.USB_PERMISSION", true);
        assertEquals(List.of("appeared 1"), events);
        assertEquals("SCN300-SR", sdk.dcssdkGetAvailableScannersList().get(0).getScannerName());
        // Detach empties the list at once. Attaching again with permission raises disappeared,
        // then a second appeared, in that order.
        standIn.detach();
        assertTrue(sdk.dcssdkGetAvailableScannersList().isEmpty());
        standIn.attach(true);
        assertEquals(List.of("appeared 1", "disappeared 1", "appeared 1"), events);
    }

    // Session establish and terminate

    @Test
    public void sessionOpensOverTheSerialPortAndCloses() {
        startSession();
        assertEquals(List.of("appeared 1", "session 1"), events);
        DCSScannerInfo active = sdk.dcssdkGetActiveScannersList().get(0);
        assertEquals("SCN300-SR", active.getScannerModel());
        // The device must have received a frame with opcode 0x90 while the session was being
        // established.
        assertTrue(opcodesReceived().contains(0x90));
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(1));
        assertEquals(List.of("appeared 1", "session 1", "terminated 1"), events);
        assertTrue(sdk.dcssdkGetActiveScannersList().isEmpty());
    }

    @Test
    public void sessionIsRefusedWhileTheDeviceRefusesPermission() throws Exception {
        start(true, true);
        // Permission is withdrawn after the scanner has appeared, so the session request fails and
        // the later denial leaves events unchanged.
        revokePermission();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, sdk.dcssdkEstablishCommunicationSession(1));
        standIn.answerPermission(app.getPackageName() + ".GRANT_USB", false);
        assertEquals(List.of("appeared 1"), events);
        assertTrue(sdk.dcssdkGetActiveScannersList().isEmpty());
    }

    // Barcodes

    @Test
    public void barcodeReachesTheDelegate() throws Exception {
        startSession();
        // The 3 passed to sendBarcode reappears after the data in the expected event text,
        // followed by scanner ID 1.
        standIn.sendBarcode(3, "0123456789", false);
        await(() -> events.contains("barcode 0123456789 3 1"));
    }

    @Test
    public void retransmittedBarcodeIsDroppedOnlyWhenItRepeatsThePrevious() throws Exception {
        startSession();
        // Strings longer than three characters are sent with the retransmit flag set, using only
        // their first three characters: AAA plain, BBB flagged twice, CCC plain.
        for (String barcode : new String[]{"AAA", "BBB r", "BBB r", "CCC"}) {
            standIn.sendBarcode(3, barcode.substring(0, 3), barcode.length() > 3);
        }
        await(() -> events.contains("barcode CCC 3 1"));
        // subList from 2 skips appeared and session. The first flagged BBB is kept because it
        // differs from AAA, and the second is dropped as a repeat of it.
        assertEquals(List.of("barcode AAA 3 1", "barcode BBB 3 1", "barcode CCC 3 1"), events.subList(2, events.size()));
    }

    // Commands

    @Test
    public void commandsAreAnsweredByTheScanner() throws Exception {
        // Attribute 140 starts at 1 with datatype B, so the SET to 0 below is visible both on the
        // device and in the GET.
        device.putAttribute(140, 'B', 1L);
        startSession();
        StringBuilder outXML = new StringBuilder();
        for (DCSSDK_COMMAND_OPCODE opcode : new DCSSDK_COMMAND_OPCODE[]{DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER,
                DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER, DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_AIM_ON,
                DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_AIM_OFF, DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_SCAN_DISABLE,
                DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_SCAN_ENABLE}) {
            assertEquals(opcode.toString(), DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(opcode, "", outXML));
        }
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET,
                "<cmdArgs><arg-xml><attrib_list><attribute><id>140</id><datatype>B</datatype><value>0</value></attribute></attrib_list></arg-xml></cmdArgs>", outXML));
        // Checked on the device's own table, not through a read-back.
        assertEquals(0L, device.attributes.get(140).value);
        outXML.setLength(0);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, run(DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET,
                "<cmdArgs><arg-xml><attrib_list>533,140</attrib_list></arg-xml></cmdArgs>", outXML));
        // 533 must be answered with the device's model name and 140 with the 0 just set; outXML
        // was cleared so only this GET's output is tested.
        assertTrue(outXML.toString(), outXML.toString().contains("<value>SCN300-SR</value>") && outXML.toString().contains("<value>0</value>"));
        for (String action : new String[]{"1", "43"}) {
            // Actions 1 and 43 go through the SSI entry point as arg-int values.
            assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION,
                    ID + "<cmdArgs><arg-int>" + action + "</arg-int></cmdArgs></inArgs>", outXML, 1));
        }
        // All eight opcodes must reach the device, in any order; await is used because frames are
        // recorded as they arrive.
        await(() -> opcodesReceived().containsAll(List.of(0xE4, 0xE5, 0xC5, 0xC4, 0xEA, 0xE9, 0xE6, 0xE7)));
    }

    // The slips on these paths

    @Test
    public void noSessionWhenTheSerialPortDoesNotOpen() {
        // portOpens false lets detection and permission succeed, but the serial port fails to
        // open, so no session event follows appeared.
        start(true, false);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, sdk.dcssdkEstablishCommunicationSession(1));
        assertEquals(List.of("appeared 1"), events);
    }

    @Test
    public void permissionGrantArrivesWithItsExtrasAndOpensTheSession() throws Exception {
        start(true, true);
        revokePermission();
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, sdk.dcssdkEstablishCommunicationSession(1));
        List<String> answers = new ArrayList<>();
        // A listener set on the usbiomgr instance must hear exactly one grant when the package's
        // GRANT_USB broadcast arrives, and a second establish then succeeds.
        usbiomgr.getInstance(app, null, app.getPackageName()).setUsbPermissionStatusListener(new usbiomgr.UsbPermissionStatusListener() {
            public void onPermissionGranted() { answers.add("granted"); }
            public void onPermissionDenied() { answers.add("denied"); }
        });
        standIn.answerPermission(app.getPackageName() + ".GRANT_USB", true);
        assertEquals(List.of("granted"), answers);
        assertEquals(DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
    }

    @Test
    public void frameSplitOverTwoReadsIsParsed() throws Exception {
        startSession();
        USBCDCScanner scanner = (USBCDCScanner) sdk.dcssdkGetActiveScannersList().get(0);
        // The frame arrives in two calls, the first with only five bytes, so the parser must hold
        // the partial frame until the rest comes. The payload's leading 3 shows up in the event,
        // as in barcodeReachesTheDelegate.
        byte[] frame = SsiDevice.frame(0xF3, 0, new byte[]{3, 'A', 'B', 'C'});
        scanner.postData(Arrays.copyOf(frame, 5));
        scanner.postData(Arrays.copyOfRange(frame, 5, frame.length));
        await(() -> events.contains("barcode ABC 3 1"));
    }

    @Test
    public void aFailedReadClosesThePortAndTheNextConnectOpensItAgain() throws Exception {
        startSession();
        usbiomgr manager = usbiomgr.getInstance(app, null, app.getPackageName());
        standIn.failRead();
        // Polls the manager's private connected flag until the failed read clears it; UsbConnect
        // must then reopen the port, and barcodes must flow again.
        await(() -> !ReflectionHelpers.<Boolean>getField(manager, "connected"));
        assertTrue(manager.UsbConnect(app));
        standIn.sendBarcode(3, "AGAIN", false);
        await(() -> events.contains("barcode AGAIN 3 1"));
    }

    @Test
    public void detachDuringASessionEndsItAndRemovesTheScanner() {
        startSession();
        standIn.detach();
        // Detach in mid-session raises terminated before disappeared, and the scanner leaves the
        // available list.
        assertEquals(List.of("appeared 1", "session 1", "terminated 1", "disappeared 1"), events);
        assertTrue(sdk.dcssdkGetAvailableScannersList().isEmpty());
    }
}
