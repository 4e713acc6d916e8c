package com.zebra.scannercontrol;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one command: its opcode, parsed params and, for attribute and packet-size opcodes, a
 * payload whose first two bytes are a big-endian length that counts those two bytes.
 */
class CommandPacket {

	private short opcode;
	private ArrayList params;
	private String inXML;
	private ArrayList<Byte> managementPayload;
	//Add an attribute id index every time a setattribute command is processed
	//this will help getting the attribute ids without parsing in big-endian and little endian issues
	private int lastSentAttributeIndex;
	private int lastAttributeDataOffSet;

	/**
	 * Static, but every constructor sets it to the same simple class name before any payload
	 * method can log.
	 */
	private static String TAG;

	//sync stuff
	static public final short SET_ACTION = 6000;

	/**
	 * These device opcodes equal the DCSSDK_COMMAND_OPCODE values; the attribute opcodes below use
	 * different numbers (0x0001 against 5000).
	 */
	static public final short PULL_TRIGGER = 2011;
	static public final short RELEASE_TRIGGER = 2012;
	static public final short SCAN_DISABLE = 2013;
	static public final short SCAN_ENABLE = 2014;
	static public final short AIM_OFF = 2002;
	static public final short AIM_ON = 2003;
	static public final short VIBRATION_FEEDBACK = 2020;

	/**
	 * The attribute and packet-size opcodes are written as one payload byte, so their values must
	 * fit in a byte.
	 */
	static public final short RMD_GET_PACKETSIZE = 0x0020;
	static public final short ATTRIBUTE_GETALL = 0x0001;
	static public final short ATTRIBUTE_GET = 0x0002;
	static public final short ATTRIBUTE_GET_NEXT = 0x0003;
	static public final short ATTRIBUTE_GET_OFFSET = 0x0004;
	static public final short ATTRIBUTE_SET = 0x0005;
	static public final short ATTRIBUTE_STORE = 0x0006;

	static public final short TUNNEL_REPORT_NEXT_HOP = 0x0010;
	static public final short TUNNEL_REPORT_CONTEXT = 0x0011;
	static public final short TUNNEL_SETUP = 0x0012;
	static public final short TUNNEL_BREAKDOWN = 0x0013;

	static public final short FLASH_RECORD = 0x0064;
	static public final short FLASH_START = 0x0065;// #101

	public int getLastSentAttributeIndex() {
		return lastSentAttributeIndex;
	}

	/**
	 * Returns the value from before the increment, so the first call after a reset returns 0.
	 */
	public int getAndIncrementLastSentAttributeIndex() {
		int ret = lastSentAttributeIndex;
		lastSentAttributeIndex++;//get and increment side effect
		return ret;
	}

	public void setLastSentAttributeIndex(int lastSentAttributeIndex) {
		this.lastSentAttributeIndex = lastSentAttributeIndex;
	}

	public int getLastAttributeDataOffSet() {
		return lastAttributeDataOffSet;
	}
	public int getAndIncrementLastAttributeDataOffSet() {
		int ret = lastAttributeDataOffSet;
		lastAttributeDataOffSet++;//get and increment side effect
		return ret;
	}
	/**
	 * No lower bound; calling this at 0 leaves the index at -1.
	 */
	public void decrementLastSentAttributeIndex() {
		lastSentAttributeIndex--;
	}


	public void setLastAttributeDataOffSet(int lastAttributeDataOffSet) {
		this.lastAttributeDataOffSet = lastAttributeDataOffSet;
	}

	/**
	 * managementPayload is created only for the attribute and packet-size opcodes; for any other
	 * opcode it stays null, and the payload methods would throw NullPointerException.
	 */
	public CommandPacket(short opCode, String paramXml) {

		TAG = this.getClass().getSimpleName();

		setOpcode(opCode);
		setInXML(paramXml);

		ArrayList params;
		switch (getOpcode()) {

		case PULL_TRIGGER:
		case RELEASE_TRIGGER:
		case VIBRATION_FEEDBACK:
		case SCAN_DISABLE:
		case SCAN_ENABLE:
		case AIM_OFF:
		case AIM_ON:
			setParams(null);
			break;
		case SET_ACTION:
			params = new ArrayList();
			ParamHelper.getParamSetActionRSM(paramXml, params);
			setParams(params);
			break;
		case ATTRIBUTE_GETALL:
			managementPayload = new ArrayList<Byte>();
			break;
		case ATTRIBUTE_GET:
			managementPayload = new ArrayList<Byte>();
			params = new ArrayList();
			//TODO FIXME parse the incoming XML again to extract the parameters can be improved
			ParamHelper.getParamRsmGet(paramXml, params);
			// Sorts ascending, so the ids must all be Integers; the request then asks for them in
			// id order.
			Collections.sort(params);
			setParams(params);
			break;
		case ATTRIBUTE_STORE:
		case ATTRIBUTE_SET:
			managementPayload = new ArrayList<Byte>();
			params = new ArrayList();
			//TODO FIXME parse the incoming XML again to extract the parameters can be improved
			ParamHelper.getParamRsmSet(paramXml, params);
			setParams(params);

			// Restarts both counters, because each new set command walks its params from the first
			// one.
			this.setLastSentAttributeIndex(0);
			this.setLastAttributeDataOffSet(0);
			break;
		case ATTRIBUTE_GET_OFFSET:
			managementPayload = new ArrayList<Byte>();
			break;
		case RMD_GET_PACKETSIZE:
			managementPayload = new ArrayList<Byte>();
			break;


		}
	}

	/**
	 * Unlike the XML constructor, SET_ACTION ignores the given list and stores an empty one.
	 */
	public CommandPacket(short opCode, ArrayList params) {

		TAG = this.getClass().getSimpleName();

		setOpcode(opCode);

		switch (opCode) {
		case PULL_TRIGGER:
		case RELEASE_TRIGGER:
		case SCAN_DISABLE:
		case SCAN_ENABLE:
		case AIM_OFF:
		case AIM_ON:
			setParams(null);
			break;
		case SET_ACTION:
			params = new ArrayList();
			setParams(params);
			break;
		case ATTRIBUTE_GETALL:
			managementPayload = new ArrayList<Byte>();
			break;
		case ATTRIBUTE_GET:
			managementPayload = new ArrayList<Byte>();
			// Sorts the caller's list in place; a null list throws here.
			Collections.sort(params);
			setParams(params);
			break;

		case ATTRIBUTE_STORE:
		case ATTRIBUTE_SET:
			managementPayload = new ArrayList<Byte>();
			setParams(params);
			break;
		case ATTRIBUTE_GET_OFFSET:
			managementPayload = new ArrayList<Byte>();
			break;
		case RMD_GET_PACKETSIZE:
			managementPayload = new ArrayList<Byte>();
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
	 * Returns a new array on each call; a null element would throw while unboxing.
	 */
	public byte[] getManagementPayload() {
		byte[] bytes = new byte[managementPayload.size()];
		for (int i = 0; i < managementPayload.size(); i++) {
			bytes[i] = managementPayload.get(i).byteValue();
		}
		return bytes;
	}

	public void addToMgmtPayload(byte b){
		managementPayload.add(b);
	}

	public int getMgmtPayloadSize(){
		return managementPayload.size();
	}

	public void clearManagementPayload(){
		managementPayload.clear();
	}

	/**
	 * Inserting shifts every later byte up by one, so any length prefix already written no longer
	 * covers the payload.
	 */
	public void addToMgmtPayload(int index, byte b){
		managementPayload.add(index, b);
	}
} // end class CommandPacket
