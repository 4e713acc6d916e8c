/*
 * Manages one USB serial link to a scanner found by vendor and product id. getInstance creates the
 * single shared instance and fixes the context, grant action and scanner on its first call.
 * UsbConnect then finds the device, asks the user for permission through a broadcast if needed,
 * opens the chosen port and starts a SerialInputOutputManager thread. That thread hands incoming
 * bytes to onNewData, which passes them to the scanner, and calls onRunError on failure, which
 * disconnects. The connected flag gates send and read, and UsbDisconnect clears it along with the
 * port and I/O manager.
 */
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

public class usbiomgr implements cmniolistner, SerialInputOutputManager.Listener {

    private static String APPLICATION_ID = null;
    /**
     * Built in getInstance as the application id plus ".GRANT_USB"; the pending intent, the
     * receiver filter and the check in onReceive all use this string, so they must match.
     */
    private static String INTENT_ACTION_GRANT_USB;
    private static String TAG = "cmniolib";
    private static usbiomgr mCmniomgr = null;
    private static Context mContext = null;
    /**
     * These are indices into the driver's port list, not protocol codes; PORT_SSI, the default,
     * needs a device with at least two ports.
     */
    public static int PORT_ZETI = 0;
    public static int PORT_SSI = 1;
    private boolean connected = false;
    private int deviceId = 1005, vendorId = 1504 /*0x05E0*/, productId = 5889 /*0x1701*/;
    private int portNum = PORT_SSI;
    private int baudRate = 921600;
    private UsbSerialPort usbSerialPort;
    private boolean withIoManager = true;
    /**
     * Static, so it is the scanner passed to the first getInstance call; onNewData forwards every
     * received chunk to it.
     */
    private static USBCDCScanner mUSBCDCScanner;
    private SerialInputOutputManager usbIoManager;
    // State of the usb permission check
    private UsbPermission usbPermission = UsbPermission.Unknown;

    /**
     * Timeout in milliseconds passed with every port write.
     */
    private static final int WRITE_WAIT_MILLIS = 100;
    private static final int READ_WAIT_MILLIS = 0;

    private enum UsbPermission {Unknown, Requested, Granted, Denied }

    @Override
    public void onRunError(Exception e) {
        // The I/O manager stopped on a read error; closing the port lets the next UsbConnect reopen it.
        UsbDisconnect();
    }

    /**
     * Runs on the I/O manager thread, not the caller's; the UTF-8 text is only for the log, and
     * the raw bytes go to the scanner unchanged.
     */
    @Override
    public void onNewData(byte[] data) {
        String strData = new String(data, StandardCharsets.UTF_8);
        Log.d(TAG, "onNewData: " + strData);
        mUSBCDCScanner.postData(data);
    }

    /**
     * Later calls return the existing instance and ignore their arguments, so the context, app id
     * and scanner from the first call stay in use.
     */
    public static usbiomgr getInstance(Context context, USBCDCScanner scanner, String appId) {
        // Runs on every call, so a listener set earlier is dropped; call
        // setUsbPermissionStatusListener after getInstance.
        usbPermissionStatusListener = null;
        if (mCmniomgr == null) {
            mCmniomgr = new usbiomgr();
            mContext = context;
            APPLICATION_ID = appId;
            INTENT_ACTION_GRANT_USB = APPLICATION_ID + ".GRANT_USB";
            mUSBCDCScanner = scanner;
        }


        return mCmniomgr;
    }

    /**
     * Port, vendor and product changes take effect only on the next UsbConnect made while
     * disconnected, because a connected call returns early.
     */
    public void setPortNum(int portType) {
        this.portNum = portType;
    }

    public void setVendorId (int vId) {
        this.vendorId = vId;
    }
    public void setProductId(int pId) {
        this.productId = pId;
    }

    /**
     * Returns true only once the port is open; a false result after a permission request means the
     * caller should retry after onPermissionGranted.
     */
    public synchronized boolean UsbConnect(Context appContext) {

        Log.d(TAG, "API3UsbService UsbConnect");
        if (connected) {
            Log.d(TAG, "UsbConnect connected ");
            return true;
        }
        UsbDevice device = null;
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        // If several devices match, the last one in the map wins.
        for (UsbDevice v : usbManager.getDeviceList().values()) {
            Log.d(TAG, "device ID = " + v.getDeviceId() + " vId " + v.getVendorId() + "pId  " + v.getProductId());
            if (v.getVendorId() == vendorId) {
                if (v.getProductId() == productId) {
                    device = v;
                }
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
        Log.d(TAG,"driver.getPorts().size "+driver.getPorts().size());
        // portNum is zero-based, so with the default of 1 a one-port device fails here.
        if (driver.getPorts().size() <= portNum) {
            Log.d(TAG, "connection failed: not enough ports at device");
            return false;
        }
        usbSerialPort = driver.getPorts().get(portNum);
        // openDevice gives null when the app lacks permission or opening fails; the branches below
        // tell these cases apart.
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // Permission is requested once per instance: after the state moves to Requested, later
        // failed opens fall through to the plain failure log instead of asking again.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            PendingIntent usbPermissionIntent;
            // From Android 12 a PendingIntent must state its mutability; it is mutable so the
            // system can add the device and grant extras, and setPackage keeps the broadcast
            // inside this app.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                usbPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(appContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
            else
                usbPermissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(INTENT_ACTION_GRANT_USB), 0);

            IntentFilter filter = new IntentFilter(INTENT_ACTION_GRANT_USB);
            // The not-exported registration flag exists from API 33; earlier versions use the
            // plain registration.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(usbPermissionOnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                appContext.registerReceiver(usbPermissionOnReceiver, filter);
            }

            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            // The user's answer arrives later through usbPermissionOnReceiver, not in this call.
            return false;
        }
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.getDevice())) {
                Log.d(TAG, "connection failed: permission denied");
            } else {
                Log.d(TAG, "connection failed: open failed");
            }
            return false;
        }

        // If open or the thread start throws, UsbDisconnect closes the half-opened port and
        // connected stays false.
        try {
            usbSerialPort.open(usbConnection);
            if (withIoManager) {
                usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
                // Each successful connect starts a new thread, which ends with the I/O manager, and
                // onNewData is called from that thread.
                new Thread(usbIoManager).start();
            }
            Log.d(TAG,"connected");
            connected = true;

        } catch (Exception e) {
            Log.d(TAG, "connection failed: " + e.getMessage());
            UsbDisconnect();
        }

        return connected;
    }

    /**
     * Only reports the answer to the listener; it neither connects nor changes usbPermission, so
     * the listener has to call UsbConnect again.
     */
    private final BroadcastReceiver usbPermissionOnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( INTENT_ACTION_GRANT_USB.equals(action) ) {
                // Locks the receiver object, not the manager, so it does not wait on UsbConnect or
                // UsbDisconnect.
                synchronized (this) {
                     final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                     // A grant that arrives without a device extra does nothing, while a denial
                     // calls the listener whatever the device.
                     if( intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ) {
                         if (device != null) {
                             Log.d(TAG, "usbPermissionOnReceiver() Permission received.");

                             // Issue call back for permission received.
                             if (null != usbPermissionStatusListener)
                                 usbPermissionStatusListener.onPermissionGranted();
                         }
                     }
                     else {
                         if (null != usbPermissionStatusListener) {
                             usbPermissionStatusListener.onPermissionDenied();
                         }
                         Log.d(TAG, "usbPermissionOnReceiver() Permission NOT received.");
                     }
                }
            }
        }
    };

    /**
     * Static, so it is shared through the single instance and cleared by each getInstance call.
     */
    private static UsbPermissionStatusListener usbPermissionStatusListener = null;

    /*
     *  Set an interface around an internal filtered broadcast receiver for the USB permission status.
     */
    public void setUsbPermissionStatusListener(UsbPermissionStatusListener listener) {
        usbPermissionStatusListener = listener;
    }

    //
    // An interface to notify the USB permission status.
    //
    public interface UsbPermissionStatusListener {
        public void onPermissionGranted();
        public void onPermissionDenied();
    }

    /**
     * Works even when nothing is open, because every step checks for null. Close errors are
     * ignored, so both fields are always reset. Synchronized with UsbConnect, since the I/O
     * manager's thread also calls it on a read error.
     */
    public synchronized void UsbDisconnect() {
        Log.d(TAG, "UsbDisconnect");
        connected = false;
        if (usbIoManager != null)
            usbIoManager.stop();
        usbIoManager = null;
        try {
            if (usbSerialPort != null)
                usbSerialPort.close();
        } catch (IOException ignored) {
        }
        usbSerialPort = null;
    }

    /**
     * Does nothing while disconnected. The string is encoded with the platform default charset.
     * Write failures are only logged and do not drop the connection.
     */
    public void send(String text) {
        if (!connected) {
            Log.d(TAG, "not connected");
            return;
        }
        try {
            byte[] data = text.getBytes();

            Log.d(TAG, ">> usb send = " + text);
            // Write errors are only logged.
            usbSerialPort.write(data, WRITE_WAIT_MILLIS);

        } catch (Exception e) {
            Log.d(TAG, "write failed: " + e.getMessage());
        }
    }

    /**
     * Byte-array form of send(String): same connected check and write timeout, with no encoding
     * step.
     */
    public void send(byte[] data) {
        if (!connected) {
            Log.d(TAG, "not connected");
            return;
        }
        try {
            usbSerialPort.write(data, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            Log.d(TAG, "write failed: " + e.getMessage());
        }
    }

    /**
     * Polls the port directly, apart from the I/O manager thread, and unlike send treats an
     * IOException as a lost connection.
     */
    public void read() {
        if (!connected) {
            Log.d(TAG, "not connected");
            return;
        }
        try {
            byte[] buffer = new byte[8192];
            int len = usbSerialPort.read(buffer, READ_WAIT_MILLIS);

            Log.d(TAG, "<<< Read Data = " + Arrays.toString(buffer));
            // The log above shows the whole buffer, unused tail included; copyOf keeps only the
            // len bytes read, so 12 read bytes give a 12-byte array.
            receive(Arrays.copyOf(buffer, len));
        } catch (IOException e) {
            Log.d(TAG, "connection lost: ");
            UsbDisconnect();
        }
    }

    /**
     * Only logs the data as UTF-8 text; nothing read on this path reaches the scanner.
     */
    private void receive(byte[] data) {

        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append("receive " + data.length + " bytes\n");

        // An empty read logs nothing.
        if (data.length > 0) {
            Log.d(TAG,"receive data = "+ new String(data, StandardCharsets.UTF_8));
        }
    }
}
