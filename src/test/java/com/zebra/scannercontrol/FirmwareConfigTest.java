/*
 * Runs firmware updates, .scncfg configuration loads and SMS packages through SDKHandler's XML
 * command interface against a UsbHidScannerStandIn attached through Robolectric shadows. connect()
 * plugs the scanner in, builds and subscribes a handler in SNAPI mode and opens session 1; close()
 * unplugs and closes only if a handler was built. Input files are written to the app cache
 * directory, and results are read back from the scanner's recorded firmware records, attributes
 * and requests and from the delegate's event lines filtered by kind. The SmsPackageUpdateManager
 * singleton is reset before each test so one package's state does not carry into the next.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE.*;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.zebra.barcode.sdk.sms.SmsPackageUpdateManager;
import com.zebra.scannercontrol.standin.UsbHidScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Firmware update, configuration update and SMS packages from SDKHandler, against the USB scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHidScannerStandIn.ShadowHidConnection.class, UsbHidScannerStandIn.ShadowHidRequest.class,
        UsbHidScannerStandIn.ShadowPermissionUsbManager.class})
public class FirmwareConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final RecordingDelegate delegate = new RecordingDelegate(events);
    // This model and serial reappear in the .scncfg model element and in the expected
    // configuration events.
    private final UsbHidScannerStandIn scanner = new UsbHidScannerStandIn("MODEL-TEST-1", "S1234");
    /** Three firmware records, one longer than a USB report. */
    private final byte[][] records = {{0, 6, 0x64, 0, 1, 2}, Arrays.copyOf(new byte[]{0, 40, 0x64, 0, 9}, 40), {0, 5, 0x64, 0, 3}};
    private SDKHandler sdk;

    @Before
    public void resetSmsPackageUpdateManager() {
        // Sets the private static instance field to null so getInstance builds a new manager in
        // each test.
        ReflectionHelpers.setStaticField(SmsPackageUpdateManager.class, "instance", null);
    }

    private void connect() {
        // The scanner is attached before SDKHandler is built, so it is present when detection is
        // turned on.
        scanner.attach(true);
        sdk = new SDKHandler(context);
        sdk.dcssdkSetDelegate(delegate);
        sdk.dcssdkSubsribeForEvents(0xFF);
        sdk.dcssdkEnableAvailableScannersDetection(true);
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
        // Every test needs session 1 open; a failure here stops the test before any command runs.
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
    }

    @After
    public void close() {
        // sdk stays null in a test that never connects, leaving nothing to unplug or close.
        if (sdk != null) {
            scanner.plug(false);
            sdk.dcssdkClose();
        }
    }

    private DCSSDKDefs.DCSSDK_RESULT run(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String argString) {
        // The path or URI goes inside arg-string for scanner 1, and the output XML is discarded.
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>1</scannerID><cmdArgs><arg-string>"
                + argString + "</arg-string></cmdArgs></inArgs>", new StringBuilder());
    }

    private List<String> events(String kind) {
        synchronized (delegate) {
            // Lines start with the kind and end with the scanner ID; substring drops the kind with
            // its space and everything from the last space, so firmware SCANNER_UF_DL_END 3/3
            // DCSSDK_RESULT_SUCCESS fw.dat 1 becomes SCANNER_UF_DL_END 3/3 DCSSDK_RESULT_SUCCESS
            // fw.dat. The delegate lock keeps the copy from racing with add.
            return events.stream().filter(e -> e.startsWith(kind)).map(e -> e.substring(kind.length() + 1, e.lastIndexOf(' ')))
                    .collect(Collectors.toList());
        }
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive and %032x pads leading zeros, so the hex is always 32
        // characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    private static String scncfg(boolean rightHash) throws Exception {
        return scncfg(rightHash, "S");
    }

    /** A .scncfg for the stand-in's model, with the self-hash made from the placeholder constant (or a wrong one) and the name's datatype. */
    private static String scncfg(boolean rightHash, String nameType) throws Exception {
        // Three attributes (140, 700, 616), which is why the configuration events count to 3;
        // nameType goes into the datatype of 616.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><scncfg><self-hash>%s</self-hash><metadata><model>MODEL-TEST-1</model>"
                + "<rsm-attr-exc-list></rsm-attr-exc-list><rsm-attr-batch-size>2</rsm-attr-batch-size></metadata>"
                + "<attribute><id>140</id><datatype>B</datatype><value>7</value></attribute>"
                + "<attribute><id>700</id><datatype>S</datatype><value>a name</value></attribute>"
                + "<attribute><id>616</id><datatype>" + nameType + "</datatype><value>test config</value></attribute></scncfg>";
        // The document with an empty self-hash, that empty element removed and UTF-8 lowercased,
        // then the MD5 hex of the constant appended, all hashed with MD5.
        String hash = md5(String.format(xml, "").replace("<self-hash></self-hash>", "").replace("UTF-8", "utf-8") + md5("HASH_CONSTANT_PLACEHOLDER"));
        // A wrong hash is still a well-formed 32-digit MD5, only of unrelated text.
        return String.format(xml, rightHash ? hash : md5("wrong"));
    }

    private File write(String name, byte[]... parts) throws Exception {
        // A repeated name overwrites the earlier file, which the load tests and the truncation
        // test rely on.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    private void assertFlashed() {
        // Each record must arrive as its own write, in order and byte for byte, the 40-byte one
        // included.
        assertEquals(records.length, scanner.device.firmware.size());
        for (int i = 0; i < records.length; i++) {
            assertArrayEquals(records[i], scanner.device.firmware.get(i));
        }
        // Seven events in order: session start and download start at 0, one progress per record,
        // then download end and session end at 3/3.
        assertEquals(List.of("SCANNER_UF_SESS_START 0/3 DCSSDK_RESULT_SUCCESS fw.dat", "SCANNER_UF_DL_START 0/3 DCSSDK_RESULT_SUCCESS fw.dat",
                "SCANNER_UF_DL_PROGRESS 1/3 DCSSDK_RESULT_SUCCESS fw.dat", "SCANNER_UF_DL_PROGRESS 2/3 DCSSDK_RESULT_SUCCESS fw.dat",
                "SCANNER_UF_DL_PROGRESS 3/3 DCSSDK_RESULT_SUCCESS fw.dat", "SCANNER_UF_DL_END 3/3 DCSSDK_RESULT_SUCCESS fw.dat",
                "SCANNER_UF_SESS_END 3/3 DCSSDK_RESULT_SUCCESS fw.dat"), events("firmware"));
    }

    private boolean supervisorModeOff() {
        // Locks the device, because a background load may be writing attributes while this reads.
        synchronized (scanner.device) {
            // False while 20010 has never been written, so an untouched scanner does not count as
            // out of supervisor mode.
            return scanner.device.attributes.containsKey(20010) && scanner.device.attributes.get(20010).value.equals(0L);
        }
    }

    private void assertConfigured() {
        // Attribute 140 must come back as the Long 7 and 616 as its string, both read from
        // storedValue.
        assertEquals(7L, scanner.device.attributes.get(140).storedValue);
        assertEquals("test config", scanner.device.attributes.get(616).storedValue);
        assertTrue(supervisorModeOff());
        // Only start, a single progress at 3/3 and end are expected, each with the scanner's model
        // and serial.
        assertEquals(List.of("SCANNER_UC_SESS_START 0/3 DCSSDK_RESULT_SUCCESS MODEL-TEST-1 S1234",
                "SCANNER_UC_PROGRESS 3/3 DCSSDK_RESULT_SUCCESS MODEL-TEST-1 S1234", "SCANNER_UC_SESS_END 3/3 DCSSDK_RESULT_SUCCESS MODEL-TEST-1 S1234"), events("config"));
    }

    private int lastRequestOpcode() {
        List<byte[]> requests = scanner.device.requests;
        // Byte at index 2 of the most recent request; with no requests recorded, get(-1) throws.
        return requests.get(requests.size() - 1)[2];
    }

    @Test
    public void firmwareGoesRecordByRecordAndTheNewFirmwareStarts() throws Exception {
        connect();
        File firmware = write("fw.dat", records);
        // The firmware file is the three records back to back, with nothing around them.
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_UPDATE_FIRMWARE, firmware.getPath()));
        assertFlashed();
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_START_NEW_FIRMWARE, ""));
        // The last request after START_NEW_FIRMWARE must carry 0x65 at index 2.
        assertEquals(0x65, lastRequestOpcode());
    }

    @Test
    public void configurationLoadsOnlyWithItsSelfHash() throws Exception {
        connect();
        // A wrong self-hash fails with INVALID_CONFIG_FILE before attribute 140 reaches the
        // scanner.
        assertEquals(DCSSDK_RESULT_INVALID_CONFIG_FILE, run(DCSSDK_LOAD_CONFIGURATION, write("c.scncfg", scncfg(false).getBytes()).getPath()));
        // Model and serial are empty in this event, which leaves two trailing spaces once events()
        // cuts off the scanner ID.
        assertEquals(List.of("SCANNER_UC_STATUS 0/0 DCSSDK_RESULT_INVALID_CONFIG_FILE  "), events("config"));
        assertFalse(scanner.device.attributes.containsKey(140));
        // Clears the first load's status event so assertConfigured sees only the second load's
        // events.
        events.clear();
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_LOAD_CONFIGURATION, write("c.scncfg", scncfg(true).getBytes()).getPath()));
        assertConfigured();
    }

    @Test
    public void configurationWithoutSelfHashIsRefused() throws Exception {
        connect();
        // Removes the whole self-hash element from an otherwise correct file; that is refused the
        // same way as a wrong hash.
        String xml = scncfg(true).replaceFirst("<self-hash>.*</self-hash>", "");
        assertEquals(DCSSDK_RESULT_INVALID_CONFIG_FILE, run(DCSSDK_LOAD_CONFIGURATION, write("c.scncfg", xml.getBytes()).getPath()));
    }

    @Test
    public void configurationWhoseStoreFailsEndsWithAStatusEventAndLeavesSupervisorMode() throws Exception {
        connect();
        // the name (616) with a datatype no store takes: its store fails after the other attributes are stored
        assertEquals(DCSSDK_RESULT_FAILURE, run(DCSSDK_LOAD_CONFIGURATION, write("c.scncfg", scncfg(true, "Q").getBytes()).getPath()));
        // Even after the failed store the scanner ends out of supervisor mode.
        assertTrue(supervisorModeOff());
        // The status at 2/3 follows the two stores that succeeded; no progress or session-end
        // event comes after it.
        assertEquals(List.of("SCANNER_UC_SESS_START 0/3 DCSSDK_RESULT_SUCCESS MODEL-TEST-1 S1234",
                "SCANNER_UC_STATUS 2/3 DCSSDK_RESULT_FAILURE MODEL-TEST-1 S1234"), events("config"));
    }

    /** An SMS package for the stand-in's model with this device element: the .ldf, the firmware and the configuration. */
    private File smsPackage(String device) throws Exception {
        // Fixed name, so each call overwrites the same package file.
        File zip = new File(context.getCacheDir(), "update.smspkg");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The rule names plugins\fw.dat with a backslash while the zip entry uses a forward
            // slash; the firmware test still needs this entry flashed.
            String ldf = "<ldf>" + device + "<rule name=\"scanners\"><rule model_list=\"MODEL-TEST-1\">"
                    + "<pluginpath>plugins\\fw.dat</pluginpath></rule></rule></ldf>";
            out.putNextEntry(new ZipEntry("update.ldf"));
            out.write(ldf.getBytes());
            out.putNextEntry(new ZipEntry("plugins/fw.dat"));
            for (byte[] record : records) {
                out.write(record);
            }
            // The configuration entry's file name carries the model.
            out.putNextEntry(new ZipEntry("config_files/Config_File_MODEL-TEST-1.scncfg"));
            out.write(scncfg(true).getBytes());
        }
        return zip;
    }

    private void awaitSupervisorModeOff() throws InterruptedException {
        // The load runs on a background task; it ends by taking the scanner out of supervisor mode (20010 = 0).
        for (long end = System.currentTimeMillis() + 5000; !supervisorModeOff() && System.currentTimeMillis() < end; ) {
            // Each pass runs what is already posted to the main looper, then sleeps 50 ms of real
            // time for the background task; a timeout does not fail here, and assertConfigured
            // reports it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void smsPackageUpdatesFirmwareThenLoadsTheConfiguration() throws Exception {
        connect();
        File zip = smsPackage("<device firmwareUpdate=\"yes\"/>");
        // The argument is a file URI, not a plain path.
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_EXECUTE_SMS_PACKAGE, Uri.fromFile(zip).toString()));
        // The package is unpacked into TEMP_DIRECTORY under the cache directory.
        assertEquals(new File(context.getCacheDir(), SmsPackageUpdateManager.TEMP_DIRECTORY).getAbsolutePath(), SmsPackageUpdateManager.getInstance().getExtractedToPath());
        // The firmware is flashed before the command call returns, since it is checked straight
        // after it.
        assertFlashed();
        // One second of looper time lets the start-new-firmware request go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0x65, lastRequestOpcode());
        // The scanner restarts with its new firmware; once its session is back, the configuration loads.
        scanner.plug(false);
        scanner.plug(true);
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(1));
        awaitSupervisorModeOff();
        assertConfigured();
    }

    @Test
    public void unpackedPackageGivesTheFolderItWentTo() throws Exception {
        connect();
        File zip = new File(context.getCacheDir(), "package.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds only an empty update.ldf; unpacking alone must succeed.
            out.putNextEntry(new ZipEntry("update.ldf"));
        }
        // The SmsPackageUpdateManager in com.zebra.barcode.sdk, called directly with a
        // CommandPacket; it is not the class whose instance is reset before each test.
        com.zebra.barcode.sdk.SmsPackageUpdateManager unpacker = com.zebra.barcode.sdk.SmsPackageUpdateManager.getInstance();
        assertEquals(DCSSDK_RESULT_SUCCESS, unpacker.executeSmsPackage(context, new CommandPacket(CommandPacket.EXECUTE_SMS_PACKAGE,
                "<inArgs><cmdArgs><arg-string>" + Uri.fromFile(zip) + "</arg-string></cmdArgs></inArgs>")));
        // This manager reports cache/temp as its extract path.
        assertEquals(new File(context.getCacheDir(), "temp").getAbsolutePath(), unpacker.getExtractedToPath());
    }

    @Test
    public void smsPackageWhoseDeviceSaysNothingOfFirmwareOnlyLoadsTheConfiguration() throws Exception {
        connect();
        // <device/> has no firmwareUpdate attribute, so nothing is flashed and only the
        // configuration loads.
        assertEquals(DCSSDK_RESULT_SUCCESS, run(DCSSDK_EXECUTE_SMS_PACKAGE, Uri.fromFile(smsPackage("<device/>")).toString()));
        awaitSupervisorModeOff();
        assertConfigured();
        assertTrue(scanner.device.firmware.isEmpty());
    }

    @Test
    public void smsPackageThatCannotBeReadWhollyIsKeptAndNothingReachesWork() throws Exception {
        connect();
        File zip = smsPackage("<device firmwareUpdate=\"yes\"/>");
        byte[] whole = java.nio.file.Files.readAllBytes(zip.toPath());
        // Overwrites the package with its first half, so the zip cannot be read to its end.
        write(zip.getName(), Arrays.copyOf(whole, whole.length / 2));
        assertEquals(DCSSDK_RESULT_FAILURE, run(DCSSDK_EXECUTE_SMS_PACKAGE, Uri.fromFile(zip).toString()));
        // A package that fails to read stays in place, and no update.ldf appears under
        // WORK_DIRECTORY.
        assertTrue(zip.exists());
        assertFalse(new File(context.getCacheDir(), SmsPackageUpdateManager.WORK_DIRECTORY + "/update.ldf").exists());
    }

    @Test
    public void configurationWithoutAPathFails() {
        connect();
        // A load with no cmdArgs at all and one with an empty arg-string must both fail.
        assertEquals(DCSSDK_RESULT_FAILURE, sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_LOAD_CONFIGURATION,
                "<inArgs><scannerID>1</scannerID></inArgs>", new StringBuilder()));
        assertEquals(DCSSDK_RESULT_FAILURE, run(DCSSDK_LOAD_CONFIGURATION, ""));
    }
}
