/*
 * Static holder of one SDKHandler shared by all callers; getSdk returns null until setSdk runs,
 * and each setSdk call replaces the previous handler.
 */
package com.zebra.barcode.sdk;

import com.zebra.scannercontrol.SDKHandler;

/**
 * Holds the app's SDKHandler for LegacySdkEventHandler, which registers with it when that class
 * loads: the app calls setSdk before its first LegacySdkEventHandler.getEventHandler().
 */
public final class LegacySdkProxy {
    private static SDKHandler sdk;

    public static void setSdk(SDKHandler sdkHandler) {
        sdk = sdkHandler;
    }

    public static SDKHandler getSdk() {
        return sdk;
    }
}
