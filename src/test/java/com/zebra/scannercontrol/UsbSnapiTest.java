/*
 * Tests USB SNAPI scanners end to end through SDKHandler. UsbHidScannerStandIn and its Robolectric
 * shadows play the HID scanner: the SDK's output reports land in outReports, and the test pushes
 * barcodes, bulk image and video data, RSM events and permission answers back. start attaches the
 * scanner and brings up the SDK in SNAPI mode with detection on, and connect adds session 1. Tests
 * assert on delegate events through await, on the reports the SDK sent through sent, and on the
 * device's attribute table.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE.*;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.zebra.scannercontrol.standin.UsbHidScannerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** USB SNAPI scanners as an app drives them through SDKHandler, against the USB HID scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHidScannerStandIn.ShadowHidConnection.class, UsbHidScannerStandIn.ShadowHidRequest.class,
        UsbHidScannerStandIn.ShadowPermissionUsbManager.class})
public class UsbSnapiTest {
    private final List<String> events = new ArrayList<>();
    private final RecordingDelegate delegate = new RecordingDelegate(events);
    private final UsbHidScannerStandIn scanner = new UsbHidScannerStandIn("MODEL-TEST-1", "S1234");
    private SDKHandler sdk;

    /** The app's start: SNAPI mode with detection on, the scanner on the bus. */
    private void start(boolean permitted) {
        // The scanner is on the bus before the SDKHandler exists. Detection is turned on before
        // the SNAPI mode is set.
        scanner.attach(permitted);
        sdk = new SDKHandler(RuntimeEnvironment.getApplication());
        sdk.dcssdkSetDelegate(delegate);
        sdk.dcssdkSubsribeForEvents(0xFF);
        sdk.dcssdkEnableAvailableScannersDetection(true);
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI));
    }

    private void connect() {
        start(true);
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
    }

    private void await(String event) throws InterruptedException {
        // Each wait lasts at most 100 ms, so the loop re-checks events even if nothing notifies
        // the delegate. After 5 s the assertion names the missing event.
        synchronized (delegate) {
            for (long end = System.currentTimeMillis() + 5000; !events.contains(event) && System.currentTimeMillis() < end; ) {
                delegate.wait(100);
            }
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private DCSSDKDefs.DCSSDK_RESULT run(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String args, StringBuilder outXML) {
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>1</scannerID>" + args + "</inArgs>", outXML);
    }

    private boolean sent(int... report) {
        byte[] expected = new byte[report.length];
        for (int i = 0; i < report.length; i++) {
            expected[i] = (byte) report[i];
        }
        synchronized (scanner.outReports) {
            // A report matches when its leading bytes equal the expected ones, whatever follows.
            // The list is locked while it is streamed.
            return scanner.outReports.stream().anyMatch(r -> Arrays.equals(expected, Arrays.copyOf(r, expected.length)));
        }
    }

    /** An ISO15434 message as the scanner wraps it: [length, 4][0] "[)>" RS, a 09 envelope with the bitmap after the ID, EOT. */
    private static byte[] document(String transmissionId, byte[] bitmap) {
        // The data part is the transmission ID, the two bytes 1, 0, a four-byte big-endian bitmap
        // length and the bitmap. For "]Z3" and 200 bytes that is 3 + 6 + 200 = 209 bytes.
        byte[] data = ByteBuffer.allocate(transmissionId.length() + 6 + bitmap.length).put(transmissionId.getBytes())
                .put(new byte[]{1, 0}).putInt(bitmap.length).put(bitmap).array();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(new byte[5]);
        // The header ends with the data length in decimal, here 209, and is 17 characters long for
        // that value.
        message.writeBytes(("[)>\u001E09\u001DBMP\u001D1\u001D" + data.length + "\u001D").getBytes());
        message.writeBytes(data);
        message.writeBytes(new byte[]{0x1E, 0x04});
        byte[] raw = message.toByteArray();
        // putInt overwrites the first four of the five zero bytes with the big-endian count of
        // everything after them. For the example that is 5 + 17 + 209 + 2 = 233 bytes in all, so
        // 229 is written, and the fifth byte stays 0.
        ByteBuffer.wrap(raw).putInt(raw.length - 4);
        return raw;
    }

    @After
    public void close() {
        // Unplugging before close sends every test through the detach path before close.
        scanner.plug(false);
        sdk.dcssdkClose();
    }

    @Test
    public void scannerAppearsOnlyWhenPermittedAndFollowsAttachAndDetach() throws Exception {
        start(false);
        // A denial raises no event. The list query and the later grant then make the scanner
        // appear exactly once.
        scanner.answerPermission(false);
        assertTrue(events.isEmpty());
        sdk.dcssdkGetAvailableScannersList(new ArrayList<>());
        scanner.answerPermission(true);
        assertEquals(List.of("appeared 1"), events);
        // The expected name is the first six characters of MODEL-TEST-1, a colon and the serial.
        assertEquals("MODEL-:S1234", sdk.dcssdkGetAvailableScannersList().get(0).getScannerName());
        scanner.plug(false);
        scanner.plug(true);
        assertEquals(List.of("appeared 1", "disappeared 1", "appeared 1"), events);
        // A detach once left the plug-and-play receiver registered after close.
        sdk.dcssdkClose();
        // Robolectric's application shadow tells whether any receiver still matches an attach
        // intent after close.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    @Test
    public void sessionIsEstablishedAndTerminated() throws Exception {
        connect();
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(1));
        assertEquals(List.of("appeared 1", "session 1", "terminated 1"), events);
    }

    @Test
    public void aStartAfterCloseWithTheScannerStillPluggedInTalksToIt() {
        // Closing and starting again while the scanner stays plugged in must still find it, open
        // session 1 and answer a GET for 533 with the model.
        start(true);
        sdk.dcssdkClose();
        connect();
        assertEquals("MODEL-:S1234", sdk.dcssdkGetActiveScannersList().get(0).getScannerName());
        StringBuilder outXML = new StringBuilder();
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_RSM_ATTR_GET, "<cmdArgs><arg-xml><attrib_list>533</attrib_list></arg-xml></cmdArgs>", outXML));
        assertTrue(outXML.toString(), outXML.toString().contains("<value>MODEL-TEST-1</value>"));
    }

    @Test
    public void shortAndLargeBarcodesReachTheDelegate() throws Exception {
        connect();
        // The 30-character barcode goes with the last flag false, and the 60-character one with it
        // true. Type 0x1F is 31, the number the second expected event shows.
        scanner.sendBarcode(3, "0123456789ABCDEFGHIJKLMNOPQRST".getBytes(), false);
        await("barcode 0123456789ABCDEFGHIJKLMNOPQRST 3 1");
        String large = "L".repeat(60);
        scanner.sendBarcode(0x1F, large.getBytes(), true);
        await("barcode " + large + " 31 1");
        // Both output reports must have been sent at some point during the two transfers, in any
        // order.
        assertTrue(sent(0x01, 0x22, 0x01, 0x00) && sent(0x01, 0x26, 0x01, 0x00));
    }

    @Test
    public void commandsReachTheScanner() {
        connect();
        StringBuilder outXML = new StringBuilder();
        DCSSDKDefs.DCSSDK_COMMAND_OPCODE[] device = {DCSSDK_DEVICE_PULL_TRIGGER, DCSSDK_DEVICE_RELEASE_TRIGGER, DCSSDK_DEVICE_AIM_ON,
                DCSSDK_DEVICE_AIM_OFF, DCSSDK_DEVICE_SCAN_DISABLE, DCSSDK_DEVICE_SCAN_ENABLE};
        for (DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode : device) {
            assertEquals(opcode.name(), DCSSDK_RESULT_SUCCESS, run(opcode, "", outXML));
        }
        // Each of the six commands must have left a report with these leading bytes; sent checks
        // presence only, not order.
        assertTrue(sent(0x0A, 1) && sent(0x0A, 0) && sent(0x02, 1) && sent(0x02, 0) && sent(0x06, 0) && sent(0x06, 1));
        // beeper and LED are actions
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_SET_ACTION, "<cmdArgs><arg-int>1</arg-int></cmdArgs>", outXML));
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_SET_ACTION, "<cmdArgs><arg-int>43</arg-int></cmdArgs>", outXML));
        // The two action reports share their first eleven bytes and differ only in the closing
        // action number, 1 or 43.
        assertTrue(sent(0x0D, 0x40, 0, 9, 0, 9, 5, 0, 0x17, 0x70, 0x58, 1) && sent(0x0D, 0x40, 0, 9, 0, 9, 5, 0, 0x17, 0x70, 0x58, 43));
        // Vibration feedback must be refused here with OPCODE_NOT_SUPPORTED.
        assertEquals(DCSSDK_RESULT_OPCODE_NOT_SUPPORTED, run(DCSSDK_DEVICE_VIBRATION_FEEDBACK, "", outXML));

        // Longer than one report, so the SET carrying string attribute 700 has to span several
        // reports and still arrive intact.
        String name = "a name longer than one report";
        String set = "<cmdArgs><arg-xml><attrib_list><attribute><id>140</id><datatype>B</datatype><value>7</value></attribute>"
                + "<attribute><id>700</id><datatype>S</datatype><value>" + name + "</value></attribute></attrib_list></arg-xml></cmdArgs>";
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_RSM_ATTR_SET, set, outXML));
        assertEquals(7L, scanner.device.attributes.get(140).value);
        // replace changes only the 140 value, since the name contains no >7<. STORE must update
        // storedValue, while SET updated value.
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_RSM_ATTR_STORE, set.replace(">7<", ">9<"), outXML));
        assertEquals(9L, scanner.device.attributes.get(140).storedValue);

        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_RSM_ATTR_GETALL, "", outXML));
        // outXML still holds earlier output; the GETALL result only has to list 700 among the
        // attribute IDs.
        assertTrue(outXML.toString(), outXML.toString().contains(">700</attribute>"));
        outXML.setLength(0);
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_RSM_ATTR_GET, "<cmdArgs><arg-xml><attrib_list>533,700</attrib_list></arg-xml></cmdArgs>", outXML));
        assertTrue(outXML.toString(), outXML.toString().contains("<value>MODEL-TEST-1</value>") && outXML.toString().contains("<value>" + name + "</value>"));
        // a GET longer than one report goes in segments of 28 bytes; the last declares only its own 4
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_RSM_ATTR_GET, "<cmdArgs><arg-xml><attrib_list>533,700,1,2,3,4,5,6,7,8,9,10,11,12</attrib_list></arg-xml></cmdArgs>", outXML));
        // The bytes 2, 21 and 2, 0xBC are 533 and 700 as two-byte IDs, the first two of the list,
        // following a declared length of 4.
        assertTrue(sent(0x0D, 0x00, 0, 4, 2, 21, 2, 0xBC));
    }

    @Test
    public void imagesAndVideoFramesReachTheDelegateWithTheirLength() throws Exception {
        connect();
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_DEVICE_CAPTURE_IMAGE, "", new StringBuilder()));
        // The capture command must have sent a report beginning 0x03, 1.
        assertTrue(sent(0x03, 1));
        // Bulk transfers of 100 and 3000 bytes must each reach the delegate with their full
        // length.
        scanner.sendBulk(false, '1', new byte[100]);
        await("image 100 1");
        scanner.sendBulk(false, '3', new byte[3000]);
        await("image 3000 1");
        // a signature captured in a document, its bitmap after a transmission ID
        scanner.sendBulk(false, 0xB5, document("]Z3", new byte[200]));
        // Only the 200-byte bitmap is reported, not the 233 bytes of the whole document message.
        await("image 200 1");
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_DEVICE_CAPTURE_VIDEO, "", new StringBuilder()));
        // The true first argument marks video, so the 1500 bytes must arrive as a video event
        // rather than an image.
        scanner.sendBulk(true, '1', new byte[1500]);
        await("video 1500 1");
    }

    @Test
    public void idcDataComesAsBinaryDataAndAnRsmEventReadsTheTopologyAgain() throws Exception {
        connect();
        IDCConfig idc = new IDCConfig();
        idc.setSendIDCDataAsBinaryEventEnabledFlag(true);
        // With binary IDC delivery on, the 0xB5 bulk type that carried a document above is
        // reported as 50 bytes of binary data instead.
        sdk.dcssdkSetIDCConfig(idc);
        scanner.sendBulk(false, 0xB5, new byte[50]);
        await("binary 50 1");
        scanner.device.auxiliaryHops.add(2);
        // The RSM event must make the SDK read the topology again, so the newly added hop 2
        // reaches the delegate as aux 2.
        scanner.sendRsmEvent();
        await("aux 2");
    }

    @Test
    public void auxiliaryScannersBehindACradleAppear() throws Exception {
        scanner.device.auxiliaryHops.add(1);
        start(false);
        scanner.answerPermission(true);
        // A hop added before start appears as scanner 2, right after the cradle's appeared 1.
        assertEquals(List.of("appeared 1", "appeared 2"), events);
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
        scanner.device.auxiliaryHops.add(13);
        // A hop added during the session is picked up only by this topology scan, which must then
        // raise aux 3.
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkStartScanForTopologyChanges());
        await("aux 3");
        // named as at start: the cradle's serial and the last character of the tunnel address
        assertEquals("S1234-3", sdk.dcssdkGetActiveScannersList().get(0).auxiliaryScanners.get(13).getScannerHWSerialNumber());
    }

    @Test
    public void aTopologyScanThatFailsKeepsTheKnownAuxiliaryScanners() {
        scanner.device.auxiliaryHops.add(1);
        start(true);
        // without a session the scanner's reports are dropped: the request times out
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkStartScanForTopologyChanges());
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
        // Neither scan may raise any aux event, so the auxiliary scanner known since start is
        // neither dropped nor reported again.
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkStartScanForTopologyChanges());
        assertFalse(events.toString(), events.stream().anyMatch(event -> event.startsWith("aux")));
    }
}
