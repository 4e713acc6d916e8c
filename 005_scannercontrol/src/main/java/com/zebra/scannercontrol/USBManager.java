package com.zebra.scannercontrol;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * State is kept in static fields, so every instance shares one context, UsbManager and SDKHandler.
 */
class USBManager {
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	public static final int SYMBOL_VENDOR_ID = 0x05E0;
	public static final int SNAPI_PRODUCT_ID = 0x1900;
	private static Context context;
	private static String TAG;
	private static UsbManager mUSBManager;
	private static SDKHandler sdkHandler;
	
	public USBManager(Context _context) {
		TAG = this.getClass().getSimpleName();
		// Replaces the context used by all instances, not just this one.
		context = _context;
	}
	
	/**
	 * Adds only scanners that already have USB permission. Devices that still need permission come
	 * in later through the receiver.
	 */
	public void getAvailableScannersList(Set<USBScanner> scannersList) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Started");
		// Set here first. The receiver checks for null because a broadcast can arrive before this
		// runs.
		mUSBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() System has " + deviceList.size() + " USB devices");
		UsbDevice device;
		USBScanner usbScanner = null;
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()) {
			device = deviceIterator.next();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Device " + device.getDeviceName() + " vendorID is " + device.getVendorId() + " productID is " + device.getProductId());
			// A device must match both the vendor ID (0x05E0) and the product ID (0x1900). Other
			// products from the same vendor are ignored.
			if (device.getVendorId() == SYMBOL_VENDOR_ID && device.getProductId() == SNAPI_PRODUCT_ID) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Matching device found");
				if(mUSBManager.hasPermission(device)) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() manager has permissions to communicate with the device");
					// sdkHandler must be set through setNotifier before this point, or the call
					// fails with a NullPointerException.
					if (sdkHandler.isAlreadyAvailable(device)) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Device is already available");
						continue;
					}

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Creating a new USB device object");
					usbScanner = new USBScanner();
					usbScanner.setScannerName(device.getDeviceName());
					usbScanner.setInternalName(device.getDeviceName());
					usbScanner.setProductID(device.getProductId());
					usbScanner.setVendorID(device.getVendorId());
					usbScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
					usbScanner.setmUSBManager(mUSBManager);
					usbScanner.setmHWDevice(device);
					usbScanner.initialize();
					scannersList.add(usbScanner);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() " + usbScanner.getScannerName() + " has added in to the scannerList");
				}
				else {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Matching device found and permission requested");
					Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
					// The package is set so that only this app receives the permission broadcast.
					permissionIntent.setPackage(context.getPackageName());
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					context.registerReceiver(mUsbPermissionReceiverInit, filter);
					// The reply comes back asynchronously to mUsbPermissionReceiverInit. It is not
					// added to scannersList.
					mUSBManager.requestPermission(device, mPermissionIntent);
				}
			} 
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "getAvailableScannersList() Completed and found " + scannersList.size() + " USB Scanners that has permissions");
	}

	 private final BroadcastReceiver mUsbPermissionReceiverInit = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (ACTION_USB_PERMISSION.equals(action)) {
	                synchronized (this) {
	                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                        // Permission is checked again with UsbManager before the device is
	                        // reported.
	                        if(device != null && mUSBManager != null && mUSBManager.hasPermission(device)){
	                        	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "mUsbPermissionReceiverInit() Permission received. Scanner appeared event sent");
	                        	// A granted device is passed to sdkHandler, not to the caller's
	                        	// list.
	                        	sdkHandler.usbDeviceAppeared(device,mUSBManager);
	                        }
	                   }
	                    else
	                    	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "mUsbPermissionReceiverInit() Permission NOT received.");
	                }
	            } 
	        }
	    };
	    
	    public void setNotifier(SDKHandler _sdkHandler)
		{
			sdkHandler = _sdkHandler;
		}
}
