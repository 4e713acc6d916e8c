/*
 * Drives an SDKHandler through one whole run with no scanner present: construction, delegate and
 * subscription, BT normal mode, an empty available list, a refused command and close.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKHandlerTest {

    @Test
    public void startsListsNothingRefusesUnknownScannerAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        SDKHandler sdk = new SDKHandler(app);
        // The version the handler reports must equal the app_version string resource of the
        // running application.
        assertEquals(app.getString(R.string.app_version), sdk.dcssdkGetVersion());

        List<String> events = new ArrayList<>();
        sdk.dcssdkSetDelegate(new RecordingDelegate(events));
        sdk.dcssdkSubsribeForEvents(0xFF);
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL));
        List<DCSScannerInfo> available = new ArrayList<>();
        sdk.dcssdkGetAvailableScannersList(available);
        assertTrue(available.isEmpty());

        StringBuilder outXML = new StringBuilder();
        // Scanner ID 7 was never listed, so this attribute GET must come back
        // SCANNER_NOT_AVAILABLE.
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(
                DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, "<inArgs><scannerID>7</scannerID><cmdArgs><arg-xml><attrib_list>533</attrib_list></arg-xml></cmdArgs></inArgs>", outXML));
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkClose());
        // Checked only after close, so the delegate must hear no event at any point of the run.
        assertTrue(events.isEmpty());
    }
}
