package com.zebra.scannercontrol;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

class USBScanner extends Scanner implements Runnable{
	private final byte REPORT_IN_STATUS				= (byte)0x21; /**< Input report to communicate command Status */
	private final byte REPORT_IN_DECODE_DATA		= (byte)0x22; /**< Input report to communicate Decode Data */
	private final byte REPORT_IN_LARGE_DECODE_DATA  = (byte)0x26; /**< Input report to communicate Large Decode Data */
	private final byte REPORT_IN_NOTIFICATION		= (byte)0x24; /**< Input report to communicate Notification */
	private final byte REPORT_IN_MGMT				= (byte)0x27; /**< Input report to communicate Management */

	private final byte REPORT_OUT_STATUS 			= (byte) 0x01; /**< Output report to communicate command Status */
	private final byte REPORT_OUT_AIM 				= (byte) 0x02; /**< Output report to communicate Aim Control */
	private final byte REPORT_OUT_SCAN 	    		= (byte) 0x06; /**< Output report to communicate Scan Control */
	private final byte REPORT_OUT_TRIGGER			= (byte) 0x0A; /**< Output report to communicate Trigger Control */
	private final byte REPORT_OUT_BEEP 				= (byte) 0x04; /**< Output report to Beep */
	private final byte REPORT_OUT_MGMT				= (byte) 0x0D; /**< Output report to communicate Management */
	private final byte REPORT_OUT_LED 				= (byte) 0x05; /**< Output report to Turn On/Off LED */

	private final byte STATUS_SUCCESS 				= (byte) 0x01; /**< Status module error code indicating command is executed successfully */

	private final int STATUS_WAITING_TIMEOUT    			= 5000; /**< Timeout value for status */
	private final int MGMT_DATA_WAITING_TIMEOUT 			= 5000; /**< Timeout value for Management */

	private final int SNAPI_STATUS_WRITE_FAILED   			= -2; /**< Indicates write failed */
	private final int SNAPI_STATUS_TIMEOUT 		  			= -1; /**< Indicates timeout */
	private final int SNAPI_STATUS_SUCCESS        			= 1; /**< Indicates success */
	private final int SNAPI_STATUS_FAILED        			= 2; /**< Indicates general failure */
	private final int SNAPI_STATUS_NOT_SUPPORTED 			= 3; /**< Indicates command is not supported on the scanner */
	private final int SNAPI_STATUS_CANNOT_COMPLETE         	= 4; /**< Indicates device can not complete the command due some reason */
	private final int SNAPI_MAX_DECODE_DATA_SIZE           	= 6630; /**< Maximum allowed decode data size */

	private final byte RELEASE_TRIGGER    					= (byte)0;
	private final byte PULL_TRIGGER       					= (byte)1;
	private final byte SCAN_ENABLE        					= (byte)1;
	private final byte SCAN_DIABLE        					= (byte)0;
	private final byte AIM_OFF            					= (byte)0;
	private final byte AIM_ON             					= (byte)1;
	private final byte AIM_ON_ALWAYS      					= (byte)2;



	private static String TAG;
	private String GUID ;

	private int VendorID ;
	private int ProductID ;

	private UsbDevice mHWDevice ;
	private UsbInterface mIntfHid ;
	private UsbEndpoint mEndpointHidIn;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mEndpointBulkOut;
	private String internalName  ;
	private UsbRequest request;
	private UsbManager mUSBManager;
	/**
	 * Static, yet every constructor assigns new streams, so all instances share the buffers of the
	 * most recently constructed one.
	 */
	private static ByteArrayOutputStream decodeData;
	private static ByteArrayOutputStream mgmtData;

	public UsbInterface getmIntfHid() {
		return mIntfHid;
	}
	public String getInternalName() {
		return internalName;
	}
	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}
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

	public USBScanner(int _scannerID) 
	{
		super(_scannerID);
		TAG = getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
	}
	@Override
	public void cleanUp() {
		disconnect();
	}

	public USBScanner(){
		TAG = getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
	}

	/**
	 * Keeps the last HID interface found and the last IN endpoint on it. Returns true only when
	 * the device opened, the interface was claimed and the reader thread started. Exceptions are
	 * printed and give false.
	 */
	protected boolean enumerateEndPointsAndStartReading(){
		boolean bRet = false;		
		try{
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Started for " + mHWDevice.getDeviceName());
			// get number of interfaces
			int interfaceCount = mHWDevice.getInterfaceCount();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() " + mHWDevice.getDeviceName() + " has " + interfaceCount + " interfaces");
			mIntfHid = null;
			// Find the HID interface
			for(int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++){
				// Get the interface
				UsbInterface usbInterface = mHWDevice.getInterface(interfaceIndex);
				if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID){
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface found");
					mIntfHid = usbInterface;
				}
			}
			// if interface found
			if(null != mIntfHid){
				mEndpointHidIn = null;
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface has " + mIntfHid.getEndpointCount() + " endpoints");
				for(int i = 0; i < mIntfHid.getEndpointCount();i++){
					if(mIntfHid.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN){
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is USB_DIR_IN");
						mEndpointHidIn = mIntfHid.getEndpoint(i);;
					}else{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is " + mIntfHid.getEndpoint(i).getDirection());
					}
				}
				// Open a connection to the device
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " + mHWDevice.getDeviceName());
				UsbDeviceConnection connection = mUSBManager.openDevice(mHWDevice);
				if(connection != null){
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " + mHWDevice.getDeviceName() + " opened. Claim HID interface");
					// With force=true, Android detaches a kernel driver bound to the interface, so
					// this connection can read the HID endpoint.
					if(connection.claimInterface(mIntfHid,true)){
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() HID interface of " + mHWDevice.getDeviceName() + " claimed");
						// mConnection must be set before the reader thread starts, since run()
						// uses it at once.
						mConnection = connection;
						setScannerHWSerialNumber(mConnection.getSerial());
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() GUID of this device is " + getGUID());
						Thread thread = new Thread(this);
						thread.start();
						bRet = true;
					}else{
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open claim HID interface for " + mHWDevice.getDeviceName());
					}
				}else{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for " + mHWDevice.getDeviceName());
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return bRet;
	}


	public String getGUID() {
		return GUID;
	}


	public void setGUID(String gUID) {
		GUID = gUID;
	}


	public int getVendorID() {
		return VendorID;
	}


	public void setVendorID(int vendorID) {
		VendorID = vendorID;
	}


	public int getProductID() {
		return ProductID;
	}


	public void setProductID(int productID) {
		ProductID = productID;
	}
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd ,ResponsePacket responsePacket) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand started for " + getScannerName());
		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		// Opcodes not listed here return DCSSDK_RESULT_FAILURE.
		switch(cmd.getOpcode())
		{
		case 2002: // Turn Off Aim
		{
			if(SNAPI_STATUS_SUCCESS == aimControlOutputReport(AIM_OFF))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		break;
		case 2003: //Turn On Aim
		{
			if(SNAPI_STATUS_SUCCESS == aimControlOutputReport(AIM_ON))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		break;
		case 2011://Pull trigger
		{
			if(SNAPI_STATUS_SUCCESS == triggerControlOutputReport(PULL_TRIGGER))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		break;
		case 2012://Release trigger
		{
			if(SNAPI_STATUS_SUCCESS == triggerControlOutputReport(RELEASE_TRIGGER))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		break;
		case 2013:// Turn OFF Scan
		{
			if(SNAPI_STATUS_SUCCESS == scanControlOutputReport(SCAN_DIABLE))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		break;
		case 2014://Turn On Scan
		{
			if(SNAPI_STATUS_SUCCESS == scanControlOutputReport(SCAN_ENABLE))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
		}
		break;
		case 2020:
		{	
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
			break;
		}
     	case 6000: // DEVICE ACTION
		{
			// The action code is parsed from the first parameter's string value; a non-numeric
			// value throws NumberFormatException out of this method. Codes 0-26 go out as a beeper
			// report, and any other code goes through setAction. The (byte) cast keeps only the
			// low 8 bits.
			int action_code = Integer.parseInt((String)((RSMAttribute)cmd.getParams().get(0)).getAttributeValue());
			if (action_code>=0  && action_code <=26)
			{
				if(SNAPI_STATUS_SUCCESS == sendBeeperControlOutputReport((byte)action_code))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
			}
			else if((action_code >= 42 && action_code <= 48 ))
			{
				if(SNAPI_STATUS_SUCCESS == setAction((byte)action_code))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
			}
			else{			
				if(SNAPI_STATUS_SUCCESS == setAction((byte)action_code))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
			}
					
			break;
		}
		// Single management packet, so the payload must fit in 28 bytes.
		case 1:
		{
			if(SNAPI_STATUS_SUCCESS ==  mgmtOutputReport(cmd.getManagementPayload(),true,false,true))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				// The reply is copied out and the shared buffer reset, so the next command starts
				// with it empty.
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 1);
			}
			break;
		}
		case 2:
		{
			byte[] mgmtPayload = cmd.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " +  DebugConfig.GetLogHexString(mgmtPayload));
			// Payloads larger than one packet are sent in 28 byte segments
			if(mgmtPayload.length > 28){ 
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand ATTRIBUTE_GET payload length is "+mgmtPayload.length);
				// Ceiling division. A 60-byte payload gives 60/28 = 2, plus one for the remainder
				// of 4, so 3 packets covering bytes 0-27, 28-55 and 56-59.
				int numberOfPackets = mgmtPayload.length/28; 
				if(0 != (mgmtPayload.length % 28)) {
					numberOfPackets++;
				}
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand ATTRIBUTE_GET num of packets required is "+numberOfPackets);
				int startPosition = 0 ;
				int retStatus = SNAPI_STATUS_FAILED;
				for (int i=0 ; i< numberOfPackets; i++)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand ATTRIBUTE_GET packet # "+(i+1)+" started");
					// copyOfRange pads with zeros past the end of the array, so every segment
					// here, including the last, is 28 bytes and declares length 28.
					byte[] pktPayload = Arrays.copyOfRange(mgmtPayload, startPosition ,startPosition + 28);
					if(i == 0){                		
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET Sending First Packet" );
						// Only the first segment carries the first-packet flag, and only the last
						// waits for response data. Every segment still waits for its own status.
						retStatus = mgmtOutputReport(pktPayload ,true , true ,false);
					}
					else if(( i+1 ) == numberOfPackets )
					{
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET Sending Last Packet" );
						retStatus = mgmtOutputReport(pktPayload ,false , false ,true);
					}
					else
					{
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET Sending Intermediate Packet" );
						retStatus = mgmtOutputReport(pktPayload ,false , true ,false);
					}
					startPosition = startPosition + 28;
					if( startPosition >= mgmtPayload.length)
					{
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET startPosition is "+startPosition+" breaking loop" );
						break;
					}        
				}
				// Only the last segment's status decides the result, because each segment's status
				// overwrites the one before.
				if(SNAPI_STATUS_SUCCESS == retStatus)
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 2);
				}
			}
			else
			{
				if(SNAPI_STATUS_SUCCESS ==  mgmtOutputReport(cmd.getManagementPayload(),true, false , true))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 2);
				}
			}
			break;
		}
		case 4:
		{
			if(SNAPI_STATUS_SUCCESS ==  mgmtOutputReport(cmd.getManagementPayload(),true,false,true))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 4);
			}

			break;
		}
		case 5:
		case 6:
		{	
			byte[] setMgmtPayload = cmd.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET payload " +  DebugConfig.GetLogHexString(setMgmtPayload));
			// A payload of exactly 28 bytes still goes as a single packet.
			if(setMgmtPayload.length > 28){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand ATTRIBUTE_GET payload length is "+setMgmtPayload.length);
				int numberOfPackets = setMgmtPayload.length/28;
				if(0 != (setMgmtPayload.length % 28))
					numberOfPackets++;
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand ATTRIBUTE_SET num of packets required is "+numberOfPackets);
				int startPosition = 0 ;
				int retStatus = SNAPI_STATUS_FAILED;
				for (int i=0 ; i< numberOfPackets; i++)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand ATTRIBUTE_SET packet # "+(i+1)+" started");
					if(i == 0){   
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET Sending First Packet" );
						byte[] pktPayload = Arrays.copyOfRange(setMgmtPayload, startPosition ,startPosition + 28);
						retStatus = mgmtOutputReport(pktPayload ,true , true ,false);
						startPosition = startPosition + 28;
					}
					else if(( i+1 ) == numberOfPackets ) {
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET Sending Last Packet" );
						// Here the last segment is cut at the array end, so its length byte is the
						// true remainder (4 for a 60-byte payload).
						byte[] pktPayload = Arrays.copyOfRange(setMgmtPayload, startPosition ,setMgmtPayload.length);
						retStatus = mgmtOutputReport(pktPayload ,false , false ,true);
						startPosition = setMgmtPayload.length;
					}
					else
					{
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET Sending Intermediate Packet" );
						byte[] pktPayload = Arrays.copyOfRange(setMgmtPayload, startPosition ,startPosition + 28);
						retStatus = mgmtOutputReport(pktPayload ,false , true ,false);
						startPosition = startPosition + 28;
					}
					
					if( startPosition >= setMgmtPayload.length) {                    	
						DebugConfig.logAsMessage( DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET startPosition is "+startPosition+" breaking loop" );
						break;
					}        
				}
				if(SNAPI_STATUS_SUCCESS == retStatus)
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
			}
			else
			{
				if(SNAPI_STATUS_SUCCESS ==  mgmtOutputReport(cmd.getManagementPayload(),true,false,true))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
			}
			break;				

		}				
		case 32:
		{
			if(SNAPI_STATUS_SUCCESS ==  mgmtOutputReport(cmd.getManagementPayload(),true,false,true))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				responsePacket.setOpcode((short) 32);
			}
			break;
		}

		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,  TAG, "processInterfaceCommand retuning " + status);
		return status;
	}

	private int vibrationFeedback() {
		return 0;
	}
	private int setAction(byte actionID) {
		// Nine-byte management payload in which only index 7 changes; it carries the action code.
		// Sent as a single packet that waits for response data.
		byte action[] = {0,9,5,0,23,112,88,0,0};
		action[7] = (actionID);
		return mgmtOutputReport(action,true, false, true);
	}
	/**
	 * Sends one management output report and blocks until its status arrives. The packet is always
	 * 32 bytes: [0] report ID 0x0D, [1] segment flags, [2] zero padding, [3] payload length, [4..]
	 * payload. The payload can therefore be at most 28 bytes; a longer array makes
	 * System.arraycopy throw. Returns the scanner's status byte, SNAPI_STATUS_TIMEOUT (-1) if no
	 * status arrived within 5000 ms, or SNAPI_STATUS_WRITE_FAILED (-2).
	 */
	private int mgmtOutputReport(byte[] mgmtPayload, boolean firstPacket, boolean isContinuation, boolean waitForResponse){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport started.");
		// Reset before writing so a status left over from an earlier command is not returned.
		// processStatus on the reader thread overwrites it. The field is static, so every instance
		// shares it.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		int offset = 0;
		byte[] mgmtPacket = new byte[32];
		//Report ID
		mgmtPacket[offset++] = REPORT_OUT_MGMT;
		// First packet and continuation
		if(firstPacket && isContinuation)
		{
			mgmtPacket[offset++] = (byte)0xC0; 
		}
		//Only first packet without continuation
		else if(firstPacket)
		{
			mgmtPacket[offset++] = (byte)0x40;
		}
		//Intermediate packet
		else if(isContinuation)
		{
			mgmtPacket[offset++] = (byte)0x80;
		}
		//last packet
		else 
		{
			mgmtPacket[offset++] = 0x00;
		} 
		//Padding Byte
		mgmtPacket[offset++] = 0x00;
		//Mgmt Payload length
		int mgmtLength = mgmtPayload.length;
		mgmtPacket[offset++] = (byte) mgmtLength;
		//Mgmt Payload
		System.arraycopy(mgmtPayload, 0, mgmtPacket, offset, mgmtLength);
		// IN_STATUS is held from before the write until the wait, so processStatus cannot notify
		// before this thread is waiting. wait() releases the lock so the reader thread can enter.
		// Because the lock is static, commands from all instances run one at a time.
		synchronized(IN_STATUS){
			if(0 <  writeData(mgmtPacket)){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport Waiting completed");
					// The data wait happens only after a successful status, and only when the
					// caller asked for a response. The return value reflects the status alone. If
					// no final management report arrives within 5000 ms, the method still returns
					// success and the caller reads whatever mgmtData holds.
					if(SNAPI_STATUS_SUCCESS == iCommandStatus && waitForResponse){
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport STATUS is  SNAPI_STATUS_SUCCESS. Wait for output data");
						synchronized(IN_MGMT_DATA){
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
					e.printStackTrace();
				}
			}else{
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
	private int aimControlOutputReport(byte onOffOrAlwaysOn){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] scan = new byte[2];
		scan[0] = REPORT_OUT_AIM;
		scan[1] = onOffOrAlwaysOn;
		synchronized(IN_STATUS){
			if(0 < writeData(scan)){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	private int triggerControlOutputReport(byte pullOrRelease){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] trigger = new byte[2];
		trigger[0] = REPORT_OUT_TRIGGER;
		trigger[1] = pullOrRelease;
		synchronized(IN_STATUS){
			if(0 < writeData(trigger)){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}
	private int scanControlOutputReport(byte enableOrDisable){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] scan = new byte[2];
		scan[0] = REPORT_OUT_SCAN;
		scan[1] = enableOrDisable;
		synchronized(IN_STATUS){
			if(0 < writeData(scan)){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport returning " + iCommandStatus);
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
		while(true){

			final int BUFFER_DATA_LENGTH = 32;
			ByteBuffer buffer = ByteBuffer.allocate(BUFFER_DATA_LENGTH);
			request = new UsbRequest();
			if(request.initialize(mConnection,mEndpointHidIn)){
				if(request.queue(buffer, BUFFER_DATA_LENGTH)){
					if(mConnection.requestWait() == request){
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread Receive " + DebugConfig.GetLogHexString(buffer.array()));
						processData(buffer.array());
					}
				}
				else{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread returning. Cannot queue UsbRequest");
					break;
				}
			}
			else{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread returning. Cannot initialize UsbRequest");
				break;
			}
		}
	}

	private int sendLEDControlOutputReport(byte ledCode){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] beep = new byte[2];
		beep[0] = REPORT_OUT_LED;
		beep[1] = ledCode;
		synchronized(IN_STATUS){
			if(0 < writeData(beep)){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	private int sendBeeperControlOutputReport(byte beepCode){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] beep = new byte[2];
		beep[0] = REPORT_OUT_BEEP;
		beep[1] = beepCode;
		synchronized(IN_STATUS){
			if(0 < writeData(beep)){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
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
	private int sendStatusOutputReport(byte reportID, byte commandStatus){
		byte[] ack = new byte[4];
		ack[0] = REPORT_OUT_STATUS;
		ack[1] = reportID;
		ack[2] = commandStatus;
		ack[3] = 0x00;
		return writeData(ack);
	}

	private int writeData(byte[] snapiCommand){
		if(null != mConnection){
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeData " + DebugConfig.GetLogHexString(snapiCommand));
			// HID SET_REPORT on the control endpoint. 0x21 means host-to-device, class request,
			// interface recipient, and 0x09 is SET_REPORT. wValue 0x0201 puts report type Output
			// (2) in the high byte and report ID 1 in the low byte. Index 0 is the interface, and
			// timeout 0 waits without limit. Returns the bytes sent or a negative value; callers
			// treat anything not positive as a write failure.
			return mConnection.controlTransfer(0x21, 0x09,0x201,0,snapiCommand,snapiCommand.length,0);
		}else{
			return -1;
		}
	}

	/**
	 * Every input report except status is acknowledged with a STATUS_SUCCESS output report before
	 * its payload is handled. Status reports are not acknowledged, and unknown report IDs are
	 * dropped. The acknowledgement is written on the reader thread without taking IN_STATUS, and
	 * its result is ignored.
	 */
	private void processData(byte[] byteBuffer) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData started report ID = " + byteBuffer[0]);
		switch(SnapiData.getReportID(byteBuffer)){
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
		}
	}

	private void processNotification(byte[] byteBuffer) {

	}

	private void processMgmtData(byte[] byteBuffer) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData started for " + DebugConfig.GetLogHexString(byteBuffer));
		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData writing " +  DebugConfig.GetLogHexString(SnapiMgmtData.getMgmtData(byteBuffer)));
			mgmtData.write(SnapiMgmtData.getMgmtData(byteBuffer));
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData mgmt data enqueue into buffer. Buffer = " + DebugConfig.GetLogHexString(mgmtData.toByteArray()));
		} catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}
		// A first payload byte of 0x10 means more segments follow. Only the final segment wakes
		// the command waiting in mgmtOutputReport. Segments accumulate in mgmtData until the
		// caller copies and resets it.
		if(!SnapiMgmtData.isContinuation(byteBuffer)){
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData continuation over buffer = " + DebugConfig.GetLogHexString(mgmtData.toByteArray()));
			synchronized(IN_MGMT_DATA){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData notify IN_MGMT_DATA");
				IN_MGMT_DATA.notify();
			}
		}

	}

	/**
	 * Same assembly as processDecodeData, but with 16-bit little-endian fields. Layout: count at
	 * [0..1], packet number at [2..3], length at [4], code type at [5..6], data from [7], so at
	 * most 24 data bytes per report. Both paths append to the same decodeData buffer.
	 */
	private void processLargeDecodeData (byte[] decodeDataPayLoad){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData started");
		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData decode data enqueue into buffer");
			decodeData.write(SnapiLargeDecodeData.getDecodeData(decodeDataPayLoad));
		} catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}
		int numOfPackets = SnapiLargeDecodeData.getNumOfPackets(decodeDataPayLoad);
		int packetNumber = SnapiLargeDecodeData.getPacketNumber(decodeDataPayLoad) + 1;
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData packets " + packetNumber + " received out of " + numOfPackets);
		if(packetNumber == numOfPackets){
			byte[] barcodeData = decodeData.toByteArray();
			int barcodeType = SnapiLargeDecodeData.getCodeType(decodeDataPayLoad);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
			barcodeEvent(barcodeData, barcodeType);
			decodeData.reset();
		}
	}
	/**
	 * Any status report wakes the waiting command. The report ID in byte 1 is read but not
	 * compared with the pending command. Byte 2 becomes the result, so 0x01 matches
	 * SNAPI_STATUS_SUCCESS.
	 */
	private void processStatus(byte[] byteBuffer){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processStatus started");
		byte reportID = byteBuffer[1];
		byte status = byteBuffer[2];
		iCommandStatus = status;
		synchronized(IN_STATUS){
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
	private void processDecodeData(byte[] decodeDataPayLoad){
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData started");
		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData decode data enqueue into buffer");
			decodeData.write(SnapiDecodeData.getDecodeData(decodeDataPayLoad));
		} catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}
		byte numOfPackets = SnapiDecodeData.getNumOfPackets(decodeDataPayLoad);
		byte packetNumber = (byte) (SnapiDecodeData.getPacketNumber(decodeDataPayLoad) + 1);
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData packets " + packetNumber + " received out of " + numOfPackets);
		if(packetNumber == numOfPackets){
			byte[] barcodeData = decodeData.toByteArray();
			int barcodeType = SnapiDecodeData.getCodeType(decodeDataPayLoad);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
			barcodeEvent(barcodeData, barcodeType);
			decodeData.reset();
		}
	}
	private static class SnapiData{ 

		static byte getReportID(byte[] byteBuffer){
			return byteBuffer[0];
		}
		static byte[] getPayload(byte[] byteBuffer){
			return Arrays.copyOfRange(byteBuffer, 1 , byteBuffer.length);
		}

	}
	private static class SnapiDecodeData {
		static byte getNumOfPackets(byte[] byteBuffer){
			return byteBuffer[0];
		}
		static byte getPacketNumber(byte[] byteBuffer){
			return byteBuffer[1];
		}
		static byte getLength(byte[] byteBuffer){
			return byteBuffer[2];
		}
		static short getCodeType(byte[] byteBuffer){
			return byteBuffer[3];
		}
		static byte[] getDecodeData(byte[] byteBuffer){
			int end = Math.min(5 + (getLength(byteBuffer) & 0xFF), byteBuffer.length);
			return Arrays.copyOfRange(byteBuffer, 5, end);
		}
	}
	private static class SnapiMgmtData{
		static boolean isContinuation(byte[] byteBuffer) {
			if( byteBuffer[0] == (byte)0x10) return true;
			else return false;
		}

		static byte getDataLength(byte[] byteBuffer){
			return byteBuffer[1];
		}
		/**
		 * The report ID is already stripped here: [0] continuation flag, [1] length, data from
		 * [2]. The length is clamped to the 31-byte payload, so a report carries at most 29 data
		 * bytes; a declared length of 64 yields bytes 2..30.
		 */
		static byte [] getMgmtData(byte [] byteBuffer){
			int end = Math.min(2 + (getDataLength(byteBuffer) & 0xFF), byteBuffer.length);
			return Arrays.copyOfRange(byteBuffer, 2, end);
		}
	}
	private static class SnapiLargeDecodeData {
		
		// Values are 16-bit little-endian
		static int getNumOfPackets(byte[] byteBuffer){
			Integer ch = 0;
			// Byte 1 is the high byte: bytes 0x03, 0x01 give 0x0103 = 259.
			char first = (char)(0x000000FF & ((int)byteBuffer[1]));
			char second= (char)(0x000000FF & ((int)byteBuffer[0]));
			ch = (first << 8);
			ch |= second;
			return ch ;
		}
		static int getPacketNumber(byte[] byteBuffer){
			Integer ch = 0;
			char first = (char)(0x000000FF & ((int)byteBuffer[3]));
			char second= (char)(0x000000FF & ((int)byteBuffer[2]));
			ch = (first << 8);
			ch |= second;
			return ch ;
		}
		static byte getLength(byte[] byteBuffer){
			return byteBuffer[4];
		}
		static int getCodeType(byte[] byteBuffer){
			Integer ch = 0;
			char first = (char)(0x000000FF & ((int)byteBuffer[6]));
			char second= (char)(0x000000FF & ((int)byteBuffer[5]));
			ch = (first << 8);
			ch |= second;
			return ch;
		}
		
		static byte[] getDecodeData(byte[] byteBuffer){
			int end = Math.min(7 + (getLength(byteBuffer) & 0xFF), byteBuffer.length);
			return Arrays.copyOfRange(byteBuffer, 7, end);
		}
		
	}

	protected void setmUSBManager(UsbManager mUSBManager) {
		this.mUSBManager = mUSBManager;

	}
	protected void setmHWDevice(UsbDevice mHWDevice) {
		this.mHWDevice = mHWDevice;
	}
	public void disconnect(){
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
