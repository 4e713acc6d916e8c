package com.zebra.commoniolib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.zebra.scannercontrol.USBCDCScanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Single instance linking a USB serial port to USBCDCScanner: incoming bytes reach the scanner
 * through onNewData, outgoing bytes go through send.
 */
public class usbiomgr implements cmniolistner, SerialInputOutputManager.Listener {
    private enum UsbPermission {Unknown, Requested, Granted, Denied}

    /**
     * Index into the driver's port list; UsbConnect fails when the device has no port at this
     * index.
     */
    public static int PORT_ZETI = 0;
    public static int PORT_SSI = 1;
    private static usbiomgr mCmniomgr = null;
    private static USBCDCScanner mUSBCDCScanner;
    private static Context mContext = null;
    private static String APPLICATION_ID = null;
    private static final String INTENT_ACTION_GRANT_USB = APPLICATION_ID + ".GRANT_USB";
    private static String TAG = "cmniolib";
    private static final int WRITE_WAIT_MILLIS = 100;
    private static final int READ_WAIT_MILLIS = 0;    // 0 waits without timeout
    private boolean connected = false;
    private UsbSerialPort usbSerialPort;

    private int deviceId = 1005;
    private boolean withIoManager=true;
    private int vendorId = 1504;
    private int productId = 5889;
    private int portNum = PORT_SSI;
    private int baudRate = 921600;
    private SerialInputOutputManager usbIoManager;
    // State of the usb permission check
    private UsbPermission usbPermission = UsbPermission.Unknown;

    /**
     * Called by the IO manager started in UsbConnect; the scanner gets the raw bytes, not the
     * decoded string.
     */
    @Override
    public void onNewData(byte[] data) {
        String strData = null;
        // The decoded text is used only for logging; below API 19 the log shows "null".
        if (Build.VERSION.SDK_INT >= 19) {
            strData = new String(data, StandardCharsets.UTF_8);
        }
        Log.d(TAG, "onNewData: " + strData);
        mUSBCDCScanner.postData(data);
    }

    @Override
    public void onRunError(Exception e) {
    }

    /**
     * Every call clears the permission listener, so setUsbPermissionStatusListener must come after
     * getInstance. Context, app id and scanner are taken only on the first call; later arguments
     * are ignored.
     */
    public static usbiomgr getInstance(Context m_scontext, USBCDCScanner mScanner,String appId) {
        usbPermissionStatusListener = null;
        if (mCmniomgr == null) {
            mCmniomgr = new usbiomgr();
            mContext = m_scontext;
            APPLICATION_ID = appId;
            mUSBCDCScanner = mScanner;
        }
        return mCmniomgr;
    }

    public void setPortNum(int portType) {
        portNum = portType;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public boolean UsbConnect(Context mAppContext) {
        Log.d(TAG, "API3UsbService " + "UsbConnect");
        if (connected) {
            Log.d(TAG, "UsbConnect " + "connected ");
            return true;
        }
        UsbDevice device = null;
        UsbManager usbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);

        // If several devices match the vendor and product id, the last one listed is used.
        for (final UsbDevice v : usbManager.getDeviceList().values()) {
            Log.d(TAG, "device ID = " + v.getDeviceId() + " vId " + v.getVendorId() + "pId  " + v.getProductId());
            if (v.getVendorId() == vendorId && v.getProductId() == productId) {
                device = v;
            }
        }
        if (device == null) {
            Log.d(TAG, "connection failed: device not found");
            return false;
        }
        UsbSerialDriver driver = CustomProber.getCustomProber().probeDevice(device);
        if (driver == null) {
            Log.d(TAG, "connection failed: no driver for device");
            return false;
        }
        Log.d(TAG, "driver.getPorts().size " + driver.getPorts().size());
        // e.g. PORT_SSI (1) needs at least two ports.
        if (driver.getPorts().size() <= portNum) {
            Log.d(TAG, "connection failed: not enough ports at device");
            return false;
        }
        usbSerialPort = (UsbSerialPort) driver.getPorts().get(portNum);
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Permission is requested at most once per instance, since usbPermission is never reset
        // from Requested; later calls take the failure path below until a grant lets openDevice
        // succeed. This call returns false and the answer arrives through usbPermissionOnReceiver.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mAppContext, 0, new Intent(INTENT_ACTION_GRANT_USB), 0);
            IntentFilter filter = new IntentFilter(INTENT_ACTION_GRANT_USB);
            mAppContext.registerReceiver(usbPermissionOnReceiver, filter);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return false;
        }

        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice()))
                Log.d(TAG, "connection failed: permission denied");
            else
                Log.d(TAG, "connection failed: open failed");
            return false;
        }
        try {
            // If opening fails, UsbDisconnect closes the port and clears the IO manager.
            usbSerialPort.open(usbConnection);
            if(withIoManager) {
                usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
                Executors.newSingleThreadExecutor().submit(usbIoManager);
            }
            Log.d(TAG, "connected");
            connected = true;
        } catch (Exception e) {
            Log.d(TAG, "connection failed: " + e.getMessage());
            UsbDisconnect();
        }
        return true;
    }

    /**
     * Only notifies the listener; it does not connect, so UsbConnect must be called again after a
     * grant.
     */
    private final BroadcastReceiver usbPermissionOnReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (INTENT_ACTION_GRANT_USB.equals(action)) {
                synchronized (this) {
                    final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A grant with no device extra raises no callback.
                        if (device != null) {
                            Log.d(TAG, "usbPermissionOnReceiver() Permission received.");

                            // Issue call back for permission received.
                            if (null != usbPermissionStatusListener)
                                usbPermissionStatusListener.onPermissionGranted();
                        }
                    } else {
                        if (null != usbPermissionStatusListener)
                            usbPermissionStatusListener.onPermissionDenied();
                        Log.d(TAG, "usbPermissionOnReceiver() Permission NOT received.");
                    }
                }
            }
        }
    };


    //
    // An interface to notify the USB permission status.
    //
    public interface UsbPermissionStatusListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    private static UsbPermissionStatusListener usbPermissionStatusListener;

    /*
     *  Set an interface around an internal filtered broadcast receiver for the USB permission status.
     */
    public void setUsbPermissionStatusListener(UsbPermissionStatusListener listener) {
        usbPermissionStatusListener = listener;
    }


    public void UsbDisconnect() {
        Log.d(TAG, "UsbDisconnect");
        // Cleared first so send and read return early during teardown.
        connected = false;
        if (usbIoManager != null) {
            usbIoManager.stop();
        }
        usbIoManager = null;
        try {
            usbSerialPort.close();
        } catch (IOException ignored) {
        }
        usbSerialPort = null;
    }

    public void send(String str) {
        if (!connected) {
            Log.d(TAG, "not connected");
            return;
        }
        try {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] data = str.getBytes();
            Log.d(TAG, ">> usb send = " + str);
            // Write errors are passed to onRunError, whose body is empty.
            usbSerialPort.write(data, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            onRunError(e);
        }
    }

    public void send(byte[] data) {
        if (!connected) {
            Log.d(TAG, "not connected");
            return;
        }

        try {
            usbSerialPort.write(data, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            onRunError(e);
        }
    }

    public void read() {
        if (!connected) {
            Log.d(TAG, "not connected");
            return;
        }
        try {
            byte[] buffer = new byte[8192];
            // A READ_WAIT_MILLIS of 0 blocks until data arrives; the copy below is trimmed to the
            // bytes actually read.
            int len = usbSerialPort.read(buffer, READ_WAIT_MILLIS);
            Log.d(TAG, "<<< Read Data = " + buffer.toString());
            receive(Arrays.copyOf(buffer, len));
        } catch (IOException e) {
            Log.d(TAG, "connection lost: ");
            UsbDisconnect();
        }
    }

    /**
     * Only logs; unlike onNewData, it does not pass the data to the scanner.
     */
    private void receive(byte[] data) {
        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append("receive " + data.length + " bytes\n");
        if (data.length > 0){
            Log.d(TAG, "receive data = " + new String(data, StandardCharsets.UTF_8));
        }
    }
}
