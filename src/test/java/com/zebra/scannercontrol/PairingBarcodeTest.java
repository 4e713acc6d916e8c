/*
 * Checks the barcodes SDKHandler draws for pairing and for USB SNAPI by drawing each BarCodeView
 * onto a canvas and decoding the drawing back into its string. Legacy graphics mode records every
 * drawn rectangle, and drawn() turns the rectangle edges into module widths, matches them six at a
 * time against TABLE and checks the start, the stop, the quiet zones and the check symbol. The
 * decoded text is compared with strings built from the Bluetooth address and from the unique ID
 * kept in the SDK's preferences, or with null when no valid address is set.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL.HID_BT;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_LE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.RESTORE_FACTORY_DEFAULTS;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.SET_FACTORY_DEFAULTS;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

// LEGACY graphics: the canvas records each drawn rectangle on every host (no native graphics runtime for Linux on Arm).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PairingBarcodeTest {
    // Code 128 bar and space widths in modules of symbol values 0 to 105, six digits each; the stop is 2331112.
    private static final String TABLE = "212222222122222221121223121322131222122213122312132212221213221312231212112232122132122231"
            + "113222123122123221223211221132221231213212223112312131311222321122321221312212322112322211212123212321232121"
            + "111323131123131321112313132113132311211313231113231311112133112331132131113123113321133121313121211331231131"
            + "213113213311213131311123311321331121312113312311332111314111221411431111111224111422121124121421141122141221"
            + "112214112412122114122411142112142211241211221114413111241112134111111242121142121241114212124112124211411212"
            + "421112421211212141214121412121111143111341131141114113114311411113411311113141114131311141411131211412211214"
            + "211232";

    @Test
    public void pairingAndSnapiBarcodesDrawTheirStrings() {
        Application app = RuntimeEnvironment.getApplication();
        SDKHandler sdk = new SDKHandler(app);
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetBTAddress("AA:BB:CC:11:22:33"));
        // The address's twelve hex digits, without colons, end the expected string.
        assertEquals("\3PDFH11AAABBCC112233", drawn(sdk.dcssdkGetPairingBarcode(HID_BT, SET_FACTORY_DEFAULTS)));
        String ble = drawn(sdk.dcssdkGetPairingBarcode(SSI_BT_LE, RESTORE_FACTORY_DEFAULTS));
        String id = app.getSharedPreferences(SDKHandler.PREFERENCES_FILE, Context.MODE_PRIVATE).getString(SDKHandler.UNIQUE_ID, "");
        // The BLE barcode must end with the unique ID stored in preferences, colons removed.
        assertTrue(ble, ble.matches("\3PDRH17A[0-9A-F]{12}") && ble.endsWith(id.replace(":", "")));
        assertEquals("\3SXUAH20009", drawn(sdk.dcssdkGetUSBSNAPIWithImagingBarcode()));
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkClearBTAddress());
        // Once the address is cleared, no pairing barcode is produced.
        assertNull(sdk.dcssdkGetPairingBarcode(HID_BT, SET_FACTORY_DEFAULTS));
    }

    @Test
    public void malformedAddressIsRefusedAndNoAddressGivesNoBarcode() {
        SDKHandler sdk = new SDKHandler(RuntimeEnvironment.getApplication());
        assertNull(sdk.dcssdkGetPairingBarcode(HID_BT, SET_FACTORY_DEFAULTS));
        // Five groups instead of six are refused, and the pairing barcode stays null.
        assertEquals(DCSSDK_RESULT_INVALID_PARAMS, sdk.dcssdkSetBTAddress("AA:BB:CC:11:22"));
        assertNull(sdk.dcssdkGetPairingBarcode(HID_BT, SET_FACTORY_DEFAULTS));
    }

    /** Draws the view 1100 px wide, reads the bars back as module widths and decodes the Code 128 set B symbol. */
    private static String drawn(BarCodeView view) {
        // Layout must run before draw so the view has its 1100 by 100 size.
        view.layout(0, 0, 1100, 100);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<Float> edges = new ArrayList<>();
        // Each recorded rectangle is a bar, so its left and right edges are alternate bar and
        // space boundaries; the gap from one right edge to the next left edge is a space.
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            edges.add(shadow.getDrawnRect(i).left);
            edges.add(shadow.getDrawnRect(i).right);
        }
        float unit = Float.MAX_VALUE;
        // The narrowest gap between neighbouring edges is taken as one module.
        for (int i = 1; i < edges.size(); i++) unit = Math.min(unit, edges.get(i) - edges.get(i - 1));
        // At least ten modules of blank space are required on each side.
        assertTrue(edges.get(0) >= 10 * unit && edges.get(edges.size() - 1) <= 1100 - 10 * unit); // quiet zones
        StringBuilder d = new StringBuilder();
        // Each gap divided by the module and rounded gives one width digit; a bar three modules
        // wide appends 3.
        for (int i = 1; i < edges.size(); i++) d.append(Math.round((edges.get(i) - edges.get(i - 1)) / unit));
        // The widths must open with symbol 104 (offset 624 = 6 × 104), Code 128 start B, and end
        // with the seven-width stop.
        assertTrue(d.toString(), d.indexOf(TABLE.substring(624, 630)) == 0 && d.toString().endsWith("2331112"));
        StringBuilder text = new StringBuilder();
        // The weighted sum starts from the start symbol's value 104.
        int sum = 104, v = 0;
        // Steps six widths at a time from after the start to before the stop; the last symbol in
        // this range is the check symbol.
        for (int i = 6; i < d.length() - 7; i += 6) {
            // Linear search for the value whose six widths match; if none matches, v ends at 106.
            for (v = 0; v < 106 && !TABLE.regionMatches(6 * v, d.toString(), i, 6); ) v++;
            // Skips the check symbol: below length - 13 at least one more symbol lies before the
            // stop.
            if (i < d.length() - 13) {
                // The weight is the position i / 6, 1 for the first data symbol; values 10 and 20
                // at positions 1 and 2 give 104 + 10 + 40 = 154.
                sum += i / 6 * v;
                // Values become characters by adding 32, except 96, which becomes character 3.
                text.append(v == 96 ? (char) 3 : (char) (v + 32));
            }
        }
        // v still holds the last value read, the check symbol, which must equal the weighted sum
        // mod 103; 154 gives 51.
        assertEquals(sum % 103, v); // check symbol
        return text.toString();
    }
}
