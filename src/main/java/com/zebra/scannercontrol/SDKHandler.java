package com.zebra.scannercontrol;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_MODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;
import com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE;
import com.zebra.scannercontrol.beacon.IDcsBeaconEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDKHandler implements IDcsSdkApi, LifecycleObserver {
    // Class members

    /**
     * Top-level scanners only. Auxiliary scanners live in each scanner's auxiliaryScanners map and
     * are found by ID through getDeviceByScannerID. Mutations that take lockDeviceList wait at
     * most 10 s for it.
     * HashSet iteration order is unspecified. Lookups by ID or name take whichever match comes
     * first, and the returned lists follow no fixed order.
     */
    protected Set<Scanner> devicesList = new HashSet<>();
    /**
     * The add and remove paths take this with tryLock and a 10-second limit. When the limit
     * passes, the operation is skipped instead of blocking.
     */
    Lock lockDeviceList = new ReentrantLock();
    /**
     * Scanners taken out of devicesList are parked here so a device that shows up again gets its
     * old ID back. Example: a scanner removed with ID 3 that reappears under the same name gets 3
     * again, and the counter is not advanced. The matching entry is removed when it is reused.
     */
    private Set<Scanner> backupDevicesList = new HashSet<>();
    Lock lockBackupDeviceList = new ReentrantLock();
    private boolean bluetoothClassicFiltration = false;
    private Set<String> customFriendlyNameList = new HashSet<>();
    Lock lockCustomFriendlyNameList = new ReentrantLock();
    private DCSSDKDefs.DCSSDK_BT_PROTOCOL communicationProtocol;
    private static final String BT_SCANNER_SERVICE_START = "symbol.intent.BTScannerService.start";
    private static final String BT_SCANNER_SERVICE_STOP = "symbol.intent.BTScannerService.stop";

    private IDcsSdkApiDelegate sdkDelegate;
    private int operationalModesMask;
    /**
     * Starts at 0, so no scanner events reach the delegate until dcssdkSubsribeForEvents sets
     * bits.
     */
    private int notificationEventsMask;
    private boolean availableScannerDetection = false;
    private boolean flagStopConnectionListener;
    private boolean flagStartConnectionListener;
    private BluetoothManager connMgr = null;
    private USBManager connMgrUSB = null;
    private BluetoothLEManager connMgrBTLE = null;
	BluetoothGatt bluetoothGatt;
    private static String TAG;

    private final Context context;
    /**
     * ConnectionListener class
     * Connection listener thread
     */
    Thread thConnectionListner;
    private static final int DCSSDK_SCANNER_ID_MIN = 1;
    /**
     * ID 0 means "no ID"; assignment starts from DCSSDK_SCANNER_ID_MIN.
     */
    static final short DCSSDK_SCANNER_ID_INVALID = 0;
    /**
     * Next ID to hand out. It is static, so IDs are unique across all instances, and each
     * constructor resets it to 1 through setSDKHandler. Every assignNextScannerID takes
     * scannerID++, so the first new devices get 1, 2, 3. The int only yields 0
     * (DCSSDK_SCANNER_ID_INVALID) after wrapping past Integer.MAX_VALUE.
     * Inside ConnectionListener the same name refers to the listener's own field instead.
     */
    static int scannerID = DCSSDK_SCANNER_ID_MIN;

    /**
     * Filled by handleScannerFound. pairBTDevice can pair only devices found here by address.
     */
    private Set<BluetoothDevice> btDevicesForPairing = new HashSet<>();
    private StopDiscovery stopDiscoveryTask;
    private final Object stopDiscoverySyncToken;
    private final Object pairWait;
    private Set<BluetoothScanner> pairedDevices;

    private boolean deviceIsPaired = false;
    /**
     * True while connectToAvailableScanner runs. handleBondStateChange uses it to decide whether a
     * new bond wakes the waiting connect or adds a new scanner.
     */
    private boolean isConnectingToScanner = false;
    /**
     * Lookup result slot for findAuxDeviceByID: the match is carried here, not in the return
     * value. It is static, so every SDKHandler instance and thread shares one slot, and
     * getDeviceByScannerID resets it to null before each top-level search.
     */
    private static Scanner auxScanner;

    /**
     * Static and shared by all instances. setSDKHandler resets it to true, and the two-argument
     * constructors then apply their argument.
     */
    static boolean enableSTC = true;

    // Event codes for pnp receiver
    private static final int SCANNER_DISCONNECTED = 0;
    private static final int SCANNER_BOND_STATE_CHANGE = 1;
    private static final int SCANNER_FOUND = 2;
    private static final int USB_ATTACHED = 3;
    private static final int USB_DETTACHED = 4;
    private static final int PAIRING_REQUEST = 5;
    private static final int BT_ADAPTER_STATE_CHANGE = 6;

    /**
     * Static: once any instance calls dcssdkStartScanForAvailableDevices, found and bond events
     * are handled for the rest of the process; nothing here sets it back to true.
     */
    private static boolean sessionPairedDevicesOnly = true;

    private static boolean mPnPReceiverRegistered = false; // to find a broadcast receiver is registered or not

    private final String macAddressFormat = "00:00:00:00:00";
    private final String bluetoothAddressString = "bluetooth_address";
    private String btMacAddress;
    private String uniqueId;
    private SharedPreferences sharedPreferences;
    private String uniqueIdSaved;

    public static final int BLUETOOTH_MAC_ADDRESS_CHARACTER_COUNT = 12;
    public static final String MAC_ADDRESS_FORMATTING_REGULAR_EXPRESSION = "..(?!$)";
    public static final String REPLACEMENT_DELIMITER = "$0:";

    public static final int sleepDuration = 1000;

    // Shared preference
    String deviceName;
    public static final String PREFERENCES_FILE = "Prefs";
    public static final String UNIQUE_ID = "uniqueId";
    public static final String CUSTOM_NAME_LIST = "customNameList";
    public static final String CLASSIC_FILTER_ENABLED = "classicFilterEnabled";
    public static final String BLE_DEVICE_DETAILS = "BLEDeviceDetails";

    private IDCConfig idcConfigObject;  // IDC Config object
    private IDcsScannerEventsOnReLaunch iDcsScannerEventsOnReLaunch;

    public IDcsScannerEventsOnReLaunch getiDcsScannerEventsOnReLaunch() {
        return iDcsScannerEventsOnReLaunch;
    }

    public void setiDcsScannerEventsOnReLaunch(IDcsScannerEventsOnReLaunch iDcsScannerEventsOnReLaunch) {
        this.iDcsScannerEventsOnReLaunch = iDcsScannerEventsOnReLaunch;
    }

    public IDcsBeaconEvents getiDcsBeaconEvents() {
        return iDcsBeaconEvents;
    }

    public void setiDcsBeaconEvents(IDcsBeaconEvents iDcsBeaconEvents) {
        this.iDcsBeaconEvents = iDcsBeaconEvents;
        // connMgrBTLE exists only after BT_LE mode was set or an adapter STATE_ON was handled, so
        // it is launched here only when it exists; else the mode launches it with these events.
        if (null != connMgrBTLE)
            connMgrBTLE.launch(iDcsScannerEventsOnReLaunch,iDcsBeaconEvents);
    }

    private IDcsBeaconEvents iDcsBeaconEvents;


    public static boolean getBoolExceptionThrowEnable() {
        return boolExceptionThrowEnable;
    }

    public static void setBoolExceptionThrowEnable(boolean bDcsEnableExceptionThrow) {
        boolExceptionThrowEnable = bDcsEnableExceptionThrow;
    }

    private static boolean boolExceptionThrowEnable ;

    public boolean getBoolRemovePopupPairRequest() {
        return boolRemovePopupPairRequest;
    }

    public void setBoolRemovePopupPairRequest(boolean removePopupPairRequest) {
        this.boolRemovePopupPairRequest = removePopupPairRequest;
    }

    private boolean boolRemovePopupPairRequest ;



    /**
     * Pairs with dcssdkClose. The constructor registers mPnPReceiver and broadcasts
     * BT_SCANNER_SERVICE_STOP; dcssdkClose unregisters the receiver and broadcasts
     * BT_SCANNER_SERVICE_START.
     */
    public SDKHandler(Context context) {
        this.context = context;
        setSDKHandler();

        stopDiscoverySyncToken = new Object();
        pairWait = new Object();
        // Below API level S the adapter address is read from Settings.Secure; values ending in
        // macAddressFormat are discarded. From S on, btMacAddress stays unset until
        // dcssdkSetBTAddress.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            final String macAddr = Settings.Secure.getString(this.context
                    .getContentResolver(), bluetoothAddressString);
            if (macAddr != null && !macAddr.endsWith(macAddressFormat)) {
                btMacAddress = macAddr;
            }
        }
        idcConfigObject = new IDCConfig(); // Creating Instance of IDc config class
        pairedDevices = new HashSet<>(); // create set object
    }

    // Constructor for enabledState
    public SDKHandler(Context context, boolean enableSTCEnabledState) {
        this.context = context;

        setSDKHandler();

        stopDiscoverySyncToken = new Object();
        pairWait = new Object();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            final String macAddr = Settings.Secure.getString(this.context
                    .getContentResolver(), bluetoothAddressString);
            if (macAddr != null && !macAddr.endsWith(macAddressFormat)) {
                btMacAddress = macAddr;
            }
        }
        this.idcConfigObject = new IDCConfig(); // Creating Instance of IDc config class
        this.pairedDevices = new HashSet<>(); // create set object

        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Set dcssdkSetSTCEnabledState");
        // Must come after setSDKHandler, which resets the static enableSTC to true.
        if(enableSTC != enableSTCEnabledState)
            enableSTC = enableSTCEnabledState;
    }

    // Constructor to enable SDK exception throw flag
    public SDKHandler(Context context, boolean enableSTCEnabledState, boolean bDcsEnableExceptionThrow) {
        this.context = context;
        // Static, so this flag applies to every SDKHandler in the process. It is set before
        // setSDKHandler creates the managers.
        setBoolExceptionThrowEnable(bDcsEnableExceptionThrow);
        setSDKHandler();

        stopDiscoverySyncToken = new Object();
        pairWait = new Object();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            final String macAddr = Settings.Secure.getString(this.context
                    .getContentResolver(), bluetoothAddressString);
            if (macAddr != null && !macAddr.endsWith(macAddressFormat)) {
                btMacAddress = macAddr;
            }
        }
        this.idcConfigObject = new IDCConfig(); // Creating Instance of IDc config class
        this.pairedDevices = new HashSet<>(); // create set object

        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Set dcssdkSetSTCEnabledState");
        if(enableSTC != enableSTCEnabledState)
            enableSTC = enableSTCEnabledState;
    }

    private void setSDKHandler(){
        // A missing BLUETOOTH_CONNECT permission is only logged; initialization continues.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "start: Cannot continue. BLUETOOTH_CONNECT Permission required. ");
        }
        connMgrUSB = new USBManager(context); // initialize USB manager
        // The receiver is registered at construction; dcssdkClose unregisters it.
        initializePnP(); // register broadcast receivers
        // TAG is static and assigned only here, so log calls earlier in this method use the value
        // left by a previous instance (null for the first one).
        TAG = getClass().getSimpleName();

        // stop connection listner thread
        // True means no reconnect listener is running. makeInactive and findAndRemoveBT clear it
        // when they start one.
        flagStopConnectionListener = true;
        // start connection listener thread
        flagStartConnectionListener = true;
        // STC flag
        enableSTC = true;
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Initialized");
        // Resets the static ID counter, so a new instance starts numbering at 1 again.
        // IDs start at 1 because 0 is the "not assigned" value tested after assignNextScannerID.
        scannerID = DCSSDK_SCANNER_ID_MIN;

        // Paired with the BT_SCANNER_SERVICE_START broadcast sent by dcssdkClose.
        Intent i = new Intent(BT_SCANNER_SERVICE_STOP);
        context.sendBroadcast(i);

        // Process-wide lifecycle: onForeground and onBackground follow the whole app, not a single
        // activity. dcssdkClose removes this observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this); // observe app foreground / background transitions

        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private void initializePnP() {
        //Plug-and-play intents for Bluetooth and USB scanners
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Static flag shared by all instances, set just before registering.
        mPnPReceiverRegistered = true;
        context.registerReceiver(mPnPReceiver, intentFilter);
    }

    /**
     * Raise, if enabled, SCANNER APPEARANCE and DISAPPEARENCE notification.
     * Sends nothing when no delegate is set or when the matching event bit is missing from
     * notificationEventsMask. A disappearance passes only the scanner ID.
     * @param scannerInfo notification information structure.
     */
    private void raiseScannerAppearanceDisappearanceNotification(DCSScannerInfo scannerInfo, boolean isAppeared) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification() called");
        // Without a delegate the event is dropped, not queued.
        if (this.sdkDelegate == null) {
            return;
        }
        if (isAppeared) {
            // The event is delivered only when a delegate is set and the event's bit is set in
            // notificationEventsMask.
            // Every bit of the event value must be set in the mask, not just any one of them.
            if ((this.notificationEventsMask & DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) == DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_APPEARANCE event sent for " + scannerInfo.getScannerName());
                this.sdkDelegate.dcssdkEventScannerAppeared(scannerInfo);
            }
        } else { //disappeared
            if ((this.notificationEventsMask & DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) == DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_DISAPPEARANCE event sent for " + scannerInfo.getScannerName());
                // The disappearance event carries only the scanner ID.
                this.sdkDelegate.dcssdkEventScannerDisappeared(scannerInfo.getScannerID());
            }
        }
    }

    /**
     * Adds a USB device as a new scanner unless a USB scanner with the same internal name is
     * already listed.
     * Product ID 6400 is added as a SNAPI scanner and 5889 as a USB CDC scanner; other product IDs
     * are ignored. Already-known devices are matched by device name.
     * initialize(this) must succeed before an ID is assigned, so a device that fails to initialize
     * is not listed and uses up no ID. Duplicates are detected by device name.
     */
    void usbDeviceAppeared(UsbDevice _device, UsbManager _mUSBManager) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared new discovered USB scanner " + _device.getDeviceName());
        if (!isAlreadyAvailable(_device)) {
            if (_device.getProductId() == 6400) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Add new discovered USB scanner " + _device.getDeviceName());
                USBScanner usbScanner = new USBScanner(context);
                usbScanner.setDelegate(sdkDelegate);
                usbScanner.setScannerName(_device.getDeviceName());
                usbScanner.setInternalName(_device.getDeviceName());
                usbScanner.setProductID(_device.getProductId());
                usbScanner.setVendorID(_device.getVendorId());
                usbScanner.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
                usbScanner.setmHWDevice(_device);
                usbScanner.setmUSBManager(_mUSBManager);
                // The ID is assigned only after initialize succeeds, so a device that fails
                // initialization consumes no ID.
                if (usbScanner.initialize(this)) {
                    // The ID and mask are set before the scanner enters the list and before
                    // scannerAppeared, so it is announced with its final ID and mask.
                    usbScanner.setScannerID(assignNextScannerID(usbScanner));
                    usbScanner.setNotificationEventsMask(this.notificationEventsMask);
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Scanner ID " + usbScanner.getScannerID() + " assigned for " + _device.getDeviceName());
                    devicesList.add(usbScanner);
                    usbScanner.scannerAppeared();
                    addAvailableUSBAuxScannersWithNotification(usbScanner, true);
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared() " + usbScanner.getScannerName() + " has added in to the scannerList");
                } else {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared() " + usbScanner.getScannerName() + " Unable to initialize. Ignore that. ");
                }
            } else if (_device.getProductId() == 5889) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Add new discovered USB scanner " + _device.getDeviceName());
                USBCDCScanner usbCdcScanner = new USBCDCScanner(context);
                usbCdcScanner.setDelegate(sdkDelegate);
                // UsbDevice.getProductName exists from API level 21; older releases fall back to
                // the device name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    usbCdcScanner.setScannerName(_device.getProductName());
                } else {
                    usbCdcScanner.setScannerName(_device.getDeviceName());
                }
                usbCdcScanner.setInternalName(_device.getDeviceName());
                usbCdcScanner.setProductID(_device.getProductId());
                usbCdcScanner.setVendorID(_device.getVendorId());
                usbCdcScanner.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC);
                usbCdcScanner.setmHWDevice(_device);
                usbCdcScanner.setmUSBManager(_mUSBManager);
                if (usbCdcScanner.initialize(this)) {
                    usbCdcScanner.setScannerID(assignNextScannerID(usbCdcScanner));
                    usbCdcScanner.setNotificationEventsMask(this.notificationEventsMask);
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Scanner ID " + usbCdcScanner.getScannerID() + " assigned for " + _device.getDeviceName());
                    devicesList.add(usbCdcScanner);
                    usbCdcScanner.scannerAppeared();
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared() " + usbCdcScanner.getScannerName() + " has added in to the scannerList");
                } else {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared() " + usbCdcScanner.getScannerName() + " Unable to initialize. Ignore that. ");
                }
            }
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared " + _device.getDeviceName() + " is already available");
        }
    }

    /**
     * Check already available device
     * USB scanners store the UsbDevice name as their internal name, so the match is on that name.
     * Entries of other connection types are skipped.
     */
    boolean isAlreadyAvailable(UsbDevice device) {
        boolean found = false;
        if (device.getProductId() == 6400) {
            for (Scanner scanner : devicesList) {
                // Only USB entries are cast; scanners of other connection types are skipped.
                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                    if (((USBScanner) scanner).getInternalName().equals(device.getDeviceName())) {
                        found = true;
                        break;
                    }
                }
            }
        } else if (device.getProductId() == 5889) {
            for (Scanner scanner : devicesList) {
                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
                    if (((USBCDCScanner) scanner).getInternalName().equals(device.getDeviceName())) {
                        found = true;
                        break;
                    }
                }
            }

        }
        return found;
    }

    /**
     * Does nothing without connMgrBTLE. Removing the connected LE scanner raises its disappearance and
     * keeps its ID in the backup list.
     */
    void btleDeviceDisconnected() {
        if (null != connMgrBTLE)
            if (null != connMgrBTLE.connectedScanner)
                removeBTScanner(connMgrBTLE.connectedScanner, true);
    }

    /**
     * If the lock is not obtained within 10 seconds, or the thread is interrupted, the scanner is
     * not stored and gets a fresh ID when it reappears.
     */
    void addToBackupList(Scanner scanner) {
        try {
            if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
                backupDevicesList.add(scanner);
                lockBackupDeviceList.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Adds the name and writes the whole set under CUSTOM_NAME_LIST. Returns FAILURE if the lock
     * is not obtained within 10 s or the wait is interrupted.
     */
    private DCSSDK_RESULT addToCustomFriendlyNameList(String friendlyName) {
        try {
            if (lockCustomFriendlyNameList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                //Adding into the Set
                customFriendlyNameList.add(friendlyName);
                // Write the set into shared preferences
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putStringSet(CUSTOM_NAME_LIST, customFriendlyNameList);
                editor.apply();
                lockCustomFriendlyNameList.unlock();

                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    void stopBluetoothListners() {
        if (null != connMgrBTLE)
            this.connMgrBTLE.stop();
    }

    void startBluetoothListners() {
        if (null != connMgrBTLE)
            this.connMgrBTLE.start();
    }

    /**
     * Background reconnect loop for one scanner. It waits 6 s, then retries
     * connectToAvailableScanner every 5 s until it succeeds or flagStopConnectionListener is set.
     * Callers keep at most one such thread alive through thConnectionListner.isAlive().
     * This runs on its own thread, started by makeInactive or findAndRemoveBT. Its scannerID field
     * is the scanner to reconnect and shadows the static counter.
     */
    private class ConnectionListener implements Runnable {

        /**
         * Shadows the static SDKHandler.scannerID counter. Inside run(), scannerID is the scanner
         * to reconnect, not the next ID to assign.
         */
        int scannerID;

        public ConnectionListener(int _scannerID) {
            this.scannerID = _scannerID;
        }

        public void run() {

            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

            // Checked once, after the start delay. Clearing it later does not stop a loop already
            // running; flagStopConnectionListener does that.
            // connectToAvailableScanner clears this flag while its own connect() runs. A listener
            // that wakes up during that time exits without retrying.
            if (flagStartConnectionListener) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread started");
                // This retries on any result other than SUCCESS, including SCANNER_NOT_AVAILABLE
                // and SCANNER_ALREADY_ACTIVE. The loop ends only on a successful connect or a stop
                // request.
                while (DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS != connectToAvailableScanner(scannerID)) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread: Connection is not successful. Retry in 5 seconds.");
                    try {
                        Thread.sleep(5000);
                        // Checked only after the 5-second pause, so a stop request can take up to
                        // 5 seconds to end the loop. An interrupt during the pause skips this
                        // check, and the loop retries at once. A successful Bluetooth connect of
                        // any scanner sets it for every running listener.
                        if (flagStopConnectionListener) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + "thread: Stop required.");
                            break;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread: Connection successful. Exiting");
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread: Not started.");
            }
        }
    }

    // Adds Bluetooth device into the list
    /**
     * addAvailableScannerWithNotification
     *
     * Add a newly discovered BT scanner to platform device list with optional notification
     * Adds under lockDeviceList and skips a scanner whose name is already listed. The appearance
     * event is raised only when notification is true.
     */
    private void addAvailableScannerWithNotification(BluetoothScanner bluetoothScanner, boolean notification) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Started");
        int scanner_id;
        try {
            if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
                if (!isAlreadyAvailable(bluetoothScanner) && isZebraBluetoothDevice(bluetoothScanner.getScannerName())) {
                    // Zero means no ID could be assigned. The scanner is then not added and no event is
                    // raised.
                    if ((scanner_id = assignNextScannerID(bluetoothScanner)) != DCSSDK_SCANNER_ID_INVALID) {
                        Scanner new_dev = bluetoothScanner;
                        new_dev.setScannerID(scanner_id);
                        new_dev.setDelegate(this.sdkDelegate);
                        new_dev.setNotificationEventsMask(this.notificationEventsMask);

                        for (Scanner s : this.devicesList) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
                        }
                        devicesList.add(new_dev);
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + new_dev.getScannerName() + " ID = " + new_dev.getScannerID());
                        if (notification) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                            // The delegate's appearance callback runs while lockDeviceList is
                            // still held.
                            raiseScannerAppearanceDisappearanceNotification(new_dev, true);
                        }
                    } else {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
                    }
                } else {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Device already available. Ignore this.");
                }
                this.lockDeviceList.unlock();
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Unable to access devicesList");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Bluetooth duplicates are detected by exact scanner name only, not by address.
     */
    private boolean isAlreadyAvailable(BluetoothScanner bluetoothScanner) {
        boolean found = false;
        for (Scanner scanner : this.devicesList) {
            if (scanner.getScannerName().equals(bluetoothScanner.getScannerName())) {
                found = true;
                break;
            }
        }
        return found;
    }

    // Added filter to check valid Zebra devices which are paired
    public boolean isZebraBluetoothDevice(String FriendlyName) {
        boolean isZebra = false;
        // Filter only if Bluetooth Classic Filtration is enabled by the user
        bluetoothClassicFiltration = dcssdkGetClassicFiltrationStatus();
        if (bluetoothClassicFiltration) {
            // If FriendlyName exists in the SupportedScannerList
            if (isAvailableInSupportedScannerList(FriendlyName)) {
                isZebra = true;
            }
            // If FriendlyName exists in the custom friendly name list. Comparisons are case insensitive.
            else if (isAvailableInCustomFriendlyNameList(FriendlyName)) {
                isZebra = true;
            }
        } else {
            // if Bluetooth Classic Filtration Not Enable
            isZebra = true;
        }
        return isZebra;
    }

    private boolean isAvailableInSupportedScannerList(String FriendlyName) {
        boolean isAvailable = false;
        for (String zebraName : ProtocolDefs.SUPPORTED_SCANNERS) {
            // Substring match, case-insensitive: an entry "abc" matches the friendly name "XABC
            // 12". A null name matches nothing.
            if (FriendlyName != null && FriendlyName.toUpperCase().contains(zebraName.toUpperCase())) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    // Check CustomFriendlyNameList saved in Shared Preference
    private boolean isAvailableInCustomFriendlyNameList(String FriendlyName) {
        Set<String> defaultSet = new HashSet<>();
        // Reloaded from SharedPreferences on each check, replacing the in-memory set. A copy: the
        // returned set must not be changed, and putStringSet writes only a set that differs from it.
        customFriendlyNameList = new HashSet<>(sharedPreferences.getStringSet(CUSTOM_NAME_LIST, defaultSet));
        boolean isAvailable = false;
        // If there's a value in the customFriendlyNameList, then comparing each value with the FriendlyName
        if (customFriendlyNameList != null) {
            for (String name : customFriendlyNameList) {
                if (FriendlyName != null && FriendlyName.toUpperCase().contains(name.toUpperCase())) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * addAvailableUSBScannerWithNotification
     * Add a newly discovered USB scanner to platform device list with optional notification
     * No lock and no duplicate check here; every caller first compares internal names against
     * devicesList. Auxiliary scanners are registered after their parent.
     */
    private void addAvailableUSBScannerWithNotification(USBScanner usbScanner, boolean notification) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBScannerWithNotification() called");
        int scanner_id;
        if ((scanner_id = assignNextScannerID(usbScanner)) != DCSSDK_SCANNER_ID_INVALID) {
            Scanner new_dev = usbScanner;
            new_dev.setScannerID(scanner_id);
            new_dev.setDelegate(sdkDelegate);
            new_dev.setNotificationEventsMask(this.notificationEventsMask);
            devicesList.add(new_dev);
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + new_dev.getScannerName() + " ID = " + new_dev.getScannerID());
            if (notification) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                raiseScannerAppearanceDisappearanceNotification(new_dev, true);
            }
            // Auxiliary scanners are numbered after their parent and raise their own appearance
            // events. They are not put into devicesList.
            addAvailableUSBAuxScannersWithNotification(usbScanner, notification);
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
        }
    }

    private void addAvailableUSBScannerWithNotification(USBCDCScanner usbCdcScanner, boolean notification) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBScannerWithNotification() called");
        int scanner_id;
        if ((scanner_id = assignNextScannerID(usbCdcScanner)) != DCSSDK_SCANNER_ID_INVALID) {
            Scanner newCdcScanner = usbCdcScanner;
            newCdcScanner.setScannerID(scanner_id);
            newCdcScanner.setDelegate(sdkDelegate);
            newCdcScanner.setNotificationEventsMask(this.notificationEventsMask);
            devicesList.add(newCdcScanner);
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + newCdcScanner.getScannerName() + " ID = " + newCdcScanner.getScannerID());
            if (notification) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                raiseScannerAppearanceDisappearanceNotification(newCdcScanner, true);
            }
            addAvailableUSBAuxScannersWithNotification(usbCdcScanner, notification);
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
        }
    }

    /**
     * Walks the aux tree depth-first, giving each node an ID and a serial number derived from its
     * parent. The recursion continues into a child even when the child got no ID.
     * Auxiliary scanners get IDs and events but are not added to devicesList; getDeviceByScannerID
     * reaches them through their parent. The recursion covers nested auxiliaries.
     */
    private void addAvailableUSBAuxScannersWithNotification(USBScanner usbScanner, boolean notification) {
        if (usbScanner.auxiliaryScanners != null) {
            int scanner_id;
            for (Scanner aux : usbScanner.auxiliaryScanners.values()) {
                if (aux != null) {
                    // Every aux entry under a USBScanner must itself be a USBScanner, otherwise
                    // this cast throws ClassCastException.
                    if ((scanner_id = assignNextScannerID((USBScanner) aux)) != DCSSDK_SCANNER_ID_INVALID) {
                        Scanner new_dev = aux;
                        new_dev.setScannerID(scanner_id);
                        new_dev.setDelegate(sdkDelegate);
                        new_dev.setNotificationEventsMask(this.notificationEventsMask);
                        // The serial is the parent's serial, a hyphen and the last character of the tunnel
                        // address. For example, parent "S100" with tunnel address "T-2" gives "S100-2". An
                        // empty tunnel address throws here.
                        new_dev.setScannerHWSerialNumber(usbScanner.getScannerHWSerialNumber() + "-" + aux.getTunnelAddress().charAt(aux.getTunnelAddress().length() - 1));
                        if (notification) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBAuxScannersWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                            raiseScannerAppearanceDisappearanceNotification(new_dev, true);
                        }
                    }
                    // Runs even when the ID assignment failed, so nested auxiliaries still get IDs.
                    addAvailableUSBAuxScannersWithNotification((USBScanner) aux, notification);
                }
            }
        }
    }

    private void addAvailableUSBAuxScannersWithNotification(USBCDCScanner usbCdcScanner, boolean notification) {
        if (usbCdcScanner.auxiliaryScanners != null) {
            int scanner_id;
            for (Scanner aux : usbCdcScanner.auxiliaryScanners.values()) {
                if (aux != null) {
                    if ((scanner_id = assignNextScannerID((USBCDCScanner) aux)) != DCSSDK_SCANNER_ID_INVALID) {
                        Scanner newCdcScanner = aux;
                        newCdcScanner.setScannerID(scanner_id);
                        newCdcScanner.setDelegate(sdkDelegate);
                        newCdcScanner.setNotificationEventsMask(this.notificationEventsMask);
                        newCdcScanner.setScannerHWSerialNumber(usbCdcScanner.getScannerHWSerialNumber() + "-" + aux.getTunnelAddress().charAt(aux.getTunnelAddress().length() - 1));
                        if (notification) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBAuxScannersWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                            raiseScannerAppearanceDisappearanceNotification(newCdcScanner, true);
                        }
                    }
                    addAvailableUSBAuxScannersWithNotification((USBCDCScanner) aux, notification);
                }
            }
        }
    }

    /**
     * Each entry's RSM event thread is stopped before the set is cleared, since the objects are
     * not referenced after the clear; an entry that devicesList still holds keeps its thread. A
     * null or empty set is left untouched.
     */
    private void removePreviousScannersFromList(Set<BluetoothScanner> scannersList) {
        if ((null != scannersList) && (!scannersList.isEmpty())) {
            for (BluetoothScanner scanner : scannersList) {
                if (!devicesList.contains(scanner))
                    scanner.stopRSMEventThread();
            }
            scannersList.clear();
        }
    }

    /**
     * discoverAvailableScannersWithNotification
     * Discover and add newly discovered scanners to the platform device list with notification
     * Rebuilds pairedDevices and the USB discovery sets, then adds to devicesList only what is not
     * there yet: Bluetooth by scanner name, USB by internal name. An existing entry is kept and
     * the newly discovered object is dropped.
     * Modes not set in operationalModesMask are not queried.
     */
    private void discoverAvailableScannersWithNotification(boolean notification) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Started");
        // Previous paired-device objects are dropped on every pass, so their RSM event threads are
        // stopped first, save those of objects devicesList still holds.
        removePreviousScannersFromList(pairedDevices);
        Set<USBScanner> discovered_usb_devs = new HashSet<>();
        Set<USBCDCScanner> discovered_usb_cdc_devs = new HashSet<>();
        // get both discovered BT and USB devices
        if (connMgr != null && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_BT_NORMAL");
            connMgr.setNotifier(this);
            connMgr.getAvailableScannersList(pairedDevices);
        }
        if (connMgrUSB != null && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
            this.connMgrUSB.setNotifier(this);
            this.connMgrUSB.getAvailableScannersList(discovered_usb_devs);
        }
        if (connMgrUSB != null && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) == DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_USB_CDC");
            connMgrUSB.setNotifier(this);
            connMgrUSB.getAvailableCdcScannersList(discovered_usb_cdc_devs);
        }
        // Matching is by scanner name, so two paired devices with the same name collapse into one
        // entry.
        //Bluetooth
        for (BluetoothScanner bluetoothScanner : pairedDevices) {
            boolean found = false;
            for (Scanner device : devicesList) {
                // The Bluetooth check compares names against every listed scanner, USB ones
                // included.
                if (bluetoothScanner.getScannerName().equals(device.getScannerName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Add newly discovered Bluetooth scanner " + bluetoothScanner.getScannerName());
                addAvailableScannerWithNotification(bluetoothScanner, notification);
            }
        }
        //USB
        for (USBScanner usbScanner : discovered_usb_devs) {
            boolean found = false;
            for (Scanner device : devicesList) {
                // The USB check looks only at USB entries and compares internal names.
                if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                    if (usbScanner.getInternalName().equals(((USBScanner) device).getInternalName())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
                addAvailableUSBScannerWithNotification(usbScanner, notification);
            }
        }
        for (USBCDCScanner usbCdcScanner : discovered_usb_cdc_devs) {
            boolean found = false;
            for (Scanner device : devicesList) {
                if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
                    if (usbCdcScanner.getInternalName().equals(((USBCDCScanner) device).getInternalName())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB CDC scanner " + usbCdcScanner.getScannerName());
                addAvailableUSBScannerWithNotification(usbCdcScanner, notification);
            }
        }
    }

    // Disconnect Scanner
    // Terminates the communication session with the scanner specified by the scanner ID, marks it inactive and
    // notifies the client application of the terminated session.
    /**
     * disconnectScanner
     * Disconnect the scanner
     * Returns SCANNER_NOT_AVAILABLE for an unknown ID and SCANNER_NOT_ACTIVE if no session is
     * open. Auxiliary IDs are looked up too.
     */
    private DCSSDK_RESULT disconnectScanner(int scannerID) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() started");
        Scanner device = getDeviceByScannerID(scannerID);
        // An unknown ID gives SCANNER_NOT_AVAILABLE and an inactive scanner gives
        // SCANNER_NOT_ACTIVE, before anything is closed.
        if (device == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
        if (!device.isActive()) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
        }
        if ((connMgr != null) && (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a Bluetooth Scanner");
            // Only the Bluetooth branch closes a transport through connMgr; the USB branch below
            // only clears the flag and raises the notification.
            BluetoothScanner btScanner = (BluetoothScanner) device;
            connMgr.disconnect(btScanner);
            btScanner.setActive(false);
            btScanner.communicationSessionTerminated();
            // Only scanners with connection direction 1 also raise a disappearance event on
            // disconnect.
            if (btScanner.getConnectionDirection() == 1)
            {
                btScanner.scannerDisAppeared();
            }
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a SNAPI Scanner");
            // No transport call is made for USB. The scanner only turns inactive and raises the
            // termination event.
            device.setActive(false);
            device.communicationSessionTerminated();
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else if ((connMgrBTLE != null) && (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE)) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a BTLE Scanner");
            BluetoothLEScanner btScanner = (BluetoothLEScanner) device;
            // Cleared before the GATT disconnect, so a caller-requested disconnect leaves auto
            // reestablishment off for this scanner.
            // Turned off before the disconnect, so removeBTScanner clears the LE manager's
            // auto-connecting scanner instead of setting it.
            btScanner.setAutoCommunicationSessionReestablishment(false);
            connMgrBTLE.disconnect(btScanner);
            btScanner.setActive(false);
            btScanner.communicationSessionTerminated();
            if (btScanner.getConnectionDirection() == 1) {
                btScanner.scannerDisAppeared();
            }
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a USB CDC Scanner");
            USBCDCScanner usbCdcScanner = (USBCDCScanner) device;
            usbCdcScanner.disconnect();
            usbCdcScanner.setActive(false);
            usbCdcScanner.communicationSessionTerminated();
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner Error occurred");
        return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    private void setConnectingToScanner(boolean state) {
        isConnectingToScanner = state;
    }

    private boolean isConnectingToScanner() {
        return isConnectingToScanner;
    }

    // Connect Scanner
    // Sets up a communication session with the scanner specified by the scanner ID, pairing a Bluetooth scanner first if needed.
    // DCSSDK_RESULT_SUCCESS means the session has been established; any other result means the scanner is not connected.
    /**
     * connectToAvailableScanner
     * Establish communication session with a scanner
     * Synchronized on this; sleepFunctionalityWithWait and isAlreadyAvailable(BluetoothDevice)
     * share the same monitor. The wait() calls below release it while waiting. Returns
     * SCANNER_NOT_AVAILABLE for an unknown ID and SCANNER_ALREADY_ACTIVE for a scanner that is
     * already in session; ID lookup includes auxiliary scanners.
     */
    private synchronized DCSSDK_RESULT connectToAvailableScanner(int scannerID) {
        DCSSDK_RESULT result = connectToScanner(scannerID);
        // Cleared on every return, so later bond events are not taken for this attempt's pairing.
        setConnectingToScanner(false);
        return result;
    }

    private synchronized DCSSDK_RESULT connectToScanner(int scannerID) {

        // The method is synchronized, so API calls and reconnect listener threads never run two
        // connects at once.
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scannerID = " + scannerID);
        // Read by the bond-state receiver to decide whether a new bond belongs to this connection
        // attempt.
        setConnectingToScanner(true);
        // Wakes a pending StopDiscovery thread early, which then stops Bluetooth discovery before
        // this connection attempt proceeds.
        if (connMgr != null && (stopDiscoveryTask != null && connMgr.isDiscovering())) {
            synchronized (stopDiscoverySyncToken) {
                stopDiscoverySyncToken.notifyAll();
            }
        }
        boolean pairWaitTimeout = false;
        Scanner device = getDeviceByScannerID(scannerID);
        if (device == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
        if ((connMgr != null) && ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)) {
            if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
                // check it device pair state whether unpaired
                deviceIsPaired = connMgr.isDevicePaired(device);
                if (!deviceIsPaired) {
                    // pairBTDevice is called while holding pairWait, so the bond receiver's
                    // notifyAll (which needs the same monitor) cannot fire between starting the
                    // pairing and entering wait. The wait releases pairWait and ends on that
                    // notify or after 25000 ms, whichever comes first.
                    // Waits up to 25 seconds for the pairing. handleBondStateChange notifies pairWait
                    // when a BONDING to BONDED change arrives while isConnectingToScanner is true. The
                    // connect attempt fails when no pairing came.
                    synchronized (pairWait) {
                        pairBTDevice(device);
                        try {
                            /***************Wait for pairing********************/
                            pairWait.wait(25000);
                            setConnectingToScanner(false);
                        } catch (Exception e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (!deviceIsPaired) {
                        return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    }
                }
            }
        }
        // Checked only after any pairing wait, so an already-active classic scanner can still
        // spend up to 25 s here when the manager reports it unpaired.
        if (device.isActive()) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
        }
        if ((connMgr != null) && (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth Scanner");
            BluetoothScanner btScanner = (BluetoothScanner) device;
            // Any ConnectionListener that finishes its 6 s start delay while this connect runs
            // sees false and exits without retrying. The flag is set back to true right after
            // connect returns.
            flagStartConnectionListener = false;
            //disable auto reconnection of other devices except the current one
            // Resetting auto session reestablishment flag for other BT scanners
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() Before connecting Disable auto session reestablishment of other scanners");
            // Only the scanner being connected keeps automatic session reestablishment; every
            // other scanner in devicesList has it switched off first.
            // This is done before connecting so another scanner that drops during this connect
            // won't start its own reconnect listener.
            disableOthersAutoSessionReestablishment(scannerID);
            //connect to scanner
            boolean retval = connMgr.connect(btScanner);
            // Restored right after connect(), whatever it returned.
            flagStartConnectionListener = true;
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() connMgr.connect returns " + retval);
            // With connect() false, the loop below runs 1000 / 250 = 4 waits of 250 ms. Each wait
            // releases this object's monitor.
            int waitTimeMillis = 1000; // Total wait for 1 sec.
            int timeOut = 250; // Each wait for 250 milli sec.
            int noOfIterations = 0; // Indicates number of iterations for max wait time
            try {
                // Synchronizing the thread and waiting for 1 sec to get retval success
                while (!retval && noOfIterations < (waitTimeMillis / timeOut)) {
                    wait(timeOut);
                    noOfIterations++;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            if (retval) {
                //if connect successful
                // Makes any running ConnectionListener leave its retry loop after its current 5 s
                // sleep.
                flagStopConnectionListener = true;
                btScanner.getPacketSize();
                btScanner.setBTSupervisionTimeout();
                btScanner.updateAssetInfo();

                // Only models not starting with "PL3300" are sent host init. For those, SSI+
                // support is true exactly when sendHostInit() returns 1. A null model is treated
                // the same as a "PL3300" model.
                if ((btScanner.getScannerModel()) != null && (!btScanner.getScannerModel().startsWith("PL3300"))) {
                    // Cleared before probing. SSI+ is turned on only when sendHostInit returns
                    // exactly 1.
                    btScanner.setSsiPlusSupport(false);

                    if (1 == btScanner.sendHostInit()) {
                        btScanner.setSsiPlusSupport(true);
                    } else {
                        btScanner.setSsiPlusSupport(false);
                    }
                } else {
                    btScanner.setSsiPlusSupport(false);
                }

                // Active and ready are set before the 2-second pause and the session event, so the
                // delegate is told about a scanner already marked usable.
                btScanner.setActive(true);
                btScanner.setReady(true);
                setConnectingToScanner(false);
                // wait for the scanner to get ready
                sleepFunctionalityWithWait(device, 2000, 250);
                // Reported only after the readiness wait above, which allows up to 2000 / 250 = 8
                // waits of 250 ms. It returns at once here because ready was just set to true.
                btScanner.communicationSessionEstablished();
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        } else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a SNAPI Scanner. Name = " + device.getScannerName());
            device.setActive(true);
            device.setReady(true);
            // wait for the scanner to get ready
            sleepFunctionalityWithWait(device, 2000, 250);
            device.communicationSessionEstablished();
            setConnectingToScanner(false);
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else if ((connMgrBTLE != null) && (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE)) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth LE Scanner");
            BluetoothLEScanner btLEScanner = (BluetoothLEScanner) device;
            // For LE only the GATT connect is started here before success is returned. This path
            // does not set active or raise the session event; makeConnected(BluetoothLEScanner)
            // does those steps.
            boolean retval = connMgrBTLE.connectGATT(btLEScanner.hwDevice);
            if (retval) {
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        } else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a USB CDC Scanner");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "CDC ScannerName:" + device.getScannerName() + " SerialNumber: " + ((USBCDCScanner) device).getmHWDevice().getSerialNumber());
            else
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "CDC ScannerName: " + device.getScannerName() + " SerialNumber: " + device.getSerialNumber());
            USBCDCScanner usbCdcScanner = (USBCDCScanner) device;
            // The aux scanners enumerated here hang off this scanner's auxiliaryScanners map, not
            // devicesList, and are reachable by ID through getDeviceByScannerID.
            boolean retVal = usbCdcScanner.connect();

            if (retVal) {
                usbCdcScanner.getPacketSize();
                usbCdcScanner.updateAssetInfo();
                usbCdcScanner.enumerateAuxScanners(usbCdcScanner);
                usbCdcScanner.setupScannerForEvents();
                usbCdcScanner.setReady(true);
                if (1 == usbCdcScanner.sendHostInit()) {
                    usbCdcScanner.setSsiPlusSupport(true);
                } else {
                    usbCdcScanner.setSsiPlusSupport(false);
                }
                usbCdcScanner.setActive(true);
                usbCdcScanner.setReady(true);
                usbCdcScanner.communicationSessionEstablished();
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner Error occurred");
        return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    // is used to wait for the device to response or get ready within the given time period
    private synchronized void sleepFunctionalityWithWait(Scanner device, int totalWaitTimeMillis, int iterationWaitTimeMillis) {
        try {
            int noOfIterations = 0; // Indicates number of iterations for max wait time
            // Example: 2000 ms total with 250 ms steps gives at most 8 waits. The loop stops as
            // soon as isReady() is true. On interrupt it stops waiting and restores the interrupt
            // flag.
            while (!device.isReady() && noOfIterations < (totalWaitTimeMillis / iterationWaitTimeMillis)) {
                wait(iterationWaitTimeMillis);
                noOfIterations++;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Interrupted while device readying wait");
            Thread.currentThread().interrupt();
        }
    }

    // Get Device By Scanner ID
    // Searches the devicesList, including auxiliary scanners, for the Scanner device. Returns the Scanner object or Null if not found.
    /**
     * getDeviceByScannerID
     * return device from the scanner list by ID
     * Searches top-level scanners by ID, then each one's auxiliary tree. Returns null when nothing
     * matches.
     */
    private Scanner getDeviceByScannerID(int scannerID) {
        for (Scanner device : this.devicesList) {
            // Null entries are skipped. Returns null when no listed scanner has the ID.
            if (device == null) {
                continue;
            }
            if (device.getScannerID() == scannerID) {
                return device;
            }
            if (device.auxiliaryScanners != null) {
                // Reset before each search, because findAuxDeviceByID only writes the slot on a
                // match and never clears it. Without this, a stale aux scanner from an earlier
                // lookup could be returned.
                auxScanner = null;
                findAuxDeviceByID(device, scannerID);
                if (auxScanner != null) {
                    return auxScanner;
                }
            }
        }
        return null;
    }

    /**
     * A match is reported through auxScanner. The return value is true only for a match at this
     * level; the results of the recursive calls are not used.
     */
    private boolean findAuxDeviceByID(Scanner device, int scannerID) {

        if (device.auxiliaryScanners != null) {

            for (Scanner aux : device.auxiliaryScanners.values()) {
                if (aux != null) {
                    if (aux.getScannerID() == scannerID) {
                        auxScanner = aux;
                        return true;
                    }
                    // The recursive call's boolean is ignored. A match deeper in the tree is
                    // reported only through auxScanner, and the loop at this level keeps iterating
                    // after it.
                    findAuxDeviceByID(aux, scannerID);
                }
            }
        }
        return false;
    }

    // Assign Next Scanner ID
    // Assigns Scanner ID based heuristics: If the Bluetooth scanner is available in backup list then use that scanner ID;
    // otherwise use the next ID in series
    /**
     * Same backup lookup as the classic variant, but without taking lockBackupDeviceList and with
     * an exact name compare.
     */
    int assignNextScannerID(BluetoothLEScanner bluetoothScanner) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for BTLE scanner named " + bluetoothScanner.getScannerName());
        int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
        // Iterates a copy of the set, so the matched entry can be removed from backupDevicesList
        // inside the loop without a ConcurrentModificationException. Names are compared without
        // trimming.
        Scanner[] bkdl = new Scanner[this.backupDevicesList.size()];
        this.backupDevicesList.toArray(bkdl);
        for (Scanner backup : bkdl) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + backup.getScannerName() + " scanner name = " + bluetoothScanner.getScannerName());
            if (backup.getScannerName().equals(bluetoothScanner.getScannerName())) {
                currentScannerID = backup.getScannerID();
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
                this.backupDevicesList.remove(backup);
                break;
            }
        }
        if (currentScannerID == DCSSDK_SCANNER_ID_INVALID) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
            // Post-increment: the current counter value is returned and the next call gets one
            // more.
            currentScannerID = scannerID++;
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
        return currentScannerID;
    }

    // Assign Next Scanner ID
    // Assigns Scanner ID based heuristics: If the Bluetooth scanner is available in backup list then use that scanner ID;
    // otherwise use the next ID in series
    /**
     * assignNextScannerID BT
     * Scanner ID assignment algorithm.
     * Assign the same ID for BT if disconnected and reconnected again
     */
    int assignNextScannerID(BluetoothScanner bluetoothScanner) {
        // check backup list
        int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
        try {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for BT scanner named " + bluetoothScanner.getScannerName());
            if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                Scanner[] bkdl = new Scanner[backupDevicesList.size()];
                backupDevicesList.toArray(bkdl);
                for (Scanner backup : bkdl) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + backup.getScannerName() + " scanner name = " + bluetoothScanner.getScannerName());
                    // Bluetooth classic names are compared after trim(), so a trailing space in
                    // either name still reuses the backed-up ID. The BLE and USB variants compare
                    // names exactly.
                    // Matching is by scanner name only, so a different scanner with the same name inherits
                    // the stored ID.
                    if (backup.getScannerName().trim().equals(bluetoothScanner.getScannerName().trim())) {
                        currentScannerID = backup.getScannerID();
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
                        backupDevicesList.remove(backup);
                        break;
                    }
                }
                lockBackupDeviceList.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Bluetooth device list access got interrupted. Continue with new device ID");
        } catch (Exception e) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Error occurred while mapping scanner into previously connected scanner list. Continue with new device ID. Err = " + e.getMessage());
        }

        // Also reached when the backup lock is not obtained within 10 seconds; the scanner then
        // gets a fresh ID.
        if (currentScannerID == DCSSDK_SCANNER_ID_INVALID) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
            // The shared counter hands out IDs 1, 2, 3 and so on. The post-increment returns the
            // current value, so the first new scanner gets 1 and the counter moves to 2. Zero
            // stays reserved as "no ID", which is why callers test for it.
            currentScannerID = scannerID++;
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
        return currentScannerID;
    }

    // Assign Next Scanner ID
    // Assigns Scanner ID based heuristics: If the USB device is available in backup list then use that scanner ID;
    // otherwise use the next ID in series
    /**
     * assignNextScannerID USB
     * Scanner ID assignment algorithm.
     * Assign the same ID for USB if disconnected and reconnected again
     * Only SNAPI backups are considered, matched by scanner name.
     */
    int assignNextScannerID(USBScanner usbDevice) {
        // check backup list
        int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
        try {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for USB scanner named " + usbDevice.getInternalName());
            if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                Scanner[] bkdl = new Scanner[backupDevicesList.size()];
                backupDevicesList.toArray(bkdl);
                for (Scanner backup : bkdl) {
                    if (backup.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + ((USBScanner) backup).getScannerName() + " scanner name = " + usbDevice.getScannerName());
                        // There is no break: every SNAPI backup with the same scanner name is
                        // removed, and the ID of the last one visited wins. HashSet iteration
                        // order is unspecified.
                        // This compares getScannerName, while the live-list checks use getInternalName.
                        // usbDeviceAppeared sets both to the device name.
                        if (((USBScanner) backup).getScannerName().equals(usbDevice.getScannerName())) {
                            currentScannerID = backup.getScannerID();
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
                            backupDevicesList.remove(backup);
                        }
                    }
                }
                lockBackupDeviceList.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "USB device list access got interrupted. Continue with new device ID");
        } catch (Exception e) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Error occurred while mapping scanner into previously connected scanner list, Continue with new device ID. Err = " + e.getMessage());
        }
        // no device name found in backup device list hence assign a new sequence number
        // This is the same counter as the Bluetooth overload, so USB and Bluetooth scanners
        // draw from one ID sequence and new IDs never repeat while the counter has not
        // wrapped.
        if (currentScannerID == DCSSDK_SCANNER_ID_INVALID) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
            currentScannerID = scannerID++;
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
        return currentScannerID;
    }

    // used to assign ID for the USB_CDC devices
    int assignNextScannerID(USBCDCScanner usbCdcDevice) {
        // Only USB CDC backups are considered, matched by scanner name; every match is removed and
        // the last one visited supplies the ID.
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for USB scanner named " + usbCdcDevice.getInternalName());
        int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
        try {
            if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                Scanner[] bkDl = new Scanner[backupDevicesList.size()];
                backupDevicesList.toArray(bkDl);
                for (Scanner backup : bkDl) {
                    if (backup.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + ((USBCDCScanner) backup).getScannerName() + " scanner name = " + usbCdcDevice.getScannerName());
                        if (((USBCDCScanner) backup).getScannerName().equals(usbCdcDevice.getScannerName())) {
                            currentScannerID = backup.getScannerID();
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
                            backupDevicesList.remove(backup);
                        }
                    }
                }
                lockBackupDeviceList.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        if (currentScannerID == DCSSDK_SCANNER_ID_INVALID) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
            currentScannerID = scannerID++;
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
        return currentScannerID;
    }


    // Set A Delegate
    // Sets the delegate for SDK. Delegate methods responses to the SDK events as provided by IDcsSdkApiDelegate interface. Delegate
    // must implement this interface. Return status of this function as DCSSDK_RESULT_SUCCESS indicates that delegate has been set successfully
    /**
     * dcssdkSetDelegate
     * Assign a delegate from upper layer to communicate with SDK
     */
    @Override
    public DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetDelegate() called...");
        // Applied to every scanner currently in devicesList; scanners added later pick up the
        // delegate when they are added. Auxiliary scanners are not visited here.
        this.sdkDelegate = delegate;
        for (Scanner scanner : devicesList) {
            scanner.setDelegate(this.sdkDelegate);
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Always returns true.
     */
    public boolean unregisterSDKEvents() {
        int notifications_mask = DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value |
                DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value |
                DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value |
                DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value |
                DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;
        // Events are unsubscribed first so the discovery pass triggered by disabling detection
        // below raises no appearance notifications. The delegate is cleared last.
        dcssdkUnsubsribeForEvents(notifications_mask);
        // Any change of the detection flag, including turning it off, runs one discovery pass with
        // notifications.
        dcssdkEnableAvailableScannersDetection(false);
        dcssdkSetOperationalMode(DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
        dcssdkSetDelegate(null);
        return true;
    }

    private boolean unregisterConnectionManagers() {
        boolean flagConnMgr = false;
        boolean flagConnMgrBTLE = false;
        boolean flagConnMgrUSB = false;

        // Makes any running ConnectionListener stop after its current sleep, and keeps a listener
        // that has not started its loop from starting it.
        if (flagStartConnectionListener) {
            flagStopConnectionListener = true;
            flagStartConnectionListener = false;
        }

        // The static flag makes sure unregisterReceiver runs only while it is set; Android throws
        // IllegalArgumentException when a receiver that is not registered is unregistered.
        if (mPnPReceiverRegistered) {
            context.unregisterReceiver(mPnPReceiver);
            mPnPReceiverRegistered = false;
        }
        if (connMgr != null) {
            flagConnMgr = connMgr.stopAll();
            connMgr = null;
        }
        if (connMgrBTLE != null) {
            flagConnMgrBTLE = connMgrBTLE.stopAll();
            connMgrBTLE = null;
        }
        if (connMgrUSB != null) {
            flagConnMgrUSB = connMgrUSB.stopAll();
            connMgrUSB = null;
        }

        // clear devicesList
        lockDeviceList.lock();
        // Blocking lock(), unlike the 10 s tryLock used elsewhere. Close waits for any holder of
        // the list lock.
        try {
            devicesList.clear();
        } finally {
            lockDeviceList.unlock();
        }

        // clear backupDevicesList
        lockBackupDeviceList.lock();
        try {
            backupDevicesList.clear();
        } finally {
            lockBackupDeviceList.unlock();
        }

        // True if any connection manager's stopAll() reported true. If no manager was ever
        // created, all three flags are false and dcssdkClose returns FAILURE.
        return (flagConnMgr || flagConnMgrBTLE || flagConnMgrUSB);
    }

    // Close
    // This method clean up necessary resources. Should be called before exiting from client application.
    @Override
    public DCSSDK_RESULT dcssdkClose() {
        // Events and operational mode are torn down before the managers are nulled, because
        // dcssdkSetOperationalMode(DISABLED) calls stop() on connMgr and connMgrBTLE.
        boolean flagSDKEvents = unregisterSDKEvents();
        boolean flagConnManagers = unregisterConnectionManagers();
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "SDKHandler closed");
        Intent i = new Intent(BT_SCANNER_SERVICE_START);
        context.sendBroadcast(i);
        boolean flagLifeCycle = unregisterLifecycleObserver();
        // unregisterSDKEvents and unregisterLifecycleObserver always return true, so the result
        // depends only on unregisterConnectionManagers.
        if ((flagSDKEvents) && (flagLifeCycle)) {
            return ((flagConnManagers) ? DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS : DCSSDK_RESULT.DCSSDK_RESULT_FAILURE);
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    /**
     * dcssdkClose
     * Unregister BroadCastReceiver.
     * Runs the full dcssdkClose() teardown, which also clears the delegate; the argument is not used.
     */
    @Override
    public DCSSDK_RESULT dcssdkClose(IDcsSdkApiDelegate delegate) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkRemoveDelegate() called");
        return dcssdkClose();
    }

    public boolean unregisterLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        return true;
    }

    // Get SDK Version
    // Returns the version of SDK as a string.
    /**
     * dcssdkGetVersion
     * Return version of SDK in string format
     */
    @Override
    public String dcssdkGetVersion() {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetVersion() called");
        return context.getResources().getString(R.string.app_version); //returning version from string.xml
    }

    /**
     * Builds a pairing barcode for the given protocol and Bluetooth MAC address.
     * Except for the legacy protocol, the default option selects whether factory defaults are set or restored.
     *
     * @param bluetoothProtocol        Protocol to encode, selected from the DCSSDK_BT_PROTOCOL enum.
     * @param defaultOption            Factory defaults option; ignored for LEGACY_B.
     * @param bluetoothMAC             Bluetooth MAC address to encode.
     *
     * @return view of the generated barcode.
     */
    @Override
    public BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bluetoothProtocol, DCSSDK_BT_SCANNER_CONFIG defaultOption, String bluetoothMAC) {
        // Layout: char 0x03, then for every protocol except LEGACY_B "P" plus "DF" or "DR", then
        // the protocol code, then the MAC without colons. For example, SSI_BT_LE,
        // RESTORE_FACTORY_DEFAULTS and "AA:BB:CC:11:22:33" give 0x03 followed by
        // "PDRH17AAABBCC112233".
        StringBuilder data2encode = new StringBuilder();
        data2encode.append((char) 3); // begin char
        if (bluetoothProtocol == DCSSDK_BT_PROTOCOL.LEGACY_B) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() Legacy protocol. Default options will ignore");
        } else {
            // For STC protocols
            // Add P character
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() STC protocol. Add P and Default option " + defaultOption);
            data2encode.append("P");
            // For non-legacy protocols defaultOption must be non-null, because switching on a null
            // enum throws NullPointerException. Option values other than the two below append
            // nothing.
            switch (defaultOption) {
                case SET_FACTORY_DEFAULTS:
                    data2encode.append("DF");  // set default option;
                    break;
                case RESTORE_FACTORY_DEFAULTS:
                    data2encode.append("DR");  // restore default option;
                    break;
            }
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() Selected protocol is  " + bluetoothProtocol);
        switch (bluetoothProtocol) {
            case SSI_BT_CRADLE_HOST:
                data2encode.append("H16A");
                break;
            case SSI_BT_SSI_SLAVE:
                data2encode.append("H0DA");
                break;
            case SSI_BT_LE:
                data2encode.append("H17A");
                break;
            case SSI_BT_MFI:
                data2encode.append("H13A");
                break;
            case CRD_BT:
                data2encode.append("H0CA");
                break;
            case CRD_BT_LE:
                data2encode.append("H15A");
                break;
            case HID_BT:
                data2encode.append("H11A");
                break;
            case HID_BT_LE:
                data2encode.append("H14A");
                break;
            case SPP_BT_MASTER:
                data2encode.append("H0EA");
                break;
            case SPP_BT_SLAVE:
                data2encode.append("H0FA");
                break;
            case LEGACY_B:
                data2encode.append("B");
                break;
        }
        // Append bluetooth MAC address
        // bluetoothMAC must not be null. Only colons are stripped, so hyphens in an address stay
        // in the data.
        data2encode.append(bluetoothMAC.replace(":", ""));
        GenerateBarcode128B barcode = new GenerateBarcode128B(data2encode.toString());
        return new BarCodeView(context, barcode);
    }

    /**
     * Builds a pairing barcode using the stored Bluetooth MAC address, or for SSI_BT_LE the generated unique ID.
     *
     * @param bluetoothProtocol        Protocol to encode, selected from the DCSSDK_BT_PROTOCOL enum.
     * @param defaultOption            Factory defaults option; ignored for LEGACY_B.
     *
     * @return view of the generated barcode, or null when no Bluetooth MAC address is set.
     */
    @Override
    public BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bluetoothProtocol, DCSSDK_BT_SCANNER_CONFIG defaultOption) {
        // BLE pairing uses the generated, persisted ID in place of a MAC and pushes it to the BLE
        // manager. All other protocols need btMacAddress.
        if (DCSSDK_BT_PROTOCOL.SSI_BT_LE == bluetoothProtocol) {
            uniqueId = generateUniqueId();

            if (null == uniqueId || uniqueId.equals(""))
                return null;

            if (connMgrBTLE != null)
                connMgrBTLE.setBtAddress(uniqueId);

            return dcssdkGetPairingBarcode(bluetoothProtocol, defaultOption, uniqueId);
        }
        else if (null != btMacAddress && !btMacAddress.equals("")) {
            // btMacAddress is null on API level S and above until dcssdkSetBTAddress is called,
            // and "" after dcssdkClearBTAddress; in both cases no barcode is returned.
            return dcssdkGetPairingBarcode(bluetoothProtocol, defaultOption, btMacAddress);
        } else {
            return null;
        }
    }

    /**
     * Creates and stores a 12-hex-digit ID in MAC form once, then returns the stored value on
     * later calls.
     */
    private String generateUniqueId() {
        String formattedId = null;
        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // "0" marks that no ID has been stored yet.
        uniqueIdSaved = sharedPreferences.getString(UNIQUE_ID, "0");
        if (uniqueIdSaved.equals("0")) {
            String uniqueId = UUID.randomUUID().toString();
            if (uniqueId != null && uniqueId.length() >= BLUETOOTH_MAC_ADDRESS_CHARACTER_COUNT) {
                // A UUID string is 36 characters and its last 12 are hex digits. Example:
                // "...-426614174000" gives "426614174000", and the regex adds ':' after every pair
                // except the last, giving "42:66:14:17:40:00".
                formattedId = uniqueId.substring(uniqueId.length() - BLUETOOTH_MAC_ADDRESS_CHARACTER_COUNT);
                String uniqueIdToSave = formattedId.toUpperCase()
                        .replaceAll(MAC_ADDRESS_FORMATTING_REGULAR_EXPRESSION, REPLACEMENT_DELIMITER);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(UNIQUE_ID, uniqueIdToSave);
                editor.apply();
                return uniqueIdToSave;
            }
        }
        return uniqueIdSaved;
    }

    /**
     * Sets the Bluetooth MAC address used for pairing barcodes and by the Bluetooth LE manager.
     * @param bluetoothMAC Bluetooth MAC address to use.
     * @return DCSSDK_RESULT_SUCCESS, or DCSSDK_RESULT_INVALID_PARAMS for an invalid address
     */
    @Override
    public DCSSDK_RESULT dcssdkSetBTAddress(String bluetoothMAC) {
        // bluetoothMAC must be non-null; surrounding whitespace is trimmed before validation.
        bluetoothMAC = bluetoothMAC.trim();
        // checkBluetoothAddress accepts only upper-case hex in "XX:XX:XX:XX:XX:XX" form, so the
        // value is upper-cased for the check. The stored address keeps the caller's case.
        if (BluetoothAdapter.checkBluetoothAddress(bluetoothMAC.toUpperCase())) {
            btMacAddress = bluetoothMAC;
            if (connMgrBTLE != null) {
                connMgrBTLE.setBtAddress(btMacAddress);
            }
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else {
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
    }

    /**
     * This method clears Bluetooth MAC address of scanner set using dcssdkSetBTAddress()
     */
    @Override
    public DCSSDK_RESULT dcssdkClearBTAddress() {
        // An empty address makes the non-BLE pairing barcode return null.
        btMacAddress = "";
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Builds the barcode that switches USB scanners to SNAPI with imaging.
     * @return view of the generated barcode.
     */
    @Override
    public BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode() {
        // Fixed payload with the same char 0x03 prefix as the pairing barcodes.
        String data2encode = (char) 3 + "SXUAH20009";
        GenerateBarcode128B barcode = new GenerateBarcode128B(data2encode);
        return new BarCodeView(context, barcode);
    }

    // Start Scan For Topologic Changes
    // Refreshes every known scanner.
    @Override
    public DCSSDK_RESULT dcssdkStartScanForTopologyChanges() {
        for (Scanner device : devicesList) {
            device.refresh();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // Set Operational Mode
    // Adds a device type to operate with, as provided by enum DCSSDK_MODE; DCSSDK_OPMODE_DISABLED clears all modes
    // and stops the Bluetooth managers.
    /**
     * dcssdkSetOperationalMode
     * Set an operational mode (BT normal or SNAPI)
     */
    @Override
    public DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDK_MODE operationalMode) {
        // DISABLED clears every mode bit and stops the classic and BLE managers. The USB manager
        // is left running. This comparison comes before the null check, and comparing null to an
        // enum constant is simply false.
        if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_DISABLED) {
            this.operationalModesMask = 0;
            if (connMgr != null)
                connMgr.stop();
            if (connMgrBTLE != null)
                connMgrBTLE.stop();
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else if (operationalMode == null) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is NULL. Returning DCSSDK_RESULT_INVALID_PARAMS");
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }

        // Modes accumulate as bits; only DCSSDK_OPMODE_DISABLED clears the mask. The bit is set
        // before the mode-specific checks, so the FAILURE and INVALID_PARAMS returns below leave
        // it set.
        // keep operational mode
        this.operationalModesMask |= operationalMode.value;

        if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL) {
            // if operational mode is DCSSDK_OPMODE_BT_NORMAL
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_NORMAL ");
            if (connMgr == null) {
                connMgr = new BluetoothManager(context);
            }
            connMgr.setNotifier(this);
            // The classic manager is started only when getState() is 0; otherwise the existing
            // manager keeps its configuration.
            if (connMgr.getState() == 0) {
                connMgr.start();
                connMgr.configureDeviceDetection(availableScannerDetection); // to configure device detection
                connMgr.setEnabled(true);
            }
            if (availableScannerDetection) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Perform discovering according to [Auto Detection] option");
                discoverAvailableScannersWithNotification(true);
                boolean scannerConnected = false;
                for (Scanner device : devicesList) {
                    if (device.isActive()) {
                        scannerConnected = true;
                        break;
                    }
                }
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
            }
        } else if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI) {
            // if operational mode is DCSSDK_OPMODE_SNAPI
            // discover newly USB scanners
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_SNAPI ");
            if (connMgrUSB != null)
                connMgrUSB.setNotifier(this);
            if (availableScannerDetection) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is true ");
                discoverAvailableScannersWithNotification(true);
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
            }
        } else if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_USB_CDC ");
            if (connMgrUSB != null)
                connMgrUSB.setNotifier(this);
            if (availableScannerDetection) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is true ");
                discoverAvailableScannersWithNotification(true);
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
            }
        } else if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_BT_LE) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_LE ");
            // Requires the platform feature FEATURE_BLUETOOTH_LE; without it the mode returns
            // FAILURE and no BLE manager is created.
            if (isBTLESupported()) {
                if (connMgrBTLE == null) {
                    connMgrBTLE = new BluetoothLEManager(context);
                }
                connMgrBTLE.setNotifier(this);
                // The unique ID of a BLE pairing barcode made before, else the address set with dcssdkSetBTAddress.
                // May pass null when no address is known.
                connMgrBTLE.setBtAddress(null != uniqueId ? uniqueId : btMacAddress);
                connMgrBTLE.launch(this.getiDcsScannerEventsOnReLaunch(),this.getiDcsBeaconEvents());
            } else {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is not DCSSDK_OPMODE_SNAPI or DCSSDK_OPMODE_BT_NORMAL ");
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }

        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // method to check whether BTLE is supported or not
    private boolean isBTLESupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Subscribe For Events
    // Start receiving notifications regarding SDK events as provided by IDcsSdkApiDelegate. Client application provides the set of
    // events using event mask to start these notifications.
    // Value of event mask could be any one of the preset values as defined in enum DCSSDK_EVENT.
    /**
     * dcssdkSubsribeForEvents
     * Sets notification events bitmap according to DCSSDKDefs.DCSSDK_EVENT
     * SDK will send notifications to the set delegate
     */
    @Override
    public DCSSDK_RESULT dcssdkSubsribeForEvents(int sdkEventsMask) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSubsribeForEvents() called");
        // Bits are OR-ed in and pushed to every scanner in devicesList; scanners added later copy
        // the mask when added.
        // Bits only accumulate. For example, 0b0100 subscribing 0b0001 gives 0b0101.
        this.notificationEventsMask |= sdkEventsMask;
        //update existing scanners with new notification eventsMask
        for (Scanner scanner : devicesList) {
            scanner.setNotificationEventsMask(this.notificationEventsMask);
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // Unsubscribe From Events
    // Stops notifications regarding SDK events as provided by IDcsSdkApiDelegate. Client application provides the set of events
    // using event mask to stop these notifications. Client application can start receiving notifications again by subscribing for
    // these events using dcssdkSubsribeForEvents.
    /**
     * dcssdkUnsubsribeForEvents
     * Clear notification events bitmap according to DCSSDKDefs.DCSSDK_EVENT
     * SDK will not send cleared notifications
     */
    @Override
    public DCSSDK_RESULT dcssdkUnsubsribeForEvents(int sdkEventsMask) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkUnsubsribeForEvents() called");
        // Clears only the given bits: a mask of 5 with 4 unsubscribed leaves 1.
        // Example: mask 0b0111 unsubscribing 0b0010 gives 0b0101. New scanners take the current
        // mask when they are added.
        this.notificationEventsMask &= (~sdkEventsMask);
        //update existing scanners with new notification eventsMask
        for (Scanner scanner : devicesList) {
            scanner.setNotificationEventsMask(this.notificationEventsMask);
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // Get Available Scanners List
    // Discovers scanners and adds every known scanner that is not active to the list passed in.
    /**
     * dcssdkGetAvailableScannersList
     * Discover and return updated list of available scanners
     */
    @Override
    public DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> availableScannersList) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");
        // A null list returns before any discovery runs.
        if (availableScannersList == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
        // Refreshes pairedDevices and the USB lists without raising appearance events. Entries are
        // appended to the caller's list, which is not cleared.
        // Discovery runs first without appearance events, then only inactive scanners are listed.
        // The entries are the Scanner objects themselves (a cast, not a copy), so later state
        // changes show through.
        discoverAvailableScannersWithNotification(false);
        for (Scanner scanner : devicesList) {
            // A BLE scanner (seen by the BLE scan, never paired) is listed only with the BT_LE bit set.
            // With the SNAPI or USB CDC bit set, every other inactive scanner is listed, Bluetooth classic ones
            // included. Otherwise one is listed only if its HW serial number matches a paired device and its
            // name passes isZebraBluetoothDevice.
            if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
                if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_LE.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_LE.value) {
                    addScannerToList(scanner, availableScannersList);
                }
            } else if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
                addScannerToList(scanner, availableScannersList);
            } else if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) == DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) {
                addScannerToList(scanner, availableScannersList);
            } else {
                for (BluetoothScanner bluetoothScanner : pairedDevices) {
                    if (scanner.getScannerHWSerialNumber().equals(bluetoothScanner.getScannerHWSerialNumber())) {
                        if (isZebraBluetoothDevice(scanner.getScannerName())) // used scanner name method to check bluetooth zebra devices
                            addScannerToList(scanner, availableScannersList);
                    }
                }
            }
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public List<DCSScannerInfo> dcssdkGetAvailableScannersList() {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");
        List<DCSScannerInfo> availableScannersList = new ArrayList<DCSScannerInfo>();

        discoverAvailableScannersWithNotification(false);
        for (Scanner scanner : devicesList) {
            if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
                if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_LE.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_LE.value) {
                    addScannerToList(scanner, availableScannersList);
                }
            } else if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
                addScannerToList(scanner, availableScannersList);
            } else if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) == DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) {
                addScannerToList(scanner, availableScannersList);
            } else {
                for (BluetoothScanner bluetoothScanner : pairedDevices) {
                    if (scanner.getScannerHWSerialNumber().equals(bluetoothScanner.getScannerHWSerialNumber())) {
                        if (isZebraBluetoothDevice(scanner.getScannerName())) // used scanner name method to check bluetooth zebra devices
                            addScannerToList(scanner, availableScannersList);
                    }
                }
            }
        }
        return availableScannersList;
    }

    /**
     * Only inactive scanners are offered as available; active ones are skipped.
     */
    void addScannerToList(Scanner scanner, List<DCSScannerInfo> availableScannersList) {
        // Only inactive scanners are appended. The caller's list is not cleared, so
        // reusing the same list across calls adds duplicates.
        if (!scanner.isActive()) {
            // The list receives the live Scanner object itself, not a copy, so later state changes
            // are visible through the returned entries.
            DCSScannerInfo scannerInfo = scanner;
            copyScanner(scannerInfo, scanner);
            availableScannersList.add(scannerInfo);
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the availableScannersList");
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is not active");
        }
    }

    //for sub scanners
    /**
     * Gives each level its own new HashMap of auxiliary scanners. The map values are the same aux
     * objects, not copies.
     */
    void copyScanner(DCSScannerInfo dcsScannerInfo, Scanner scanner) {
        if (scanner.auxiliaryScanners != null) {
            dcsScannerInfo.auxiliaryScanners = new HashMap<>(scanner.auxiliaryScanners);
            for (Scanner auxScanner : scanner.auxiliaryScanners.values()) {
                DCSScannerInfo auxDCSScanner = auxScanner;
                copyScanner(auxDCSScanner, auxScanner);
            }
        }
    }

    // Start Scanning Devices
    // Starts discovery of Bluetooth devices. The discovered devices are returned via the registered
    // dcssdkEventScannerAppeared delegate method if the SDK operates in DCSSDK_OPMODE_BT_NORMAL operation mode.
    @Override
    public DCSSDK_RESULT dcssdkStartScanForAvailableDevices() {
        // Enables ACTION_FOUND and bond-state handling in mPnPReceiver for the whole process.
        sessionPairedDevicesOnly = false;
        // A scan already in progress is ended first: a pending StopDiscovery thread is woken so it
        // stops discovery, otherwise discovery is stopped directly.
        if ((connMgr != null) && connMgr.isDiscovering()) {
            if (stopDiscoveryTask != null) {
                synchronized (stopDiscoverySyncToken) {
                    stopDiscoverySyncToken.notifyAll();
                }
            } else {
                connMgr.stopDeviceDiscovery();
            }
        }

        if ((connMgr != null) && ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)) {
            if (stopDiscoveryTask != null) {
                stopDiscoveryTask = null;
            }
            // Each scan gets a new StopDiscovery thread sharing the same sync token. Discovery
            // therefore lasts at most 10 seconds unless it is stopped earlier.
            stopDiscoveryTask = new StopDiscovery(stopDiscoverySyncToken);
            connMgr.startDeviceDiscovery();
            stopDiscoveryTask.start();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // Stop Scanning Devices
    // Stops discovery of Bluetooth devices. Returns failure if the Bluetooth manager has not been created.
    @Override
    public DCSSDK_RESULT dcssdkStopScanningDevices() {
        if ((connMgr != null)) {
            connMgr.stopDeviceDiscovery();
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
    }

    // Get Active Scanners List
    // Adds every scanner currently active for the client application to the list passed in.
    /**
     * dcssdkGetActiveScannersList
     * Return list of active scanners
     */
    @Override
    public DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> activeScannersList) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");
        if (activeScannersList == null) {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_ERROR, TAG, "dcssdkGetActiveScannersList() returning. activeScannersList is null.");
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
        // Appends to the caller's list without clearing it. Only top-level scanners in devicesList
        // are visited, so auxiliary scanners are not listed.
        for (Scanner scanner : devicesList) {
            if (scanner.isActive()) {
                activeScannersList.add(scanner);
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the activeScannersList");
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is NOT active");
            }
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() returning DCSSDK_RESULT_SUCCESS");
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public List<DCSScannerInfo> dcssdkGetActiveScannersList() {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");
        List<DCSScannerInfo> activeScannersList = new ArrayList<DCSScannerInfo>();

        for (Scanner scanner : devicesList) {
            if (scanner.isActive()) {
                activeScannersList.add(scanner);
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the activeScannersList");
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is NOT active");
            }
        }
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() returning DCSSDK_RESULT_SUCCESS");
        return activeScannersList;
    }


    // Establish Communication Session
    // Stops any running Bluetooth discovery and sets up a communication session with the scanner specified by the scanner ID.
    // This call blocks until the session is established or fails.
    /**
     * dcssdkEstablishCommunicationSession
     * Establish communication session with available scanner
     */
    @Override
    public DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEstablishCommunicationSession() called");
        // Discovery is stopped before connecting.
        if ((connMgr != null) && connMgr.isDiscovering()) {
            this.connMgr.stopDeviceDiscovery();
        }
        return connectToAvailableScanner(scannerID);
    }

    // Terminate Communication Session
    // Terminates the communication session with the scanner specified by the scanner ID.
    /**
     * dcssdkTerminateCommunicationSession
     * Terminate communication session with active scanner
     */
    @Override
    public DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkTerminateCommunicationSession() called");
        return disconnectScanner(scannerID);
    }

    // Enable Available Scanners Detection
    // Turns detection of available scanners on or off and runs a discovery with notifications when the setting changes.
    /**
     * dcssdkEnableAvailableScannersDetection
     * If set, SDK will send notification about available scanner appearance and disappearance
     *
     * @param enable "True" enables Automatic Detection. <p>
     *               "False" disables Automatic Detection, by default
     */
    @Override
    public DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() called");
        if (this.availableScannerDetection != enable) {
            this.availableScannerDetection = enable;
            // Discovery runs with notifications on any change, including a switch to disabled;
            // discovery itself does not read the new value.
            discoverAvailableScannersWithNotification(true);
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() No change in availableScannerDetection");
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkEnableBluetoothClassicFiltration(boolean enable) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableBluetoothClassicFiltration() called");
        bluetoothClassicFiltration = dcssdkGetClassicFiltrationStatus();
        if (bluetoothClassicFiltration != enable) {
            bluetoothClassicFiltration = enable;
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so isZebraBluetoothDevice sees the new value immediately.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(CLASSIC_FILTER_ENABLED, bluetoothClassicFiltration);
            editor.apply();
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableBluetoothClassicFiltration() No change in bluetoothClassicFiltration");
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkAddCustomFriendlyName(String friendlyName) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkAddCustomFriendlyName() called");
        if (null != friendlyName) {
            return addToCustomFriendlyNameList(friendlyName);
        } else {
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
    }

    @Override
    public boolean dcssdkGetClassicFiltrationStatus() {
        // Persisted value, default false; this also refreshes the cached field.
        bluetoothClassicFiltration = sharedPreferences.getBoolean(CLASSIC_FILTER_ENABLED, false);
        return bluetoothClassicFiltration;
    }

    @Override
    public DCSSDK_RESULT dcssdkSetCommunicationProtocol(DCSSDK_BT_PROTOCOL protocol) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetCommunicationProtocol() called");
        if (protocol != null) {
            communicationProtocol = protocol;
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else {
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
    }

    @Override
    public DCSSDK_RESULT dcssdkEnableBluetoothScannersDiscovery(boolean enable) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableBluetoothScannersDiscovery() called");
        if (connMgr != null) {
            // enableSTC is static, so this toggle is shared across instances. Calls with an
            // unchanged value, or with no classic manager, do nothing.
            if (enableSTC != enable) {
                enableSTC = enable;
                if (enable) {
                    connMgr.manualStart();
                } else {
                    connMgr.stopBluetoothDiscovery();
                }
            }
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkSetSTCEnabledState(boolean enable) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetSTCEnabledState() called");
        if (connMgr != null) {
            if (enableSTC != enable) {
                // Any change restarts the classic manager; an unchanged value does nothing.
                enableSTC = enable;
                connMgr.start();
            }
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // executes when the app comes to the foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onForeground() {
        // Re-enables Bluetooth scanner discovery whenever the app returns to the foreground and
        // the classic manager exists.
        if (connMgr != null) {
            dcssdkEnableBluetoothScannersDiscovery(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onBackground() {
        // Discovery is turned off in the background only while the classic manager has a connected
        // scanner.
        if ((connMgr != null) && (connMgr.connectedScanner != null)) {
            dcssdkEnableBluetoothScannersDiscovery(false);
        }
    }

    // Enable Automatic Communication Session Establishment
    // Sets whether the SDK tries to re-establish the communication session with the given Bluetooth scanner automatically.
    // Enabling it for one scanner disables it for all others.
    /**
     * dcssdkEnableAutomaticSessionReestablishment
     * If set, SDK will try automatically to reestablish communication session if communication has been lost.
     * Works for BT devices only
     */
    @Override
    public DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int fromScannerID) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAutomaticSessionReestablishment() called");
        Scanner scanner = getDeviceByScannerID(fromScannerID);
        if (scanner != null) {
            // Allowed for classic scanners with connection direction 0 and for every BLE scanner;
            // other types return FAILURE.
            if (((scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) && (0 == (((BluetoothScanner) scanner).getConnectionDirection())))
                    || (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE))
            {
                scanner.setAutoCommunicationSessionReestablishment(enable);
                // Enabling for one scanner disables it for all others; disabling touches only this
                // one.
                if (enable)
                    disableOthersAutoSessionReestablishment(fromScannerID);
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            } else
                return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        } else
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    private void disableOthersAutoSessionReestablishment(int fromScannerID) {
        // Only the given scanner is skipped. Every other scanner loses automatic reestablishment,
        // so enabling it for one leaves it on for at most that one.
        for (Scanner device : devicesList) {
            if (null != device) {
                if (device.getScannerID() != fromScannerID) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "disableOthersAutoSessionReestablishment() set auto reconnection of " + device.getScannerName() + " to false");
                    device.setAutoCommunicationSessionReestablishment(false);
                }
            }
        }
    }


    // Execute Command OpCode in XML For Scanner
    // This overloaded method allows client application to send some manipulative command to be performed on the scanner specified by
    // the scanner ID.
    // opCode specifies the command opcode as defined by SDK to be executed. This parameter could be any command value defined
    // by DCSSDK_COMMAND_OPCODE.
    // inXML is a valid XML string configured for the command opcode as specified by the previous parameter.
    // outXML receives the response from the scanner.
    @Override
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID) {
        Scanner dev = getDeviceByScannerID(scannerID);
        if (dev != null) {
            // The scanner is looked up before the parameters are checked, so an unknown ID reports
            // SCANNER_NOT_AVAILABLE even when the parameters are null.
            if (opCode == null || inXML == null || outXML == null) {
                return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
            return dev.executeCommand(opCode, inXML, outXML, true, false);
        } else {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
    }

    // Execute Command OpCode in XML For Scanner
    // This method allows client application to send some manipulative command to be performed on the scanner whose ID is
    // given in the XML string
    // opCode specifies the command opcode as defined by SDK to be executed. This parameter could be any command value defined
    // by DCSSDK_COMMAND_OPCODE.
    // inXML is a valid XML string configured for the command opcode as specified by the previous parameter.
    // outXML receives the response from the scanner.
    @Override
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML) {
        // The scanner ID is read from inXML with ParamHelper.getScannerIDFromXML.
        return dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXML, outXML, ParamHelper.getScannerIDFromXML(inXML));
    }

    // Execute Command OpCode in XML For Scanner
    // This method allows client application to send some manipulative command to be performed on the scanner whose ID is
    // given in the XML string
    // opCode specifies the command opcode as defined by SDK to be executed. This parameter could be any command value defined
    // by DCSSDK_COMMAND_OPCODE.
    // inXML is a valid XML string configured for the command opcode as specified by the previous parameter.
    // Returns the response from the scanner.
    @Override
    public String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE opCode, String inXML) {
        StringBuilder outXML = new StringBuilder();
        // The result code is dropped. On failure the caller gets whatever outXML holds, which
        // is an empty string unless the command wrote to it.
        dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXML, outXML, ParamHelper.getScannerIDFromXML(inXML));
        return outXML.toString();
    }

    @Override
    public DCSSDK_RESULT dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID) {
        Scanner dev = getDeviceByScannerID(scannerID);
        if (dev != null) {
            if (opCode == null || inXML == null || outXML == null) {
                return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
            // Same as the XML variant except the last executeCommand argument is true.
            return dev.executeCommand(opCode, inXML, outXML, true, true);
        } else {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
    }

    /**
     * Runs on the main thread, since it is registered without a Handler. ACTION_FOUND and
     * bond-state events are ignored until a scan has been started (see sessionPairedDevicesOnly).
     * Dispatches PnP broadcasts. Every handler except the bond handler checks its own operational
     * mode bit first.
     */
    private final BroadcastReceiver mPnPReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:

                        if(!sessionPairedDevicesOnly)
                            handleScannerFound(intent);

                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                        handleScannerDisconnected(intent);

                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:

                        handleBTAdapterStateChange(intent);

                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                        if(!sessionPairedDevicesOnly)
                            handleBondStateChange(intent);

                        break;
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:

                        handleUSBDeviceAttach(intent);

                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:

                        handleUSBDeviceDetach(intent);
                        break;
                }
            }
        }
    };

    private void handleUSBDeviceDetach(Intent intent) {
        // Detach is handled in either SNAPI or USB CDC mode; findAndRemoveUSB matches by internal
        // device name.
        if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_DETACHED received for " + device.getDeviceName());
                // Detach matches by device name, which is stored as the USB scanner's
                // internal name.
                SDKHandler.this.findAndRemoveUSB(device, true);
            }
        } else if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) == DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_DETACHED received for " + device.getDeviceName());
                SDKHandler.this.findAndRemoveUSB(device, true);
            }
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
        }
    }

    private void handleUSBDeviceAttach(Intent intent) {
        // Each branch below is handled only when its own mode bit (SNAPI or USB CDC) is set. Only
        // vendor ID 1504 devices with product ID 6400 or 5889 are handled.
        if ((connMgrUSB != null) && (operationalModesMask & (DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value | DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value)) != 0) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_ATTACHED received for " + device.getDeviceName() + " vendorID is " + device.getVendorId() + " productID is " + device.getProductId());
                if ((device.getVendorId() == 1504) && (device.getProductId() == 6400) && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "mPnPReceiver Matching device found");

                    // SNAPI scanner attached. After a 1-second
                    // pause the whole attached list is rescanned, not just this device.
                    Set<USBScanner> discovered_usb_devs = new HashSet<USBScanner>();

                    try {
                        // Sleeps on the receiving thread, which is the main thread for a receiver
                        // registered without a Handler, for 1000 ms before enumerating USB
                        // devices.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    // The attached device itself is not used. The whole USB list is
                    // rescanned and matched against listed scanners by internal name.
                    connMgrUSB.getAvailableScannersList(discovered_usb_devs);
                    //USB
                    for (USBScanner usbScanner : discovered_usb_devs) {
                        boolean found = false;
                        for (Scanner connectedDevice : devicesList) {
                            if (connectedDevice.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                                if (usbScanner.getInternalName().equals(((USBScanner) connectedDevice).getInternalName())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
                            SDKHandler.this.addAvailableUSBScannerWithNotification(usbScanner, true);
                        }
                    }
                } else if ((device.getVendorId() == 1504) && (device.getProductId() == 5889) && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) == DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC.value) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "USB CDC device");
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "mPnPReceiver Matching device found");
                    Set<USBCDCScanner> discovered_usb_devs = new HashSet<USBCDCScanner>();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                    connMgrUSB.getAvailableCdcScannersList(discovered_usb_devs);
                    for (USBCDCScanner usbCdcScanner : discovered_usb_devs) {
                        boolean found = false;
                        for (Scanner connectedDevice : devicesList) {
                            if (connectedDevice.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
                                if (usbCdcScanner.getInternalName().equals(((USBCDCScanner) connectedDevice).getInternalName())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbCdcScanner.getScannerName());
                            SDKHandler.this.addAvailableUSBScannerWithNotification(usbCdcScanner, true);
                        }
                    }
                }
            }
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
        }
    }

    /**
     * Bluetooth Device disconnected
     */
    private void handleScannerDisconnected(Intent intent) {
        // Only a scanner with the same stored or live name is marked inactive, and only in
        // BT_NORMAL mode.
        // Each action is tested on its own and handled only when the matching mode bit is
        // set.
        if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_ACL_DISCONNECTED received for " + btDevice.getName());
            if (isZebraBluetoothDevice(btDevice.getName())) { // it was added into the list only it is a zebra device
                // A dropped ACL link only makes the scanner inactive. Unlike an unbond, the
                // scanner stays in the list with its ID.
                makeInactive(btDevice, true);
            }
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
        }
    }

    private void handleScannerFound(Intent intent) {
        if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
            boolean alreadyInTheList = false;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

            final String deviceName = device.getName();
            if (btClass != null) {
                // Accepts only names that pass the name filter and major classes UNCATEGORIZED,
                // IMAGING, PERIPHERAL, WEARABLE or MISC. A null device class is ignored.
                if (isZebraBluetoothDevice(deviceName) && ((btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) || (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) || (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) || (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE) || (btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.MISC))) {
                    String deviceAddress = device.getAddress();
                    // Treats the hardware serial number as the Bluetooth address, as pairBTDevice
                    // does.
                    for (Scanner scanner : devicesList) {
                        String address = scanner.getScannerHWSerialNumber();
                        if (deviceAddress != null && address != null) {
                            if (scanner.getScannerHWSerialNumber().equals(deviceAddress)) {
                                alreadyInTheList = true;
                            }
                        }
                    }
                    if (!alreadyInTheList) {
                        // Kept so pairBTDevice can later find this BluetoothDevice by address.
                        btDevicesForPairing.add(device); // remember the device for pairing
                        Log.d(TAG, "Added new Scanner!");
                        BluetoothScanner bluetoothScanner = new BluetoothScanner(context);
                        // The model is the name up to the first space, so "ABC 12" gives "ABC". A
                        // name without a space is used whole, and a null name gives a null model
                        // and the name "Unknown".
                        String sModel = device.getName();
                        if (device.getName() != null) {
                            if (device.getName().indexOf(" ") != -1) {
                                sModel = device.getName().substring(0, device.getName().indexOf(" "));
                            }
                        }
                        bluetoothScanner = getBluetoothScanner(device, bluetoothScanner, sModel);
                        addAvailableScannerWithNotification(bluetoothScanner, true); // addAvailable scanners with notification True
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "SCANNER_FOUND Address = " + device.getAddress() + ". Name = " + device.getName() + " added into the scannersList");
                    }
                } else {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "SCANNER_FOUND Name = " + device.getName() + " class = " + btClass.getMajorDeviceClass() + ". Ignore it.");
                }
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "SCANNER_FOUND Class is null. Ignore it.");
            }
        }
    }

    private void handleBTAdapterStateChange(Intent intent) {
        if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received ");
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_TURNING_ON ");
                    break;
                case BluetoothAdapter.STATE_ON:
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_ON ");
                    // Adapter turned on: both managers are created if needed and started, then a
                    // discovery pass runs with notifications.
                    // Starts both managers and rediscovers; only the BT_NORMAL bit was checked
                    // above.
                    if (connMgr == null) {
                        connMgr = new BluetoothManager(context);
                    }
                    connMgr.start();
                    //start BLE manager
                    if (connMgrBTLE == null) {
                        connMgrBTLE = new BluetoothLEManager(context);
                    }
                    connMgrBTLE.setNotifier(SDKHandler.this);
                    connMgrBTLE.start();

                    discoverAvailableScannersWithNotification(true);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_TURNING_OFF ");
                    // The managers are stopped only if they have a connected scanner. All classic
                    // scanners are then removed with notifications and parked in the backup list;
                    // BLE scanners stay in devicesList.
                    if (connMgr != null && connMgr.connectedScanner != null) {
                        connMgr.stop();
                    }
                    if (connMgrBTLE != null && connMgrBTLE.connectedScanner != null) {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: MANUAL TURN OFF");
                        connMgrBTLE.disconnectBleScanner(bluetoothGatt);
                        connMgrBTLE.stop();
                    }
                    makeAllBluetoothDevicesNotAvailble();
                    break;
            }
        } else {
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event (BT_ADAPTER_STATE_CHANGE)");
        }
    }

    /**
     * BOND State Changed
     */
    private void handleBondStateChange(Intent intent) {

        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

        // Only BONDING to BONDED counts as a new pairing; other transitions except BONDED to NONE
        // are ignored.
        // BOND_NONE moves the scanner to the backup list. BOND_BONDED below re-adds
        // it, reusing its old ID by name.
        if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {

            if (SDKHandler.this.isConnectingToScanner()) {
                // Wakes connectToAvailableScanner's 25 s pairing wait. It is reached only for a
                // BONDING to BONDED transition while isConnectingToScanner() is true.
                // connectToAvailableScanner holds the pairWait monitor from pairBTDevice until it
                // calls wait, so this notify cannot run before that wait has begun.
                synchronized (pairWait) {
                    deviceIsPaired = true;
                    //Wake up connectToAvailableScanner, which waits for the pairing to finish
                    pairWait.notifyAll();
                }
            } else {
                //Ignore the bond when only SNAPI mode is active
                // when not in BT_NORMAL but in SNAPI we can skip pairing
                if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) != DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value
                        && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
                    // Bonds are ignored when SNAPI is set and BT_NORMAL is not.
                    return;
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceAddress = device.getAddress();
                Scanner[] list;
                boolean alreadyExist = false;

                // Devices without a name are not added on bonding.
                if (device.getName() != null) {
                    list = new Scanner[devicesList.size()];
                    devicesList.toArray(list);
                    for (Scanner scanner : list) {
                        String address = scanner.getScannerHWSerialNumber();
                        if (deviceAddress != null && address != null) {
                            if (scanner.getScannerHWSerialNumber().equals(deviceAddress)) {
                                alreadyExist = true;
                            }
                        }
                    }

                    if (!alreadyExist) {
                        BluetoothScanner bluetoothScanner = new BluetoothScanner(context);
                        String sModel = device.getName();
                        if (device.getName() != null) {
                            if (device.getName().indexOf(" ") != -1) {
                                sModel = device.getName().substring(0, device.getName().indexOf(" "));
                            }
                        }
                        bluetoothScanner = getBluetoothScanner(device, bluetoothScanner, sModel);
                        addAvailableScannerWithNotification(bluetoothScanner, true);
                    }
                }
            }
        } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
            //The device was unpaired; remove it from the list
            // Unpairing removes the scanner by name, raises its events and parks it for ID reuse.
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // findAndRemoveBT matches by name, and the scanner's ID goes to the backup list.
            findAndRemoveBT(btDevice, true);
        }
    }

    /**
     * Same session setup as the classic branch of connectToAvailableScanner, but it waits a fixed
     * 2 s instead of polling readiness.
     * Same steps as the classic Bluetooth success path of connectToAvailableScanner, without the
     * connect call. It also stops a running ConnectionListener.
     */
    void makeConnected(BluetoothScanner btScanner) {
        flagStopConnectionListener = true;

        btScanner.getPacketSize();
        btScanner.setBTSupervisionTimeout();
        btScanner.updateAssetInfo();

        if ((btScanner.getScannerModel() != null) && (!btScanner.getScannerModel().startsWith("PL3300"))) {

            if (1 == btScanner.sendHostInit()) {
                btScanner.setSsiPlusSupport(true);
            } else {
                btScanner.setSsiPlusSupport(false);
            }
        } else {
            btScanner.setSsiPlusSupport(false);
        }

        btScanner.setActive(true);
        btScanner.setReady(true);

        // Fixed 2000 ms sleep on the calling thread before the session is reported.
        try {
            // wait for the scanner to get ready
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        btScanner.communicationSessionEstablished();
    }

    /**
     * The session is established only when getPacketSize() returns true. Otherwise the scanner
     * stays inactive and no event is raised. Here the SSI+ probe runs first, for every model.
     */
    void makeConnected(BluetoothLEScanner btScanner) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeConnected BluetoothLEScanner  " + btScanner.getScannerName());
        flagStopConnectionListener = true;
        boolean status;

        if (1 == btScanner.sendHostInit()) {
            btScanner.setSsiPlusSupport(true);
        } else {
            btScanner.setSsiPlusSupport(false);
        }

        status = btScanner.getPacketSize();

        if (status) {
            btScanner.setBTSupervisionTimeout();
            btScanner.updateAssetInfo();
            btScanner.setActive(true);
            btScanner.setReady(true);

            btScanner.communicationSessionEstablished();
        }
    }

    //Utility function which wait for the given time for an interrupt.
    private void Sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Replaces any entry with the same name by a freshly built scanner. Returns the new scanner
     * even when the name filter rejects it, in which case it has no ID and is not listed. Returns
     * null if the list lock is not obtained within 10 s.
     * _device.getName() must not be null.
     */
    BluetoothScanner bluetoothDeviceAppeared(BluetoothDevice _device) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Appeared BT scanner " + _device.getName());
        try {

            if (lockDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {

                if (isAlreadyAvailable(_device)) {
                    // Raises disappearance for the old entry. That entry is not parked in the
                    // backup list, so its ID is reused only if an earlier removal parked it.
                    findAndRemoveFromList(_device); //remove old register devices.
                }

                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Add new discovered BT scanner " + _device.getName());

                BluetoothScanner btScanner = new BluetoothScanner(context);
                // The name is set before assignNextScannerID because the backup lookup matches by
                // name.
                btScanner.setScannerName(_device.getName());

                if (isZebraBluetoothDevice(_device.getName())) {
                    int scanner_id = SDKHandler.this.assignNextScannerID(btScanner);
                    if (scanner_id != DCSSDK_SCANNER_ID_INVALID) {
                        btScanner.setScannerID(scanner_id);
                        btScanner.setDelegate(sdkDelegate);
                        String sModel = "";
                        // Unlike handleScannerFound, a name without a space gives an empty model
                        // here.
                        // The model is the text before the first space of the device name,
                        // so "Foo 123" gives "Foo". A name without a space gives an empty
                        // model.
                        if (_device.getName().indexOf(" ") != -1) {
                            sModel = _device.getName().substring(0, _device.getName().indexOf(" "));
                        }
                        // The instance returned by initAsBTDevice replaces btScanner and
                        // is the one that goes into the list.
                        btScanner = btScanner.initAsBTDevice(_device.getAddress(), _device.getName(), sModel, this);
                        btScanner.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
                        btScanner.setNotificationEventsMask(SDKHandler.this.notificationEventsMask);

                        // Second pass: an entry with the same name left over after
                        // findAndRemoveFromList is dropped without a disappearance event.
                        Scanner scannerToBeRemoved = null;

                        for (Scanner s : devicesList) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
                            // Second pass: removes any remaining entry with the same name so the
                            // list keeps one scanner per name.
                            if (s.getScannerName().equals(btScanner.getScannerName())) {
                                scannerToBeRemoved = s;
                            }
                        }

                        if (null != scannerToBeRemoved) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared scannerToBeRemoved : ID = " + scannerToBeRemoved.getScannerID() + " Name " + scannerToBeRemoved.getScannerName() + " isActive " + scannerToBeRemoved.isActive());
                            devicesList.remove(scannerToBeRemoved);
                        }

                        devicesList.add(btScanner);
                        btScanner.scannerAppeared();
                    }
                }
                lockDeviceList.unlock();
                return btScanner;
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, " Unable to access device list");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds and lists a BLE scanner under the stored or live name. Returns the scanner even when
     * it is rejected, and null on lock timeout or interrupt.
     */
    BluetoothLEScanner bluetoothLEDeviceAppeared(BluetoothDevice _device) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Appeared BT scanner " + _device.getName());
        deviceName = getStoredOrLiveDeviceName(_device);
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Appeared BT scanner " + deviceName);
        try {

            if (lockDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {

                if (isAlreadyAvailable(_device)) {
                    findAndRemoveFromList(_device); //remove old register devices.
                }

                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Add new discovered BT scanner " + deviceName);

                BluetoothLEScanner btScanner = new BluetoothLEScanner(context, _device);
                btScanner.setScannerName(deviceName);
                // The ID is drawn before the name filter, so a rejected device still advances the
                // counter or consumes its backup entry.
                int scanner_id = SDKHandler.this.assignNextScannerID(btScanner);
                if ((scanner_id != DCSSDK_SCANNER_ID_INVALID) && isZebraBluetoothDevice(deviceName)) {
                    btScanner.setScannerID(scanner_id);
                    btScanner.setDelegate(sdkDelegate);
                    String sModel = "";
                    if (deviceName.indexOf(" ") != -1) {
                        sModel = deviceName.substring(0, deviceName.indexOf(" "));
                    }
                    btScanner = btScanner.initAsBTDevice(_device.getAddress(), deviceName, sModel, this);
                    btScanner.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
                    btScanner.setNotificationEventsMask(SDKHandler.this.notificationEventsMask);

                    devicesList.add(btScanner);
                    btScanner.scannerAppeared();
                }
                lockDeviceList.unlock();
                return btScanner;
            } else {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, " Unable to access device list");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    //Remove the Devices from List based on the BLE's name.
    /**
     * Removes only the first match and stops at once, because a HashSet iterator throws
     * ConcurrentModificationException if it continues after a remove. The removed scanner is not
     * put in the backup list.
     */
    private void findAndRemoveFromList(BluetoothDevice _device) {
        // Removes the first scanner with this name and raises its disappearance. It does not add
        // the scanner to the backup list.
        deviceName = getStoredOrLiveDeviceName(_device);
        for (Scanner scanner : devicesList) {
            if (!scanner.getScannerName().equals(deviceName)) {
                continue;
            }
            scanner.scannerDisAppeared();
            // Removing inside the for-each is only valid because the loop breaks right after;
            // advancing the iterator again would throw ConcurrentModificationException.
            devicesList.remove(scanner);
            for (Scanner s : devicesList) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveFromList Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
            }
            break;
        }
    }

    //Retrieve the name saved in shared preference if Live device name is null.
    private String getStoredOrLiveDeviceName(BluetoothDevice _device) {
        // Also overwrites the deviceName field as a side effect. Falls back to the name stored
        // under BLE_DEVICE_DETAILS, or "Unknown Device" if none is stored.
        if (_device.getName() == null) {
            deviceName = sharedPreferences.getString(BLE_DEVICE_DETAILS, "Unknown Device");
        } else deviceName = _device.getName();
        return deviceName;
    }

    /**
     * makeInactive
     * Find the device and terminate its communication session
     * Marks the scanner with this name inactive and, for classic scanners with auto
     * reestablishment on, starts a reconnect listener unless one is already running.
     * Matches by name. A classic scanner with direction 1 is removed from the list. Other scanners
     * stay listed and are marked inactive; those with automatic reestablishment on also get a
     * ConnectionListener.
     */
    void makeInactive(BluetoothDevice btDevice, boolean notifications) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive started for " + btDevice.getName());
        deviceName = getStoredOrLiveDeviceName(btDevice);
        for (Scanner scanner : devicesList) {
            // Scanners are matched by name, so the first entry with that name in set order is
            // used.
            if (!scanner.getScannerName().equals(deviceName)) {
                continue;
            }
            if (scanner.isActive()) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive scanner is active");
                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
                    if (1 == ((BluetoothScanner) scanner).getConnectionDirection())
                    {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive scanner ConnectionDirection is 1. So unpair it.");
                        // removeBTScanner takes the scanner out of devicesList; the break at the
                        // end of this body stops the loop before its iterator advances again.
                        removeBTScanner((BluetoothScanner) scanner, true);
                    }
                    //Clear the connection manager's reference to this scanner
                    if ((connMgr != null) && (connMgr.connectedScanner != null) && (connMgr.connectedScanner.getScannerName().equals(deviceName))) {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive scanner matches with the connectedScanner. So make it null.");
                        connMgr.connectedScanner = null;
                    }
                }
            }
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive found the device and remove it");
            // When removeBTScanner above got its lock, it has already cleared the active
            // flag, so for those scanners this block does nothing.
            if (notifications && scanner.isActive()) {
                scanner.setActive(false);
                scanner.communicationSessionTerminated();
                if (scanner.isAutoCommunicationSessionReestablishment() && (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive device has automatic communication session establishment on");
                    // At most one ConnectionListener runs at a time; a live one is left alone even
                    // if it is reconnecting another scanner.
                    if (thConnectionListner != null) {
                        if (!thConnectionListner.isAlive()) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive thConnectionListner is not live. Creating ConnectionListener thread");
                            // The flag is cleared before the thread starts so the new listener does
                            // not stop at its first check.
                            flagStopConnectionListener = false;
                            // thConnectionListner keeps only the most recently started thread.
                            thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                            thConnectionListner.start();
                        } else {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive ConnectionListener is already alive. Skipping..");
                        }
                    } else {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive thConnectionListner is null. Creating ConnectionListener thread");
                        flagStopConnectionListener = false;
                        thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                        thConnectionListner.start();
                    }
                }
            }
            // This break is required. removeBTScanner may already have removed this entry, and
            // going on with the loop could throw ConcurrentModificationException.
            break;
        }
    }

    /**
     * isAlreadyAvailable BT
     * Synchronized on this, the same monitor as connectToAvailableScanner. It also writes the
     * deviceName field.
     */
    synchronized boolean isAlreadyAvailable(BluetoothDevice btDev) {
        deviceName = getStoredOrLiveDeviceName(btDev);
        boolean found = false;
        for (Scanner scanner : devicesList) {
            if (scanner.getScannerName().equals(deviceName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the listed scanner whose name matches the Bluetooth device's name, or null.
     * @param btDev
     * @return BLuetoothScanner
     */
    private BluetoothScanner getBluetoothScanner(BluetoothDevice btDev) {

        for (Scanner scanner : devicesList) {
            if (scanner.getScannerName().equals(btDev.getName())) {
                return (BluetoothScanner) scanner;
            }
        }
        return null;
    }

    /**
     * Removes the BLE scanner with this name: it parks it for ID reuse and, when notifications is
     * true, hands it to the BLE manager for auto-connect only if its auto reestablishment flag is on,
     * before raising termination and disappearance, so a scanner seen again right after these
     * events gets its ID back and is reconnected.
     */
    private void removeBTScanner(BluetoothLEScanner device, boolean notifications) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner started for " + device.getScannerName());
        for (Scanner scanner : devicesList) {
            if (!scanner.getScannerName().equals(device.getScannerName())) {
                continue;
            }
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner found the device and remove it");
            // Parked so the same name gets the same ID when it reappears.
            this.backupDevicesList.add(scanner);
            this.devicesList.remove(scanner);
            if (notifications) {
                if (scanner.isAutoCommunicationSessionReestablishment()) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner device has automatic communication session establishment on");
                    if (connMgrBTLE != null) {
                        //listen for device to be re-appeared
                        connMgrBTLE.setAutoConnectingScanner(device);
                    }
                } else if (connMgrBTLE != null) {
                    connMgrBTLE.setAutoConnectingScanner(null);
                }
                if (scanner.isActive()) {
                    scanner.setActive(false);
                    scanner.communicationSessionTerminated();
                }
                scanner.scannerDisAppeared();
            }
            for (Scanner s : devicesList) {
                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
            }
            break;
        }
    }

    /**
     * Removes the classic scanner with this name under lockDeviceList. Events are raised only when
     * notifications is true, and the scanner is parked for ID reuse.
     * Classic Bluetooth counterpart, run under lockDeviceList. Automatic reestablishment starts a
     * ConnectionListener. If the backup lock is not obtained within 10 seconds, the scanner's ID
     * is not kept.
     */
    private void removeBTScanner(BluetoothScanner device, boolean notifications) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner started for " + device.getScannerName());
        try {

            if (lockDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                for (Scanner scanner : devicesList) {
                    if (!scanner.getScannerName().equals(device.getScannerName())) {
                        continue;
                    }
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner found the device and remove it");
                    if (notifications) {
                        if (scanner.isActive()) {
                            scanner.setActive(false);
                            scanner.communicationSessionTerminated();
                        }
                        scanner.scannerDisAppeared();
                        if (scanner.isAutoCommunicationSessionReestablishment() && (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner device has automatic communication session establishment on");
                            if (thConnectionListner != null) {
                                if (!thConnectionListner.isAlive()) {
                                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner thConnectionListner is not live. Creating ConnectionListener thread");
                                    flagStopConnectionListener = false;
                                    thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                    thConnectionListner.start();
                                } else {
                                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner ConnectionListener is already alive. Skipping..");
                                }
                            } else {
                                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner thConnectionListner is null. Creating ConnectionListener thread");
                                flagStopConnectionListener = false;
                                thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                thConnectionListner.start();
                            }
                        }
                    }

                    // Lock order in these paths is lockDeviceList first, then
                    // lockBackupDeviceList. addAvailableScannerWithNotification reaches
                    // assignNextScannerID in the same order, so new code that takes both locks
                    // should keep it. If this tryLock times out, the scanner is dropped without a
                    // backup and gets a fresh ID when it reappears.
                    if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                        backupDevicesList.add(scanner);
                        lockBackupDeviceList.unlock();
                    }

                    // Removed inside the for-each; the break below keeps the iterator from
                    // advancing again.
                    devicesList.remove(scanner);

                    for (Scanner s : devicesList) {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
                    }
                    break;
                }
                lockDeviceList.unlock();
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }


    /**
     * findAndRemoveBT
     * Find and raise DISAPPEARED notification
     * Same as removeBTScanner for classic scanners, but matched by the device's stored or live
     * name.
     * Used on unpairing. It works like removeBTScanner, except that the scanner is removed from
     * the list before it is backed up.
     */
    private void findAndRemoveBT(BluetoothDevice device, boolean notifications) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT started for " + device.getName());
        deviceName = getStoredOrLiveDeviceName(device);
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT started for " + deviceName);
        try {

            if (lockDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                for (Scanner scanner : devicesList) {
                    if (!scanner.getScannerName().equals(deviceName)) {
                        continue;
                    }
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT found the device and remove it");
                    if (notifications) {
                        if (scanner.isActive()) {
                            scanner.setActive(false);
                            scanner.communicationSessionTerminated();
                        }
                        // The disappearance event is raised after the session is terminated. The
                        // scanner moves to the backup list even when notifications is false.
                        scanner.scannerDisAppeared();
                        if (scanner.isAutoCommunicationSessionReestablishment() && (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)) {
                            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT device has automatic communication session establishment on");
                            if (thConnectionListner != null) {
                                if (!thConnectionListner.isAlive()) {
                                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT thConnectionListner is not live. Creating ConnectionListener thread");
                                    flagStopConnectionListener = false;
                                    thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                    thConnectionListner.start();
                                } else {
                                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT ConnectionListener is already alive. Skipping..");
                                }
                            } else {
                                DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT thConnectionListner is null. Creating ConnectionListener thread");
                                flagStopConnectionListener = false;
                                thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                thConnectionListner.start();
                            }
                        }
                    }

                    // remove from current list
                    devicesList.remove(scanner);
                    for (Scanner s : devicesList) {
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
                    }
                    if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                        // add to backup list
                        backupDevicesList.add(scanner);
                        lockBackupDeviceList.unlock();
                    }
                    break;
                }
                lockDeviceList.unlock();
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * findAndRemoveUSB
     * Find and raise DISAPPEARED notification
     * Matches by internal device name within the SNAPI or CDC type. Events and cleanUp run only
     * when notifications is true, and the removed scanner is parked for ID reuse.
     */
    private void findAndRemoveUSB(UsbDevice device, boolean notifications) {
        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB started for " + device.getDeviceName());
        try {

            if (lockDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                for (Scanner scanner : devicesList) {
                    if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                        if (!((USBScanner) scanner).getInternalName().equals(device.getDeviceName())) {
                            continue;
                        }
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB found the device and remove it");

                        if (notifications) {
                            if (scanner.isActive()) {
                                scanner.setActive(false);
                                scanner.communicationSessionTerminated();
                                // cleanUp runs only for a scanner that was active.
                                scanner.cleanUp();
                            }
                            scanner.scannerDisAppeared();
                        }

                        if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                            // add to backup list
                            backupDevicesList.add(scanner);
                            lockBackupDeviceList.unlock();
                        }

                        // remove from current list
                        devicesList.remove(scanner);
                    } else if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC) {
                        if (!((USBCDCScanner) scanner).getInternalName().equals(device.getDeviceName())) {
                            continue;
                        }
                        DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB found the device and remove it");

                        if (notifications) {
                            if (scanner.isActive()) {
                                scanner.setActive(false);
                                ((USBCDCScanner) scanner).disconnect();
                                scanner.communicationSessionTerminated();
                                scanner.cleanUp();
                            }
                            scanner.scannerDisAppeared();
                        }

                        if (lockBackupDeviceList.tryLock(10 * 1000, TimeUnit.MILLISECONDS)) {
                            backupDevicesList.add(scanner);
                            lockBackupDeviceList.unlock();
                        }

                        devicesList.remove(scanner);
                    } else {
                        continue;
                    }
                    // Reached only after a removal; the continue statements above skip
                    // non-matching entries, so the iterator never advances after a remove.
                    break;
                }
                lockDeviceList.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Ends classic discovery 10 s after start, or earlier when stopDiscoverySyncToken is notified
     * by a connect or a new scan.
     * Ends discovery after 10 seconds, or earlier when stopDiscoverySyncToken is notified. A
     * notify sent before this thread starts waiting has no effect, and the full 10 seconds then
     * pass.
     */
    class StopDiscovery extends Thread {

        final Object stopDiscoverySyncToken;

        StopDiscovery(Object _syncToken) {
            this.stopDiscoverySyncToken = _syncToken;
        }

        public void run() {
            synchronized (stopDiscoverySyncToken) {
                try {
                    // Returns on notifyAll or after 10000 ms, and discovery is stopped either way.
                    stopDiscoverySyncToken.wait(10000);
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                if (connMgr != null)
                    connMgr.stopDeviceDiscovery();
            }
        }
    }

    /**
     * Finds the BluetoothDevice remembered from discovery by matching its address to the scanner's
     * HW serial number. device stays null when no discovery result matched.
     */
    void pairBTDevice(Scanner scanner) {
        BluetoothDevice device = null;

        for (BluetoothDevice dev : btDevicesForPairing) {
            if (dev.getAddress().equals(scanner.getScannerHWSerialNumber())) {
                device = dev;
                break;
            }
        }

        if (connMgr != null)
            connMgr.pairDevice(device);
    }

    /**
     * Duplicates are filtered by name inside addAvailableScannerWithNotification.
     */
    private void addAlreadyPairedDevicesToDeviceList() {
        if ((connMgr != null) && ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)) {
            Set<BluetoothScanner> discovered_devs = new HashSet<BluetoothScanner>();
            connMgr.getAvailableScannersList(discovered_devs);
            for (BluetoothScanner scanner : discovered_devs) {
                addAvailableScannerWithNotification(scanner, true);
            }
        }
    }

    private void addAttachedUSBDevicesToDeviceList() {
        if ((connMgrUSB != null) && (operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
            Set<USBScanner> discovered_usb_devs = new HashSet<USBScanner>();
            DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
            connMgrUSB.setNotifier(this);
            connMgrUSB.getAvailableScannersList(discovered_usb_devs);
            for (USBScanner usbScanner : discovered_usb_devs) {
                boolean found = false;
                for (Scanner device : devicesList) {
                    if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                        if (usbScanner.getInternalName().equals(((USBScanner) device).getInternalName())) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    DebugConfig.logAsMessage(DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
                    SDKHandler.this.addAvailableUSBScannerWithNotification(usbScanner, true);
                }
            }
        }
    }

    /**
     * Initializes the given scanner from the Bluetooth device, using "Unknown" as the name when the device has none.
     * @param device
     * @param bluetoothScanner
     * @param sModel
     * @return BLuetoothScanner
     */
    private BluetoothScanner getBluetoothScanner(BluetoothDevice device, BluetoothScanner bluetoothScanner, String sModel) {
        if (device.getName() != null) {
            bluetoothScanner = bluetoothScanner.initAsBTDevice(device.getAddress(), device.getName(), sModel, this);
        } else {
            bluetoothScanner = bluetoothScanner.initAsBTDevice(device.getAddress(), "Unknown", sModel, this);
        }
        return bluetoothScanner;
    }

    /**
     * BT classic scanners are collected first because removeBTScanner modifies devicesList;
     * removing while iterating it directly would throw ConcurrentModificationException.
     */
    private void makeAllBluetoothDevicesNotAvailble() {
        ArrayList<BluetoothScanner> allBtScanners = new ArrayList<BluetoothScanner>();
        for (Scanner scanner : devicesList) {
            if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                allBtScanners.add((BluetoothScanner) scanner);
        }
        for (BluetoothScanner scanner : allBtScanners) {
            removeBTScanner(scanner, true);
        }
    }

    /**
     * Copies the "send IDC data as binary event" flag from the given configuration
     * into the configuration held by the SDK.
     */
    @Override
    public DCSSDK_RESULT dcssdkSetIDCConfig(IDCConfig idcConfig) {
        // Only the binary-event flag is copied into the held object; idcConfig must be non-null.
        idcConfigObject.setSendIDCDataAsBinaryEventEnabledFlag(idcConfig.getSendIDCDataAsBinaryEventEnabledFlag());
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // Returns the IDC configuration object held by the SDK.
    @Override
    public IDCConfig dcssdkGetIDCConfig() {
        // Returns the held instance itself, so changes made to it apply directly.
        return idcConfigObject;
    }

}
