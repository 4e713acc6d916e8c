package com.zebra.scannercontrol;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Finds attached USB devices matching both IDs below. Permitted devices become USBScanner objects;
 * others get a permission request, and a granted result is reported later through
 * mUsbPermissionReceiverInit.
 * State is kept in static fields, so every instance shares one context, UsbManager and SDKHandler.
 */
class USBManager {

	public static final int SYMBOL_VENDOR_ID = 0x05E0;
	public static final int SNAPI_PRODUCT_ID = 0x1900;
	public static final int CDC_PRODUCT_ID = 0x1701;
	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"; 
	
	private static String TAG;

	/**
	 * These fields are static, so every instance shares the context, manager and handler set by
	 * the most recent constructor or setNotifier call.
	 */
	private static SDKHandler sdkHandler = null;
	private static Context context = null;
	private static UsbManager mUSBManager = null; 
	private boolean permissionReceiverRegistered = false;
	// The scanners made here; stopAll cleans them up.
	private final Set<Scanner> scanners = new HashSet<>();
	
	public USBManager(Context _context) {
		
		TAG = this.getClass().getSimpleName();
		
		// Replaces the context used by all instances, not just this one.
		context = _context;
		
	}
	
	/**
	 * Only adds to the caller's set; nothing is removed. setNotifier must be called first, because
	 * sdkHandler is used whenever a matching device is found.
	 * Adds only scanners that already have USB permission. Devices that still need permission come
	 * in later through the receiver.
	 */
	public void getAvailableScannersList(Set<USBScanner> scannersList) {
		
		
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Started");

		// Retrieve the USB Manager reference	
		// Set here first. The receiver checks for null because a broadcast can arrive before this
		// runs.
		mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		if(mUSBManager != null) {
			
			// Get a list of all available USB Devices
			HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() System has " +  deviceList.size() + " USB devices");
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			
			// Loop through all available devices
			while (deviceIterator.hasNext()) {
				
				// Get the next device
				UsbDevice device = deviceIterator.next();
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Device " +  device.getDeviceName() + " vendorID is " + device.getVendorId() + " productID is " + device.getProductId());
				
				// Check if that matches our expectations
				// A device must match both the vendor ID (0x05E0) and the product ID (0x1900). Other
				// products from the same vendor are ignored.
				if ((device.getVendorId() == SYMBOL_VENDOR_ID) && (device.getProductId() == SNAPI_PRODUCT_ID)) {
					
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Matching device found");
					
					// Only permitted devices are initialized here. Unpermitted ones are never
					// added by this call, even if permission is granted later.
					if(mUSBManager.hasPermission(device)) {
						
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() manager has permissions to communicate with the device" );
					
						// Check the device is already available
						// sdkHandler must be set through setNotifier before this point, or the call
						// fails with a NullPointerException.
						if(sdkHandler.isAlreadyAvailable(device)) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Device is already available");							
						} else {				 
							// Process the device as a scanner
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Creating a new USB device object");
 
							// Create the scanner object
							USBScanner usbScanner = new USBScanner(context);
							
							// Set the sub-class properties
							usbScanner.setScannerName(device.getDeviceName());
							usbScanner.setInternalName(device.getDeviceName());

							usbScanner.setProductID(device.getProductId());
							usbScanner.setVendorID(device.getVendorId());
							usbScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
							
							usbScanner.setmUSBManager(mUSBManager);
							usbScanner.setmHWDevice(device);
							
							// Initialize the Scanner
							if(usbScanner.initialize(sdkHandler)) {
								scannersList.add(usbScanner);
								scanners.add(usbScanner);
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() " + usbScanner.getScannerName() + " has added in to the scannerList");
							}
							else {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() " + usbScanner.getScannerName() + " Unable to initialize. Ignore that. ");
							}
						}
						
					} else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Matching device found and permission requested");
						
						requestPermission(device);
						
					}
				}
				
				
			} // End-While
			
		// This count is the whole set's size, including any entries the caller added before this
		// call.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Completed and found " + scannersList.size() + " USB Scanners that has permissions");
		} // End-If mUSBManager	
	}
	
		
	/**
	 * The same for USB CDC scanners (product ID 0x1701), which become USBCDCScanner objects.
	 */
	public void getAvailableCdcScannersList(Set<USBCDCScanner> scannersList) {
		UsbDevice device;
		mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (mUSBManager == null) {
			return;
		}
		Iterator<UsbDevice> deviceIterator = mUSBManager.getDeviceList().values().iterator();
		while(deviceIterator.hasNext()) {
			device = deviceIterator.next();
			if ((device.getVendorId() != SYMBOL_VENDOR_ID) || (device.getProductId() != CDC_PRODUCT_ID) || sdkHandler.isAlreadyAvailable(device)) {
				continue;
			}
			if (mUSBManager.hasPermission(device)) {
				USBCDCScanner usbCdcScanner = new USBCDCScanner(context);
				usbCdcScanner.setScannerName(device.getProductName() != null ? device.getProductName() : device.getDeviceName());
				usbCdcScanner.setInternalName(device.getDeviceName());
				usbCdcScanner.setProductID(device.getProductId());
				usbCdcScanner.setVendorID(device.getVendorId());
				usbCdcScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC);
				usbCdcScanner.setmUSBManager(mUSBManager);
				usbCdcScanner.setmHWDevice(device);
				if (usbCdcScanner.initialize(sdkHandler)) {
					scannersList.add(usbCdcScanner);
					scanners.add(usbCdcScanner);
				}
			} else {
				requestPermission(device);
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableCdcScannersList() Completed and found " + scannersList.size() + " USB CDC Scanners that has permissions");
	}

	private void requestPermission(UsbDevice device) {
		// Start the Receiver
		
		// This intent will be used to fill-in the extra information
		// regarding the HW device when offering our broadcast for it.
		Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
		// The package is set so that only this app receives the permission broadcast.
		permissionIntent.setPackage(context.getPackageName());
		// From Android 12 a PendingIntent must state its mutability.
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		
		// Use a filter to register our permission receiver
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The receiver is registered before the request so that the result
		// broadcast is not missed.
		context.registerReceiver(mUsbPermissionReceiverInit, filter);
		// The answer comes asynchronously as a broadcast of mPermissionIntent,
		// with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED filled in.
		mUSBManager.requestPermission(device, mPermissionIntent);
		permissionReceiverRegistered = true;
	}

	/**
	 * Stops listening for permission results and cleans up the scanners made here, which closes
	 * their connections and so ends their readers.
	 */
	public boolean stopAll() {
		if (permissionReceiverRegistered) {
			context.unregisterReceiver(mUsbPermissionReceiverInit);
			permissionReceiverRegistered = false;
		}
		for (Scanner scanner : scanners) {
			scanner.cleanUp();
		}
		return true;
	}

    /**
     * A granted device goes to sdkHandler.usbDeviceAppeared rather than to any scanner list. A
     * denial is only logged.
     */
    private final BroadcastReceiver mUsbPermissionReceiverInit   = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    
                    // If the extra is missing, it defaults to false and is treated as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // Permission is checked again with UsbManager before the device is
                        // reported.
                        if(device != null && mUSBManager != null && mUSBManager.hasPermission(device)){
                        	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mUsbPermissionReceiverInit() Permission received. Scanner appeared event sent" );
                            sdkHandler.usbDeviceAppeared(device, mUSBManager);
                        }
                    } 
                    else {
                    	// Permission to open this device is not granted
                    	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mUsbPermissionReceiverInit() Permission NOT received." );
                    }
                }
            }
            
        }
    };
	

	public void setNotifier(SDKHandler _sdkHandler) {
		
		sdkHandler = _sdkHandler;
		
	}
	
}
