// The library used as an app uses it, each step and event printed, under Robolectric where BluetoothScannerStandIn
// plays the scanner. Not a test (the test command leaves it out); run it with
//   mvn -B -q test -Dtest=ScannerExample -Dsurefire.failIfNoSpecifiedTests=false
package com.zebra.scannercontrol.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_MODE;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;
import com.zebra.scannercontrol.standin.BluetoothScannerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerExample implements IDcsSdkApiDelegate {
    private final List<String> events = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The platform's side: Bluetooth on, and a bonded scanner that answers (the stand-in plays the scanner).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BluetoothScannerStandIn scanner = new BluetoothScannerStandIn("00:11:22:33:44:55", "Example scanner", "EX-100", "EX0001").bonded(true);
        scanner.listen();

        // The app's side.
        SDKHandler sdk = new SDKHandler(RuntimeEnvironment.getApplication());
        System.out.println("SDK version " + sdk.dcssdkGetVersion());
        sdk.dcssdkSetDelegate(this);
        sdk.dcssdkSubsribeForEvents(Arrays.stream(DCSSDK_EVENT.values()).mapToInt(event -> event.value).reduce(0, (a, b) -> a | b));
        sdk.dcssdkEnableAvailableScannersDetection(true);
        sdk.dcssdkSetOperationalMode(DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
        await("appeared");
        List<DCSScannerInfo> available = sdk.dcssdkGetAvailableScannersList();
        for (DCSScannerInfo info : available) {
            System.out.println("Available: " + info.getScannerID() + " " + info.getScannerName() + " " + info.getScannerHWSerialNumber());
        }
        int id = available.get(0).getScannerID();
        System.out.println("Establish session: " + sdk.dcssdkEstablishCommunicationSession(id));
        await("session");
        System.out.println("Pull trigger: " + execute(sdk, DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, id, "", new StringBuilder()));
        StringBuilder outXML = new StringBuilder();
        System.out.println("RSM GET 533,534: " + execute(sdk, DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, id, "<arg-xml><attrib_list>533,534</attrib_list></arg-xml>", outXML));
        System.out.println(outXML);
        scanner.send(scanner.ssi.barcode(3, "0123456789".getBytes(), false)); // the scanner's side: it decodes a barcode
        await("barcode");
        System.out.println("Terminate session: " + sdk.dcssdkTerminateCommunicationSession(id));
        await("terminated");
        System.out.println("Close SDK: " + sdk.dcssdkClose());
    }

    private static Object execute(SDKHandler sdk, DCSSDK_COMMAND_OPCODE opcode, int id, String args, StringBuilder outXML) {
        return sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>" + id + "</scannerID><cmdArgs>" + args + "</cmdArgs></inArgs>", outXML, id);
    }

    private synchronized void print(String kind, String event) {
        System.out.println("Event: " + kind + " " + event);
        events.add(kind);
        notifyAll();
    }

    private synchronized void await(String kind) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 9000; !events.contains(kind) && System.currentTimeMillis() < end; ) {
            wait(50);
        }
    }

    public void dcssdkEventScannerAppeared(DCSScannerInfo scanner) { print("appeared", scanner.getScannerID() + " " + scanner.getScannerName()); }
    public void dcssdkEventScannerDisappeared(int scannerID) { print("disappeared", "" + scannerID); }
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner) { print("session", scanner.getScannerID() + " " + scanner.getScannerModel()); }
    public void dcssdkEventCommunicationSessionTerminated(int scannerID) { print("terminated", "" + scannerID); }
    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerID) { print("barcode", new String(barcodeData) + " type " + barcodeType + " from " + scannerID); }
    public void dcssdkEventImage(byte[] imageData, int scannerID) { print("image", imageData.length + " bytes from " + scannerID); }
    public void dcssdkEventVideo(byte[] videoData, int scannerID) { print("video", videoData.length + " bytes from " + scannerID); }
    public void dcssdkEventBinaryData(byte[] binaryData, int scannerID) { print("binary data", binaryData.length + " bytes from " + scannerID); }
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner) { print("aux scanner", "" + auxScanner.getScannerID()); }
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event) { print("firmware update", event.getEventType() + ""); }
    public void dcssdkEventConfigurationUpdate(ConfigurationUpdateEvent event) { print("configuration update", event.getEventType() + ""); }
}
