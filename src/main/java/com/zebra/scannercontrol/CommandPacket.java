package com.zebra.scannercontrol;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one command: its opcode, parsed params and, for attribute and packet-size opcodes, a
 * payload whose first two bytes are a big-endian length that counts those two bytes.
 */
public class CommandPacket {

	/**RSM Commands**/
	/**
	 * Static, but every constructor sets it to the same simple class name before any payload
	 * method can log.
	 */
	private static String TAG;

	//sync stuff
	public static final short SET_ACTION = (short)0x1770;

	/**
	 * These device opcodes equal the DCSSDK_COMMAND_OPCODE values; the attribute opcodes below use
	 * different numbers (0x0001 against 5000).
	 */
	public static final short PULL_TRIGGER = (short)0x07DB;
	public static final short RELEASE_TRIGGER = (short)0x07DC;
	public static final short SCAN_DISABLE = (short)0x07DD;
	public static final short SCAN_ENABLE = (short)0x07DE;

	public static final short AIM_OFF = (short)0x07D2;
	public static final short AIM_ON = (short)0x07D3;

	public static final short VIBRATION_FEEDBACK = (short)0x07E4;

	public static final short RMD_EVENT = (short)0x0030;
	/**
	 * The attribute and packet-size opcodes are written as one payload byte, so their values must
	 * fit in a byte.
	 */
	public static final short RMD_GET_PACKETSIZE = (short)0x0020;

	public static final short ATTRIBUTE_GETALL = (short)0x01;
	public static final short ATTRIBUTE_GET = (short)0x02;
	public static final short ATTRIBUTE_GET_NEXT = (short)0x03;
	public static final short ATTRIBUTE_GET_OFFSET = (short)0x04;
	public static final short ATTRIBUTE_SET = (short)0x05;
	public static final short ATTRIBUTE_STORE = (short)0x06;

	public static final short TUNNEL_REPORT_NEXT_HOP = (short)0x10;
	public static final short TUNNEL_REPORT_CONTEXT = (short)0x11;
	public static final short TUNNEL_SETUP = (short)0x12;
	public static final short TUNNEL_BREAKDOWN = (short)0x13;

	public static final short FLASH_RECORD = (short)0x64;
	public static final short FLASH_START = (short)0x65;

	public static final short ABORT_FIRMWARE_UPDATE = (short)0x07D1;

	public static final short DEVICE_CAPTURE_IMAGE = (short)0x0BB8;
	public static final short DEVICE_CAPTURE_BARCODE = (short)0x0DAC;
	public static final short DEVICE_CAPTURE_VIDEO = (short)0x0FA0;

	public static final short READ_WEIGHT = (short)0x1B58;
	public static final short ZERO_SCALE = (short)0x1B5A;
	public static final short RESET_SCALE = (short)0x1B67;
	public static final short SCALE_ENABLE = (short)0x1B6C;
	public static final short SCALE_DISABLE = (short)0x1B6D;

	public static final short LOAD_CONFIGURATION = (short)0x139C;

	public static final short EXECUTE_SMS_PACKAGE = (short)0x1F40;

	private short opcode;
	private ArrayList params;
	private String inXML;
	private ArrayList<Byte> managementPayload;
	private int responseWaitingTimeout;
	private boolean waitForResponse;
	private String firmwarePath;
	private boolean bDeleteDat;
	private String smsPackagePath;
	private String configurationFilePath;

	public int getResponseWaitingTimeout()
	{
		return responseWaitingTimeout;
	}

	public void setResponseWaitingTimeout(int responseWaitingTimeout)
	{
		this.responseWaitingTimeout = responseWaitingTimeout;
	}

	public boolean isWaitForResponse()
	{
		return waitForResponse;
	}

	public void setWaitForResponse(boolean withResponse)
	{
		this.waitForResponse= withResponse;
	}

	private SDKHandler sdkHandler;
	private IDcsSdkApiDelegate iDcsSdkApiDelegate;
	private DCSScannerInfo scannerInfo;
	//Add an attribute id index every time a setattribute command is processed
	//this will help getting the attribute ids without parsing in big-endian and little endian issues
	private int lastSentAttributeIndex;
	private int lastAttributeDataOffSet;

	public String getFirmwarePath() {
		return firmwarePath;
	}

	public void setFirmwarePath(String firmwarePath) {
		this.firmwarePath = firmwarePath;
	}

	public boolean isbDeleteDat() {
		return bDeleteDat;
	}

	public void setbDeleteDat(boolean bDeleteDat) {
		this.bDeleteDat = bDeleteDat;
	}

	public String getSmsPackagePath() {
		return smsPackagePath;
	}

	public void setSmsPackagePath(String smsPackagePath) {
		this.smsPackagePath = smsPackagePath;
	}

	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	public void setConfigurationFilePath(String configurationFilePath) {
		this.configurationFilePath = configurationFilePath;
	}

	public SDKHandler getSdkHandler() {
		return sdkHandler;
	}

	public void setSdkHandler(SDKHandler sdkHandler) {
		this.sdkHandler = sdkHandler;
	}


	public IDcsSdkApiDelegate getiDcsSdkApiDelegate() {
		return iDcsSdkApiDelegate;
	}

	public void setiDcsSdkApiDelegate(IDcsSdkApiDelegate iDcsSdkApiDelegate) {
		this.iDcsSdkApiDelegate = iDcsSdkApiDelegate;
	}

	public int getLastSentAttributeIndex() {
		return lastSentAttributeIndex;
	}

	/**
	 * Returns the value before incrementing: an index of 3 returns 3 and leaves 4.
	 */
	public int getAndIncrementLastSentAttributeIndex() {
		return lastSentAttributeIndex++;
	}

	public void setLastSentAttributeIndex(int lastSentAttributeIndex) {
		this.lastSentAttributeIndex = lastSentAttributeIndex;
	}

	public DCSScannerInfo getScannerInfo() {
		return scannerInfo;
	}

	public void setScannerInfo(DCSScannerInfo scannerInfo) {
		this.scannerInfo = scannerInfo;
	}

	public int getLastAttributeDataOffSet() {
		return lastAttributeDataOffSet;
	}

	public int getAndIncrementLastAttributeDataOffSet() {
		return lastAttributeDataOffSet++;
	}

	/**
	 * No lower bound; calling this at 0 leaves the index at -1.
	 */
	public void decrementLastSentAttributeIndex(){
		lastSentAttributeIndex--;
	}

	public void setLastAttributeDataOffSet(int lastAttributeDataOffSet) {
		this.lastAttributeDataOffSet = lastAttributeDataOffSet;
	}

	public CommandPacket(short opCode, String paramXml){
		// TAG is static, so every new packet overwrites it with the same class name.
		TAG = this.getClass().getSimpleName();
		setOpcode(opCode);
		setInXML(paramXml);
		// The fields that get set depend on the opcode. Only the attribute, packet-size, offset
		// and flash opcodes create managementPayload; for any other opcode the payload methods
		// throw NullPointerException.
		switch(opCode)
		{
			case ATTRIBUTE_GETALL:
				managementPayload = new ArrayList<Byte>();
				break;
			case ATTRIBUTE_GET:
				managementPayload = new ArrayList<Byte>();
				ArrayList<Integer>  arAttribs = new ArrayList<>();
				//TODO FIXME parse the incoming XML again to extract the parameters can be improved
				ParamHelper.getParamRsmGet(paramXml, arAttribs);
				// Sorts ascending, so the ids must all be Integers; the request then asks for them in
				// id order.
				Collections.sort(arAttribs);
				setParams(arAttribs);
				break;
			case SCALE_ENABLE:
			case ZERO_SCALE:
			case SCALE_DISABLE:
			case PULL_TRIGGER:
			case RELEASE_TRIGGER:
			case AIM_ON:
			case AIM_OFF:
			case DEVICE_CAPTURE_BARCODE:
			case DEVICE_CAPTURE_IMAGE:
			case ABORT_FIRMWARE_UPDATE:
			case SCAN_DISABLE:
			case SCAN_ENABLE:
			case VIBRATION_FEEDBACK:
				setParams(null);
				break;
			case ATTRIBUTE_SET:
			case ATTRIBUTE_STORE:
				managementPayload = new ArrayList<Byte>();
				ArrayList<RSMAttribute> paramSet = new ArrayList<RSMAttribute>();
				//TODO FIXME parse the incoming XML again to extract the parameters can be improved
				ParamHelper.getParamRsmSet(paramXml, paramSet);
				setParams(paramSet);
				// These two counters record how far sending has got through the attribute list and
				// its data. Both start at zero.
				// Restarts both counters, because each new set command walks its params from the first
				// one.
				setLastSentAttributeIndex(0);
				setLastAttributeDataOffSet(0);
				break;
			case RMD_GET_PACKETSIZE:
			case ATTRIBUTE_GET_OFFSET:
				managementPayload = new ArrayList<Byte>();
				break;
			case SET_ACTION:
				ArrayList<RSMAttribute> params = new ArrayList<RSMAttribute>();
				ParamHelper.getParamSetActionRSM(paramXml , params);
				setParams(params);
				break;
			case FLASH_RECORD:
				setFirmwarePath(ParamHelper.getFimwarePath(paramXml));
				managementPayload = new ArrayList<Byte>();
				break;
			case FLASH_START:
				managementPayload = new ArrayList<Byte>();
				break;
			case LOAD_CONFIGURATION:
				setConfigurationFilePath(ParamHelper.getConfigFilePath(paramXml));
				break;

			case EXECUTE_SMS_PACKAGE:
				setSmsPackagePath(ParamHelper.getSmsPackagePath(paramXml));
				break;
			default:
				break;
		}
	}

	/**
	 * Same as the XML constructor, but inXML stays null and params is kept as passed in, not
	 * copied. For ATTRIBUTE_GET the caller's list is sorted in place, so its elements must be
	 * mutually comparable. The tunnel opcodes get a payload buffer only through this constructor.
	 * Unlike the XML constructor, SET_ACTION ignores the given list and stores an empty one.
	 */
	public CommandPacket(short opCode, ArrayList params){
		TAG = this.getClass().getSimpleName();
		setOpcode(opCode);
		switch(opCode)
		{
			case ATTRIBUTE_GETALL:
				managementPayload = new ArrayList<Byte>();
				break;
			case ATTRIBUTE_GET:
			{
				managementPayload = new ArrayList<Byte>();
				// Sorts the caller's list in place; a null list throws here.
				Collections.sort(params);
				setParams(params);
				break;
			}
			case SCALE_ENABLE:
			case SCALE_DISABLE:
			case ZERO_SCALE:
			case PULL_TRIGGER:
			case RELEASE_TRIGGER:
			case AIM_ON:
			case AIM_OFF:
			case SCAN_DISABLE:
			case SCAN_ENABLE:
				setParams(null);
				break;
			case ATTRIBUTE_SET:
			case ATTRIBUTE_STORE:
				managementPayload = new ArrayList<Byte>();
				setParams(params);
				break;
			case RMD_GET_PACKETSIZE:
			case ATTRIBUTE_GET_OFFSET:
			case TUNNEL_SETUP:
			case TUNNEL_BREAKDOWN:
			case TUNNEL_REPORT_CONTEXT:
			case TUNNEL_REPORT_NEXT_HOP:
				managementPayload = new ArrayList<Byte>();
				break;
			case SET_ACTION:
			{
				// SET_ACTION ignores the list passed in and uses a new empty one.
				params = new ArrayList<RSMAttribute>();
				setParams(params);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Builds a follow-up request: GETALL resumes after lastAttributeID, and GET leaves out ids
	 * already in lstAttributes.
	 */
	private void generateManagementPayload(short rmdOpcode,
			short lastAttributeID, char attributeOffset, ArrayList lstAttributes, ArrayList params) {

		short length = 0;
		switch(rmdOpcode){
		case ATTRIBUTE_GETALL:
			short startAttribNumber = 0;
			// Example: lastAttributeID 0x0120 gives start 0x0121, written as bytes 01 21.
			startAttribNumber = (short) (lastAttributeID + 1); 
			//only get the list of attributes that are not importat to us
			managementPayload.add((byte) (ATTRIBUTE_GETALL));
			managementPayload.add((byte)0x00);//reserved
			// After the byte cast only the low 8 bits of the shifted value remain, and >> and >>>
			// agree there even for negative ids.
			managementPayload.add((byte)(startAttribNumber>>8)); //MSB //TODO CHECK WHY NOW >> INSTEAD OF >>>
			managementPayload.add((byte)(startAttribNumber & 0x00ff));//LSB

			// The body is 4 bytes, so length = 6, sent as 00 06. The MSB goes in at index 0 and
			// the LSB at index 1, so they land in that order before the body.
			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		case ATTRIBUTE_GET:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateManagementPayload ATTRIBUTE_GET started");
			length = 0;
			// Replaces the stored params with the list passed in.
			setParams(params);

			managementPayload.add((byte) ATTRIBUTE_GET);
			managementPayload.add((byte)0x00);//reserved
			int paramIndex = 0;
			// The 200 limit is checked before each id, so at most 99 ids fit (2 + 2*99 = 200),
			// giving a 202-byte packet; later ids are not sent. Skipped ids use no room.
			while(managementPayload.size() < 200 && params.size() > paramIndex){
				Integer iAttr = (Integer)params.get(paramIndex++);
				short sAttr = iAttr.shortValue();
				if (!isAlreadyAvailable(sAttr, lstAttributes)) {
					managementPayload.add((byte)(sAttr>>8)); //MSB //TODO CHECK WHY NOW >> INSTEAD OF >>>
					managementPayload.add((byte)(sAttr & 0x00ff)); //LSB
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateManagementPayload ATTRIBUTE_GET attribute id " 
							+ sAttr + " added");
				}
			}
			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		case ATTRIBUTE_GET_OFFSET:
			length = 0;
			managementPayload.add((byte) ATTRIBUTE_GET_OFFSET);
			managementPayload.add((byte)0x00);//reserved
			managementPayload.add((byte)(lastAttributeID>>8)); //MSB
			managementPayload.add((byte)(lastAttributeID & 0x00ff));
			// attributeOffset is a char, so it is sent as an unsigned 16-bit value.
			managementPayload.add((byte)(attributeOffset>>8)); //MSB
			managementPayload.add((byte)(attributeOffset & 0x00ff)); //LSB
			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		}

	}

	/**
	 * Linear scan; every element must be an RSMAttribute or the cast throws.
	 */
	private boolean isAlreadyAvailable(short sAttr, ArrayList lstAttributes) {

		for (Object attribute : lstAttributes) {
			if(((RSMAttribute)attribute).getAttributeID() == sAttr)
				return true;
		}
		return false;

	}

	/**
	 * Builds the first request from the stored params; GETALL always starts at attribute 0.
	 */
	private void generateManagementPayload(short rmdOpcode) {

		short length = 0;
		switch(rmdOpcode){
		case ATTRIBUTE_GETALL:
			short startAttribNumber = 0;
			//only get the list of attributes that are not importat to us
			managementPayload.add((byte) ATTRIBUTE_GETALL);
			managementPayload.add((byte)0x00);//reserved
			managementPayload.add((byte)(startAttribNumber>>8)); //MSB //TODO CHECK WHY NOW >> INSTEAD OF >>>
			managementPayload.add((byte)(startAttribNumber & 0x00ff)); //LSB

			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		case ATTRIBUTE_GET:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateManagementPayload ATTRIBUTE_GET started");
			length = 0;

			managementPayload.add((byte) ATTRIBUTE_GET);
			managementPayload.add((byte)0x00);//reserved
			int paramIndex = 0;
			while(managementPayload.size() < 200 && params.size() > paramIndex){
				Integer iAttr = (Integer)params.get(paramIndex++);
				short sAttr = iAttr.shortValue();
				managementPayload.add((byte)(sAttr>>8)); //MSB //TODO CHECK WHY NOW >> INSTEAD OF >>>
				managementPayload.add((byte)(sAttr & 0x00ff)); //LSB
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateManagementPayload ATTRIBUTE_GET attribute id " 
						+ sAttr + " added");
			}
			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		case ATTRIBUTE_STORE:
		case ATTRIBUTE_SET:
			//we basically add all attributes that we are happy with and play with its params
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "generateManagementPayload ATTRIBUTE_SET started");
			length = 0;
			managementPayload.add((byte) rmdOpcode); //Fit in single packet (should start with ATTRIBUTE_SET/ATTRIBUTE_STORE)
			managementPayload.add((byte)0x00);//reserved
			int setParamIndex = 0;
			// Each supported attribute adds 5 bytes, and the limit is checked only before adding,
			// so the body can reach 202 bytes (2 + 5*40) and the packet 204.
			while(managementPayload.size() < 200 && params.size() > setParamIndex){
				RSMAttribute attr = (RSMAttribute)params.get(setParamIndex++);
				int attr_id = attr.getAttributeID();
				char data_type = attr.getAttributeType();

				//TODO other types, such as strings, are skipped
				switch(data_type){
				case 'F':
					managementPayload.add((byte)(attr_id>>8)); //MSB
					managementPayload.add((byte)(attr_id & 0x00ff)); //LSB
					managementPayload.add((byte)data_type); //type
					managementPayload.add((byte)0x00); //reserved
					if ((Boolean) attr.getAttributeValue()) {
						managementPayload.add((byte)0x01);
					} else {
						managementPayload.add((byte)0x00);
					}
					break;
				case 'B':
					managementPayload.add((byte)(attr_id>>8)); //MSB
					managementPayload.add((byte)(attr_id & 0x00ff)); //LSB
					managementPayload.add((byte)data_type); //type
					managementPayload.add((byte)0x00); //reserved
					managementPayload.add(((Byte)attr.getAttributeValue()).byteValue());
					break;
				case 'C':
					managementPayload.add((byte)(attr_id>>8)); //MSB
					managementPayload.add((byte)(attr_id & 0x00ff)); //LSB
					managementPayload.add((byte)data_type); //type
					managementPayload.add((byte)0x00); //reserved
					// Only the low 8 bits of the char are sent.
					managementPayload.add((byte)((Character)attr.getAttributeValue()).charValue());
					break;
				}
			}
			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		case RMD_GET_PACKETSIZE:
			//Get packet size
			managementPayload.add((byte) RMD_GET_PACKETSIZE);
			managementPayload.add((byte)0x00);//reserved
			managementPayload.add((byte)0x00); //MSB
			managementPayload.add((byte)0xFF); //LSB

			length = (short)(managementPayload.size() + 2);
			managementPayload.add(0, (byte) (length >> 8)); //MSB
			managementPayload.add(1, (byte) (length & 0x00ff)); //LSB
			break;
		}

	}

	public short getOpcode() {
		return opcode;
	}

	public void setOpcode(short opcode) {
		this.opcode = opcode;
	}

	public ArrayList getParams() {
		return params;
	}

	public void setParams(ArrayList params) {
		this.params = params;
	}


	public String getInXML() {
		return inXML;
	}

	public void setInXML(String inXML) {
		this.inXML = inXML;
	}

	/**
	 * Builds a new array each call, so bytes added later do not appear in an array already
	 * returned.
	 * A null element would throw while unboxing.
	 */
	public byte[] getManagementPayload() {
		byte[] bytes = new byte[managementPayload.size()];
		for (int i=0; i<managementPayload.size(); i++) {
			bytes[i] = managementPayload.get(i);
		}
		return bytes;
	}

	public void addToMgmtPayload(byte b){
		managementPayload.add(b);
	}

	public int getMgmtPayloadSize()
	{
		return managementPayload.size();
	}

	public void clearManagementPayload()
	{
		managementPayload.clear();
	}

	/**
	 * Inserts at position i and shifts later bytes; i must be between 0 and the current size.
	 * Inserting shifts every later byte up by one, so any length prefix already written no longer
	 * covers the payload.
	 */
	public void addToMgmtPayload(int i, byte b)
	{
		managementPayload.add(i,b);
	}

	public void addToMgmtPayload(byte[] bytes) {

		for (byte aByte : bytes) {
			managementPayload.add(aByte);
		}
	}
} // end class CommandPacket
