package com.zebra.scannercontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.zebra.barcode.sdk.sms.ConfigHelper;
import com.zebra.barcode.sdk.sms.ConfigurationUpdateManager;
import com.zebra.barcode.sdk.sms.SmsPackageUpdateManager;
import com.zebra.barcode.sdk.sms.entities.ScannerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FirmwareConfigTest {

    @Test
    public void configurationManagerIsOneInstance() {
        assertSame(ConfigurationUpdateManager.getInstance(), ConfigurationUpdateManager.getInstance());
    }

    @Test
    public void emptyExceptionListIsNoException() {
        assertTrue(new ConfigHelper().getExceptionList(new ScannerConfig()).isEmpty());
    }

    @Test
    public void packageEntryBesideTheTempDirectoryIsNotUnpacked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new File(context.getCacheDir(), "ZebraSMS/temp").mkdirs();
        File zip = new File(context.getCacheDir(), "p.smspkg");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../temp2/x"));
            out.write(1);
        }
        assertFalse(SmsPackageUpdateManager.getInstance().extractSmsPackage(context, Uri.fromFile(zip)));
        assertFalse(new File(context.getCacheDir(), "ZebraSMS/temp2/x").exists());
    }
}
