/*
 * Drives one scanner attached over USB. It finds a HID interface and an optional vendor-specific
 * bulk interface, opens a connection to each, and runs reader threads that turn incoming reports
 * into barcode, image, video and management events. Commands from processInterfaceCommand are
 * written as HID output reports, or as bulk transfers for some flash records, while the caller
 * holds the static IN_STATUS lock. The caller then blocks until the HID reader thread posts a
 * status through processStatus and, for management commands, the final reply segment through
 * processMgmtData. The command status, both lock objects and the byte buffers are static, so all
 * instances share them. setmUSBManager and setmHWDevice must be called before initialize, because
 * endpoint enumeration reads both fields.
 */
package com.zebra.scannercontrol;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Runnable lets enumerateEndPointsAndStartReading start the HID reader loop in run() on its own
 * thread, while bulkReader starts a separate anonymous thread for the bulk endpoints.
 */
class USBScanner extends Scanner implements Runnable {
	/**
	 * Static and reassigned by most constructors to the simple class name, so every instance logs
	 * under the value written last; the constructor that takes a Scanner leaves it as it was.
	 */
	private static String TAG; 

	/**
	 * Upper bound for each bulk data read after a header. The bulk reader asks for at most 1024
	 * bytes at a time, or for the exact remainder when fewer bytes of the current image or video
	 * frame are left. The video header path also uses it as a cap.
	 */
	public static final int INTERMEDIATE_IMAGE_PACKET_SIZE = 1024;

	private final byte REPORT_IN_STATUS = (byte) 0x21; /**< Input report to communicate command Status */
	private final byte REPORT_IN_DECODE_DATA = (byte) 0x22; /**< Input report to communicate Decode Data */
	private final byte REPORT_IN_LARGE_DECODE_DATA = (byte) 0x26; /**< Input report to communicate Large Decode Data */
	private final byte REPORT_IN_NOTIFICATION = (byte) 0x24; /**< Input report to communicate Notification */
	private final byte REPORT_IN_MGMT = (byte) 0x27; /**< Input report to communicate Management */
	private final byte REPORT_OUT_STATUS = (byte) 0x01; /**< Output report to communicate command Status */
	private final byte REPORT_OUT_AIM = (byte) 0x02; /**< Output report to communicate Aim Control */
	private final byte REPORT_OUT_CAPTURE = (byte) 0x03;
	private final byte REPORT_OUT_SCAN = (byte) 0x06; /**< Output report to communicate Scan Control */
	private final byte REPORT_OUT_TRIGGER = (byte) 0x0A; /**< Output report to communicate Trigger Control */
	private final byte REPORT_OUT_BEEP = (byte) 0x04; /**< Output report to Beep */
	private final byte REPORT_OUT_MGMT = (byte) 0x0D; /**< Output report to communicate Management */
	private final byte REPORT_OUT_LED = (byte) 0x05; /**< Output report to Turn On/Off LED */

	/** Status module error code indicating command is executed successfully */
	private final byte STATUS_SUCCESS = 0x01;
	/**
	 * Both timeouts are in milliseconds and passed to Object.wait. A management command can
	 * therefore block its caller for up to 10 seconds: 5000 for the status and 5000 more for the
	 * reply data.
	 */
	private final int STATUS_WAITING_TIMEOUT = 5000; /**< Timeout value for status */
	private final int MGMT_DATA_WAITING_TIMEOUT = 5000; /**< Timeout value for Management */
	private final int BULK_DATA_WAITING_TIMEOUT = 3000;

	/**
	 * Static locks. IN_STATUS signals the status reply and IN_MGMT_DATA the final management
	 * segment.
	 */
	private static final Object IN_STATUS = new Object();
	private static final Object IN_MGMT_DATA = new Object();
	/**
	 * Set by the command methods before each write and by processStatus on the reader thread. Read
	 * after the IN_STATUS wait ends.
	 */
	private static int iCommandStatus;

	/**
	 * The two negative codes are produced on the host and never come from the scanner. The
	 * positive ones are compared directly with the status byte that processStatus stores, so a
	 * scanner status of 0x01 equals SNAPI_STATUS_SUCCESS.
	 */
	private final int SNAPI_STATUS_WRITE_FAILED = -2; /**< Indicates write failed */
	private final int SNAPI_STATUS_TIMEOUT = -1; /**< Indicates timeout */
	private final int SNAPI_STATUS_SUCCESS = 1; /**< Indicates success */
	private final int SNAPI_STATUS_FAILED = 2; /**< Indicates general failure */
	private final int SNAPI_STATUS_NOT_SUPPORTED = 3; /**< Indicates command is not supported on the scanner */
	private final int SNAPI_STATUS_CANNOT_COMPLETE = 4; /**< Indicates device can not complete the command due some reason */
	private final int SNAPI_MAX_DECODE_DATA_SIZE = 6630; /**< Maximum allowed decode data size */
	private final int IMAGE_EVENT = 1;
	private final int VIDEO_EVENT = 2;

	/**
	 * These are the argument bytes of the two-byte control reports. For example, PULL_TRIGGER with
	 * REPORT_OUT_TRIGGER is written as {0x0A, 0x01}, and VIDEO with REPORT_OUT_CAPTURE as {0x03,
	 * 0x02}.
	 */
	private final byte RELEASE_TRIGGER = (byte)0x00;
	private final byte PULL_TRIGGER = (byte)0x01;
	private final byte SCAN_ENABLE = (byte)0x01;
	private final byte SCAN_DIABLE = (byte)0x00;
	private final byte DECODE_DATA = (byte)0x00;
	private final byte IMAGE = (byte)0x01;
	private final byte VIDEO = (byte)0x02;
	private final byte AIM_OFF = (byte)0x00;
	private final byte AIM_ON = (byte)0x01;
	private final byte AIM_ON_ALWAYS = (byte)0x02;

	/**
	 * Separators of the document-capture message: RS closes the message header and each envelope,
	 * GS separates the fields inside a format 09 envelope, and EOT ends the whole message.
	 * MSG_EASYCAP holds the same value that processISO15434DocCap requires in byte 4.
	 */
	private final byte ISO_RS = (byte)0x1E;
	private final byte ISO_GS = (byte)0x1D;
	private final byte ISO_EOT = (byte)0x04;
	private final byte MSG_EASYCAP = (byte)0x00;

	/**
	 * Set during endpoint enumeration once a vendor-specific interface is seen.
	 * processInterfaceCommand reads it to decide whether a flash record may travel over the bulk
	 * channel.
	 */
	private boolean bulkFirmwareUpdateAvailable;
	
	@Override
	boolean isSsiPlusSupported() {
		return false;
	}
	
	public UsbInterface getmIntfHid() {
		return mIntfHid;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	private String internalName;

	public boolean isBulkFirmwareUpdateAvailable() {
		return bulkFirmwareUpdateAvailable;
	}

	public void setBulkFirmwareUpdateAvailable(boolean bulkFirmwareUpdateAvailable) {
		this.bulkFirmwareUpdateAvailable = bulkFirmwareUpdateAvailable;
	}

	/**
	 * USBManager.stopAll calls this. The flag cleared by disconnect makes the bulk reader's loop
	 * condition fail once its current requestWait returns, and the HID reader in run() has no such
	 * flag, so it relies on the connections being closed here.
	 */
	@Override
	public
	void cleanUp() {
		disconnect();
		// Closed connections end the reader loops.
		if (mConnection != null) {
			mConnection.close();
		}
		if (mConnectionBulk != null) {
			mConnectionBulk.close();
		}
	}
	
	/**
	 * Only the other scanner's HID connection is reused. Its endpoints, interfaces and bulk
	 * connection stay null on the new object. New decode and management streams are assigned,
	 * which replaces the static buffers that every instance shares.
	 */
	public USBScanner(Context context, USBScanner oldAux) {
		super(context);
		TAG = this.getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
		mConnection = oldAux.mConnection;
	}

	/**
	 * Delegates wholly to the Scanner copy constructor. TAG and the static buffers keep whatever
	 * values earlier instances gave them.
	 */
	public USBScanner(Scanner oldAux) {
		super(oldAux);
	}

	/**
	 * USBManager uses this constructor. It is the only one that also assigns the static image and
	 * video buffers that bulkReader and processImageData write into.
	 */
	public USBScanner(Context context) {
		super(context);
		TAG = this.getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		videoData = new ByteArrayOutputStream();
	}

	/**
	 * Like the no-argument form, it replaces the shared decode and management buffers but leaves
	 * the image and video buffers as they were.
	 */
	public USBScanner(int _scannerID) 
	{
		super(_scannerID);
		TAG = getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
	}

	public USBScanner(){
		TAG = getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
	}

	/**
	 * Returns true if either the HID or the bulk interface was claimed. A device whose HID claim
	 * fails but whose bulk claim succeeds still returns true, without a HID reader thread. Each
	 * interface gets its own openDevice call and so its own connection. Any exception ends
	 * enumeration early and returns the result reached so far, so a failure after the HID claim
	 * still returns true with the reader running.
	 */
	protected boolean enumerateEndPointsAndStartReading() {
		int interfaceIndex, i, interfaceCount  ;
		boolean bRet = false;

		try
		{
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Started for " + mHWDevice.getDeviceName());

			// get number of interfaces
			interfaceCount = mHWDevice.getInterfaceCount();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() " + mHWDevice.getDeviceName() + " has " + interfaceCount + " interfaces");
			UsbInterface usbInterface;
			UsbDeviceConnection connection;
			// Cleared so that a device with no HID-class interface skips the HID block below.
			// mIntfBulk is not cleared here.
			mIntfHid = null;
			// Locate the HID and vendor specific (bulk) interfaces
			for (interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++)
			{
				// Get the interface
				usbInterface = mHWDevice.getInterface(interfaceIndex);
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface found");

					// Interface of USB_CLASS_HID found
					mIntfHid = usbInterface;
				}
				// Both class checks run for every interface, and a later match of the same class
				// replaces an earlier one.
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface found");
					mIntfBulk = usbInterface;
					setBulkFirmwareUpdateAvailable(true);
				}
				else if (mIntfBulk == null) {
					// The flag is cleared only while no vendor-specific interface has been seen.
					// With interfaces ordered HID, vendor, HID, the flag stays true after the
					// third.
					setBulkFirmwareUpdateAvailable(false);
				}
			}

			// if interface found
			if (mIntfHid != null)
			{
				mEndpointHidIn = null;

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface has " + mIntfHid.getEndpointCount() + " endpoints");

				// If several IN endpoints exist, the last one wins. OUT endpoints are only logged,
				// because commands go out as control transfers in writeData rather than on an
				// interrupt OUT endpoint.
				for (i = 0; i < mIntfHid.getEndpointCount(); i++)
				{
					if (mIntfHid.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is USB_DIR_IN");
						mEndpointHidIn = mIntfHid.getEndpoint(i);
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is " +  mIntfHid.getEndpoint(i).getDirection());
					}
				}

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " +  mHWDevice.getDeviceName());

				// Open a connection to the device
				connection = mUSBManager.openDevice(mHWDevice);
				if (connection != null)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " +  mHWDevice.getDeviceName() + " opened. Claim HID interface");

					// With force=true, Android detaches a kernel driver bound to the interface, so
					// this connection can read the HID endpoint.
					if (connection.claimInterface(mIntfHid, true))
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() HID interface of " +  mHWDevice.getDeviceName() + " claimed");
						// mConnection must be set before the reader thread starts, since run()
						// uses it at once.
						mConnection = connection;
						setScannerHWSerialNumber(mConnection.getSerial());
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() serial number of this device is " + getScannerHWSerialNumber());
						Thread thread = new Thread(this);
						thread.start();
						bRet = true;
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open claim HID interface for " +  mHWDevice.getDeviceName());
					}
				}
				else
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for " +  mHWDevice.getDeviceName());
				}
			}

			if (mIntfBulk != null) {
				mEndpointBulkInImage = null;
				mEndpointBulkInVideo = null;

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface has " + mIntfBulk.getEndpointCount() + " endpoints");

				// An IN endpoint at index 0 becomes the image endpoint, and any other IN endpoint
				// becomes the video endpoint, so the last one wins. An OUT endpoint is kept for
				// writeDataBulk. If endpoint 0 is OUT, no image endpoint is set and the bulk
				// reader ends at its first queue.
				for (i = 0; i < mIntfBulk.getEndpointCount(); i++)
				{
					if (mIntfBulk.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						if(i==0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " image");
							mEndpointBulkInImage = mIntfBulk.getEndpoint(i);
						}
						else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " video");
							mEndpointBulkInVideo = mIntfBulk.getEndpoint(i);
						}						
					}
					else {
						mEndpointBulkOut = mIntfBulk.getEndpoint(i);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is " +  mIntfBulk.getEndpoint(i).getDirection());
					}
				}

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " +  mHWDevice.getDeviceName());

				// Opening device
				connection = mUSBManager.openDevice(mHWDevice);
				// The bulk interface gets a second connection. UsbDeviceConnection.requestWait
				// returns only requests queued on its own connection, so the HID reader and the
				// bulk reader each wait on their own connection.
				if (connection != null)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " +  mHWDevice.getDeviceName() + " opened. Claim HID interface");

					if (connection.claimInterface(mIntfBulk, true))
					{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() HID interface of " +  mHWDevice.getDeviceName() + " claimed");
						mConnectionBulk = connection;
						setScannerHWSerialNumber(mConnectionBulk.getSerial());
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() serial number of this device is " + getScannerHWSerialNumber());
						bRet = true;
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open claim Bulk interface for " +  mHWDevice.getDeviceName());
					}
				}
				else
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for " +  mHWDevice.getDeviceName());
				}
			}
		}
		catch (Exception e)
		{
			// The stack trace is printed and bRet is returned as it stood, so the caller cannot
			// tell an exception from a device without usable interfaces.
			e.printStackTrace();
		}
		return bRet;
	}

	private String GUID;
	public String getGUID() {
		return GUID;
	}

	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	/**
	 * Vendor and product IDs are copied from the UsbDevice by USBManager before initialize runs;
	 * this class only stores them.
	 */
	private int VendorID;
	public int getVendorID() {
		return VendorID;
	}

	public void setVendorID(int vendorID) {
		VendorID = vendorID;
	}

	private int ProductID;
	public int getProductID() {
		return ProductID;
	}

	public void setProductID(int productID) {
		ProductID = productID;
	}

	/**
	 * Maps an SDK opcode onto SNAPI traffic. Management opcodes send cmd.getManagementPayload
	 * through mgmtOutputReport; on success they move the reply collected in the shared mgmtData
	 * into responsePacket and reset it. Control opcodes from 2002 upward send a two-byte report
	 * and report only success or failure. Runs on the caller's thread and blocks while the status,
	 * and any reply, is awaited.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand started for " + getScannerName());

		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

		// Opcodes not listed here return DCSSDK_RESULT_FAILURE.
		switch (cmd.getOpcode()) {
			// Single management packet, so the payload must fit in 28 bytes.
			case 1:
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					// The reply is copied out and the shared buffer reset, so the next command starts
					// with it empty.
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 1);
				}
				break;

			case 2: {
				// ATTRIBUTE_GET
				byte[] mgmtPayload = cmd.getManagementPayload();
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.GetLogHexString(mgmtPayload));
				// Payloads larger than one packet are sent in 28 byte segments
				if (mgmtPayload.length > 28) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload length is " + mgmtPayload.length);
					// Ceiling division. A 60-byte payload gives 60/28 = 2, plus one for the remainder
					// of 4, so 3 packets covering bytes 0-27, 28-55 and 56-59.
					int numberOfPackets = mgmtPayload.length / 28;
					if (0 != mgmtPayload.length % 28) {
						numberOfPackets++;
					}
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET num of packets required is " + numberOfPackets);
					// startPosition is the offset of the next segment. retStatus starts as failed,
					// so the result stays failed if the loop somehow sends nothing.
					int startPosition = 0;
					int retStatus = SNAPI_STATUS_FAILED;
					for (int i = 0; i < numberOfPackets; i++) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET packet # " + (i + 1) + " started");
						// The last segment is cut at the array end, so its length byte is the true
						// remainder, as for ATTRIBUTE_SET.
						byte[] pktPayload = Arrays.copyOfRange(mgmtPayload, startPosition, Math.min(startPosition + 28, mgmtPayload.length));
						if (i == 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET Sending First Packet");
							// Only the first segment carries the first-packet flag, and only the last
							// waits for response data. Every segment still waits for its own status.
							retStatus = mgmtOutputReport(pktPayload, true, true, false);
						} else if (i + 1 == numberOfPackets) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET Sending Last Packet");
							retStatus = mgmtOutputReport(pktPayload, false, false, true);
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET Sending Intermediate Packet");
							retStatus = mgmtOutputReport(pktPayload, false, true, false);
						}
						// On the last segment the offset overshoots, to 84 for a 60-byte payload.
						// That ends the loop on the same pass at which the ceiling count would end
						// it.
						startPosition += 28;
						if (startPosition >= mgmtPayload.length) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET startPosition is " + startPosition + " breaking loop");
							break;
						}
					}
					// Only the last segment's status decides the result, because each segment's status
					// overwrites the one before.
					if (SNAPI_STATUS_SUCCESS == retStatus) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						responsePacket.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						responsePacket.setOpcode((short) 2);
					}
					break;
				}
				// A payload of 28 bytes or fewer goes as one packet flagged 0x40 (first, no
				// continuation) and waits for reply data.
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 2);
				}
				break;
			}

			// The same single-packet handling as opcode 1; the reply is tagged with opcode 4.
			case 4:
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 4);
				}
				break;

			case 5:
			case 6: {
				// ATTRIBUTE_SET / ATTRIBUTE_STORE
				byte[] setMgmtPayload = cmd.getManagementPayload();
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET payload " + DebugConfig.GetLogHexString(setMgmtPayload));
				// A payload of exactly 28 bytes still goes as a single packet.
				if (setMgmtPayload.length > 28) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload length is " + setMgmtPayload.length);
					int numberOfPackets = setMgmtPayload.length / 28;
					if (0 != setMgmtPayload.length % 28) {
						numberOfPackets++;
					}
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET num of packets required is " + numberOfPackets);
					int startPosition = 0;
					int retStatus = SNAPI_STATUS_FAILED;
					for (int i = 0; i < numberOfPackets; i++) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET packet # " + (i + 1) + " started");
						if (i == 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET Sending First Packet");
							// The payload is longer than 28 bytes here, so the first slice is
							// always full. For 60 bytes: 0-27 go with flag 0xC0, 28-55 with 0x80,
							// and 56-59 with 0x00. Only the last slice waits for reply data.
							byte[] pktPayload = Arrays.copyOfRange(setMgmtPayload, startPosition, startPosition + 28);
							retStatus = mgmtOutputReport(pktPayload, true, true, false);
							startPosition += 28;
						} else if (i + 1 == numberOfPackets) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET Sending Last Packet");
							// Here the last segment is cut at the array end, so its length byte is the
							// true remainder (4 for a 60-byte payload).
							byte[] pktPayload = Arrays.copyOfRange(setMgmtPayload, startPosition, setMgmtPayload.length);
							retStatus = mgmtOutputReport(pktPayload, false, false, true);
							startPosition = setMgmtPayload.length;
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET Sending Intermediate Packet");
							byte[] pktPayload = Arrays.copyOfRange(setMgmtPayload, startPosition, startPosition + 28);
							retStatus = mgmtOutputReport(pktPayload, false, true, false);
							startPosition += 28;
						}
						if (startPosition >= setMgmtPayload.length) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET startPosition is " + startPosition + " breaking loop");
							break;
						}
					}
					if (SNAPI_STATUS_SUCCESS == retStatus) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						responsePacket.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						// The reply is tagged with the request's own opcode, so both 5 and 6 are
						// echoed back unchanged.
						responsePacket.setOpcode(cmd.getOpcode());
					}
					break;
				}
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
				break;
			}

			// Opcodes 16 to 19 share the single-packet path; unlike opcodes 1, 2 and 4, any
			// payload longer than 28 bytes is not segmented here.
			case 16:
			case 17:
			case 18:
			case 19:
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
				break;

			case 32:
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 32);
				}
				break;

			case 100: {
				// FLASH_RECORD
				byte[] flashRecordMgmtPayload = cmd.getManagementPayload();
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.GetLogHexString(flashRecordMgmtPayload));
				// If any of these tests fails, control drops past this block to the 28-byte HID
				// segmentation below, so a flash record always goes out by one of the two paths.
				if (flashRecordMgmtPayload.length > 5 && 100 == flashRecordMgmtPayload[2] && 5 == flashRecordMgmtPayload[4] && isBulkFirmwareUpdateAvailable()) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD command can use bulk channel");
					if (flashRecordMgmtPayload.length > 64) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk payload length is " + flashRecordMgmtPayload.length);
						// Bulk segments are plain 64-byte slices with no report header. A 150-byte
						// payload goes as three transfers: 0-63, 64-127 and 128-149. Each transfer
						// only has to succeed in writing; no status is awaited between them.
						int numberOfPackets = flashRecordMgmtPayload.length / 64;
						if (0 != flashRecordMgmtPayload.length % 64) {
							numberOfPackets++;
						}
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk num of packets required is " + numberOfPackets);
						int startPosition = 0;
						int retStatus = SNAPI_STATUS_FAILED;
						for (int i = 0; i < numberOfPackets; i++) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk packet # " + (i + 1) + " started");
							if (i + 1 == numberOfPackets) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk Sending Last Packet");
								byte[] pktPayload = Arrays.copyOfRange(flashRecordMgmtPayload, startPosition, flashRecordMgmtPayload.length);
								retStatus = mgmtOutputReportBulk(pktPayload, cmd.isWaitForResponse());
								startPosition = flashRecordMgmtPayload.length;
							} else {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk Sending First/Intermediate Packet");
								byte[] pktPayload = Arrays.copyOfRange(flashRecordMgmtPayload, startPosition, startPosition + 64);
								retStatus = mgmtOutputReportBulk(pktPayload, cmd.isWaitForResponse());
								startPosition += 64;
							}
							if (startPosition >= flashRecordMgmtPayload.length) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk startPosition is " + startPosition + " breaking loop");
								break;
							}
						}
						if (SNAPI_STATUS_SUCCESS == retStatus) {
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
							responsePacket.addResponse(mgmtData.toByteArray());
							mgmtData.reset();
							responsePacket.setOpcode(cmd.getOpcode());
						}
						break;
					}
					// A bulk payload of at most 64 bytes goes as a single transfer. Because
					// mgmtOutputReportBulk waits for nothing, the copied mgmtData holds whatever
					// was already collected.
					if (SNAPI_STATUS_SUCCESS == mgmtOutputReportBulk(cmd.getManagementPayload(), cmd.isWaitForResponse())) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						responsePacket.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						responsePacket.setOpcode(cmd.getOpcode());
					}
					break;
				}

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD command can't use bulk channel");
				if (flashRecordMgmtPayload.length > 28) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload length is " + flashRecordMgmtPayload.length);
					// The HID path uses the same ceiling count as ATTRIBUTE_SET: a 29-byte record
					// needs two packets of 28 and 1 bytes.
					int numberOfPackets = flashRecordMgmtPayload.length / 28;
					if (0 != flashRecordMgmtPayload.length % 28) {
						numberOfPackets++;
					}
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD num of packets required is " + numberOfPackets);
					int startPosition = 0;
					int retStatus = SNAPI_STATUS_FAILED;
					for (int i = 0; i < numberOfPackets; i++) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD packet # " + (i + 1) + " started");
						if (i == 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD Sending First Packet");
							byte[] pktPayload = Arrays.copyOfRange(flashRecordMgmtPayload, startPosition, startPosition + 28);
							retStatus = mgmtOutputReport(pktPayload, true, true, false);
							startPosition += 28;
						} else if (i + 1 == numberOfPackets) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD Sending Last Packet");
							byte[] pktPayload = Arrays.copyOfRange(flashRecordMgmtPayload, startPosition, flashRecordMgmtPayload.length);
							// Only the last segment honours cmd.isWaitForResponse. When it is
							// false, the call returns after the status, without waiting for
							// management data.
							retStatus = mgmtOutputReport(pktPayload, false, false, cmd.isWaitForResponse());
							startPosition = flashRecordMgmtPayload.length;
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD Sending Intermediate Packet");
							byte[] pktPayload = Arrays.copyOfRange(flashRecordMgmtPayload, startPosition, startPosition + 28);
							retStatus = mgmtOutputReport(pktPayload, false, true, false);
							startPosition += 28;
						}
						if (startPosition >= flashRecordMgmtPayload.length) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD startPosition is " + startPosition + " breaking loop");
							break;
						}
					}
					if (SNAPI_STATUS_SUCCESS == retStatus) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						responsePacket.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						responsePacket.setOpcode(cmd.getOpcode());
					}
					break;
				}
				// A short record goes as one packet flagged 0x40; whether it waits for reply data
				// again depends on cmd.isWaitForResponse.
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, cmd.isWaitForResponse())) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
				break;
			}

			case 101:
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(cmd.getManagementPayload(), true, false, true)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
				break;

			case 2002: // Turn Off Aim
				if (SNAPI_STATUS_SUCCESS == aimControlOutputReport(AIM_OFF)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 2003: //Turn On Aim
				if (SNAPI_STATUS_SUCCESS == aimControlOutputReport(AIM_ON)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 2011: //Pull trigger
				if (SNAPI_STATUS_SUCCESS == triggerControlOutputReport(PULL_TRIGGER)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 2012: //Release trigger
				if (SNAPI_STATUS_SUCCESS == triggerControlOutputReport(RELEASE_TRIGGER)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 2013: // Turn OFF Scan
				if (SNAPI_STATUS_SUCCESS == scanControlOutputReport(SCAN_DIABLE)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 2014: //Turn On Scan
				if (SNAPI_STATUS_SUCCESS == scanControlOutputReport(SCAN_ENABLE)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			// Answered locally with OPCODE_NOT_SUPPORTED; nothing is written to the scanner.
			case 2020:
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
				break;

			// The capture-mode byte differs per opcode: 3000 sends IMAGE (0x01), 3500 sends
			// DECODE_DATA (0x00) and 4000 sends VIDEO (0x02), each as report 0x03.
			case 3000:
				if (SNAPI_STATUS_SUCCESS == captureModeOutputReport(IMAGE)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 3500:
				if (SNAPI_STATUS_SUCCESS == captureModeOutputReport(DECODE_DATA)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 4000:
				if (SNAPI_STATUS_SUCCESS == captureModeOutputReport(VIDEO)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			// Param 0 must be an RSMAttribute whose value is a decimal String. A non-numeric value
			// throws NumberFormatException out of this method. The byte cast keeps the low 8 bits,
			// so "300" (0x12C) is sent as 44 (0x2C).
			case 6000: {
				int action_code = Integer.parseInt((String) ((RSMAttribute) cmd.getParams().get(0)).getAttributeValue());
				if (SNAPI_STATUS_SUCCESS == setAction((byte) action_code)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			}

			default:
				break;
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand retuning " + status);

		return status;
	}

	private int vibrationFeedback() {
		return 0;
	}

	private int setAction(byte actionID) {
		// Nine-byte management payload in which only index 7 changes; it carries the action code.
		// Sent as a single packet that waits for response data.
		byte[] setAction = new byte[9];
		setAction[0] = 0x00;
		setAction[1] = 0x09;
		setAction[2] = 0x05;
		setAction[3] = 0x00;
		setAction[4] = 0x17;
		setAction[5] = 0x70;
		setAction[6] = 0x58;
		setAction[7] = actionID;
		setAction[8] = 0x00;
		return mgmtOutputReport(setAction, true, false, true);
	}

	/**
	 * Writes the payload as is on the bulk OUT endpoint and waits for no scanner status. The
	 * result is success whenever bulkTransfer reports more than zero bytes written. Holding
	 * IN_STATUS keeps the write from running at the same time as any HID command, from this or any
	 * other instance.
	 */
	private int mgmtOutputReportBulk(byte[] mgmtPayload, boolean waitForResponse) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		synchronized (IN_STATUS) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk write command in bulk channel");
			if (0 < writeDataBulk(mgmtPayload)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk command write successful in Bulk channel.");
				iCommandStatus = SNAPI_STATUS_SUCCESS;
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk returning " + iCommandStatus);

		return iCommandStatus;
	}

	/**
	 * Sends one management output report and blocks until its status arrives. The packet is always
	 * 32 bytes: [0] report ID 0x0D, [1] segment flags, [2] zero padding, [3] payload length, [4..]
	 * payload. The payload can therefore be at most 28 bytes; a longer array makes
	 * System.arraycopy throw. Returns the scanner's status byte, SNAPI_STATUS_TIMEOUT (-1) if no
	 * status arrived within 5000 ms, or SNAPI_STATUS_WRITE_FAILED (-2).
	 */
	private int mgmtOutputReport(byte[] mgmtPayload, boolean firstPacket, boolean continuation, boolean waitForResponse) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport started.");

		// Reset before writing so a status left over from an earlier command is not returned.
		// processStatus on the reader thread overwrites it. The field is static, so every instance
		// shares it.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		int mgmtLength = mgmtPayload.length;
		int offset = 0;

		// For the 9-byte payload built by setAction, the packet is {0x0D, 0x40, 0x00, 0x09, the 9
		// payload bytes}, followed by 19 zero bytes, since the array starts zeroed.
		byte[] mgmtPacket = new byte[32];
		//Report ID
		mgmtPacket[offset++] = REPORT_OUT_MGMT;

		// First packet and continuation
		if(firstPacket && continuation) {
			mgmtPacket[offset++] = (byte) 0xC0;
		} else if (firstPacket) {
			//Only first packet without continuation
			mgmtPacket[offset++] = 0x40;
		} else if (continuation) {
			//Intermediate packet
			mgmtPacket[offset++] = (byte) 0x80;
		} else {
			//last packet
			mgmtPacket[offset++] = 0x00;
		}

		//Padding Byte
		mgmtPacket[offset++] = (byte) 0x00;
		//Mgmt Payload length
		mgmtPacket[offset++] = (byte) mgmtLength;

		//Mgmt Payload
		System.arraycopy(mgmtPayload, 0, mgmtPacket, offset, mgmtLength);

		// IN_STATUS is held from before the write until the wait, so processStatus cannot notify
		// before this thread is waiting. wait() releases the lock so the reader thread can enter.
		// Because the lock is static, commands from all instances run one at a time.
		synchronized (IN_STATUS) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport write command in hid channel");

			// writeData is a blocking control transfer, so the report has been handed to the
			// device before wait begins. A result of 0 or less skips the wait and returns
			// WRITE_FAILED at once.
			if (0 < writeData(mgmtPacket)) {

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport command write successful. Wait for Status.");

				try {

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport wait until IN_STATUS notify");

					// Returns on notify or after 5000 ms. On timeout iCommandStatus still holds
					// SNAPI_STATUS_TIMEOUT, set before the write, unless processStatus changed it
					// in the meantime.
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport Waiting completed");

					// The data wait happens only after a successful status, and only when the
					// caller asked for a response. The return value reflects the status alone. If
					// no final management report arrives within 5000 ms, the method still returns
					// success and the caller reads whatever mgmtData holds.
					if (iCommandStatus == SNAPI_STATUS_SUCCESS && waitForResponse) {

						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport STATUS is  SNAPI_STATUS_SUCCESS. Wait for output data");

						// IN_STATUS is still held while waiting here. processMgmtData takes only
						// IN_MGMT_DATA, so the reader thread can still enter and notify.
						synchronized (IN_MGMT_DATA) {
							try {

								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport wait until IN_MGMT_DATA notify");

								IN_MGMT_DATA.wait(MGMT_DATA_WAITING_TIMEOUT);

								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport Waiting completed. Data received");

							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed, and the method returns whatever status has
					// been stored by then.
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}
	
	/**
	 * Two-byte output report: the report ID, then the argument. Like the other control reports, it
	 * waits up to 5000 ms for a status.
	 */
	private int aimControlOutputReport(byte onOffOrAlwaysOn) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] aim = new byte[2];
		aim[0] = REPORT_OUT_AIM;
		aim[1] = onOffOrAlwaysOn;

		synchronized (IN_STATUS) {		
			if (0 < writeData(aim)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}		
	
	/**
	 * Same handshake as aimControlOutputReport: PULL_TRIGGER is written as {0x0A, 0x01} and
	 * RELEASE_TRIGGER as {0x0A, 0x00}, then the caller waits up to 5000 ms for a status.
	 */
	private int triggerControlOutputReport(byte pullOrRelease) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] trigger = new byte[2];
		trigger[0] = REPORT_OUT_TRIGGER;
		trigger[1] = pullOrRelease;

		synchronized (IN_STATUS) {		
			if (0 < writeData(trigger)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}
	
	/**
	 * Same handshake: SCAN_ENABLE is written as {0x06, 0x01} and SCAN_DIABLE as {0x06, 0x00}.
	 */
	private int scanControlOutputReport(byte enableOrDisable) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] scan = new byte[2];
		scan[0] = REPORT_OUT_SCAN;
		scan[1] = enableOrDisable;

		synchronized (IN_STATUS) {		
			if (0 < writeData(scan)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}

	/**
	 * Same handshake with report 0x03; the mode byte comes from processInterfaceCommand, for
	 * example 0x01 for opcode 3000.
	 */
	private int captureModeOutputReport(byte captureMode) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] capture = new byte[2];
		capture[0] = REPORT_OUT_CAPTURE;
		capture[1] = captureMode;

		synchronized (IN_STATUS) {		
			if (0 < writeData(capture)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}

	/**
	 * Reader loop on its own thread. Each pass queues a fresh 32-byte request on the HID IN
	 * endpoint and blocks in requestWait until a request completes. Only a completion matching
	 * this request is processed. The loop ends only when a request cannot be initialized or
	 * queued. The whole 32-byte array is passed on, however many bytes arrived.
	 */
	@Override
	public void run() {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread Started");

		while (true) {
			int bufferDataLength = 32;
			ByteBuffer buffer = ByteBuffer.allocate(bufferDataLength);
			// Each pass makes a new request and a new buffer, so the array handed to processData
			// is never overwritten by the next read while it is still being parsed.
			request = new UsbRequest();
			if (!request.initialize(mConnection, mEndpointHidIn)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread returning. Cannot initialize UsbRequest");
				return;
			}
			if (!request.queue(buffer, bufferDataLength)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread returning. Cannot queue UsbRequest");
				return;
			}
			// If requestWait returns some other request, or null, the completion is skipped and
			// the loop queues a fresh request on the next pass.
			if (mConnection.requestWait() == request) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread Receive " + DebugConfig.GetLogHexString(buffer.array()));
				processData(buffer.array());
			}
		}
	}

	/**
	 * Starts a thread that serves the image and video bulk IN endpoints over mConnectionBulk. Each
	 * endpoint runs a small state machine: a 32-byte header read gives the total length, then data
	 * reads follow until that total is reached, then it returns to a header read. A request is
	 * queued again after each completion. Any failed queue, a null requestWait or scannerConnected
	 * turning false ends the thread. Both endpoints must exist: without a bulk connection or video
	 * endpoint the thread ends before reading anything.
	 */
	private void bulkReader() {
		Thread bulkReader = new Thread(new Runnable() {
			@Override
			public void run() {

				ByteBuffer bufferImage = ByteBuffer.allocate(32);
				ByteBuffer bufferVideo = ByteBuffer.allocate(32);

				imagePacketCurrentLen = 0;
				videoPacketCurrentLen = 0;

				if(!initializeImageRequest(bufferImage)) {
					return;
				}

				if(!initializeVideoRequest(bufferVideo)) {
					return;
				}

				UsbRequest returnedRequest;
				
				while (scannerConnected) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: Waiting for bulk data");
					returnedRequest = mConnectionBulk.requestWait();
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: Waiting completed");
					if (returnedRequest == null) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: Waiting completed returned null. Exiting");
						break;
					}
					if (returnedRequest.getEndpoint() == mEndpointBulkInImage) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: data received from image end point");
						// A completion whose buffer position is still 0 is treated as carrying no
						// data, and the same buffer is queued again.
						if (bufferImage.position() > 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: image data available in buffer");
							int currentLength;
							// While imagePacketStart is true the completion holds a header.
							// processImageHeader records the total and type and clears the flag.
							// The next read is 1024 bytes whatever the total, unlike the video
							// path, which sizes it to the total.
							if (imagePacketStart) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: image header packet received");
								currentLength = processImageHeader(bufferImage.array());
								bufferImage = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
								if(!initializeImageRequest(bufferImage)) {
									return;
								}
								continue;
							}
							// Only the bytes actually received, up to the buffer position, are
							// appended, so a short completion does not add trailing zeros.
							currentLength = processImageData(Arrays.copyOf(bufferImage.array(), bufferImage.position()));

							int remainingSize;
							if(currentLength == 0) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: complete image received. Prepare for header.");
								bufferImage = ByteBuffer.allocate(32);
							}
							else {
								// Example with a total of 2500: reads of 1024 bring the count to
								// 1024 and then 2048, leaving 452, so the third buffer is exactly
								// 452 bytes. At 2500 processImageData delivers the image and
								// returns 0, and the next buffer is a 32-byte header.
								remainingSize = imagePacketTotalLen - currentLength;
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: " + remainingSize + " bytes are remaining in current image");
								if (remainingSize < INTERMEDIATE_IMAGE_PACKET_SIZE) {
									bufferImage = ByteBuffer.allocate(remainingSize);											
								} else {
									bufferImage = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
								}
							}
							if(!initializeImageRequest(bufferImage)) {
								return;
							}
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: No data available in image buffer");
							if(!initializeImageRequest(bufferImage)) {
								return;
							}
						}
					}
					else if (returnedRequest.getEndpoint() == mEndpointBulkInVideo) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: data received from video end point");
						if (bufferVideo.position() > 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video data available in buffer");
							int currentLength;
							if (videoPacketStart) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video header packet received");
								int totalLength;
								// A valid header of up to 1024 bytes is read in one buffer of
								// exactly that size; longer frames start at 1024. An invalid
								// header returns 0 and leaves videoPacketStart true, so another
								// 32-byte header is read.
								totalLength = processVideoHeader(bufferVideo.array());
								if(totalLength>0) {
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video header is correct. totalLength is "+totalLength);
									if(totalLength<=INTERMEDIATE_IMAGE_PACKET_SIZE) {
										DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: total size is below INTERMEDIATE_IMAGE_PACKET_SIZE");
										bufferVideo = ByteBuffer.allocate(totalLength);   
									}
									else {
										DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: total size is greater than INTERMEDIATE_IMAGE_PACKET_SIZE");
										bufferVideo = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE); 
									}
								}
								else {
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video header is not correct. Read BULK_IMAGE_HEADER_SIZE again");
									bufferVideo = ByteBuffer.allocate(32);
								}
							if(!initializeVideoRequest(bufferVideo)) {
								return;
							}
							continue;
						}
						// Same accumulation as the image path: the count is compared with
						// videoPacketTotalLen, and a return of 0 means the frame was delivered.
						currentLength = processVideoData(Arrays.copyOf(bufferVideo.array(), bufferVideo.position()));
						int remainingSize;
						if(currentLength == 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: complete video frame received. Prepare for header.");
							bufferVideo = ByteBuffer.allocate(32);
						}
						else {
							remainingSize = videoPacketTotalLen - currentLength;
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: " + remainingSize + " bytes are remaining in current video frame");
							if (remainingSize < INTERMEDIATE_IMAGE_PACKET_SIZE) {
								bufferVideo = ByteBuffer.allocate(remainingSize);											
							} else {
								bufferVideo = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
							}
						}
						if(!initializeVideoRequest(bufferVideo)) {
							return;
						}
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: No data available in video buffer");
							if(!initializeVideoRequest(bufferVideo)) {
								return;
							}
						}
					}
				}
			}
		});
		bulkReader.start();
	}

	/**
	 * A new UsbRequest is built on every call and stored in videoRequest. The queued length is the
	 * buffer's capacity, so the read asks for exactly as many bytes as bulkReader sized the buffer
	 * for.
	 */
	private boolean initializeVideoRequest(ByteBuffer bufferVideo) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeVideoRequest: started. bufferImage capacity = " + bufferVideo.capacity());
		videoRequest = new UsbRequest();
		if (mConnectionBulk == null || mEndpointBulkInVideo == null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Connection or endpoint not available.");
			return false;
		}
		if (!videoRequest.initialize(mConnectionBulk, mEndpointBulkInVideo)) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: returning. Cannot initialize UsbRequest");
			return false;
		}
		if (!videoRequest.queue(bufferVideo, bufferVideo.capacity())) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: returning. Cannot queue UsbRequest");
			return false;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning.");
		return true;
	}

	/**
	 * Same as initializeVideoRequest for the image endpoint. It fails when the bulk connection or
	 * image endpoint is null, which ends the bulk reader thread.
	 */
	private boolean initializeImageRequest(ByteBuffer bufferImage) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: started. bufferImage capacity = " + bufferImage.capacity());
		imageRequest = new UsbRequest();
		if (mConnectionBulk == null || mEndpointBulkInImage == null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Connection or endpoint not available.");
			return false;
		}
		if (!imageRequest.initialize(mConnectionBulk, mEndpointBulkInImage)) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Cannot initialize UsbRequest");
			return false;
		}
		if (!imageRequest.queue(bufferImage, bufferImage.capacity())) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Cannot queue UsbRequest");
			return false;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning.");
		return true;
	}

	/**
	 * Once the count reaches the total, the whole frame goes to videoEvent, the buffer is cleared,
	 * and videoPacketStart is set so the next read is a header. The returned count is then 0,
	 * which bulkReader takes as the end of the frame.
	 */
	private int processVideoData(byte[] byteBuffer) {
		try {
			videoData.write(byteBuffer);
			videoPacketCurrentLen += byteBuffer.length;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkData: multiPacket data current length = " + videoPacketCurrentLen);
			if (videoPacketCurrentLen >= videoPacketTotalLen) {
				videoEvent(videoData.toByteArray());
				videoData.reset();
				videoPacketStart = true;
				videoPacketCurrentLen = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return videoPacketCurrentLen;
	}

	/**
	 * The header's type byte decides the delivery. ASCII '1', '3' and '4' go to imageEvent,
	 * matching the jpg, bmp and tif names in getFileName. Type 0xB5 goes either to binaryDataEvent
	 * or to the ISO 15434 parser, depending on the IDC config flag read through
	 * Scanner.sdkHandler. Any other type is logged and dropped. The buffer is reset in every case.
	 */
	private int processImageData(byte[] byteBuffer) {
		byte[] imageBytes = new byte[0];
		try {
			imageData.write(byteBuffer);
			imagePacketCurrentLen += byteBuffer.length;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkData: image data current length = " + imagePacketCurrentLen);
			if(imagePacketCurrentLen >= imagePacketTotalLen) {
				imageBytes = imageData.toByteArray();
				switch (imageType) {
				case '1': 					
				case '3':
				case '4':
					imageEvent(imageBytes);
					break;
				case 0xb5: 
					boolean isSendIDCDataAsBinaryDataEventEnabled = Scanner.sdkHandler.dcssdkGetIDCConfig().getSendIDCDataAsBinaryEventEnabledFlag();
					if(isSendIDCDataAsBinaryDataEventEnabled) 
						binaryDataEvent(imageBytes);
					else
						processISO15434DocCap(imageBytes);
					break;
				default:
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, " processBulkData:  Invalid image type received = " + imageType);
					break;
				}
				imageData.reset();
				imagePacketStart = true;
				imagePacketCurrentLen = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imagePacketCurrentLen;
	}
	
	/**
	 * Only a 32-byte array is parsed; otherwise the total stays 0. The total is the little-endian
	 * value of bytes 0-3, so C4 09 00 00 gives 2500. The type is byte 8 read unsigned.
	 */
	private int processImageHeader(byte[] byteBuffer) {
		imagePacketTotalLen = 0;
		if (byteBuffer.length == 32) {
			imagePacketTotalLen = SnapiImageDecodeData.getPacketDataTotalLenth(byteBuffer);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkHeader: Image data total length = " + imagePacketTotalLen);
			imageType = 0x00FF & byteBuffer[8];    				
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkHeader: Image type value = " + imageType);
			imagePacketStart = false;
		}
		return imagePacketTotalLen;
	}
	
	/**
	 * Same header fields as the image path, but only type '1' with a non-negative length is
	 * accepted. Anything else yields 0 and leaves videoPacketStart true. It also writes the
	 * imageType field that the image path reads.
	 */
	private int processVideoHeader(byte[] byteBuffer) {
		videoPacketTotalLen = 0;
		if (byteBuffer.length == 32) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processVideoHeader: Received " + DebugConfig.GetLogHexString(byteBuffer));
			videoPacketTotalLen = SnapiImageDecodeData.getPacketDataTotalLenth(byteBuffer);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processVideoHeader: Video data total length = " + videoPacketTotalLen);
			imageType = 0x00FF & byteBuffer[8];    				
			if(videoPacketTotalLen<0 || imageType != '1') {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processVideoHeader: This is not a valid header packet");
				videoPacketTotalLen = 0;
				return videoPacketTotalLen;
			} 
			videoPacketStart = false;
		}
		return videoPacketTotalLen;
	}
	
	/**
	 * First validates the outer wrapper, then walks its envelopes. The big-endian length in bytes
	 * 0-3 counts everything after itself, so a 100-byte array must carry 96. Any mismatch, or an
	 * array too short to index, is caught, logged and ends processing with no event.
	 */
	private void processISO15434DocCap(byte[] rawData) {
		try {
			// The Scanner sends the data wrapped in a simple data structure:
			//	- Length of the packet: 32 bit (4 bytes) in network order
			//  - Type of data (0)
			//  - The ISO15434 message
			//  - An EOT character at the end of the message
			int packetLength = (rawData[0] << 24) | ((rawData[1] & 0xFF) << 16) 
				| ((rawData[2] & 0xFF) << 8) | (rawData[3] & 0xFF);
			// The declared length plus the 4 bytes holding it must equal the bytes received, so
			// trailing or missing bytes reject the whole message.
			if (packetLength+4 != rawData.length) {
				throw new Exception("bytes received doesn't match packet length ("
					+(packetLength+4)+" vs "+rawData.length+")");
			}
			if (rawData[4] != 0) throw new Exception("invalid MSG type. Got "
				+rawData[4]+" expected "+0);
			if (rawData[5] != '[' || rawData[6] != ')' || rawData[7] != '>' || rawData[8] != ISO_RS)
				throw new Exception("invalid MSG header");
			if (rawData[rawData.length - 1] != ISO_EOT) throw new Exception(
				"invalid MSG trailer. Got "+rawData[rawData.length - 1]+" expected "+ISO_EOT);
		} catch (Exception e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Bad ISO15434 envelope: "+e.getMessage());
			return;
		}
		
		try {
			// Iterate through the envelopes in the message
			ISO15434formatEnvelope anEnvelope = new ISO15434formatEnvelope(rawData, 9);
			while (anEnvelope.getNext()) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Envelop file type : "+anEnvelope.getFileType());
			 	// In a BarCode envelope the first data byte is the code type and the rest is the
			 	// barcode. A data length of 5 gives a 4-byte barcode.
			 	if (anEnvelope.getFileType().toString().equals("BarCode")) {
			 		byte[] decRaw = new byte[(anEnvelope.getDataLength()-1)];
			 		System.arraycopy(rawData, anEnvelope.getDataIndex()+1, decRaw, 0, anEnvelope.getDataLength()-1);
			 		barcodeEvent(decRaw, rawData[anEnvelope.getDataIndex()]);
			 	} else {
					// a 09 envelope. make sure it's a bitmap transmission...
					// first, skip any transmission IDs
					int i = anEnvelope.getDataIndex();
					int XmitIDlength = 0;
					if (rawData[i] == ']' && rawData[i+1] == 'Z' && rawData[i+2] == '3') {
						XmitIDlength = 3;
					} else if (rawData[i] == 'P' && rawData[i+1] == '0' && rawData[i+2] == 'X') {
						XmitIDlength = 3;
					}
					i += XmitIDlength;
					int bitmapLength = (rawData[i+2] << 24) | ((rawData[i+3] & 0xFF) << 16) 
						| ((rawData[i+4] & 0xFF) << 8) | (rawData[i+5] & 0xFF);
					if (rawData[i+1] != 0) 
						throw new Exception("expected sigcap type of 0. Got "+rawData[i+1]);
					if (bitmapLength+6 != (anEnvelope.getDataLength() - XmitIDlength)) 
						throw new Exception("length mismatch between bitmap and ISO msg:"
							+(bitmapLength+6)+" vs "+anEnvelope.getDataLength());
						SendCaptureImage(rawData,i);
			 	}
			}
		} catch (Exception e) {
			// something wasn't right in the ISO15434
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Bad ISO15434 message: "+e.getMessage());
		}
	}
	
	/**
	 * A cursor over the raw message. Each getNext call moves index to the next format 09 envelope,
	 * skipping formats 01 and 03 to 08 up to their RS, and fills fileType, dataLength and
	 * dataIndex. It returns false at EOT or on any parse error, which ends the caller's loop.
	 */
	private class ISO15434formatEnvelope {
		private byte[] data;
		private int index;
		private String fileType;
		private int dataLength, dataIndex;
		
    	public ISO15434formatEnvelope(byte[] rawData, int i) {
    		data = rawData;
    		index = i;
    	}
    	
    	public String getFileType() { return fileType;}
    	public int getDataLength() { return dataLength;}
    	public int getDataIndex() { return dataIndex;}
    	public Boolean getNext() {
    		Boolean gotAn09 = false;
			do {
				if (data[index] == ISO_EOT) return false;
				try {
					// The format indicator is two ASCII digits parsed as a decimal number, so "09"
					// gives 9. Non-digits throw NumberFormatException, which the catch turns into
					// false.
					int indicator = Integer.parseInt(new String(
						Arrays.copyOfRange(data, index, index+2), "UTF-8"));
					switch (indicator) {
						case 1: case 3: case 4: case 5: case 6: case 7: case 8:
							// skip the unsupported envelope up to its trailing Rs
							index = indexOf(Arrays.copyOfRange(data, index, data.length), ISO_RS, index);
							if (index < 0)
								throw new Exception("no Rs found while skipping unsupported envelope "+indicator);
							index++;
							break;
						case 9:
							gotAn09 = true;
							break;
						default:
							throw new Exception("unexpected envelope: "+indicator);
					}
				} catch (Exception e) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "error parsing envelope: "+e.getMessage());
					return false;
				}
			} while (!gotAn09);
			// A 09 envelope reads "09" GS file type GS a skipped field GS decimal length GS data
			// RS. For "09",GS,"BarCode",GS,x,GS,"5",GS followed by 5 bytes and RS, dataIndex
			// points at the first data byte and index moves past the RS.
			int curIndex = index + 2;
			try {
				if (data[curIndex] != ISO_GS) // make sure we have a Gs after the indicator
					throw new Exception("expecting Gs after indicator, got "
						+data[curIndex]);
				curIndex++;
				// grab the file type
				int searchIndex = indexOf(Arrays.copyOfRange(data, curIndex, data.length-1), ISO_GS, curIndex);
				fileType = new String(Arrays.copyOfRange(data, curIndex, searchIndex), "UTF-8");

				curIndex = searchIndex + 1;
				// skip the next field
				searchIndex = indexOf(Arrays.copyOfRange(data, curIndex, data.length-1), ISO_GS, curIndex);
				curIndex = searchIndex + 1;
				// grab the datalength
				searchIndex = indexOf(Arrays.copyOfRange(data, curIndex, data.length-1), ISO_GS, curIndex);
				String cnt = new String(Arrays.copyOfRange(data, curIndex, searchIndex), "UTF-8");
				dataLength = Integer.parseInt(cnt);
				dataIndex = searchIndex + 1;
				// Requiring dataIndex + dataLength to stay below the array length makes sure the
				// RS check below reads inside the array.
				if (dataLength < 0 || dataIndex + dataLength >= data.length)
					throw new Exception("data length out of range: " + dataLength);
				if (data[dataIndex+dataLength] != ISO_RS)
					// if we don't find the Rs at the end of the dataLength, maybe the dataLength
					// isn't a number. but whatever the case, we have problems...
					throw new Exception("missing Rs after data, got "
						+data[dataIndex+dataLength]);				
				index = dataIndex + dataLength + 1;
			} catch (Exception e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "error parsing 09 envelope: "+e.getMessage());
				return false;
			}
    		return true;
    	}
	}
	
	/**
	 * Returns the first match's position in source plus curIndex, or -1 without the offset. With
	 * source {0x41, 0x1E}, match 0x1E and curIndex 20, the result is 21.
	 */
	public static int indexOf(byte[] source, byte match, int curIndex) {
		 for (int i = 0; i < source.length; i++) {
		        if (source[i] == match) {
		            return i+curIndex;
		        }
		    }
		    return -1;
	}
	
	/**
	 * offset points at the image prefix: the length is the big-endian value in bytes offset+2 to
	 * offset+5, and the image bytes follow the 6-byte prefix. If they would run past the array,
	 * nothing is emitted.
	 */
	private void SendCaptureImage(byte[] rawData, int offset) {
		int length = (rawData[offset+2] << 24) | ((rawData[offset+3] & 0xFF) << 16) 
				| ((rawData[offset+4] & 0xFF) << 8) | (rawData[offset+5] & 0xFF);
		if ((length +offset +6) <= rawData.length) {
			byte[] imgData = Arrays.copyOfRange(rawData, offset+6, offset+6+length);
			imageEvent(imgData);				
		} 
	}
	
	/**
	 * Same handshake as the other control reports; the LED code is written as {0x05, ledCode}.
	 */
	private int sendLEDControlOutputReport(byte ledCode) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] led = new byte[2];
		led[0] = REPORT_OUT_LED;
		led[1] = ledCode;

		synchronized (IN_STATUS) {		
			if (0 < writeData(led)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}

	/**
	 * Same handshake; the beep code is written as {0x04, beepCode}.
	 */
	private int sendBeeperControlOutputReport(byte beepCode) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport started.");

		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] beep = new byte[2];
		beep[0] = REPORT_OUT_BEEP;
		beep[1] = beepCode;

		synchronized (IN_STATUS) {		
			if (0 < writeData(beep)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport returning " + iCommandStatus);

		return iCommandStatus;
	}

	/**
	 * Acknowledgement report: [0] report ID 0x01, [1] ID of the report being acknowledged, [2]
	 * status, [3] zero.
	 */
	private int sendStatusOutputReport(byte reportID, byte commandStatus) {

		byte[] ack = new byte[4];
		ack[0] = REPORT_OUT_STATUS;
		ack[1] = reportID;
		ack[2] = commandStatus;
		ack[3] = 0;

		// Written without IN_STATUS and without waiting for any reply. Acknowledging decode data
		// writes {0x01, 0x22, 0x01, 0x00}.
		return writeData(ack);
	}

	// Lower level routine to write the given data to the writer device
	private int writeData(byte[] snapiCommand) {

		if (mConnection != null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeData " + DebugConfig.GetLogHexString(snapiCommand));
			// HID SET_REPORT on the control endpoint. 0x21 means host-to-device, class request,
			// interface recipient, and 0x09 is SET_REPORT. wValue 0x0201 puts report type Output
			// (2) in the high byte and report ID 1 in the low byte. Index 0 is the interface, and
			// timeout 0 waits without limit. Returns the bytes sent or a negative value; callers
			// treat anything not positive as a write failure.
			return mConnection.controlTransfer(0x21 , 0x09, 0x0201, 0, snapiCommand, snapiCommand.length, 0);
		}
		else {
			// With no HID connection the write reports -1, which every caller treats as
			// WRITE_FAILED.
			return -1;
		}
	}

	// Lower level routine to write the given data to the writer device
	private int writeDataBulk(byte[] snapiCommand) {

		if (mConnectionBulk != null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDataBulk " + DebugConfig.GetLogHexString(snapiCommand));
			// Timeout 0 makes the transfer block with no limit. The result is the number of bytes
			// written or negative on error; there is no report ID or header.
			return mConnectionBulk.bulkTransfer(mEndpointBulkOut, snapiCommand, snapiCommand.length, 0);
		}
		else {
			return -1;
		}
	}

	/**
	 * Reports are handled only while at least one scanner is active. Then:
	 * Every input report except status is acknowledged with a STATUS_SUCCESS output report before
	 * its payload is handled. Status reports are not acknowledged, and unknown report IDs are
	 * dropped. The acknowledgement is written on the reader thread without taking IN_STATUS, and
	 * its result is ignored.
	 */
	private void processData(byte[] byteBuffer) {

		if (isAtleastOneActive()) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData started report ID = " + byteBuffer[0]);

			// The report ID is byte 0. getPayload strips it, so the decode and management parsers
			// index from the byte after it, while processNotification gets the full buffer.
			switch (SnapiData.getReportID(byteBuffer)) {
				case REPORT_IN_STATUS:

					processStatus(byteBuffer);
					break;

				case REPORT_IN_DECODE_DATA:		

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_DECODE_DATA");

					sendStatusOutputReport(REPORT_IN_DECODE_DATA, STATUS_SUCCESS);
					processDecodeData(SnapiData.getPayload(byteBuffer));	
					break;

				case REPORT_IN_LARGE_DECODE_DATA:

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_LARGE_DECODE_DATA");

					sendStatusOutputReport(REPORT_IN_LARGE_DECODE_DATA, STATUS_SUCCESS);
					processLargeDecodeData(SnapiData.getPayload(byteBuffer));	
					break;

					case REPORT_IN_NOTIFICATION:

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_NOTIFICATION");

					sendStatusOutputReport(REPORT_IN_NOTIFICATION, STATUS_SUCCESS);
					processNotification(byteBuffer);	
					break;

				case REPORT_IN_MGMT:

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_MGMT");

					sendStatusOutputReport(REPORT_IN_MGMT, STATUS_SUCCESS);
					processMgmtData(SnapiData.getPayload(byteBuffer));	
					break;	

				default:

					break;
			}
		}
	}

	/**
	 * Writes to the root of external storage under the name from getFileName, deleting a file of
	 * that name first. Write errors are logged, not thrown.
	 */
	private void saveImage(byte[] imageBytes, int imageType) {
		File photo = new File(Environment.getExternalStorageDirectory(),  getFileName(imageType));
		if (photo.exists()) {
			photo.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(photo.getPath());
			fos.write(imageBytes);
			fos.close();
		} catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "saveImage Exception " + e);
		}
	}

	/**
	 * The name is the prefix, the local time in the yyyyMMdd_HHmmss pattern, and an extension
	 * chosen by type: '1' jpg, '3' bmp, '4' tif. Any other type ends with no extension.
	 */
	private String getFileName(int imageType) {
		String fileName = "ASSDK_IMG_";
		fileName += new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		switch (imageType) {
		case '3':
			fileName += "_.bmp";
			break;
		case '1':
			fileName += "_.jpg";
			break;
		case '4':
			fileName += "_.tif";
			break;
		default:
			break;
		}
		return fileName;
	}

	private void processNotification(byte[] byteBuffer) {

	}

	/**
	 * Appends the segment's data bytes, with the flag and length removed by getMgmtData, to the
	 * shared mgmtData on the reader thread. A write error is logged, and the continuation check
	 * below still runs.
	 */
	private void processMgmtData(byte[] byteBuffer) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData started for " + DebugConfig.GetLogHexString(byteBuffer));

		try {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData writing " + DebugConfig.GetLogHexString(SnapiMgmtData.getMgmtData(byteBuffer)));

			mgmtData.write(SnapiMgmtData.getMgmtData(byteBuffer));

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData mgmt data enqueue into buffer. Buffer = " + DebugConfig.GetLogHexString(mgmtData.toByteArray()));

		} catch (IOException e) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData Exception occurred. " + e.getMessage());

			e.printStackTrace();
		}

		// A first payload byte of 0x10 means more segments follow. Only the final segment wakes
		// the command waiting in mgmtOutputReport. Segments accumulate in mgmtData until the
		// caller copies and resets it.
		if(!SnapiMgmtData.isContinuation(byteBuffer)) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData continuation over buffer = " + DebugConfig.GetLogHexString(mgmtData.toByteArray()));

			// When the assembled reply's opcode is 0x30, it goes to rsmEvent and is cleared. No
			// waiting command is woken, so a command waiting for data keeps waiting until its
			// timeout or a later reply.
			if(0x30 == Scanner.RSMResponse.getOpcode(mgmtData.toByteArray())) {
				rsmEvent(mgmtData.toByteArray());
				mgmtData.reset();
			}
			else {
				synchronized (IN_MGMT_DATA) {

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData notify IN_MGMT_DATA");

					IN_MGMT_DATA.notify();
				}		
			}
		}				
	}

	/**
	 * Same assembly as processDecodeData, but with 16-bit little-endian fields. Layout: count at
	 * [0..1], packet number at [2..3], length at [4], code type at [5..6], data from [7], so at
	 * most 24 data bytes per report. Both paths append to the same decodeData buffer.
	 */
	private void processLargeDecodeData(byte[] decodeDataPayLoad) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData started");

		try {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData decode data enqueue into buffer");

			decodeData.write(SnapiLargeDecodeData.getDecodeData(decodeDataPayLoad));

		} catch (IOException e) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData Exception occurred. " + e.getMessage());

			e.printStackTrace();
		}

		int numOfPackets = SnapiLargeDecodeData.getNumOfPackets(decodeDataPayLoad);
		// Both fields are 16-bit little-endian. Count bytes 03 00 give 3, and packet-number bytes
		// 02 00 give 2, plus 1 equals 3, so this packet completes the barcode.
		int packetNumber = SnapiLargeDecodeData.getPacketNumber(decodeDataPayLoad) + 1;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData packets " + packetNumber + " received out of " + numOfPackets);

		if(packetNumber == numOfPackets) {

			byte[] barcodeData = decodeData.toByteArray();

			int barcodeType = SnapiLargeDecodeData.getCodeType(decodeDataPayLoad);

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);

			// When the scanner is not active, the assembled barcode is discarded; the reset below
			// runs either way.
			if (isActive()) 
				barcodeEvent(barcodeData, barcodeType);

			decodeData.reset();
		}
	}

	/**
	 * Any status report wakes the waiting command. The report ID in byte 1 is read but not
	 * compared with the pending command. Byte 2 becomes the result, so 0x01 matches
	 * SNAPI_STATUS_SUCCESS.
	 */
	private void processStatus(byte[] byteBuffer) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processStatus started");

		byte reportID = byteBuffer[1];
		byte status = byteBuffer[2];

		// The signed status byte is widened to int, so a status of 0xFF would read as -1, the same
		// value as SNAPI_STATUS_TIMEOUT.
		iCommandStatus = status;

		// Taking IN_STATUS means notify can run only while the command thread is inside wait, not
		// between its write and its wait, since it holds the lock across both.
		synchronized (IN_STATUS) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processStatus notify IN_STATUS");
			IN_STATUS.notify();
		}
	}

	/**
	 * Payload layout after the report ID: [0] packet count, [1] zero-based packet number, [2] data
	 * length, [3] code type, [4] not read here, data from [5]. That leaves at most 26 data bytes
	 * per report. The barcode is emitted when packet number + 1 equals the count, so a count of 3
	 * fires on packet number 2.
	 */
	private void processDecodeData(byte[] decodeDataPayLoad) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData started");

		try {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData decode data enqueue into buffer");

			decodeData.write(SnapiDecodeData.getDecodeData(decodeDataPayLoad));

		} catch (IOException e) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData Exception occurred. " + e.getMessage());

			e.printStackTrace();
		}

		byte numOfPackets = SnapiDecodeData.getNumOfPackets(decodeDataPayLoad);
		// The byte cast keeps both sides of the comparison in byte range: a count of 3 with packet
		// number 2 compares 3 with 3.
		byte packetNumber = (byte)(SnapiDecodeData.getPacketNumber(decodeDataPayLoad) + 1);

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData packets " + packetNumber + " received out of " + numOfPackets);

		if(packetNumber == numOfPackets) {

			byte[] barcodeData = decodeData.toByteArray();

			int barcodeType = SnapiDecodeData.getCodeType(decodeDataPayLoad);

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);

			if (isActive()) 
				barcodeEvent(barcodeData, barcodeType);

			// Resetting only on the last packet means segments of an incomplete sequence stay in
			// decodeData and are prepended to the next barcode.
			decodeData.reset();
		}

	}

	/**
	 * USBManager calls both setters before initialize; enumerateEndPointsAndStartReading reads
	 * these fields directly.
	 */
	protected void setmUSBManager(UsbManager mUSBManager) {
		this.mUSBManager = mUSBManager;
	}

	protected void setmHWDevice(UsbDevice mHWDevice) {
		this.mHWDevice = mHWDevice;
	}

	/**
	 * Only clears the flag that the bulk reader loop checks after each completion; the HID reader
	 * and both connections are untouched until cleanUp closes them.
	 */
	public void disconnect() {
		scannerConnected = false;

	}
	
	/**
	 * Same naming rule as UpdateScannerName. initialize(SDKHandler) calls this one, while the
	 * no-argument initialize calls UpdateScannerName.
	 */
	public void updateScannerName() {
			String model = getScannerModel();
			String serial = getSerialNumber();
			if ((model!=null) && (serial!=null)) {
				if (model.length()>6) {
					String name = model.substring(0, 6);
					name += ":";
					name+=serial;
					setScannerName(name);
				}
			}
		}

	/**
	 * The name is the first 6 characters of the model, a colon and the serial: model "ABCDEFGH"
	 * with serial "123" gives "ABCDEF:123". A model of 6 characters or fewer, or a null model or
	 * serial, leaves the name unchanged.
	 */
	public void UpdateScannerName() {

		String scanModel = getScannerModel();		
		String serial = getSerialNumber();
		if (null != scanModel && null != serial && scanModel.length() > 6)
		{
			String model_USB = scanModel.substring(0, 6); // first 6 characters
			model_USB += ":";
			model_USB += (serial);
			setScannerName(model_USB);
		}
	}

	private UsbDevice mHWDevice;
	/**
	 * mConnection carries the HID control transfers written by writeData and the interrupt reads
	 * in run(). mConnectionBulk carries bulk writes and the image and video reads.
	 */
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mEndpointHidIn;
	private UsbInterface mIntfHid;
	private UsbDeviceConnection mConnectionBulk;
	private UsbEndpoint mEndpointBulkInImage;
	private UsbEndpoint mEndpointBulkInVideo;
	private UsbEndpoint mEndpointBulkOut;
	private UsbInterface mIntfBulk;
	/**
	 * Replaced on every pass of run(); bulkReader uses imageRequest and videoRequest in the same
	 * way.
	 */
	private UsbRequest request;
	private UsbRequest imageRequest;
	private UsbRequest videoRequest;
	/**
	 * True means the next completion on that bulk endpoint is a 32-byte header. The header parsers
	 * clear it, and finishing an image or frame sets it again.
	 */
	private boolean imagePacketStart = true;
	private boolean videoPacketStart = true;
	/**
	 * Set to true by initialize before bulkReader starts and cleared by disconnect. Only the bulk
	 * reader loop checks it.
	 */
	private boolean scannerConnected = true;
	/**
	 * Static, and assigned only by the Context constructor, so every instance, including ones
	 * built another way, writes into the streams of the most recent such construction.
	 */
	private static ByteArrayOutputStream imageData;
	private static ByteArrayOutputStream videoData;
	private int videoPacketTotalLen;
	private int videoPacketCurrentLen;
	private int imagePacketTotalLen;
	private int imagePacketCurrentLen;
	/**
	 * Written by both the image and the video header parsers and read by processImageData to pick
	 * how an image is delivered.
	 */
	private int imageType = 0;
	private UsbManager mUSBManager;
	/**
	 * Static, yet every constructor assigns new streams, so all instances share the buffers of the
	 * most recently constructed one.
	 */
	private static ByteArrayOutputStream decodeData;
	private static ByteArrayOutputStream mgmtData;

	private static class SnapiData {
		static byte getReportID(byte[] byteBuffer) {			
			return byteBuffer[0];
		}

		static byte[] getPayload(byte[] byteBuffer) {
			return Arrays.copyOfRange(byteBuffer, 1, byteBuffer.length);
		}
	}

	/**
	 * Offsets are relative to the payload after the report ID. getLength is a signed byte, which
	 * copyPayload masks to 0-255.
	 */
	private static class SnapiDecodeData {
		static byte getNumOfPackets(byte[] byteBuffer) {						
			return byteBuffer[0];
		}
		static byte getPacketNumber(byte[] byteBuffer) {						
			return byteBuffer[1];
		}
		static byte getLength(byte[] byteBuffer) {						
			return byteBuffer[2];
		}
		/**
		 * Masked with 0xFF, so code type bytes 0x80 to 0xFF give 128 to 255 rather than negative
		 * values.
		 */
		static short getCodeType(byte[] byteBuffer) {
			return (short) (byteBuffer[3] & 0xFF);
		}
		static byte[] getDecodeData(byte[] byteBuffer) {

			return copyPayload(byteBuffer, 5, SnapiDecodeData.getLength(byteBuffer));
		}
	}

	private static class SnapiLargeDecodeData {
		// Values are 16-bit little-endian
		static int getNumOfPackets(byte[] byteBuffer) {	
			int offset = 0;
			// Byte 1 is the high byte: bytes 0x03, 0x01 give 0x0103 = 259.
			char firstChar = (char) (byteBuffer[offset + 1] & 0xFF);
			char secondChar = (char) (byteBuffer[offset] & 0xFF);
			return (firstChar << 8) | secondChar;
		}
		static int getPacketNumber(byte[] byteBuffer) {	
			int offset = 2;
			char firstChar = (char) (byteBuffer[offset + 1] & 0xFF);
			char secondChar = (char) (byteBuffer[offset] & 0xFF);
			return (firstChar << 8) | secondChar;
		}
		static byte getLength(byte[] byteBuffer) {
			return byteBuffer[4];
		}
		/**
		 * Little-endian like the other fields: bytes 08 01 give 0x0108, that is 264.
		 */
		static int getCodeType(byte[] byteBuffer) {
			int offset = 5;
			char firstChar = (char) (byteBuffer[offset + 1] & 0xFF);
			char secondChar = (char) (byteBuffer[offset] & 0xFF);
			return (firstChar << 8) | secondChar;
		}
		/**
		 * The data starts at index 7, after the 2-byte count, 2-byte packet number, 1-byte length
		 * and 2-byte code type; the length byte at index 4 bounds the copy.
		 */
		static byte[] getDecodeData(byte[] byteBuffer) {

			return copyPayload(byteBuffer, 7, SnapiLargeDecodeData.getLength(byteBuffer));
		}
	}
	private static class SnapiMgmtData {
		static boolean isContinuation(byte[] byteBuffer) {
			// 0x10 in the first byte marks a continuation packet
			if(byteBuffer[0] == (byte)0x10 ) {
				return true;
			}
			return false;
		}		
		/**
		 * Returned as a signed byte; copyPayload masks it, so lengths from 0x80 upward are not
		 * negative when the slice is taken.
		 */
		static byte getDataLength(byte[] byteBuffer) {
			return byteBuffer[1];
		}		
		/**
		 * The report ID is already stripped here: [0] continuation flag, [1] length, data from
		 * [2]. The length is clamped to the 31-byte payload, so a report carries at most 29 data
		 * bytes; a declared length of 64 yields bytes 2..30.
		 */
		static byte[] getMgmtData(byte[] byteBuffer) {
			return copyPayload(byteBuffer, 2, SnapiMgmtData.getDataLength(byteBuffer));
		}
	}

	/**
	 * Clamps both ends to the array, so a short or inconsistent report never throws here. For a
	 * 31-byte payload with start 5 and length byte 0xFF, the mask gives 255, to becomes min(260,
	 * 31) = 31, and bytes 5-30 are copied. A start past the end yields an empty array.
	 */
	private static byte[] copyPayload(byte[] byteBuffer, int start, byte length) {
		int from = Math.min(start, byteBuffer.length);
		int to = Math.min(from + (length & 0xFF), byteBuffer.length);
		return Arrays.copyOfRange(byteBuffer, from, to);
	}

	/**
	 * Little-endian 32-bit. A high byte of 0x80 or more makes the result negative, which
	 * processVideoHeader rejects; the image path does no such check.
	 */
	private static class SnapiImageDecodeData {
		static int getPacketDataTotalLenth(byte[] byteBuffer) {	
			int offset = 0;		
			char firstChar = (char) (byteBuffer[offset + 3] & 0xFF);
			char secondChar = (char) (byteBuffer[offset + 2] & 0xFF);
			char thirdChar = (char) (byteBuffer[offset + 1] & 0xFF);
			char fourthChar = (char) (byteBuffer[offset] & 0xFF);
			return (firstChar << 24) | (secondChar << 16) | (thirdChar << 8) | fourthChar;
		}
	}

	/**
	 * setActive(true) is in force while setup runs, and processData handles reports only while
	 * isAtleastOneActive holds, so replies to the setup commands are processed. The bulk reader
	 * starts only after a successful enumeration, and scannerConnected is set first so its loop
	 * can run. The return value is the enumeration result, which USBManager uses to decide whether
	 * to list the scanner.
	 */
	public boolean initialize(SDKHandler _sdkHandler) {
		this.setActive(true);	
		boolean ret = enumerateEndPointsAndStartReading();
		if(ret) {
			this.scannerConnected = true;
			bulkReader();
			getPacketSize();
			updateAssetInfo();
			this.updateScannerName();	
			this.setTunnelAddress("1");
			this.setSdkHandler(_sdkHandler);
			enumerateAuxScanners(this);
			setupScannerForEvents();
			this.setReady(true);			
		}
		// Active is cleared whether setup succeeded or not, so a failed scanner does not keep
		// report handling switched on.
		this.setActive(false);
		return ret;
	}

	/**
	 * setReady(true) runs even when enumerateEndPointsAndStartReading returned false.
	 */
	public void initialize(){

		enumerateEndPointsAndStartReading();
		getPacketSize();
		updateAssetInfo();
		UpdateScannerName();
		setReady(true);

	}
}
