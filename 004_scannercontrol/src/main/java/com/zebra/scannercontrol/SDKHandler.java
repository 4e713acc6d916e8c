package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_MODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;
import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_ERROR;

public class SDKHandler implements IDcsSdkApi {
	private Set<Scanner> devicesList = new HashSet<Scanner>();
	/**
	 * The add and remove paths take this with tryLock and a 10-second limit. When the limit
	 * passes, the operation is skipped instead of blocking.
	 */
	Lock lockDeviceList = new ReentrantLock();
	/**
	 * Holds scanners that have left devicesList. assignNextScannerID takes an ID from here by name
	 * match and removes that entry, so a scanner that returns keeps its old ID and each remembered
	 * ID is handed out once.
	 */
	private Set<Scanner> backupDevicesList = new HashSet<Scanner>();
	Lock lockBackupDeviceList = new ReentrantLock();
	private static final String BT_SCANNER_SERVICE_START = "symbol.intent.BTScannerService.start";
	private static final String BT_SCANNER_SERVICE_STOP = "symbol.intent.BTScannerService.stop";
	private boolean bStopConnectionListner, bStartCOnnectionListner;
	
	private BluetoothManager connMgr;
	private USBManager connMgrUSB;
	private BluetoothLEManager connMgrBTLE;
	
	private static String TAG;
	private static final int DCSSDK_SCANNER_ID_MIN = 1;
    static final short DCSSDK_SCANNER_ID_INVALID = 0;
    
    /**
     * Static, so every SDKHandler shares it, and each constructor sets it back to 1.
     * assignNextScannerID hands out the current value and then increments it, so new IDs run 1, 2,
     * 3 and start above DCSSDK_SCANNER_ID_INVALID.
     */
    static int scannerID;
	private final Context context;
	private IDcsSdkApiDelegate sdkDelegate;
	Thread thConnectionListner;
	
	/**
	 * Starts at 0, so no scanner events reach the delegate until dcssdkSubsribeForEvents sets
	 * bits.
	 */
	private int notificationEventsMask;
	/**
	 * Starts at 0. Every PnP handler checks its mode bit, so broadcasts are dropped until
	 * dcssdkSetOperationalMode adds the mode.
	 */
	private int operationalModesMask;
	private boolean availableScannerDetection;
	
	private Set <BluetoothScanner> pairedDevices;
	
	/**
	 * Filled by handleScannerFound. pairBTDevice can pair only devices found here by address.
	 */
	private Set<BluetoothDevice> btDevicesForPairing = new HashSet<BluetoothDevice>();
	
	private StopDiscovery stopDiscoveryTask;
	private final Object stopDiscoverySyncToken;
	private final Object pairWait;
	private boolean deviceIsPaired=false;
	/**
	 * True while connectToAvailableScanner runs. handleBondStateChange uses it to decide whether a
	 * new bond wakes the waiting connect or adds a new scanner.
	 */
	private boolean isConnectingToScanner=false;

	private static final int SCANNER_DISCONNECTED = 0;
	private static final int SCANNER_BOND_STATE_CHANGE = 1;
	private static final int SCANNER_FOUND = 2;
	private static final int USB_ATTACHED = 3;
	private static final int USB_DETTACHED = 4;
	private static final int PAIRING_REQUEST = 5;
	private static final int BT_ADAPTER_STATE_CHANGE = 6;
	
	/**
	 * While true, ACTION_FOUND broadcasts are ignored; dcssdkStartScanForAvailableDevices sets it
	 * to false. Because it is static, it applies to every instance.
	 */
	private static boolean sessionPairedDevicesOnly = true;
	private String btMacAddress;
	private IDCConfig idcConfigObject;
	
	/**
	 * Pairs with dcssdkClose. The constructor registers mPnPReceiver and broadcasts
	 * BT_SCANNER_SERVICE_STOP; dcssdkClose unregisters the receiver and broadcasts
	 * BT_SCANNER_SERVICE_START.
	 */
	public SDKHandler(Context context) {
		this.context = context;
		this.connMgrUSB = new USBManager(context);
			
		initializePnP();
		TAG = this.getClass().getSimpleName();
		
		bStopConnectionListner = true;
		bStartCOnnectionListner = true;
		
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Initialized");
		
		this.scannerID = 1;
		Intent i = new Intent(BT_SCANNER_SERVICE_STOP);
		this.context.sendBroadcast(i);
		
		stopDiscoverySyncToken = new Object();
		pairWait = new Object();
		
		// Read from secure settings. A null value, or one ending in five zero octets, leaves
		// btMacAddress null, and the two-argument dcssdkGetPairingBarcode then returns null until
		// dcssdkSetBTAddress is called.
		String macAddr = android.provider.Settings.Secure.getString(this.context.getContentResolver(), "bluetooth_address");
        if(macAddr != null && !macAddr.endsWith("00:00:00:00:00")) {
            btMacAddress = macAddr;
        }
        
        idcConfigObject = new IDCConfig();
		
		pairedDevices = new HashSet<BluetoothScanner>();
	}
	
	private void initializePnP()
	{
		//Plug-and-play intents for Bluetooth and USB scanners
		IntentFilter pnpFilter = new IntentFilter();
		pnpFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		pnpFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		pnpFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		pnpFilter.addAction(BluetoothDevice.ACTION_FOUND);
		pnpFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		pnpFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Same action string as BluetoothAdapter.ACTION_STATE_CHANGED, which mPnPReceiver compares
		// against.
		pnpFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");  
		this.context.registerReceiver(mPnPReceiver, pnpFilter);
	}
	
		
	/**
	 * Sends nothing when no delegate is set or when the matching event bit is missing from
	 * notificationEventsMask. A disappearance passes only the scanner ID.
	 */
	private void raiseScannerAppearanceDisappearanceNotification(DCSScannerInfo scannerInfo, boolean isAppeared)
	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification() called");
		if(this.sdkDelegate == null)
			return;
		if(isAppeared)
		{
			if((this.notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG,"raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_APPEARANCE event sent for " + scannerInfo.getScannerName());
				this.sdkDelegate.dcssdkEventScannerAppeared(scannerInfo);
			}
		}
		else
		{
			if((this.notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_DISAPPEARANCE event sent for " + scannerInfo.getScannerName());
				this.sdkDelegate.dcssdkEventScannerDisappeared(scannerInfo.getScannerID());
			}
		}
	}
	
	/**
	 * initialize(this) must succeed before an ID is assigned, so a device that fails to initialize
	 * is not listed and uses up no ID. Duplicates are detected by device name.
	 */
	void usbDeviceAppeared(UsbDevice _device,UsbManager _mUSBManager)
	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "usbDeviceAppeared new discovered USB scanner " + _device.getDeviceName());
		
		if(!isAlreadyAvailable(_device))
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "usbDeviceAppeared Add new discovered USB scanner " + _device.getDeviceName());
			USBScanner usbScanner = new USBScanner(this.context);
			usbScanner.setDelegate(this.sdkDelegate);
			usbScanner.setScannerName(_device.getDeviceName());
			usbScanner.setInternalName(_device.getDeviceName());
			usbScanner.setProductID(_device.getProductId());
			usbScanner.setVendorID(_device.getVendorId());
			usbScanner.setConnectionType(DCSSDK_CONNTYPE_USB_SNAPI);
			usbScanner.setmHWDevice(_device);
			usbScanner.setmUSBManager(_mUSBManager);
			boolean hasScannerInitializuedSuccessfully = usbScanner.initialize(this);
			if(hasScannerInitializuedSuccessfully)
			{
				int scanner_id = assignNextScannerID(usbScanner);
				usbScanner.setScannerID(scanner_id);
				usbScanner.setNotificationEventsMask(this.notificationEventsMask);
				
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "usbDeviceAppeared Scanner ID "+ usbScanner.getScannerID()+" assigned for " + _device.getDeviceName());
			
				this.devicesList.add(usbScanner);
				usbScanner.scannerAppeared();
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "usbDeviceAppeared() "+ usbScanner.getScannerName() + " has added in to the scannerList");
			}
			else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "usbDeviceAppeared() "+ usbScanner.getScannerName() + " Unable to initialize. Ignore that. ");
			}
		}
		else
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "usbDeviceAppeared " + _device.getDeviceName() + " is already available");
		}
	}

	/**
	 * USB scanners store the UsbDevice name as their internal name, so the match is on that name.
	 * Entries of other connection types are skipped.
	 */
	boolean isAlreadyAvailable(UsbDevice device)
	{
		boolean found = false;
		for(Scanner scanner : this.devicesList)
		{
			if(scanner.getConnectionType() == DCSSDK_CONNTYPE_USB_SNAPI)
			{
				USBScanner usbDevice = (USBScanner)scanner;
				if(usbDevice.getInternalName().equals(device.getDeviceName()))
				{
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Needs connMgrBTLE to exist. Removing the connected LE scanner raises its disappearance and
	 * keeps its ID in the backup list.
	 */
	void btleDeviceDisconnected() {
		if (this.connMgrBTLE.connectedScanner != null) {
			removeBTScanner(this.connMgrBTLE.connectedScanner, true);
		}
	}
	
	/**
	 * If the lock is not obtained within 10 seconds, or the thread is interrupted, the scanner is
	 * not stored and gets a fresh ID when it reappears.
	 */
	void addToBackupList(Scanner scanner) {
		try {
			if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				this.backupDevicesList.add(scanner);
				lockBackupDeviceList.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	void stopBluetoothListners() {
		if (this.connMgrBTLE != null) {
			this.connMgrBTLE.stop();
		}
	}
	
	void startBluetoothListners() {
		if (this.connMgrBTLE != null) {
			this.connMgrBTLE.start();
		}
	}
	
	/**
	 * Retry loop for automatic session reestablishment. It waits 6 seconds, then calls
	 * connectToAvailableScanner every 5 seconds until that succeeds or bStopConnectionListner is
	 * set. Callers start a new one only when thConnectionListner is null or no longer alive.
	 */
	private class ConnectionListener implements Runnable  {
		int scannerID;
		
		public ConnectionListener(int _scannerID) {
			scannerID = _scannerID;
		}
		
		public void run() {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// connectToAvailableScanner clears this flag while its own connect() runs. A listener
			// that wakes up during that time exits without retrying.
			if(bStartCOnnectionListner) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "ConnectionListener ID = " + Thread.currentThread().getId()+ " thread started");
				DCSSDK_RESULT res;
				while(true) {
									
					res = connectToAvailableScanner(this.scannerID);
					if (DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS == res) {
						break;
					}
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "ConnectionListener ID = " + Thread.currentThread().getId()+ " thread: Connection is not successful. Retry in 5 seconds.");
					try {
						Thread.sleep(5000);
						// Checked only after the 5-second pause, so a stop request can take up to
						// 5 seconds to end the loop. An interrupt during the pause skips this
						// check, and the loop retries at once.
						if(bStopConnectionListner)
						{
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "ConnectionListener ID = " + Thread.currentThread().getId()+ "thread: Stop required.");
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "ConnectionListener ID = " + Thread.currentThread().getId()+ " thread: Connection successful. Exiting");
			}
			else {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "ConnectionListener ID = " + Thread.currentThread().getId()+ " thread: Not started.");
			}
		}
	}	
	
	/**
	 * Adds under lockDeviceList and skips a scanner whose name is already listed. The appearance
	 * event is raised only when notification is true.
	 */
	private void addAvailableScannerWithNotification(BluetoothScanner bluetoothScanner, boolean notification) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Started");
		 try {
			if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				if (!isAlreadyAvailable(bluetoothScanner)) {
					int scanner_id = assignNextScannerID(bluetoothScanner);
					if (scanner_id != DCSSDK_SCANNER_ID_INVALID) {
						Scanner new_dev = (Scanner) bluetoothScanner;
						new_dev.setScannerID(scanner_id);
						new_dev.setDelegate(this.sdkDelegate);
						new_dev.setNotificationEventsMask(this.notificationEventsMask);
						for(Scanner s : this.devicesList) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
						}
						this.devicesList.add(new_dev);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + new_dev.getScannerName() + " ID = " + new_dev.getScannerID());
						if (notification) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
							raiseScannerAppearanceDisappearanceNotification(new_dev, true);
						}
					} else {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
					}
				} else {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Device already available. Ignore this.");
				}
				this.lockDeviceList.unlock();
			} else {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Unable to access devicesList");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches by scanner name only, whatever the connection type.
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
	
	/**
	 * No lock and no duplicate check here; every caller first compares internal names against
	 * devicesList. Auxiliary scanners are registered after their parent.
	 */
	private void addAvailableUSBScannerWithNotification(USBScanner usbScanner, boolean notification) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableUSBScannerWithNotification() called");
		int scanner_id = assignNextScannerID(usbScanner);
		
		if (scanner_id != DCSSDK_SCANNER_ID_INVALID)
		{
			Scanner new_dev = (Scanner) usbScanner;
			new_dev.setScannerID(scanner_id);
			new_dev.setDelegate(this.sdkDelegate);
			new_dev.setNotificationEventsMask(this.notificationEventsMask);
			this.devicesList.add(new_dev);
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + new_dev.getScannerName() + " ID = " + new_dev.getScannerID());
			if (notification)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");
				raiseScannerAppearanceDisappearanceNotification(new_dev, true);
			}
			addAvailableUSBAuxScannersWithNotification(usbScanner, notification);
		} 
		else 
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
		}
	}
	
	/**
	 * Auxiliary scanners get IDs and events but are not added to devicesList; getDeviceByScannerID
	 * reaches them through their parent. The recursion covers nested auxiliaries.
	 */
	private void addAvailableUSBAuxScannersWithNotification(USBScanner usbScanner, boolean notification) 
	{
		if(usbScanner.auxiliaryScanners == null)
			return;
		int scanner_id;
		for (Scanner aux : usbScanner.auxiliaryScanners.values()) 
		{
			if (aux == null)
				continue;

			scanner_id = assignNextScannerID((USBScanner) aux);
			if (scanner_id != DCSSDK_SCANNER_ID_INVALID) 
			{
				Scanner new_dev = (Scanner) aux;
				new_dev.setScannerID(scanner_id);
				new_dev.setDelegate(this.sdkDelegate);
				new_dev.setNotificationEventsMask(this.notificationEventsMask);
				// The serial is the parent's serial, a hyphen and the last character of the tunnel
				// address. For example, parent "S100" with tunnel address "T-2" gives "S100-2". An
				// empty tunnel address throws here.
				new_dev.setScannerHWSerialNumber(usbScanner.getScannerHWSerialNumber() + "-" + aux.getTunnelAddress().charAt(aux.getTunnelAddress().length() - 1));
				
				if (notification) 
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "addAvailableUSBAuxScannersWithNotification() call raiseScannerAppearanceDisappearanceNotification");
					raiseScannerAppearanceDisappearanceNotification(new_dev, true);
				}
			}
			// Runs even when the ID assignment failed, so nested auxiliaries still get IDs.
			addAvailableUSBAuxScannersWithNotification((USBScanner) aux, notification);
		}
	}
	
	/**
	 * Calls stopRSMEventThread on each earlier result before the set is cleared and refilled by
	 * the next discovery.
	 */
	private void removePreviousScannersFromList(Set<BluetoothScanner> scannersList) {
		if (null != scannersList && !scannersList.isEmpty()) {
			for (BluetoothScanner scanner : scannersList) {
				scanner.stopRSMEventThread();
			}
			scannersList.clear();
		}
	}
	
	/**
	 * Refills pairedDevices for BT_NORMAL and a fresh USB set for SNAPI, then adds only scanners
	 * not yet listed: Bluetooth by name, USB by internal name. Modes not set in
	 * operationalModesMask are not queried.
	 */
	private void discoverAvailableScannersWithNotification(boolean notification) 
	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Started");
		boolean found = false;
		Set<USBScanner> discovered_usb_devs;
		discovered_usb_devs = new HashSet<USBScanner>();
		
		removePreviousScannersFromList(this.pairedDevices);
		if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_BT_NORMAL");
			// connMgr must exist here.
			this.connMgr.setNotifier(this);
			this.connMgr.getAvailableScannersList(this.pairedDevices);
		}
		
		if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
			this.connMgrUSB.setNotifier(this);
			this.connMgrUSB.getAvailableScannersList(discovered_usb_devs);
		}
		
		//Bluetooth
		for(BluetoothScanner uid : this.pairedDevices)
		{
			found = false;
			for(Scanner device : this.devicesList)
			{
				if(uid.getScannerName().equals(device.getScannerName()))
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Add newly discovered Bluetooth scanner " + uid.getScannerName());
				addAvailableScannerWithNotification(uid, notification);
			}
		}
		
		//USB
		for(USBScanner usbScanner : discovered_usb_devs)
		{
			found = false;
			for(Scanner device : this.devicesList)
			{
				if(device.getConnectionType() == DCSSDK_CONNTYPE_USB_SNAPI) {
					USBScanner usbDevice = (USBScanner)device;
					if(usbScanner.getInternalName().equals(usbDevice.getInternalName())) {
						found = true;
						break;
					}		
				}						
			}			
			if(!found)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
				addAvailableUSBScannerWithNotification(usbScanner, notification);
			}			
		}
	}
	
	
	// Disconnect Scanner
	// Terminates the communication session with the scanner specified by the scanner ID, marks it inactive and
	// notifies the client application of the terminated session.
	private DCSSDK_RESULT disconnectScanner(int scannerID) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "disconnectScanner() started");
		Scanner device = getDeviceByScannerID(scannerID);
		if (device == null) {
			return DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
		}
		if (!device.isActive()) {
			return DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
		}
		
		if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "disconnectScanner() scanner is a Bluetooth Scanner");
			BluetoothScanner btScanner = (BluetoothScanner) device;
			this.connMgr.disconnect(btScanner);
			btScanner.setActive(false);
			btScanner.communicationSessionTerminated();
			
			if(btScanner.getConnectionDirection() == 1) {
				btScanner.scannerDisAppeared();
			}
			return DCSSDK_RESULT_SUCCESS;
		} else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "disconnectScanner() scanner is a SNAPI Scanner");				
			// No transport call is made for USB. The scanner only turns inactive and raises the
			// termination event.
			device.setActive(false);
			device.communicationSessionTerminated();
			
			return DCSSDK_RESULT_SUCCESS;
		} else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "disconnectScanner() scanner is a BTLE Scanner");
			BluetoothLEScanner btScanner = (BluetoothLEScanner) device;
			// Turned off before the disconnect, so removeBTScanner clears the LE manager's
			// auto-connecting scanner instead of setting it.
			btScanner.setAutoCommunicationSessionReestablishment(false);
			this.connMgrBTLE.disconnect(btScanner);
			btScanner.setActive(false);
			btScanner.communicationSessionTerminated();
			
			if(btScanner.getConnectionDirection() == 1) {
				btScanner.scannerDisAppeared();
			}
			return DCSSDK_RESULT_SUCCESS;
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "disconnectScanner Error occurred");
		return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
	}
	
	private void setConnectingToScanner(boolean state) {
		this.isConnectingToScanner = state;
	}
	
	private boolean isConnectingToScanner() {
		return this.isConnectingToScanner;
	}
	
	// Connect Scanner
	// Sets up a communication session with the scanner specified by the scanner ID, pairing a Bluetooth scanner first if needed.
	// DCSSDK_RESULT_SUCCESS means the session has been established; any other result means the scanner is not connected.
	private synchronized DCSSDK_RESULT connectToAvailableScanner(int scannerID) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner() scannerID = " + scannerID);
		setConnectingToScanner(true);
		// Wakes StopDiscovery so that it ends discovery now instead of after its 10-second wait.
		if(null != this.connMgr && (null != this.stopDiscoveryTask) && this.connMgr.isDiscovering()) {
			synchronized (this.stopDiscoverySyncToken) {
				this.stopDiscoverySyncToken.notify();
			}
		}
		boolean pairWaitTimeout = false;
		Scanner device = getDeviceByScannerID(scannerID);
		if (device == null) {
			return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
		}
			
		if (((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) && 
				device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
			boolean deviceIsPaired = this.connMgr.isDevicePaired(device);
		
			if (!deviceIsPaired) {
				// Waits up to 25 seconds for the pairing. handleBondStateChange notifies pairWait
				// when a BONDING to BONDED change arrives while isConnectingToScanner is true. The
				// connect attempt goes ahead after a timeout too.
				synchronized (this.pairWait) {
					pairBTDevice(device);
					try {
						this.pairWait.wait(25000);
						this.setConnectingToScanner(false);
					} catch (Exception e) {}
				}
			}
		}
		
		if (device.isActive()) {
			return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
		}

		if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth Scanner");
			BluetoothScanner btScanner = (BluetoothScanner) device;
			boolean retval;
			this.bStartCOnnectionListner = false; //This is set to false to avoid retry from thread ConnectionListner, when connect() fails and this function retries
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner() Before connecting Disable auto session reestablishment of other scanners");
			// Only the scanner being connected keeps automatic reestablishment.
			disableOthersAutoSessionReestablishment(scannerID);
			retval = this.connMgr.connect(btScanner);
			// Restored right after connect(), whatever it returned.
			this.bStartCOnnectionListner = true;
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner() connMgr.connect returns " + retval);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (retval) {
				this.bStopConnectionListner = true;//This is set here to stop retry from thread ConnectionListner, when this function is successful for a device which has automatic communication session reestablishment property true
				btScanner.getPacketSize();
				btScanner.setBTSupervisionTimeout();
				btScanner.updateAssetInfo();
				//SSI+ support is probed on every model except PL3300
				if(null != btScanner.getScannerModel() && !btScanner.getScannerModel().startsWith("PL3300")) {
					// Cleared before probing. SSI+ is turned on only when sendHostInit returns
					// exactly 1.
					btScanner.setSsiPlusSupport(false);
					if(1 == btScanner.sendHostInit()) {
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
				this.setConnectingToScanner(false);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				btScanner.communicationSessionEstablished();
				
				return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}		
		} else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a SNAPI Scanner. Name = " + device.getScannerName());			
			device.setActive(true);
			device.setReady(true);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			device.communicationSessionEstablished();
			
			this.setConnectingToScanner(false);
			
			return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		} else if (device.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth LE Scanner");				
			BluetoothLEScanner btLEScanner = (BluetoothLEScanner) device;
			boolean retval;
			// For LE only the GATT connect is started here before success is returned. This path
			// does not set active or raise the session event; makeConnected(BluetoothLEScanner)
			// does those steps.
			retval = this.connMgrBTLE.connectGATT(btLEScanner.hwDevice);
			if (retval) {
				return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "connectToAvailableScanner Error occurred");
		return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
	}

	/**
	 * Out-parameter for findAuxDeviceByID. getDeviceByScannerID clears it before each search. It
	 * is static, so every instance shares it.
	 */
	private static Scanner auxScanner;
	// Get Device By Scanner ID
	// Searches the devicesList, including auxiliary scanners, for the Scanner device. Returns the Scanner object or Null if not found. 
	private Scanner getDeviceByScannerID(int scannerID) {
		for (Scanner device : this.devicesList) {
			if(device!=null && device.getScannerID() == scannerID) {
				return device;
			} else {
				if ((device!=null?device.auxiliaryScanners:null) == null) {
					continue;
				}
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
		if(device.auxiliaryScanners==null) return false;
		for (Scanner aux : device.auxiliaryScanners.values()) {
			if (aux == null) {
				continue;
			}
			if (aux.getScannerID() == scannerID) {
				auxScanner = aux;
				return true;
			} else {
				findAuxDeviceByID(aux, scannerID);
			}
		}
		return false;
	}
	
	// Assign Next Scanner ID
	// Assigns Scanner ID based heuristics: If the Bluetooth scanner is available in backup list then use that scanner ID;
	// otherwise use the next ID in series
	int assignNextScannerID(BluetoothLEScanner bluetoothScanner) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() called for BTLE scanner named " + bluetoothScanner.getScannerName());
		int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
		// Iterates a copy of the set, so the matched entry can be removed from backupDevicesList
		// inside the loop without a ConcurrentModificationException. Names are compared without
		// trimming.
		Scanner[] bkdl = new Scanner[this.backupDevicesList.size()];
		this.backupDevicesList.toArray(bkdl);
		for(Scanner backup : bkdl) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + backup.getScannerName() + " scanner name = " + bluetoothScanner.getScannerName());
			if (backup.getScannerName().equals(bluetoothScanner.getScannerName())) {
				currentScannerID = backup.getScannerID();
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() ID " +  currentScannerID + " Assigned from the backup list");
				this.backupDevicesList.remove(backup);
				break;
			}
		}
		
		if (currentScannerID == DCSSDK_SCANNER_ID_INVALID) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
			currentScannerID = scannerID++;
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
		return currentScannerID;
	}
	
	// Assign Next Scanner ID
	// Assigns Scanner ID based heuristics: If the Bluetooth scanner is available in backup list then use that scanner ID;
	// otherwise use the next ID in series
	int assignNextScannerID(BluetoothScanner bluetoothScanner) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() called for BT scanner named " + bluetoothScanner.getScannerName());
		int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
		try {
			if (this.lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				Scanner[] bkdl = new Scanner[this.backupDevicesList.size()];
				this.backupDevicesList.toArray(bkdl);
				for(Scanner backup : bkdl) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + backup.getScannerName() + " scanner name = " + bluetoothScanner.getScannerName());
					// Both names are trimmed, so a scanner named "ABC " matches a backed-up "ABC".
					if (backup.getScannerName().trim().equals(bluetoothScanner.getScannerName().trim())) {
						currentScannerID = backup.getScannerID();
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() ID " +  currentScannerID + " Assigned from the backup list");
						this.backupDevicesList.remove(backup);
						break;
					}
				}
				lockBackupDeviceList.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Also reached when the backup lock is not obtained within 10 seconds; the scanner then
		// gets a fresh ID.
		if (currentScannerID == DCSSDK_SCANNER_ID_INVALID) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
			currentScannerID = scannerID++;
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
		return currentScannerID;
	}
	
	// Assign Next Scanner ID
	// Assigns Scanner ID based heuristics: If the USB device is available in backup list then use that scanner ID;
	// otherwise use the next ID in series
	int assignNextScannerID(USBScanner usbDevice)	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() called for USB scanner named " + usbDevice.getInternalName());
		
		int currentScannerID = DCSSDK_SCANNER_ID_INVALID;
		try {
			if (this.lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				Scanner[] bkdl = new Scanner[this.backupDevicesList.size()];
				this.backupDevicesList.toArray(bkdl);
				// Only USB entries are compared, and the loop does not stop at a match. Every USB
				// entry with this name is removed, and the ID of the last one is used.
				for (Scanner backup : bkdl) {
					if(backup.getConnectionType() == DCSSDK_CONNTYPE_USB_SNAPI) {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + ((USBScanner) backup).getScannerName() + " scanner name = " + usbDevice.getScannerName());
						if (((USBScanner)backup).getScannerName().equals(usbDevice.getScannerName())) {
							currentScannerID = backup.getScannerID();
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() ID " + currentScannerID + " Assigned from the backup list");
							this.backupDevicesList.remove(backup);
						}
					}						
				}
				lockBackupDeviceList.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// no device name found in backup device list hence assign a new sequence number
		if(currentScannerID == DCSSDK_SCANNER_ID_INVALID)
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");
			currentScannerID = scannerID++;
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "assignNextScannerID() returning " + currentScannerID);
		return currentScannerID;
	}

	// Set A Delegate
	// Sets the delegate for SDK. Delegate methods responses to the SDK events as provided by IDcsSdkApiDelegate interface. Delegate
	// must implement this interface. Return status of this function as DCSSDK_RESULT_SUCCESS indicates that delegate has been set successfully
	@Override
	public DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetDelegate() called...");	
		// Scanners added later take the delegate when they are added.
		this.sdkDelegate = delegate;
		for (Scanner scanner : this.devicesList) {
			scanner.setDelegate(this.sdkDelegate);
		}
		return DCSSDK_RESULT_SUCCESS;
	}

	// Unsubscribe From Events
	// Stops notifications regarding SDK events as provided by IDcsSdkApiDelegate. Client application provides the set of events
	// using event mask to stop these notifications. Client application can start receiving notifications again by subscribing for
	// these events using dcssdkSubsribeForEvents.
	@Override
	public DCSSDK_RESULT dcssdkUnsubsribeForEvents(int sdkEventsMask) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkUnsubsribeForEvents() called");
		// Example: mask 0b0111 unsubscribing 0b0010 gives 0b0101. New scanners take the current
		// mask when they are added.
		this.notificationEventsMask &= ~sdkEventsMask;
		for (Scanner scanner : this.devicesList) {
			scanner.setNotificationEventsMask(this.notificationEventsMask);
		}
		return DCSSDK_RESULT_SUCCESS;
	}

	// Subscribe For Events
	// Start receiving notifications regarding SDK events as provided by IDcsSdkApiDelegate. Client application provides the set of
	// events using event mask to start these notifications.
	// Value of event mask could be any one of the preset values as defined in enum DCSSDK_EVENT.
	@Override
	public DCSSDK_RESULT dcssdkSubsribeForEvents(int sdkEventsMask) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSubsribeForEvents() called");
		// Bits only accumulate. For example, 0b0100 subscribing 0b0001 gives 0b0101.
		this.notificationEventsMask |= sdkEventsMask;
		for (Scanner scanner : this.devicesList) {
			scanner.setNotificationEventsMask(this.notificationEventsMask);
		}
		return DCSSDK_RESULT_SUCCESS;
	}

	// Close
	// This method clean up necessary resources. Should be called before exiting from client application.
	@Override
	public DCSSDK_RESULT dcssdkClose() {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkClose() called");
		if (this.connMgr != null) {
			this.connMgr.stop();
		}
		if (this.connMgrBTLE != null) {
			this.connMgrBTLE.stop();
		}
		Intent i = new Intent(BT_SCANNER_SERVICE_START);
		this.context.sendBroadcast(i);
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example on a second close; that exception is ignored here.
			this.context.unregisterReceiver(mPnPReceiver);
		} catch (Exception e) {}
		return DCSSDK_RESULT_SUCCESS;
	}
	
	// Get SDK Version
	// Returns the version of SDK as a string.
	@Override
	public String dcssdkGetVersion() {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetVersion() called");
		return this.context.getResources().getString(R.string.app_version);
	}

	/**
	* Builds a pairing barcode for the given protocol and Bluetooth MAC address.
	* Except for the legacy protocol, the default option selects whether factory defaults are set or restored.
	*
	* @param bluetoothProtocol        Protocol to encode, selected from the DCSSDK_BT_PROTOCOL enum.
	* @param defaultOption            Factory defaults option; ignored for LEGACY_B.
	* @param bluetoothMAC             Bluetooth MAC address to encode.

	* @return	view of the generated barcode.
	*/
	@Override
	public BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bluetoothProtocol,
										   DCSSDK_BT_SCANNER_CONFIG defaultOption,
										   String bluetoothMAC) {
		// Layout: char 0x03, then for every protocol except LEGACY_B "P" plus "DF" or "DR", then
		// the protocol code, then the MAC without colons. For example, SSI_BT_LE,
		// RESTORE_FACTORY_DEFAULTS and "AA:BB:CC:11:22:33" give 0x03 followed by
		// "PDRH17AAABBCC112233".
		StringBuilder data2encode = new StringBuilder();
		data2encode.append((char)0x03);

		if(bluetoothProtocol == DCSSDK_BT_PROTOCOL.LEGACY_B) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() Legacy protocol. Default options will ignore");
		} else {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() STC protocol. Add P and Default option " + defaultOption);
			data2encode.append("P");
			// Other options add nothing. A null defaultOption throws NullPointerException here for
			// non-legacy protocols.
			switch (defaultOption) {
				case SET_FACTORY_DEFAULTS:
					data2encode.append("DF");
					break;
				case RESTORE_FACTORY_DEFAULTS:
					data2encode.append("DR");
					break;
			}
		}


		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() Selected protocol is  " + bluetoothProtocol);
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

        // bluetoothMAC must not be null. Only colons are stripped, so hyphens in an address stay
        // in the data.
        data2encode.append(bluetoothMAC.replace(":",""));

		GenerateBarcode128B barcode = new GenerateBarcode128B(data2encode.toString());
		BarCodeView barCodeView = new BarCodeView(this.context, barcode);
		return barCodeView;
	}

	/**
	* Builds a pairing barcode using the stored Bluetooth MAC address.
	*
	* @param bluetoothProtocol        Protocol to encode, selected from the DCSSDK_BT_PROTOCOL enum.
	* @param defaultOption            Factory defaults option; ignored for LEGACY_B.

	* @return	view of the generated barcode, or null when no Bluetooth MAC address is set.
	*/
	@Override
	public BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bluetoothProtocol,
										   DCSSDK_BT_SCANNER_CONFIG defaultOption) {
		// Also returns null after dcssdkClearBTAddress, which stores an empty string.
		if(null != this.btMacAddress && !this.btMacAddress.equals("") ) {
			return dcssdkGetPairingBarcode(bluetoothProtocol, defaultOption, this.btMacAddress);
		} else {
			return null;
		}
	}

	/**
	 * Sets the Bluetooth MAC address used for pairing barcodes and by the Bluetooth LE manager.
			* @param bluetoothMAC Bluetooth MAC address to use.
			* @return	DCSSDK_RESULT_SUCCESS, or DCSSDK_RESULT_INVALID_PARAMS for an invalid address
	 */
	@Override
	public DCSSDK_RESULT dcssdkSetBTAddress(String bluetoothMAC) {
		bluetoothMAC = bluetoothMAC.trim();
		// checkBluetoothAddress accepts only upper-case hex with colons, so the check uses an
		// upper-cased copy. The stored value keeps the caller's case after trimming. A null
		// argument throws.
		if (BluetoothAdapter.checkBluetoothAddress(bluetoothMAC.toUpperCase())) {
			this.btMacAddress = bluetoothMAC;
			if(null != this.connMgrBTLE) {
				this.connMgrBTLE.setBtAddress(this.btMacAddress);
			}
			return DCSSDK_RESULT_SUCCESS;
		}
		return DCSSDK_RESULT_INVALID_PARAMS;
	}

	/**
	 * This method clears Bluetooth MAC address of scanner set using dcssdkSetBTAddress()
	 * */
	@Override
	public DCSSDK_RESULT dcssdkClearBTAddress() {
		this.btMacAddress = "";
		return DCSSDK_RESULT_SUCCESS;
	}

	/**
	 * Builds the barcode that switches USB scanners to SNAPI with imaging.
	 * @return view of the generated barcode.
	 */
	@Override
	public BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode() {
		// Fixed payload with the same char 0x03 prefix as the pairing barcodes.
		String data2encode = String.valueOf((char)0x03) + "SXUAH20009";
		GenerateBarcode128B barcode = new GenerateBarcode128B(data2encode);
		BarCodeView barCodeView = new BarCodeView(this.context, barcode);
		return barCodeView;
	}

	// Start Scan For Topologic Changes
	// Refreshes every known scanner.
	@Override
	public DCSSDK_RESULT dcssdkStartScanForTopologyChanges() {
		for (Scanner device : this.devicesList) {
			device.refresh();
		}
		return DCSSDK_RESULT_SUCCESS;
	}

	// Set Operational Mode
	// Adds a device type to operate with, as provided by enum DCSSDK_MODE; DCSSDK_OPMODE_DISABLED clears all modes
	// and stops the Bluetooth managers.
	@Override
	public DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDK_MODE operationalMode) {
		// DISABLED is handled before the null check. A null mode does not equal DISABLED, so it
		// still reaches the INVALID_PARAMS return.
		if(operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_DISABLED) {
			this.operationalModesMask = 0;
			if (this.connMgr != null) {
				this.connMgr.stop();
			}
			if(null != this.connMgrBTLE) {
				this.connMgrBTLE.stop();
			}
			return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		
		if(operationalMode == null) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is NULL. Returning DCSSDK_RESULT_INVALID_PARAMS");
			return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
		}
		// Modes accumulate, and only DISABLED clears the mask. The bit is set before the
		// mode-specific setup, so a BT_LE failure below still leaves the bit on.
		this.operationalModesMask |= operationalMode.value;
		if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_NORMAL ");
			if (this.connMgr == null) {
				this.connMgr = new BluetoothManager(this.context);
			}
			// The manager is started only from state 0, so a repeated call does not restart it.
			if (this.connMgr.getState() == 0) {
				this.connMgr.start();
				this.connMgr.configureDeviceDetection(this.availableScannerDetection);
				this.connMgr.setEnabled(true);
			}
			if(this.availableScannerDetection == true)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Perform discovering according to [Auto Detection] option");
				discoverAvailableScannersWithNotification(true);
				
				
				boolean scannerConnected = false;
				
				for (Scanner device : this.devicesList) {
					if (device.isActive())
					{
						scannerConnected = true;
						break;
					}					
				}
			}
			else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
			}
		} else if (operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_SNAPI ");
			if(null != this.connMgrUSB) {
				this.connMgrUSB.setNotifier(this);
			}
			if(this.availableScannerDetection == true)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is true ");
				discoverAvailableScannersWithNotification(true);
			}
			else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
			}				
		} else if(operationalMode == DCSSDK_MODE.DCSSDK_OPMODE_BT_LE) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_LE ");
			if(isBTLESupported()) {
				if(null == this.connMgrBTLE) {
					this.connMgrBTLE = new BluetoothLEManager(this.context);
				}
				this.connMgrBTLE.setNotifier(this);
				// May pass null when no address is known.
				this.connMgrBTLE.setBtAddress(this.btMacAddress);
				this.connMgrBTLE.start();
			} else {
				return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
			}			
		}	else
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is not DCSSDK_OPMODE_SNAPI or DCSSDK_OPMODE_BT_NORMAL ");
			return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
		}

		return DCSSDK_RESULT_SUCCESS;
	}
	
	private boolean isBTLESupported() {
		return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	// Get Available Scanners List
	// Discovers scanners and adds every known scanner that is not active to the list passed in.
	@Override
	public DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> availableScannersList) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");
		DCSScannerInfo scannerInfo;
		if (availableScannersList == null) {
			return DCSSDK_RESULT_INVALID_PARAMS;
		}
		// Discovery runs first without appearance events, then only inactive scanners are listed.
		// The entries are the Scanner objects themselves (a cast, not a copy), so later state
		// changes show through.
		discoverAvailableScannersWithNotification(false);
		for (Scanner scanner : this.devicesList) {
			if (!scanner.isActive()) {
				scannerInfo =(DCSScannerInfo) scanner;
				copyScanner(scannerInfo, scanner);
				availableScannersList.add(scannerInfo);
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName()
					+ " added into the availableScannersList");
			}	else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is not active");
			}		
		}
		return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	}

	@Override
		public List<DCSScannerInfo> dcssdkGetAvailableScannersList() {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");
			DCSScannerInfo scannerInfo;
			List<DCSScannerInfo> availableScannersList = new ArrayList<DCSScannerInfo>();
			discoverAvailableScannersWithNotification(false);
			for (Scanner scanner : this.devicesList) {
				if (!scanner.isActive()) {
					scannerInfo =(DCSScannerInfo) scanner;
					copyScanner(scannerInfo, scanner);
					availableScannersList.add(scannerInfo);
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName()
						+ " added into the availableScannersList");
				}	else
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is not active");
				}
			}
			return availableScannersList;
		}

		//for sub scanners
		void copyScanner(DCSScannerInfo dcsScannerInfo, Scanner scanner)
		{
			DCSScannerInfo auxDCSScanner;
			if(scanner.auxiliaryScanners != null) {
				dcsScannerInfo.auxiliaryScanners = new HashMap<>(scanner.auxiliaryScanners);
				for(Scanner auxScanner : scanner.auxiliaryScanners.values())
				{
					auxDCSScanner = (DCSScannerInfo)auxScanner;
					copyScanner(auxDCSScanner,auxScanner);
				}
			}
		}

	// Start Scanning Devices
	// Starts discovery of Bluetooth devices. The discovered devices are returned via the registered
	// dcssdkEventScannerAppeared delegate method if the SDK operates in DCSSDK_OPMODE_BT_NORMAL operation mode.
	@Override
	public DCSSDK_RESULT dcssdkStartScanForAvailableDevices() 
	{
		sessionPairedDevicesOnly = false;
		// connMgr must already exist here. It is created when BT_NORMAL is set or when the adapter
		// reports STATE_ON.
		if(this.connMgr.isDiscovering()) {
			if (this.stopDiscoveryTask != null) {
				synchronized (this.stopDiscoverySyncToken) {
					this.stopDiscoverySyncToken.notify();
				}
			} else {
				this.connMgr.stopDeviceDiscovery();				
			}
		}
		
		if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
			if (this.stopDiscoveryTask != null) {
				this.stopDiscoveryTask = null;
			}		
			// Each scan gets a new StopDiscovery thread sharing the same sync token. Discovery
			// therefore lasts at most 10 seconds unless it is stopped earlier.
			this.stopDiscoveryTask = new StopDiscovery(this.stopDiscoverySyncToken);
			this.connMgr.startDeviceDiscovery();
			this.stopDiscoveryTask.start();
		}
		
		return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	}

	// Stop Scanning Devices
	// Stops discovery of Bluetooth devices. Returns failure if the Bluetooth manager has not been created.
	@Override
	public DCSSDK_RESULT dcssdkStopScanningDevices() {
		if(null != this.connMgr) {
			this.connMgr.stopDeviceDiscovery();
			return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		
		return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
	}

	// Get Active Scanners List
	// Adds every scanner currently active for the client application to the list passed in.
	@Override
	public DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> activeScannersList) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");
		if (activeScannersList == null) {
			DebugConfig.logAsMessage(TYPE_ERROR, TAG, "dcssdkGetActiveScannersList() returning. activeScannersList is null.");
			return DCSSDK_RESULT_INVALID_PARAMS;
		}
		for (Scanner scanner : this.devicesList) {
			if (scanner.isActive())	{
				activeScannersList.add(scanner);
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName()
					+ " added into the activeScannersList");
			}	else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is NOT active");
			}				
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() returning DCSSDK_RESULT_SUCCESS");
		return DCSSDK_RESULT_SUCCESS;
	}

	@Override
	public List<DCSScannerInfo> dcssdkGetActiveScannersList() {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");
		List<DCSScannerInfo> activeScannersList = new ArrayList<DCSScannerInfo>();
		for (Scanner scanner : this.devicesList) {
			if (scanner.isActive())	{
				activeScannersList.add(scanner);
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName()
						+ " added into the activeScannersList");
			}	else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is NOT active");
			}
		}
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() returning DCSSDK_RESULT_SUCCESS");
		return activeScannersList;
	}
	
	// Establish Communication Session
	// Stops any running Bluetooth discovery and sets up a communication session with the scanner specified by the scanner ID.
	// This call blocks until the session is established or fails.
	@Override
	public DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID) 
	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkEstablishCommunicationSession() called");
		if (this.connMgr != null) {
			if(this.connMgr.isDiscovering()) {
				this.connMgr.stopDeviceDiscovery();
			}
		}
		return connectToAvailableScanner(scannerID);
	}
	
	// Enable Available Scanners Detection
	// Turns detection of available scanners on or off and runs a discovery with notifications when the setting changes.
	@Override
	public DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() called");
		if(this.availableScannerDetection != enable) {
			this.availableScannerDetection = enable;
			discoverAvailableScannersWithNotification(true);
		}	
		else {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() No change in availableScannerDetection");
		}
		return DCSSDK_RESULT_SUCCESS;
	}

	// Enable Automatic Communication Session Establishment
	// Sets whether the SDK tries to re-establish the communication session with the given Bluetooth scanner automatically.
	// Enabling it for one scanner disables it for all others.
	@Override
	public DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int fromScannerID)
	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkEnableAutomaticSessionReestablishment() called");
		Scanner scanner = getDeviceByScannerID(fromScannerID);
		if(scanner != null)
		{
			// Only a classic Bluetooth scanner with connection direction 0, or a Bluetooth LE
			// scanner, accepts the setting. Enabling it turns it off on every other listed
			// scanner, so at most one scanner keeps it.
			if((scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL && 0 == ((BluetoothScanner) scanner).getConnectionDirection()) ||
			    scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
				scanner.setAutoCommunicationSessionReestablishment(enable);
				if(enable) {
					disableOthersAutoSessionReestablishment(fromScannerID);
				}
				return DCSSDK_RESULT_SUCCESS;
			}	else
			{
				return DCSSDK_RESULT_FAILURE;
			}
		} else {
			return DCSSDK_RESULT_FAILURE;
		}
	}
	
	private void disableOthersAutoSessionReestablishment(int fromScannerID) {
		for (Scanner device : this.devicesList) {
			if(null != device) {
				if(device.getScannerID() != fromScannerID) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "disableOthersAutoSessionReestablishment() set auto reconnection of " + device.getScannerName() + " to false");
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
			// The scanner is looked up first, so an unknown ID returns SCANNER_NOT_AVAILABLE even
			// when the other arguments are null.
			if (opCode == null || inXML == null || outXML == null) {
				return DCSSDK_RESULT_INVALID_PARAMS;
			}
			return dev.executeCommand(opCode, inXML, outXML, true);
		}
		return DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;		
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
	
	// Terminate Communication Session
	// Terminates the communication session with the scanner specified by the scanner ID.
	@Override
	public DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID) 
	{
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "dcssdkTerminateCommunicationSession() called");
		
		return disconnectScanner(scannerID);
	}
	
	// Returns the IDC configuration object held by the SDK.
	@Override
	public IDCConfig dcssdkGetIDCConfig()
	{
			return this.idcConfigObject;
	}
	
	/**
	* Copies the "send IDC data as binary event" flag from the given configuration
	* into the configuration held by the SDK.
	*/
	@Override
	public DCSSDK_RESULT dcssdkSetIDCConfig(IDCConfig idcConfig)
	{
		// Only this one flag is copied, and idcConfig must not be null.
		this.idcConfigObject.setSendIDCDataAsBinaryEventEnabledFlag(idcConfig.getSendIDCDataAsBinaryEventEnabledFlag());
		return DCSSDK_RESULT_SUCCESS;
	}

	/**
	 * Dispatches PnP broadcasts. Every handler except the bond handler checks its own operational
	 * mode bit first.
	 */
	private final BroadcastReceiver mPnPReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(null != action){
				if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) { 
					handleBondStateChange(intent);
				} else {
					if(action.equals(BluetoothDevice.ACTION_FOUND)) {
						if (!sessionPairedDevicesOnly) {
							handleScannerFound(intent);
						}
					} else {
						if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
							handleScannerDisconnected(intent);
						} else {
								if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
									handleUSBDeviceAttach(intent);
								} else {
									if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
										handleUSBDeviceDetach(intent);
									} else {
										if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
											handleBTAdapterStateChange(intent);
										} 
									}
								}
						}
					}
				} 
			}
		}
	};
	
	private void handleUSBDeviceDetach(Intent intent) {
		if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (null != device) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_DETACHED received for " +device.getDeviceName());
				findAndRemoveUSB(device, true);
			}
		}	else
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Received an un-interested event");
		}
	}
	
	private void handleUSBDeviceAttach(Intent intent) {
		if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (null != device) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_ATTACHED received for " + device.getDeviceName() + " vendorID is "+device.getVendorId()+ " productID is "+device.getProductId() );
				// Only this vendor ID and product ID pair triggers a rescan. After a 1-second
				// pause the whole attached list is rescanned, not just this device.
				if(device.getVendorId() == 1504 && device.getProductId() == 6400)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mPnPReceiver Matching device found");
					boolean found = false;
					Set<USBScanner> discovered_usb_devs;
					discovered_usb_devs = new HashSet<USBScanner>();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					this.connMgrUSB.getAvailableScannersList(discovered_usb_devs);					
					
					//USB
					for(USBScanner usbScanner : discovered_usb_devs)
					{
						found = false;
						for(Scanner device1 : this.devicesList)
						{
							if(device1.getConnectionType() == DCSSDK_CONNTYPE_USB_SNAPI) {
								USBScanner usbDevice = (USBScanner)device1;
								if(usbScanner.getInternalName().equals(usbDevice.getInternalName())) {
									found = true;
									break;
								}		
							}						
						}			
						if(!found)
						{
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
							addAvailableUSBScannerWithNotification(usbScanner, true);
						}			
					}
				}								
			}
		}		
		else
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Received an un-interested event");
		}
	}
	
	private void handleScannerDisconnected(Intent intent) {
		if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
			BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ACTION_ACL_DISCONNECTED received for " + btDevice.getName());
			makeInactive(btDevice, true);
		} else
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Received an un-interested event");
		}
	}
	
	private void handleScannerFound(Intent intent) {
		if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
			boolean alradyInTheList = false;
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothClass btClass = (BluetoothClass)intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
			if(null != btClass) {
				// Accepts the major classes MISC (0), PERIPHERAL (0x0500), IMAGING (0x0600),
				// WEARABLE (0x0700) and UNCATEGORIZED (0x1F00); other classes are ignored.
				if(btClass.getMajorDeviceClass() == 0 || btClass.getMajorDeviceClass() == 0x1F00 
					 || btClass.getMajorDeviceClass() == 0x0500 || btClass.getMajorDeviceClass() == 0x0600 || btClass.getMajorDeviceClass() == 0x0700) {
					String deviceAddress = device.getAddress();
					// Treats the hardware serial number as the Bluetooth address, as pairBTDevice
					// does.
					for(Scanner sc : this.devicesList) {
						String str = sc.getScannerHWSerialNumber();
						if(null !=  deviceAddress && null != str) {
							if(sc.getScannerHWSerialNumber().equals(deviceAddress)) {
								alradyInTheList = true;
							}
						}
					}
					if(!alradyInTheList)	{
						// Kept so that pairBTDevice can find this BluetoothDevice by address
						// later.
						this.btDevicesForPairing.add(device);
						BluetoothScanner bluetoothScanner = new BluetoothScanner(this.context);
						Log.d("JORAN","Added new Scanner!");
						// The model is the name up to the first space, so "ABC 12" gives "ABC". A
						// name without a space is used whole, and a null name gives a null model
						// and the name "Unknown".
						String sModel = device.getName();
						if (device.getName()!= null && device.getName().indexOf(" ")!=-1) {
						sModel = device.getName().substring(0, device.getName().indexOf(" "));
						}
						bluetoothScanner = getBluetoothScanner(device, bluetoothScanner, sModel);
						addAvailableScannerWithNotification(bluetoothScanner, true);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "SCANNER_FOUND Address = " + device.getAddress() + ". Name = "+device.getName() + " added into the scannersList");
					}
				} else {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "SCANNER_FOUND Name = " + device.getName() + " class = " + btClass.getMajorDeviceClass() + ". Ignore it.");
				}
			} else {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "SCANNER_FOUND Class is null. Ignore it.");
			}
		}
	}
	
	private void handleBTAdapterStateChange(Intent intent) {
		if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
			int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received " );
			switch (state)
			{
				case BluetoothAdapter.STATE_OFF:
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_OFF");
					break;                                    
				case BluetoothAdapter.STATE_TURNING_ON:
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_TURNING_ON ");
					break;
				case BluetoothAdapter.STATE_ON:
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_ON ");	
					// Starts both managers and rediscovers; only the BT_NORMAL bit was checked
					// above.
					if(null == this.connMgr)
					{
						this.connMgr = new BluetoothManager(this.context);
					}
					this.connMgr.start();
											
					if(null == this.connMgrBTLE)
					{
						this.connMgrBTLE = new BluetoothLEManager(this.context);
					}
					this.connMgrBTLE.setNotifier(this);
					this.connMgrBTLE.start();
					discoverAvailableScannersWithNotification(true);
				break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_TURNING_OFF ");	
					// Bluetooth scanners are removed, with events, before the managers stop, and
					// their IDs go to the backup list.
					makeAllBluetoothDevicesNotAvailble();
					if(null != this.connMgr)
					{
						this.connMgr.stop();
					}
					if(null != this.connMgrBTLE) {
						this.connMgrBTLE.stop();
					}					
				break;
			}
		} else
		{
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Received an un-interested event (BT_ADAPTER_STATE_CHANGE)");
		}
	}

	private void handleBondStateChange(Intent intent) {
		int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
		int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
		// Only a BONDING to BONDED change counts as a new pairing.
		if(state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING){
			if(this.isConnectingToScanner()) {
				// connectToAvailableScanner holds the pairWait monitor from pairBTDevice until it
				// calls wait, so this notify cannot run before that wait has begun.
				synchronized (this.pairWait) {
					this.deviceIsPaired = true;
					//Wake up connectToAvailableScanner, which waits for the pairing to finish
					this.pairWait.notify();
				}
			} else
			{
				//Ignore the bond when only SNAPI mode is active
				if((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) != DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value &&
						(this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
					// Bonds are ignored when SNAPI is set and BT_NORMAL is not.
					return;
				}
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceAddress = device.getAddress();
				boolean alreadyExist = false;
					// A bonded device without a name is not added.
					if (device.getName() != null) {		
						Scanner[] list = new Scanner[this.devicesList.size()];
						this.devicesList.toArray(list);
						for(Scanner sc : list) {
							String str = sc.getScannerHWSerialNumber();
							if(null !=  deviceAddress && null != str) {
								if(sc.getScannerHWSerialNumber().equals(deviceAddress)) {
									alreadyExist = true;
								}
							}
						}
					
						if(!alreadyExist)
						{
							BluetoothScanner bluetoothScanner = new BluetoothScanner(this.context);
							String sModel = device.getName();
								if (device.getName()!= null && device.getName().indexOf(" ")!=-1) {
								sModel = device.getName().substring(0, device.getName().indexOf(" "));
								}
							bluetoothScanner = this.getBluetoothScanner(device, bluetoothScanner, sModel);
				        	
				        	addAvailableScannerWithNotification(bluetoothScanner, true);
				        }
				 }
			}
		} else if(state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
			//The device was unpaired; remove it from the list
			BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// findAndRemoveBT matches by name, and the scanner's ID goes to the backup list.
			findAndRemoveBT(btDevice, true);
			
		}
	}

	/**
	 * Same steps as the classic Bluetooth success path of connectToAvailableScanner, without the
	 * connect call. It also stops a running ConnectionListener.
	 */
	void makeConnected(BluetoothScanner btScanner) {
		this.bStopConnectionListner = true;
		btScanner.getPacketSize();
		btScanner.setBTSupervisionTimeout();
		btScanner.updateAssetInfo();
		if(null != btScanner.getScannerModel() && !btScanner.getScannerModel().startsWith("PL3300")) {
			if(1 == btScanner.sendHostInit()) {
				btScanner.setSsiPlusSupport(true);
			} else {
				btScanner.setSsiPlusSupport(false);
			}
		} else {
			btScanner.setSsiPlusSupport(false);
		}
		
		btScanner.setActive(true);
		btScanner.setReady(true);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		btScanner.communicationSessionEstablished();
	}
	
	/**
	 * The session is established only when getPacketSize() returns true. Otherwise the scanner
	 * stays inactive and no event is raised. Here the SSI+ probe runs first, for every model.
	 */
	void makeConnected(BluetoothLEScanner btScanner) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeConnected BluetoothLEScanner  " + btScanner.getScannerName());
		this.bStopConnectionListner = true;
		if(1 == btScanner.sendHostInit()) {
			btScanner.setSsiPlusSupport(true);
		} else {
			btScanner.setSsiPlusSupport(false);
		}
		if(btScanner.getPacketSize()) {
			btScanner.setBTSupervisionTimeout();
			btScanner.updateAssetInfo();
			
			btScanner.setActive(true);
			btScanner.setReady(true);
			btScanner.communicationSessionEstablished();
		}
	}
	
	private void Sleep(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Replaces any listed scanner with the same name by a fresh one, under lockDeviceList. Returns
	 * null only when the lock is not obtained within 10 seconds. _device.getName() must not be
	 * null.
	 */
	BluetoothScanner bluetoothDeviceAppeared(BluetoothDevice _device) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Appeared BT scanner " + _device.getName());
		try {
			if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				if (isAlreadyAvailable(_device)) {
					findAndRemoveFromList(_device);
				}
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Add new discovered BT scanner " + _device.getName());
				BluetoothScanner btScanner = new BluetoothScanner(this.context);
				// The name is set before assignNextScannerID because the backup lookup matches by
				// name.
				btScanner.setScannerName(_device.getName());
				int scanner_id = assignNextScannerID(btScanner);
				if (scanner_id != DCSSDK_SCANNER_ID_INVALID) {
					btScanner.setScannerID(scanner_id);
					btScanner.setDelegate(this.sdkDelegate);
					String sModel = "";
					// The model is "" when the name has no space, whereas the found and bond paths
					// use the whole name.
					if (_device.getName().indexOf(" ") != -1) {
					sModel = _device.getName().substring(0, _device.getName().indexOf(" "));
					}
					btScanner = btScanner.initAsBTDevice(_device.getAddress(), _device.getName(), sModel, this);
					btScanner.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
					btScanner.setNotificationEventsMask(this.notificationEventsMask);
					Scanner scannerToBeRemoved = null;					
					// Second pass: an entry with the same name left over after
					// findAndRemoveFromList is dropped without a disappearance event.
					for(Scanner s : this.devicesList) {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
						if (s.getScannerName().equals(btScanner.getScannerName())) {
							scannerToBeRemoved = s;
						}
					}
					if(null != scannerToBeRemoved) {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "bluetoothDeviceAppeared scannerToBeRemoved : ID = " + scannerToBeRemoved.getScannerID() + " Name " + scannerToBeRemoved.getScannerName() + " isActive " + scannerToBeRemoved.isActive());
						this.devicesList.remove(scannerToBeRemoved);
					}
					this.devicesList.add(btScanner);
					btScanner.scannerAppeared();
				}
				lockDeviceList.unlock();
				return btScanner;
			} else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, " Unable to access device list");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	BluetoothLEScanner bluetoothLEDeviceAppeared(BluetoothDevice _device) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Appeared BT scanner " + _device.getName());
		try {
			if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				if (isAlreadyAvailable(_device)) {
					findAndRemoveFromList(_device);
				}
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Add new discovered BT scanner " + _device.getName());
				BluetoothLEScanner btScanner = new BluetoothLEScanner(this.context, _device);
				btScanner.setScannerName(_device.getName());
				int scanner_id = assignNextScannerID(btScanner);
				if (scanner_id != DCSSDK_SCANNER_ID_INVALID) {
					btScanner.setScannerID(scanner_id);
					btScanner.setDelegate(this.sdkDelegate);
					String sModel = "";
					if (_device.getName().indexOf(" ")!=-1) {
					sModel = _device.getName().substring(0, _device.getName().indexOf(" "));
					}
					btScanner = btScanner.initAsBTDevice(_device.getAddress(), _device.getName(), sModel, this);
					btScanner.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
					btScanner.setNotificationEventsMask(this.notificationEventsMask);					
					this.devicesList.add(btScanner);
					btScanner.scannerAppeared();
				}
				lockDeviceList.unlock();
				return btScanner;
			} else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, " Unable to access device list");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes only the first match and stops at once, because a HashSet iterator throws
	 * ConcurrentModificationException if it continues after a remove. The removed scanner is not
	 * put in the backup list.
	 */
	private void findAndRemoveFromList(BluetoothDevice _device) {
		for(Scanner scanner : this.devicesList) {
			if (scanner.getScannerName().equals(_device.getName())) {
				scanner.scannerDisAppeared();					
				this.devicesList.remove(scanner);
				for(Scanner s : this.devicesList) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveFromList Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
				}
				break;
			}
		}	
	}
	
	/**
	 * Matches by name. A classic scanner with direction 1 is removed from the list. Other scanners
	 * stay listed and are marked inactive; those with automatic reestablishment on also get a
	 * ConnectionListener.
	 */
	void makeInactive(BluetoothDevice btDevice, boolean notifications) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive started for " + btDevice.getName());
		for(Scanner scanner : this.devicesList) {
			if (scanner.getScannerName().equals(btDevice.getName())) {
				if(scanner.isActive()) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive scanner is active");
					if(scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
						if(1 == ((BluetoothScanner)scanner).getConnectionDirection()) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive scanner ConnectionDirection is 1. So unpair it.");
							removeBTScanner((BluetoothScanner)scanner, true);
						}
						//Clear the connection manager's reference to this scanner
						if(this.connMgr.connectedScanner != null && this.connMgr.connectedScanner.getScannerName().equals(btDevice.getName())) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive scanner matches with the connectedScanner. So make it null.");
							this.connMgr.connectedScanner = null;
						}
					}
				}

				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive found the device and remove it");
				if (notifications) {
					// When removeBTScanner above got its lock, it has already cleared the active
					// flag, so for those scanners this block does nothing.
					if(scanner.isActive())
					{
						scanner.setActive(false);
						scanner.communicationSessionTerminated();	
						if(scanner.isAutoCommunicationSessionReestablishment() && scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive device has automatic communication session establishment on");
							if (thConnectionListner != null) {
								if (!thConnectionListner.isAlive()) {
									DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive thConnectionListner is not live. Creating ConnectionListener thread");
									this.bStopConnectionListner = false;
									thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
									thConnectionListner.start();
								} else {
									DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "makeInactive ConnectionListener is already alive. Skipping..");
								}
							} else {
								DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "makeInactive thConnectionListner is null. Creating ConnectionListener thread");
								this.bStopConnectionListner = false;
								thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
								thConnectionListner.start();
							}
						}
					}					
				}
				// This break is required. removeBTScanner may already have removed this entry, and
				// going on with the loop could throw ConcurrentModificationException.
				break;
			}
		}
	}
	
	synchronized boolean isAlreadyAvailable(BluetoothDevice btDev) {
		boolean found = false;
		for(Scanner scanner : this.devicesList) {
			if (scanner.getScannerName().equals(btDev.getName())) {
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
		
		for(Scanner scanner : this.devicesList) {
			if (scanner.getScannerName().equals(btDev.getName())) {
				BluetoothScanner bs1 = (BluetoothScanner)scanner;
				return bs1;
			}
		}
		return null;		
	}
	
	
	/**
	 * Moves the first scanner with this name to the backup list. With automatic reestablishment
	 * on, the LE manager is given the scanner so it can reconnect when the scanner reappears;
	 * otherwise that setting is cleared.
	 */
	private void removeBTScanner(BluetoothLEScanner device, boolean notifications) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner started for " + device.getScannerName());
		for(Scanner scanner : this.devicesList) {
			if (scanner.getScannerName().equals(device.getScannerName())) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner found the device and remove it");
				if (notifications) {
					if(scanner.isActive()) {
						scanner.setActive(false);
						scanner.communicationSessionTerminated();
					}
					scanner.scannerDisAppeared();
					if(scanner.isAutoCommunicationSessionReestablishment()) {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner device has automatic communication session establishment on");
						//listen for device to be re-appeared
						this.connMgrBTLE.setAutoConnectingScanner(device);
						
					} else {
						this.connMgrBTLE.setAutoConnectingScanner(null);
					}					
				}
				this.backupDevicesList.add(scanner);				
				this.devicesList.remove(scanner);
				for(Scanner s : this.devicesList) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
				}
				break;
			}
		}
	}
	
	/**
	 * Classic Bluetooth counterpart, run under lockDeviceList. Automatic reestablishment starts a
	 * ConnectionListener. If the backup lock is not obtained within 10 seconds, the scanner's ID
	 * is not kept.
	 */
	private void removeBTScanner(BluetoothScanner device, boolean notifications) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner started for " + device.getScannerName());
		try {
			if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				for(Scanner scanner : this.devicesList) {
					if (scanner.getScannerName().equals(device.getScannerName())) {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner found the device and remove it");
						if (notifications) {
							if(scanner.isActive()) {
								scanner.setActive(false);
								scanner.communicationSessionTerminated();
							}
							scanner.scannerDisAppeared();

							if(scanner.isAutoCommunicationSessionReestablishment() && scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
								DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner device has automatic communication session establishment on");
								if (thConnectionListner != null) {
									if (!thConnectionListner.isAlive()) {
										DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner thConnectionListner is not live. Creating ConnectionListener thread");
										this.bStopConnectionListner = false;
										thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
										thConnectionListner.start();
									} else {
										DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner ConnectionListener is already alive. Skipping..");
									}
								} else {
									DebugConfig.logAsMessage(TYPE_DEBUG, TAG,  "removeBTScanner thConnectionListner is null. Creating ConnectionListener thread");
									this.bStopConnectionListner = false;
									thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
									thConnectionListner.start();
								}
							}
						}

						if(lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
							this.backupDevicesList.add(scanner);
							lockBackupDeviceList.unlock();
						}
						this.devicesList.remove(scanner);
						for(Scanner s : this.devicesList) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "removeBTScanner Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
						}
						break;
					}
				}
				this.lockDeviceList.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used on unpairing. It works like removeBTScanner, except that the scanner is removed from
	 * the list before it is backed up.
	 */
	private void findAndRemoveBT(BluetoothDevice device, boolean notifications) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT started for " + device.getName());
		try {
			if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				for(Scanner scanner : this.devicesList) {
					if (scanner.getScannerName().equals(device.getName())) {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT found the device and remove it");
						if (notifications) {
							if(scanner.isActive()) {
								scanner.setActive(false);
								scanner.communicationSessionTerminated();
							}
							scanner.scannerDisAppeared();
							if(scanner.isAutoCommunicationSessionReestablishment() && scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
								DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT device has automatic communication session establishment on");
								if (thConnectionListner != null) {
									if (!thConnectionListner.isAlive()) {
										DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT thConnectionListner is not live. Creating ConnectionListener thread");
										this.bStopConnectionListner = false;
										thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
										thConnectionListner.start();
									} else {
										DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT ConnectionListener is already alive. Skipping..");
									}
								} else {
									DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT thConnectionListner is null. Creating ConnectionListener thread");
									this.bStopConnectionListner = false;
									thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
									thConnectionListner.start();
								}
							}
						}
						this.devicesList.remove(scanner);					
						for(Scanner s : this.devicesList) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveBT Available Scanners: ID = " + s.getScannerID() + " Name " + s.getScannerName() + " isActive" + s.isActive());
						}
						if(lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
							this.backupDevicesList.add(scanner);
							lockBackupDeviceList.unlock();
						}
						
						break;
					}
				}
				this.lockDeviceList.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches the UsbDevice name against internal names. cleanUp runs only for a scanner that was
	 * active.
	 */
	private void findAndRemoveUSB(UsbDevice device, boolean notifications) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveUSB started for " + device.getDeviceName());
		try {
			if (this.lockDeviceList.tryLock(10, TimeUnit.SECONDS)) {
				for(Scanner scanner : this.devicesList) {
					if(scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
						if (((USBScanner)scanner).getInternalName().equals(device.getDeviceName())) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "findAndRemoveUSB found the device and remove it");
							if (notifications) {
								if(scanner.isActive()) {
									scanner.setActive(false);
									scanner.communicationSessionTerminated();
									scanner.cleanUp();
								}
								scanner.scannerDisAppeared();
							}
							if(lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS)) {
								this.backupDevicesList.add(scanner);
								lockBackupDeviceList.unlock();
							}
							this.devicesList.remove(scanner);
							break;
						}
					}
				}
				this.lockDeviceList.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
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
			synchronized (this.stopDiscoverySyncToken) {
				try {
					this.stopDiscoverySyncToken.wait(10000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				connMgr.stopDeviceDiscovery();					
			}
		}
	}
	
	/**
	 * Looks the device up by address in btDevicesForPairing. For a scanner not seen through
	 * ACTION_FOUND, device stays null when it is passed to pairDevice.
	 */
	void pairBTDevice(Scanner scanner) 
	{
		BluetoothDevice device = null;
		for(BluetoothDevice dev : this.btDevicesForPairing) {
			if(dev.getAddress().equals(scanner.getScannerHWSerialNumber())) {
				device = dev;
				break;
			}
		}
		this.connMgr.pairDevice(device);
	}
	
	/**
	 * Duplicates are filtered by name inside addAvailableScannerWithNotification.
	 */
	private void addAlreadyPairedDevicesToDeviceList() {
		if ((this.operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) {
			Set<BluetoothScanner> discovered_devs = new HashSet<BluetoothScanner>();
			this.connMgr.getAvailableScannersList(discovered_devs);
			for(BluetoothScanner scanner : discovered_devs) {
				addAvailableScannerWithNotification(scanner, true);
			}
		}
	}
	
	private void addAttachedUSBDevicesToDeviceList() {
		if ((operationalModesMask & DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) {
			boolean found = false;
			Set<USBScanner> discovered_usb_devs;
			discovered_usb_devs = new HashSet<USBScanner>();
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
			this.connMgrUSB.setNotifier(this);
			this.connMgrUSB.getAvailableScannersList(discovered_usb_devs);
			for(USBScanner usbScanner : discovered_usb_devs)
			{
				found = false;
				for(Scanner device : this.devicesList)
				{
					if(device.getConnectionType() == DCSSDK_CONNTYPE_USB_SNAPI) {
						USBScanner usbDevice = (USBScanner)device;
						if(usbScanner.getInternalName().equals(usbDevice.getInternalName())) {
							found = true;
							break;
						}		
					}						
				}			
				if(!found)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Add new discovered USB scanner " + usbScanner.getScannerName());
					addAvailableUSBScannerWithNotification(usbScanner, true);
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
			bluetoothScanner = bluetoothScanner.initAsBTDevice(device.getAddress(),"Unknown",sModel,this);
		}
		return bluetoothScanner;
	}	

	/**
	 * The scanners are collected first because removeBTScanner removes entries from devicesList,
	 * and the set cannot change while it is being iterated.
	 */
	private void makeAllBluetoothDevicesNotAvailble() {
		ArrayList<BluetoothScanner> allBtScanners = new ArrayList<BluetoothScanner>();
		for(Scanner scanner : this.devicesList) {
			if(scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL) {
				allBtScanners.add((BluetoothScanner)scanner);
			}
		}
		for(BluetoothScanner scanner : allBtScanners) {
			removeBTScanner(scanner, true);
		}		
	}

	
}
