package com.zebra.scannercontrol;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SDKHandler implements IDcsSdkApi {
    // Class members
    private final Context context;
    private IDcsSdkApiDelegate sdkDelegate;
    private boolean bStartCOnnectionListner;
    /**
     * HashSet iteration order is unspecified. Lookups by ID or name take whichever match comes
     * first, and the returned lists follow no fixed order.
     */
    private Set<Scanner> devicesList = new HashSet<>();
    /**
     * Scanners removed on unbond or USB detach wait here until a scanner with the same name
     * reappears and takes back its ID.
     */
    private Set<Scanner> backupDevicesList = new HashSet<>();
    private int operationalModesMask;
    private int notificationEventsMask;

    private boolean availableScannerDetection;

    private BluetoothManager connMgr;
    private USBManager connMgrUSB;

    private static String TAG;
    private boolean bStopConnectionListner;

    private static final int DCSSDK_SCANNER_ID_MIN = 1;
    /**
     * This is static, so every handler shares one counter and each constructor resets it to
     * DCSSDK_SCANNER_ID_MIN. Inside ConnectionListener the same name refers to the listener's own
     * field instead.
     */
    static int scannerID;

    public SDKHandler(Context context) {
        this.context = context;
        this.connMgr = new BluetoothManager(context);
        this.connMgrUSB = new USBManager(context);
        // The receiver is registered at construction; dcssdkClose unregisters it.
        initializePnP();
        TAG = this.getClass().getSimpleName();
        // True means no reconnect listener is running. makeInactive and findAndRemoveBT clear it
        // when they start one.
        this.bStopConnectionListner = true;
        this.bStartCOnnectionListner = true;
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Initialized");
        // IDs start at 1 because 0 is the "not assigned" value tested after assignNextScannerID.
        scannerID = DCSSDK_SCANNER_ID_MIN;
    }

    private void initializePnP() {
        IntentFilter mPnPFilter = new IntentFilter();
        mPnPFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        mPnPFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mPnPFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mPnPFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mPnPFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mPnPReceiver, mPnPFilter);
    }
    /**
     * Raise, if enabled, SCANNER APPEARANCE and DISAPPEARENCE notification.
     * @param scannerInfo notification information structure.
     * @param notificationType Appearance (true) or Disappearance (false) notification flag.
     */
    private void raiseScannerAppearanceDisappearanceNotification(DCSScannerInfo scannerInfo, boolean notificationType) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification() called");
        // Without a delegate the event is dropped, not queued.
        if (this.sdkDelegate == null) {
            return;
        }
        if (notificationType) {
            // Every bit of the event value must be set in the mask, not just any one of them.
            if ((this.notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_APPEARANCE event sent for " + scannerInfo.getScannerName());
                this.sdkDelegate.dcssdkEventScannerAppeared(scannerInfo);
            }
        } else {
            if ((this.notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_DISAPPEARANCE event sent for " + scannerInfo.getScannerName());
                // The disappearance event carries only the scanner ID.
                this.sdkDelegate.dcssdkEventScannerDisappeared(scannerInfo.getScannerID());
            }
        }
    }

    /**
     * Adds a USB device as a new scanner unless a USB scanner with the same internal name is
     * already listed.
     */
    void usbDeviceAppeared(UsbDevice _device, UsbManager _mUSBManager) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared new discovered USB scanner " + _device.getDeviceName());
        if (!isAlreadyAvailable(_device)) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Add new discovered USB scanner " + _device.getDeviceName());
            USBScanner usbScanner = new USBScanner();
            usbScanner.setDelegate(this.sdkDelegate);
            usbScanner.setScannerName(_device.getDeviceName());
            usbScanner.setInternalName(_device.getDeviceName());
            usbScanner.setProductID(_device.getProductId());
            usbScanner.setVendorID(_device.getVendorId());
            usbScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
            usbScanner.setmHWDevice(_device);
            usbScanner.setmUSBManager(_mUSBManager);
            usbScanner.initialize();
            // The ID and mask are set before the scanner enters the list and before
            // scannerAppeared, so it is announced with its final ID and mask.
            usbScanner.setScannerID(assignNextScannerID(usbScanner));
            usbScanner.setNotificationEventsMask(this.notificationEventsMask);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Scanner ID " + usbScanner.getScannerID() + " assigned for " + _device.getDeviceName());
            devicesList.add(usbScanner);
            usbScanner.scannerAppeared();
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared " + _device.getDeviceName() + " is already available");
        }
    }


    /*
    * Check already available device
    */
    boolean isAlreadyAvailable(UsbDevice device) {
        boolean found = false;
        for (Scanner scanner : devicesList) {
            // Only USB entries are cast; scanners of other connection types are skipped.
            if(scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                if (((USBScanner) scanner).getInternalName().equals(device.getDeviceName())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /*
     * ConnectionListener class
     * Connection listener thread
     */
    Thread thConnectionListner;
    /**
     * This runs on its own thread, started by makeInactive or findAndRemoveBT. Its scannerID field
     * is the scanner to reconnect and shadows the static counter.
     */
    private class ConnectionListener implements Runnable {
        int scannerID;
        public ConnectionListener(int _scannerID) {
            this.scannerID = _scannerID;
        }

        @Override
        public void run() {
            // bStartCOnnectionListner is false only while a Bluetooth connect is in progress, so a
            // listener starting in that window exits without trying.
            if(bStartCOnnectionListner) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener thread started" );
                // This retries on any result other than SUCCESS, including SCANNER_NOT_AVAILABLE
                // and SCANNER_ALREADY_ACTIVE. The loop ends only on a successful connect or a stop
                // request.
                while (DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS != connectToAvailableScanner(scannerID)) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener thread: Connection is not successful. Retry in 5 seconds.");
                    try {
                        Thread.sleep(5000);
                        // The stop flag is checked only after the sleep, so a stop request takes
                        // effect up to 5 seconds later. A successful Bluetooth connect of any
                        // scanner sets it for every running listener.
                        if(bStopConnectionListner) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener thread: Stop required.");
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener thread: Connection successful. Exiting");
                return;
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener thread: Not started.");

        }
    }

    /*
     * addAvailableScannerWithNotification
     *
     * Add a newly discovered BT scanner to platform device list with optional notification
     */
    private void addAvailableScannerWithNotification(BluetoothScanner bluetoothScanner, boolean notification) {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Started");
        int scanner_id = assignNextScannerID(bluetoothScanner);
        // Zero means no ID could be assigned. The scanner is then not added and no event is
        // raised.
        if (scanner_id != 0) {
            Scanner new_dev = bluetoothScanner;
            new_dev.setScannerID(scanner_id);
            new_dev.setDelegate(this.sdkDelegate);
            new_dev.setNotificationEventsMask(this.notificationEventsMask);
            devicesList.add(new_dev);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + new_dev.getScannerName() + " ID = " + new_dev.getScannerID());
            if (notification) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                raiseScannerAppearanceDisappearanceNotification(new_dev, true);
            }
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
        }
    }

    /*
     * addAvailableUSBScannerWithNotification
     * Add a newly discovered USB scanner to platform device list with optional notification
     */
    private void addAvailableUSBScannerWithNotification(USBScanner usbScanner, boolean notification) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBScannerWithNotification() called");
        int scanner_id = assignNextScannerID(usbScanner);
        if (scanner_id != 0) {

            Scanner new_dev = usbScanner;
            new_dev.setScannerID(scanner_id);
            new_dev.setDelegate(this.sdkDelegate);
            new_dev.setNotificationEventsMask(this.notificationEventsMask);
            devicesList.add(new_dev);
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + new_dev.getScannerName() + " ID = " + new_dev.getScannerID());
            if (notification) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                raiseScannerAppearanceDisappearanceNotification(new_dev, true);
            }
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
        }
    }

    /*
     * discoverAvailableScannersWithNotification
     * Discover and add newly discovered scanners to the platform device list with notification
     */
    private void discoverAvailableScannersWithNotification(boolean notification) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Started");

        Set<BluetoothScanner> discovered_devs = new HashSet<>();
        Set<USBScanner> discovered_usb_devs = new HashSet<>();

        // get both discovered BT and USB devices
        if ((this.operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_BT_NORMAL");
            connMgr.getAvailableScannersList(discovered_devs);
        }
        if ((this.operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
            connMgrUSB.setNotifier(this);
            connMgrUSB.getAvailableScannersList(discovered_usb_devs);
        }

        for (BluetoothScanner uid : discovered_devs) {
            boolean found = false;
            for (Scanner device : devicesList) {
                // The Bluetooth check compares names against every listed scanner, USB ones
                // included.
                if (uid.getScannerName().equals(device.getScannerName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add newly discovered Bluetooth scanner " + uid.getScannerName());
                addAvailableScannerWithNotification(uid, notification);
            }
        }
        for (USBScanner usbScanner : discovered_usb_devs) {
            boolean found = false;
            for (Scanner device : devicesList) {
                // The USB check looks only at USB entries and compares internal names.
                if(device.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                    if (usbScanner.getInternalName().equals(((USBScanner) device).getInternalName())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
                addAvailableUSBScannerWithNotification(usbScanner, notification);
            }
        }
    }

    /*
     * disconnectScanner
     * Disconnect the scanner
     */
    private DCSSDKDefs.DCSSDK_RESULT disconnectScanner(int scannerID)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() started");
        Scanner device = getDeviceByScannerID(scannerID);
        // An unknown ID gives SCANNER_NOT_AVAILABLE and an inactive scanner gives
        // SCANNER_NOT_ACTIVE, before anything is closed.
        if (device == null)
        {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
        else if (!device.isActive())
        {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
        }
        else if(device.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a Bluetooth Scanner");
            // Only the Bluetooth branch closes a transport through connMgr; the USB branch below
            // only clears the flag and raises the notification.
            BluetoothScanner btScanner = (BluetoothScanner) device;
            connMgr.disconnect(btScanner);
            btScanner.setActive(false);
            btScanner.communicationSessionTerminated();
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        else if(device.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a SNAPI Scanner");
            device.setActive(false);
            device.communicationSessionTerminated();
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner Error occurred");
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
    }

    /*
     * connectToAvailableScanner
     * Establish communication session with a scanner
     */
    private synchronized DCSSDKDefs.DCSSDK_RESULT connectToAvailableScanner(int scannerID)
    {
        // The method is synchronized, so API calls and reconnect listener threads never run two
        // connects at once. On Bluetooth the lock is held for the connect plus at least 1 second
        // on failure and 3 seconds on success, because of the sleeps.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scannerID = " + scannerID);
        Scanner device = getDeviceByScannerID(scannerID);
        // An unknown ID gives SCANNER_NOT_AVAILABLE and an already active scanner gives
        // SCANNER_ALREADY_ACTIVE, before any transport call.
        if (device == null)
        {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
        else if (device.isActive())
        {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
        }
        else if(device.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth Scanner");
            BluetoothScanner btScanner = (BluetoothScanner) device;
            // This is held false during the connect so listener threads started meanwhile do
            // nothing. It is set back to true whether or not the connect succeeds.
            this.bStartCOnnectionListner = false;

            //disable auto reconnection of other devices except the current one
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() Before connecting Disable auto session reestablishment of other scanners");
            // This is done before connecting so another scanner that drops during this connect
            // won't start its own reconnect listener. Only this scanner keeps its reestablishment
            // setting.
            disableOthersAutoSessionReestablishment(scannerID);
            //connect to scanner
            boolean retval = connMgr.connect(btScanner);
            this.bStartCOnnectionListner = true;
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() connMgr.connect returns " + retval);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (retval) {
                //if connect successful
                bStopConnectionListner = true;
                btScanner.getPacketSize();
                btScanner.updateAssetInfo();
                btScanner.setActive(true);
                btScanner.communicationSessionEstablished();

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Ready is set only after the 2-second wait that follows session-established, so a
                // caller can see the scanner active before it is ready.
                btScanner.setReady(true);
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        }
        else if(device.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a SNAPI Scanner");
            device.setActive(true);
            device.communicationSessionEstablished();
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        // This is reached when a Bluetooth connect returns false, or when the connection type is
        // neither Bluetooth nor USB.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner Error occurred");
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    /*
     * getDeviceByScannerID
     * return device from the scanner list by ID
     */
    private Scanner getDeviceByScannerID(int scannerID) {
        for (Scanner device : devicesList) {
            // Null entries are skipped. Returns null when no listed scanner has the ID.
            if (device != null && device.getScannerID() == scannerID)
                return device;
        }
        return null;
    }

    /*
     * assignNextScannerID BT
     * Scanner ID assignment algorithm.
     * Assign the same ID for BT if disconnected and reconnected again
     */
    int assignNextScannerID(BluetoothScanner bluetoothScanner)
    {
        int currentScannerID = 0;
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for BT scanner named " + bluetoothScanner.getScannerName());
        for (Scanner backup : backupDevicesList) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + backup.getScannerName() + " scanner name = " + bluetoothScanner.getScannerName());
            // Matching is by scanner name only, so a different scanner with the same name inherits
            // the stored ID.
            if (backup.getScannerName().equals(bluetoothScanner.getScannerName())) {
                currentScannerID = backup.getScannerID();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
                // Removing from the set inside the for-each is only allowed because the loop
                // breaks right after it. Another iteration would throw
                // ConcurrentModificationException. The backup entry is consumed, so an old ID is
                // handed back only once.
                backupDevicesList.remove(backup);
                break;
            }
        }
        if(currentScannerID == 0) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
            // The shared counter hands out IDs 1, 2, 3 and so on. The post-increment returns the
            // current value, so the first new scanner gets 1 and the counter moves to 2. Zero
            // stays reserved as "no ID", which is why callers test for it.
            currentScannerID = scannerID ++;
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
        return currentScannerID;
    }

    /*
     * assignNextScannerID USB
     * Scanner ID assignment algorithm.
     * Assign the same ID for USB if disconnected and reconnected again
     */
    int assignNextScannerID(USBScanner usbDevice) {
        int currentScannerID = 0;
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for USB scanner named " + usbDevice.getInternalName());
        for (Scanner backup : backupDevicesList) {
            if (backup.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + ((USBScanner) backup).getScannerName() + " scanner name = " + usbDevice.getScannerName());
                // This compares getScannerName, while the live-list checks use getInternalName.
                // usbDeviceAppeared sets both to the device name.
                if (((USBScanner) backup).getScannerName().equals(usbDevice.getScannerName())) {
                    currentScannerID = backup.getScannerID();
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
                    // Same rule as the Bluetooth overload: the break must follow the remove
                    // directly, or the for-each throws ConcurrentModificationException.
                    backupDevicesList.remove(backup);
                    break;
                }
            }
        }
        if (currentScannerID == 0) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
            // This is the same counter as the Bluetooth overload, so USB and Bluetooth scanners
            // draw from one ID sequence and new IDs never repeat while the counter has not
            // wrapped.
            currentScannerID = scannerID++;
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
        return currentScannerID;
    }

    /*
     * dcssdkSetDelegate
     * Assign a delegate from upper layer to communicate with SDK
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetDelegate() called");
        this.sdkDelegate = delegate;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /*
     * dcssdkClose
     * Unregister BroadCastReceiver.
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkClose(IDcsSdkApiDelegate delegate) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkRemoveDelegate() called");
        // The receiver is registered in the constructor. Android throws IllegalArgumentException
        // when unregistering a receiver that isn't registered, so a second close fails.
        context.unregisterReceiver(mPnPReceiver);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /*
     * dcssdkGetVersion
     * Return version of SDK in string format
     */
    @Override
    public String dcssdkGetVersion() {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetVersion() called");
        return "1.1.4.0_beta";
    }

    /*
     * dcssdkSetOperationalMode
     * Set an operational mode (BT normal or SNAPI)
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE operationalMode) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Started");

        if(operationalMode == null) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is NULL. Returning DCSSDK_RESULT_INVALID_PARAMS");
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }

        // keep operational mode
        this.operationalModesMask |= operationalMode.value;

        if(operationalMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL)  {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_NORMAL ");
            // if operational mode is DCSSDK_OPMODE_BT_NORMAL
            connMgr.configureDeviceDetection(this.availableScannerDetection);
            connMgr.setEnabled(true);
            if (this.availableScannerDetection) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Perform discovering according to [Auto Detection] option");
                discoverAvailableScannersWithNotification(true);
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
            }
        }
        else if(operationalMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_SNAPI ");
            // if operational mode is DCSSDK_OPMODE_SNAPI
            // discover newly USB scanners
            if (this.availableScannerDetection) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is true ");
                discoverAvailableScannersWithNotification(true);
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
            }
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is not DCSSDK_OPMODE_SNAPI or DCSSDK_OPMODE_BT_NORMAL ");
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /*
     * dcssdkSubsribeForEvents
     * Sets notification events bitmap according to DCSSDKDefs.DCSSDK_EVENT
     * SDK will send notifications to the set delegate
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents( int sdkEventsMask) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSubsribeForEvents() called");
        // Subscribing only adds bits. For example, a mask of 0b0011 subscribed with 0b0100 becomes
        // 0b0111.
        this.notificationEventsMask |= sdkEventsMask;

        //update existing scanners with new notification eventsMask
        for (Scanner scanner : devicesList) {
            scanner.setNotificationEventsMask(this.notificationEventsMask);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }
    /*
     * dcssdkUnsubsribeForEvents
     * Clear notification events bitmap according to DCSSDKDefs.DCSSDK_EVENT
     * SDK will not send cleared notifications
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkUnsubsribeForEvents(int sdkEventsUnmask) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkUnsubsribeForEvents() called");
        // This clears only the given bits. For example, 0b0111 with an unmask of 0b0010 becomes
        // 0b0101.
        notificationEventsMask &= ~sdkEventsUnmask;

        //update existing scanners with new notification eventsMask
        for (Scanner scanner : devicesList) {
            scanner.setNotificationEventsMask(notificationEventsMask);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /*
     * dcssdkGetAvailableScannersList
     * Discover and return updated list of available scanners
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> availableScannersList) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");
        // A null list returns before any discovery runs.
        if (availableScannersList == null) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        } else {
            // Discovery runs without notifications first, so scanners found by this call raise no
            // appearance events.
            discoverAvailableScannersWithNotification(false);
            for (Scanner scanner : devicesList) {
                // Only inactive scanners are appended. The caller's list is not cleared, so
                // reusing the same list across calls adds duplicates.
                if (!scanner.isActive()){
                    availableScannersList.add(scanner);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the availableScannersList");
                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is not active");
                }
            }
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
    }
    /*
     * dcssdkGetActiveScannersList
     * Return list of active scanners
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> activeScannersList) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");
        if(activeScannersList == null) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        } else {
            for (Scanner scanner : devicesList) {
                if(scanner.isActive()) {
                    activeScannersList.add(scanner);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the activeScannersList");
                }
            }
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
    }

    /**
     * dcssdkEstablishCommunicationSession
     * Establish communication session with available scanner
     * */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEstablishCommunicationSession() called");
        return connectToAvailableScanner(scannerID);
    }
    /**
     * dcssdkTerminateCommunicationSession
     * Terminate communication session with active scanner
     * */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkTerminateCommunicationSession() called");
        return disconnectScanner(scannerID);
    }

    /**
     * dcssdkEnableAvailableScannersDetection
     * If set, SDK will send notification about available scanner appearance and disappearance
     *
     * @param enable "True" enables Automatic Detection. <p>
     *               "False" disables Automatic Detection, by default
     **/
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() called");
        if(this.availableScannerDetection != enable) {
            this.availableScannerDetection = enable;
            // Discovery runs with notifications on any change, including a switch to disabled;
            // discovery itself does not read the new value.
            discoverAvailableScannersWithNotification(true);
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() No change in availableScannerDetection");
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * dcssdkEnableAutomaticSessionReestablishment
     * If set, SDK will try automatically to reestablish communication session if communication has been lost.
     * Works for BT devices only
     **/
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int fromScannerID)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAutomaticSessionReestablishment() called");
        Scanner scanner = getDeviceByScannerID(fromScannerID);
        if(scanner != null) {
            // Only Bluetooth scanners accept this; USB scanners return FAILURE.
            if( scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
                scanner.setAutoCommunicationSessionReestablishment(enable);
                // Enabling for one scanner disables it for all others; disabling touches only this
                // one.
                if(enable == true){
                    disableOthersAutoSessionReestablishment(fromScannerID);
                }
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            } else {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
        } else {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
    }

    private void disableOthersAutoSessionReestablishment(int fromScannerID) {

        // Only the given scanner is skipped. Every other scanner loses automatic reestablishment,
        // so enabling it for one leaves it on for at most that one.
        for (Scanner device : devicesList) {
            if(device != null && device.getScannerID() == fromScannerID) {
                continue;
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disableOthersAutoSessionReestablishment() set auto reconnection of " + device.getScannerName() + " to false");
                device.setAutoCommunicationSessionReestablishment(false);
            }
        }
    }

    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID) {
        // The scanner is looked up before the parameters are checked, so an unknown ID reports
        // SCANNER_NOT_AVAILABLE even when the parameters are null.
        Scanner dev = getDeviceByScannerID(scannerID);
        if (dev != null)
        {
            if (opCode != null && inXML != null && outXML != null)
            {
                return dev.executeCommand(opCode, inXML, outXML, true);
            }
            else
            {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
        }
        else
        {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
    }

    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML) {
        // The target scanner ID is taken from inXML itself.
        return dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXML, outXML, ParamHelper.getScannerIDFromXML(inXML));
    }

    protected final BroadcastReceiver mPnPReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, intent.getAction());
        /*
         * Bluetooth Device disconnected
         */
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Each action is tested on its own and handled only when the matching mode bit is
                // set.
                if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_ACL_DISCONNECTED received for " + btDevice.getName());
                    // A dropped ACL link only makes the scanner inactive. Unlike an unbond, the
                    // scanner stays in the list with its ID.
                    makeInactive(btDevice, true);
                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
                }
            }

            /*
             * BOND State Changed
             */
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // BOND_NONE moves the scanner to the backup list. BOND_BONDED below re-adds
                    // it, reusing its old ID by name.
                    if (BluetoothDevice.BOND_NONE == btDevice.getBondState()){
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_BOND_STATE_CHANGED: State = " + String.valueOf(btDevice.getBondState()) + " received for " + btDevice.getName());
                        findAndRemoveBT(btDevice, true);
                    }
                    if (BluetoothDevice.BOND_BONDED == btDevice.getBondState()){
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_BOND_STATE_CHANGED: State = " + String.valueOf(btDevice.getBondState()) +  " received for " + btDevice.getName());
                        if(!isAlreadyAvailable(btDevice)) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, btDevice.getName() + " is not available");
                            BluetoothScanner  btScanner = new BluetoothScanner();
                            btScanner.setScannerName(btDevice.getName());
                            int scanner_id = assignNextScannerID(btScanner);
                            if(scanner_id != 0) {
                                btScanner.setScannerID(scanner_id);
                                btScanner.setDelegate(sdkDelegate);

                                // The model is the text before the first space of the device name,
                                // so "Foo 123" gives "Foo". A name without a space gives an empty
                                // model.
                                String sModel = "";
                                if(btDevice.getName().indexOf(" ") != -1)
                                    sModel = btDevice.getName().substring(0, btDevice.getName().indexOf(" "));
                                // The instance returned by initAsBTDevice replaces btScanner and
                                // is the one that goes into the list.
                                btScanner = btScanner.initAsBTDevice(btDevice.getAddress(), btDevice.getName(), sModel);
                                btScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
                                btScanner.setNotificationEventsMask(notificationEventsMask);
                                devicesList.add(btScanner);
                                btScanner.scannerAppeared();
                            }

                        } else {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, btDevice.getName() + " is already available");
                        }
                    }
                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
                }

            }

            if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_ATTACHED received for " + device.getDeviceName() + " vendorID is " + device.getVendorId() + " productID is " + device.getProductId());
                        // Only this vendor and product ID pair triggers a rescan; other USB
                        // devices are ignored.
                        if (device.getVendorId() == 1504 && device.getProductId() == 6400) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mPnPReceiver Matching device found");
                            Set<USBScanner> discovered_usb_devs = new HashSet<>();
                            // The attached device itself is not used. The whole USB list is
                            // rescanned and matched against listed scanners by internal name.
                            connMgrUSB.getAvailableScannersList(discovered_usb_devs);

                            for (USBScanner usbScanner : discovered_usb_devs) {
                                boolean found = false;
                                for (Scanner connectedDevice : devicesList) {
                                    if (connectedDevice.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI
                                            && usbScanner.getInternalName().equals(((USBScanner) connectedDevice).getInternalName())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
                                    addAvailableUSBScannerWithNotification(usbScanner, true);
                                }
                            }
                        }
                    }

                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
                }

            }

            if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))  {
                if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_DETACHED received for " + device.getDeviceName());
                        // Detach matches by device name, which is stored as the USB scanner's
                        // internal name.
                        findAndRemoveUSB(device, true);
                    }
                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
                }

            }
        }
    };

    /*
     * makeInactive
     * Find the device and terminate its communication session
     */
    private void makeInactive(BluetoothDevice btDevice, boolean notifications) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive started for " + btDevice.getName());
        for (Scanner scanner : devicesList) {
            // Scanners are matched by name, so the first entry with that name in set order is
            // used.
            if (scanner.getScannerName().equals(btDevice.getName())){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive found the device and remove it");
                // This acts only when notifications are requested and the scanner is active. The
                // scanner is never removed from the list here.
                if(notifications && scanner.isActive()) {
                    scanner.setActive(false);
                    scanner.communicationSessionTerminated();
                    if (scanner.isAutoCommunicationSessionReestablishment()) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive device has automatic communication session establishment on");
                        // The flag is cleared before the thread starts so the new listener does
                        // not stop at its first check.
                        bStopConnectionListner = false;
                        // thConnectionListner keeps only the most recently started thread.
                        thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                        thConnectionListner.start();
                    }
                }
                break;
            }
        }
    }

    /*
     * isAlreadyAvailable BT
     */
    private boolean isAlreadyAvailable(BluetoothDevice btDev) {
        boolean found = false;
        for (Scanner scanner : devicesList) {
            if(scanner.getScannerName().equals(btDev.getName())){ found = true; break;}
        }
        return found;
    }

    /*
     * findAndRemoveBT
     * Find and raise DISAPPEARED notification
     */
    private void findAndRemoveBT(BluetoothDevice device, boolean notifications) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT started for " + device.getName());
        for (Scanner scanner : devicesList) {
            if (scanner.getScannerName().equals(device.getName())){
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT found the device and remove it");
                if(notifications) {
                    if(scanner.isActive()) {
                        scanner.setActive(false);
                        scanner.communicationSessionTerminated();
                    }
                    // The disappearance event is raised after the session is terminated. The
                    // scanner moves to the backup list even when notifications is false.
                    scanner.scannerDisAppeared();
                    if (scanner.isAutoCommunicationSessionReestablishment()){
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT device has automatic communication session establishment on");
                        bStopConnectionListner = false;
                        thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                        thConnectionListner.start();
                    }
                }
                // add to backup list
                backupDevicesList.add(scanner);
                // remove from current list
                devicesList.remove(scanner);
                break;
            }
        }
    }

    /*
     * findAndRemoveUSB
     * Find and raise DISAPPEARED notification
     */
    private void findAndRemoveUSB(UsbDevice device, boolean notifications) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB started for " + device.getDeviceName());
        for (Scanner scanner : devicesList) {
            if(scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
                if (((USBScanner) scanner).getInternalName().equals(device.getDeviceName())) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB found the device and remove it");
                    if (notifications) {
                        if (scanner.isActive()) {
                            scanner.setActive(false);
                            scanner.communicationSessionTerminated();
                            // cleanUp runs only for a scanner that was active.
                            scanner.cleanUp();
                        }
                        scanner.scannerDisAppeared();
                    }
                    // add to backup list
                    backupDevicesList.add(scanner);
                    // remove from current list
                    devicesList.remove(scanner);
                    break;
                }
            }
        }
    }
}
