package com.zebra.scannercontrol;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class BluetoothScanner extends Scanner {
	
	private static String TAG;
	
	private int packetState;
	
	/**
	 * Static, so every instance writes to whichever stream was set last. It must be set through
	 * setOutStream before any command is sent.
	 */
	private static OutputStream mOutStream;
	
	private static final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
	private static final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	private final int STATUS_WAITING_TIMEOUT = 5000;
	private final int RESPONSE_WAITING_TIMEOUT = 5000;
	/**
	 * One result slot shared by every command and every instance. It is set to SSI_STATUS_TIMEOUT
	 * before a command is written and then overwritten by the ACK, NAK or management-response
	 * handlers. Commands return whatever it holds when their wait ends.
	 */
	private static int iCommandStatus;
	private final int SSI_STATUS_TIMEOUT = -1;
	private final int SSI_STATUS_SUCCESS = 1;
	private final int SSI_STATUS_FAILED = 0;
	
	/**
	 * The reassembly buffers are static and are created only by the no-argument constructor.
	 * decodeData is shared by single-packet and multipacket decode data.
	 */
	private static ByteArrayOutputStream decodeData;
	private static ByteArrayOutputStream mgmtData;
    private static ByteArrayOutputStream previousDecodeData;
	
    /**
     * Holds -1 until segment 0 of a multipacket session arrives, and afterwards the number of the
     * last accepted segment.
     */
    private int lastPacketNumber;
    private int multiPacketDataTotalLen;
    private int multiPacketDataCurrentLen;
    private int multiPacketPayloadType;
    
	private static class SSIDecodeData
	{
		/**
		 * In a single-packet decode payload, data[0] is the barcode type and the barcode bytes
		 * follow it. The length counts 4 header bytes plus that type byte, so a length of 10
		 * copies 5 bytes from data[1..5]. A length of 4 gives an empty array rather than a
		 * negative size.
		 */
		public static byte[] getDecodeData( Packet ssiPacket )
		{
			byte [] decodeData = new byte[Math.max(0, ssiPacket.getLength() - 4 - 1)];
			char [] receivedData = ssiPacket.getData();
			
			for(int i=1; i<=decodeData.length;i++) {				
				decodeData[i-1] = ((byte)receivedData[i]);
			}
			
			return decodeData;
		}
		
		public static int getDecodeDataType( Packet ssiPacket )
		{
			int dataType = 0;
			dataType = ssiPacket.getData()[0];
			return dataType;
		}
	}
	
	private static class SSIMultipacketDecodeData
	{
		/**
		 * Segment 0 carries a 6-byte preface (packet number, payload type, 4-byte total length)
		 * before its payload; later segments carry only the packet number.
		 */
		public static byte[] getDecodeData( Packet ssiPacket, int data_size, int packetNumber)
		{			
			byte [] decodeData = new byte[data_size];
			char [] receivedData = ssiPacket.getData();
			
			for(int i = 0; i<data_size;i++) {			
				if(packetNumber == 0)
					decodeData[i] = ((byte)receivedData[i+6]);
				else 
					decodeData[i] = ((byte)receivedData[i+1]);
			}			
			return decodeData;
		
		}
	}
	
	/**
	 * Parses one read buffer as a run of back-to-back frames. Parsing restarts in state 0 on every
	 * call, so the first byte of each buffer is always taken as a length byte. A frame with a bad
	 * checksum is dropped without a reply, and parsing goes on with the next frame.
	 */
	protected void readDataFromScanner( byte[] readBuffer, int bytesReceived )
	{
		Packet packet = null;
		packetState = 0;
		
		for(int j=0; j<bytesReceived; j++){
			char value = (char)(readBuffer[j] & 0x000000ff);
			switch(packetState) {
				case 0:
					packet = new Packet();
					packet.setLength(value);
					
					if(packet.getLength() < 4 ||
							packet.getLength() > 255){
						packetState = 7;
						//invalid length: handle this byte again in the error state, which stops parsing
						j--;
					} else {
						// The computed checksum is 0x10000 minus the sum of every byte before the
						// checksum. Example: length 4, type 208, source 0 and status 0 sum to 212,
						// so the frame must end with 0xFF 0x2C (65324).
						packet.setComputedChecksum(0x00010000);
						packet.setComputedChecksum(packet.getComputedChecksum() - value);
						packetState = 1;
					}					
					break;
					
				case 1:					
					packet.setType(value);
					packet.setComputedChecksum(packet.getComputedChecksum() - ((int)value));
					packetState = 2;
					break;
					
				case 2:						
					packet.setSource(value);
					packetState = 3;
					packet.setComputedChecksum(packet.getComputedChecksum() - ((int)value));					
					break;
					
				case 3:
					// This is the status byte.. 
					packet.setStatus(value);
					packet.setComputedChecksum(packet.getComputedChecksum() - ((int)value));
					//Packets that are specific and that have no data
					if(packet.getLength() == 4){						
						packetState = 5;						
					}
					else {
						packetState = 4;						
					}
					// Counts the four header bytes already read. Data bytes therefore land at
					// data[bytesReceived - 4], and the frame ends when bytesReceived equals the
					// length.
					packet.setBytesReceived(4);
					break;
					
				case 4:
					packet.getData()[packet.getBytesReceived()-4] = value;
					packet.setBytesReceived(packet.getBytesReceived() + 1);
					packet.setComputedChecksum(packet.getComputedChecksum() - ((int)value));
					if(packet.getBytesReceived() == packet.getLength()){
						packetState = 5;
					}
					break;
						
				case 5:
					// This byte is the checksum high byte; the data is first terminated with 0 at
					// index length - 4.
					packet.getData()[packet.getBytesReceived()-4] = 0;
					packet.setChecksum((value << 8));
					packetState = 6;
					break;
											
				case 6:
					packet.setChecksum(packet.getChecksum() | (value));
					if (packet.getChecksum() == packet.getComputedChecksum())
					{
						//We have a valid, checked packet.
						processData(packet);
					}
					// Only restarts when bytes remain; otherwise the loop ends in this state.
					if(bytesReceived > j+1){
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
						packetState = 0;
					}
					break;
					
				case 7:
					// Skips the rest of the buffer once a bad length is seen.
					j=bytesReceived;
					break;
			};
		}		
	}
	
	/**
	 * Dispatches on the frame type; unknown types are dropped without a reply.
	 */
	private void processData(Packet packet)
	{	
		switch(packet.getType())
		{
			case 115:
				processMultipacketData(packet);
				break;
				
			case 208:
				processAck();
				break;
				
			case 209:
				processNack();
				break;
				
			case 128:
				processMgmtData(packet);
				break;
				
			case 243:
				processDecodeData(packet);
				break;
			default:
				break;
					
		}
	}
	private void processMultipacketData(Packet packet)
	{	
		// In a multipacket segment, data[0] is the packet number. Segment 0 adds the payload type
		// at data[1] and a big-endian total length at data[2..5].
		int packetNumber = packet.getData()[0];
		int data_size = 0;
		
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: Packet Number =  "+packetNumber );
		
		// Segment 0 needs 4 header bytes + number 1 + type 1 + total length 4 = 10; later segments
		// need 4 + 1 = 5. Shorter frames are NAKed with error 1.
		int minLength = (packetNumber == 0) ? (4 + 1 + 1 + 4) : (4 + 1);
		if(packet.getLength() < minLength) {
			cmdNak((byte)1);
			return;
		}
		
	    if(packetNumber == 0) {
	    	if(lastPacketNumber != -1) {
	    		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");
	    		// A new segment 0 discards any partly assembled data.
	    		decodeData.reset();
	    	}
	    	lastPacketNumber = 0;
	    	multiPacketPayloadType = packet.getData()[1];
	    	multiPacketDataCurrentLen = multiPacketDataTotalLen = 0;
	    	// Big-endian total length. Example: 00 00 01 2C gives 300.
	    	multiPacketDataTotalLen = (packet.getData()[2]<<24);
	    	multiPacketDataTotalLen |= (packet.getData()[3]<<16);
	    	multiPacketDataTotalLen |= (packet.getData()[4]<<8);
	    	multiPacketDataTotalLen |= packet.getData()[5];
	    	// Payload bytes in this segment are the length minus the 10-byte preface; a length of
	    	// 60 carries 50.
	    	data_size = packet.getLength() - 4 - 1 - 1 - 4;
	    	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: First Packet Payload Type =  "+String.format("%02x", multiPacketPayloadType)+" Size =  "+multiPacketDataTotalLen);
	    } else if( packetNumber == ( lastPacketNumber + 1 )) {
	    	data_size = packet.getLength() - 4 - 1;
	    	lastPacketNumber = packetNumber;
	    } else {
	    	cmdNak((byte)1);
	    	return;
	    }
	    
	    // Only type 243 payloads are kept. Segments with any other payload type pass the checks
	    // above but are neither stored nor acknowledged.
	    if( 243 == multiPacketPayloadType) {
	    	try {
	    		decodeData.write( SSIMultipacketDecodeData.getDecodeData(packet, data_size, packetNumber));
	    		multiPacketDataCurrentLen += data_size;
	    		// Each segment is acknowledged by its number, and only after its bytes are
	    		// buffered.
	    		cmdMPAck(lastPacketNumber);
	    		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = "+multiPacketDataCurrentLen+" Current Packet Data Length =  "+data_size+" Total Length = "+multiPacketDataTotalLen);
	    		// Completion is decided by byte count, not by segment number. Once the total is
	    		// reached, the host result is sent, the event is raised and the buffer is emptied
	    		// for the next barcode.
	    		if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
	    			cmdHostResult((byte)0x01, false, false);
	    			byte[] idwmValue = decodeData.toByteArray();
	    			// Here the type is the first byte of the reassembled payload; an empty payload
	    			// gives type 0.
	    			int type = (idwmValue.length > 0) ? idwmValue[0] : 0;
			    	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData Barcode Data = "+DebugConfig.GetLogHexString(idwmValue)+" Type = "+type);
			    	barcodeEvent(idwmValue, type);
			    	decodeData.reset();
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    } else if(177 == multiPacketPayloadType) {
	    	
	    }
	}
	
	/**
	 * Stores a management response and wakes mgmtCommand. Bytes are appended, so whoever reads
	 * mgmtData must reset it after each response.
	 */
	private void processMgmtData(Packet packet)
	{
		synchronized(WAIT_OBJECT_SSI_MGMT_RSP) {
			try {
				// Copies every data byte: the length minus the 4 header bytes.
				byte[] mgmtResp = new byte[packet.getLength()-4];
				char [] receivedData = packet.getData();
				
				for(int i=0; i<mgmtResp.length; i++) 
					mgmtResp[i] = (byte) receivedData[i];
				
				mgmtData.write(mgmtResp);
			} catch (IOException e) {
				e.printStackTrace();
			}
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_SSI_MGMT_RSP");
			// The status is set before notify, so the waiter returns it whether it wakes by this
			// notify or by its own timeout.
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_SSI_MGMT_RSP.notify();
		}
	}
	
	/**
	 * Handles decode data sent as one or more frames. Status bit 2 marks a continuation frame,
	 * which is only buffered. A frame without that bit completes the barcode and raises the event,
	 * with the type taken from data[0] of that final frame.
	 */
	private void processDecodeData(Packet packet)
	{		
		boolean bIgnoreBarcode = false;
		
		if((packet.getStatus() & 2) > 0)
		{
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				decodeData.write( SSIDecodeData.getDecodeData(packet));
			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. "+e.getMessage());
				e.printStackTrace();
			}
		}
		else
		{
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				decodeData.write( SSIDecodeData.getDecodeData(packet));
			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. "+e.getMessage());
				e.printStackTrace();
			}
			// Status bit 1 marks a retransmitted barcode.
			if((packet.getStatus() & 1) > 0){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
				// this is re transmit, then we need to compare the data with previous data.
				if(previousDecodeData == decodeData){
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					bIgnoreBarcode = true;					
				}
			}
			
			if(bIgnoreBarcode == false){
				byte[] idwmValue = decodeData.toByteArray();
				int type = SSIDecodeData.getDecodeDataType(packet);	
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = "+DebugConfig.GetLogHexString(idwmValue)+" Type = "+type);
				barcodeEvent(idwmValue, type);
			}
			
			previousDecodeData = decodeData;
			decodeData.reset();
		}
		//Acknowledge every decode data packet
		cmdAck();
	}
	
	/**
	 * A NAK ends the current command wait with SSI_STATUS_FAILED; notify wakes only one waiter.
	 */
	private void processNack()
	{
		synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK");
			iCommandStatus = SSI_STATUS_FAILED;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}
	
	/**
	 * An ACK ends the current command wait with SSI_STATUS_SUCCESS.
	 */
	private void processAck()
	{
		synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}
	
	/**
	 * Returns 1 when the whole buffer was handed to the stream and 0 on IOException; callers only
	 * test for a positive result.
	 */
	protected int writeData(byte[] writeBuffer)
	{
		int bytesWritten = 0;
		try
		{	
			Log.i(TAG, "writeData = "+DebugConfig.GetLogHexString(writeBuffer));
			mOutStream.write(writeBuffer);
			bytesWritten = 1;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Exception during write", e);
			bytesWritten = 0;
		}
		return bytesWritten;
	}
	
	/**
	 * Does not create the static buffers; they must already exist from the no-argument constructor
	 * before any data is parsed.
	 */
	public BluetoothScanner( int _scannerID) {
		super(_scannerID);
		TAG = this.getClass().getSimpleName();
		this.lastPacketNumber = -1;
		multiPacketDataCurrentLen = multiPacketDataTotalLen = multiPacketPayloadType = 0;
	}
	
	@Override
	public void cleanUp() {
		
	}
	
	/**
	 * TAG and the static buffers are replaced on every construction, so partial data held from an
	 * earlier instance is dropped.
	 */
	public BluetoothScanner() {
		TAG = this.getClass().getSimpleName();
		this.decodeData = new ByteArrayOutputStream();		
		this.mgmtData = new ByteArrayOutputStream();
		this.lastPacketNumber = -1;
		multiPacketDataCurrentLen = multiPacketDataTotalLen = multiPacketPayloadType = 0;
	}	
	
	public BluetoothScanner initAsBTDevice( String serialNumber, String deviceName, String deviceModel) {
		super.setScannerName(deviceName);
		super.setScannerHWSerialNumber(serialNumber);
		this.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
		return this;		
	}
	
	/**
	 * Maps an SDK opcode onto a scanner command and reports success only when the scanner
	 * confirmed it within the wait time. Management opcodes also copy the collected response into
	 * responsePacket.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand( CommandPacket cmd, ResponsePacket responsePacket ) {
		
		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		switch(cmd.getOpcode()) {
		case 2011:
			if ( SSI_STATUS_SUCCESS == this.pullTrigger()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case 2012:
			if ( SSI_STATUS_SUCCESS == this.releaseTrigger()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case 2003:
			if ( SSI_STATUS_SUCCESS == this.aimOn()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case 2002:
			if ( SSI_STATUS_SUCCESS == this.aimOff()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case 2014:
			if ( SSI_STATUS_SUCCESS == this.scanEnable()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case 2013:
			if ( SSI_STATUS_SUCCESS == this.scanDisable()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case 6000:
			RSMAttribute rsmAttr = (RSMAttribute) cmd.getParams().get(0);
			// A non-numeric attribute value throws NumberFormatException here.
			int action_code = Integer.parseInt((String) rsmAttr.getAttributeValue());
	        // Action codes 42 to 48 drive LEDs and return here; 44 lies in the range but has no
	        // case, so it returns failure. Codes 0 to 26 are passed to the beeper unchanged, and
	        // any other code fails.
	        if ( (action_code >= 42) && (action_code <= 48)) {
	            switch (action_code) {
	                case 42:
	                	if (SSI_STATUS_SUCCESS == ledOff((char) 1)) {
	                		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	                	}
	                    break;
	                case 43:
	                	if (SSI_STATUS_SUCCESS == ledOn((char) 1)) {
	                		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	                	}
	                    break;
	                case 45:
	                	if (SSI_STATUS_SUCCESS == ledOn((char) 4)) {
	                		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	                	}
	                    break;
	                case 46:
	                	if (SSI_STATUS_SUCCESS == ledOff((char) 4)) {
	                		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	                	}
	                    break;
	                case 47:
	                	if (SSI_STATUS_SUCCESS == ledOn((char) 2)) {
	                		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	                	}
	                    break;
	                case 48:
	                	if (SSI_STATUS_SUCCESS == ledOff((char) 2)) {
	                		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	                	}
	                    break;
	            }
	            return status;
	        }
	        if ((action_code >= 0) && (action_code <= 26)) {
	        	if (SSI_STATUS_SUCCESS == soundBeeper((char) action_code)) {
	        		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
	        	}
	        }
	        return status;       
		case 1:
				// Waits only for the management response, not for an ACK. mgmtData is reset after
				// copying so the next response starts empty.
				if ( SSI_STATUS_SUCCESS == this.mgmtCommand( cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode( (short) 1 );
				}
				return status;
		case 2:
				byte[] mgmtPayload = cmd.getManagementPayload();
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload "+DebugConfig.GetLogHexString(mgmtPayload));
				if ( SSI_STATUS_SUCCESS == this.mgmtCommand( cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode( (short) 2 );
				}
		  	return status;
		case 5:
		case 6:				
				if ( SSI_STATUS_SUCCESS == this.mgmtCommand( cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode( cmd.getOpcode() );
				}
				return status;	
		case 4:					
				if ( SSI_STATUS_SUCCESS == this.mgmtCommand( cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode( (short) 4 );
				}
				return status;	
		case 32:
				if ( SSI_STATUS_SUCCESS == this.mgmtCommand( cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode( (short) 32 );
				}
				return status;
		// Falls through to default and then returns status.
		case 2020:
				if ( SSI_STATUS_SUCCESS == this.vibrationFeedback()) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}				
		default:
			break;
		
		}
		return status;
	}
	
	public void setOutStream(OutputStream tmpOut){		
		mOutStream = tmpOut;
	}
	
	/**
	 * The frame is length 5, type 0xCA, source 4, status 0 and one data byte of 0, followed by the
	 * checksum: 7 bytes in all.
	 */
	private int vibrationFeedback() {
		
		iCommandStatus = SSI_STATUS_TIMEOUT;
		// 257 slots hold a length of up to 255 plus two checksum bytes; only the first length + 2
		// are sent.
		char SSIBuffer[] = new char[257];
						
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xCA;
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;
		SSIBuffer[4] = 0;
		//Length of Msg
		SSIBuffer[0] = 5;
					
		int Checksum = 0;
		
		// The sum covers bytes 0 through length - 1, so the length byte itself is included.
		for(int i = 0;i < SSIBuffer[0];i++) 
			Checksum += SSIBuffer[i];
		
		// Two's complement of the sum, high byte first, which is the same value the parser
		// computes for received frames.
		SSIBuffer[5] = (char)(((-Checksum) >> 8) & 0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			
			// ISO-8859-1 maps each char from 0 to 255 onto one byte of the same value, so the
			// frame goes out unchanged.
			if(0<writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "vibrationFeedback command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "vibrationFeedback wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						// The wait ends on notify or after 5000 ms; either way the shared status
						// slot decides the result.
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "vibrationFeedback Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		
		return iCommandStatus;
	}
	
	/**
	 * Sent once a multipacket barcode is complete, and no reply is awaited. Byte 5 carries flag
	 * bit 2 and flag bit 4 from the two booleans.
	 */
	private int cmdHostResult(byte result, boolean isTransmitAfterDecode, boolean isTransmitAfterLED) {
		char SSIBuffer[] = new char[257];
		//Length of Msg
		SSIBuffer[0] = 6;
		//Message Type.
		SSIBuffer[1] = 0x96;
		//Source ID
		SSIBuffer[2] = 4;		
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Host result
		SSIBuffer[4] = (char) result;
		// indicator for transmit after decode and after led
		SSIBuffer[5] = 0;
		
		if(isTransmitAfterDecode)
			SSIBuffer[5] |= 2;
		if(isTransmitAfterLED)
			SSIBuffer[5] |= 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[6] = (char)(( (-Checksum) >> 8) & 0xFF);
		SSIBuffer[7] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 8).getBytes("ISO-8859-1"))){
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		return iCommandStatus;
	}
		
	/**
	 * The frame is length 4, type 0xD0, source 4, status 0. Its checksum is 4 + 208 + 4 = 216,
	 * sent as 0xFF 0x28. No reply is awaited.
	 */
	private int cmdAck() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xD0;
		//Source ID
		SSIBuffer[2] = 4;		
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(((-Checksum) >> 8) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		return iCommandStatus;
	}

	// This is a generic multipacket ACK, for reassembly
	public int cmdMPAck(int packetNum) {
		// Type 0x74 with source 0 and the segment number in the status position; only the low byte
		// of the number fits.
		char SSIBuffer[] = new char[257];
		//Length of Msg
		SSIBuffer[0] = 4;
		//Message Type.
		SSIBuffer[1] = 0x74;
		//Source ID
		SSIBuffer[2] = 0;		
		//Packet number.
		SSIBuffer[3] = (char) packetNum;		
		
		
		int Checksum = 0;
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(( (-Checksum) >> 8) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		return iCommandStatus;
	}
	
	/**
	 * A 7-byte frame with the error code in byte 4; processMultipacketData uses error 1.
	 */
	private int cmdNak (byte error) {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xD1;
		//Source ID
		SSIBuffer[2] = 4;		
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Error
		SSIBuffer[4] = (char) error;
		//Length of Msg
		SSIBuffer[0] = 5;
		
		int Checksum = 0;
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[5] = (char)(( (-Checksum) >> 8) & 0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		return iCommandStatus;
	}

	/**
	 * Wraps a ready-built management payload in a frame of type -128 (the signed byte for 128, the
	 * type processMgmtData handles) and sends it. It can then wait for an ACK or NAK and, after
	 * that, for the management response, up to 5000 ms each.
	 */
	private int mgmtCommand(byte[] data, boolean waitForResults, boolean waitForStatus) 
	{	
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		byte SSIData[] = data;		
		// The frame holds 4 header bytes, the payload and 2 checksum bytes.
		byte SSIBuffer[] = new byte[4 + SSIData.length + 2];
		
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = -128;
		//Source ID
		SSIBuffer[2] = 4;		
		//Status Byte.
		SSIBuffer[3] = 0;		
		
		// Copy all the incoming bytes at offset 4 in the SSIBuffer.
		System.arraycopy(SSIData, 0, SSIBuffer, 4, SSIData.length);
			
		// The length field is a single byte, so 4 + payload length must stay within 255, which
		// limits the payload to 251 bytes.
		SSIBuffer[0] = (byte)(4 + SSIData.length);
	
		//assign checksum
		int Checksum = 0;
		int index = 0;		
		// Bytes are masked with 0xFF because Java bytes are signed; without the mask, 0x80 would
		// count as -128.
		for(index = 0;index < (SSIBuffer[0] & 0xFF);index++)
			Checksum += (SSIBuffer[index] & 0xFF);
		
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Checksum = "+Checksum);
		
		// index equals the length here, so the two checksum bytes fill the last two slots of the
		// array.
		SSIBuffer[index++] = (byte) (((-Checksum) >> 8) & 0xFF);
		SSIBuffer[index++] = (byte) (-Checksum & 0xFF);
				
		try {		
			// If the write fails, both waits are skipped and the call returns SSI_STATUS_TIMEOUT
			// at once.
			if(0<writeData(SSIBuffer)) {
				//Wait status byte here, if required
		  		if(waitForStatus){
		  			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
					synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
		  		}	
		  		if(waitForResults){
		  			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized(WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");					
							WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
		  		}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}
	
	/**
	 * LED frames are length 5 with type 0xE7 here (0xE8 in ledOff) and one LED-code byte. The call
	 * blocks up to 5000 ms for the ACK or NAK.
	 */
	private int ledOn(char nLEDCode) {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xE7;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;
		//LED Code.
		SSIBuffer[4] = nLEDCode;
		//Length of Msg
		SSIBuffer[0] = 5;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[5] = (char)(( (-Checksum) >> 8) & 0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ledOn command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ledOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ledOn Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		return iCommandStatus;
	}
	
	private int ledOff(char nLEDCode) {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xE8;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;
		//LED Code.
		SSIBuffer[4] = nLEDCode;
		//Length of Msg
		SSIBuffer[0] = 5;
		
		int Checksum = 0;
		
		for(int i= 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[5] = (char)(((-Checksum) >> 8) & 0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ledOff command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ledOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ledOff Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		return iCommandStatus;
	}
	
	/**
	 * The same frame layout with type 0xE6 and the beep code as the data byte.
	 */
	private int soundBeeper(char nBeepCode) {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xE6;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;
		//BeepArgument.
		SSIBuffer[4] = nBeepCode;
		//Length of Msg
		SSIBuffer[0] = 5;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[5] = (char)(((-Checksum) >> 8) & 0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}				
		return iCommandStatus;
	}
	
	/**
	 * This method and the five after it send a 6-byte frame of length 4 that differs only in the
	 * type byte, then wait up to 5000 ms for the ACK or NAK.
	 */
	private int scanEnable() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xE9;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(( (-Checksum) >> 8) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
				
		return iCommandStatus;
	}
	
	private int scanDisable() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xEA;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(( (-Checksum) >> 8 ) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		return iCommandStatus;
	}
	
	private int aimOff() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xC4;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(( (-Checksum) >> 8) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
					
		return iCommandStatus;
	}
	
	private int aimOn(){
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xC5;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(( (-Checksum) >> 8 ) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		return iCommandStatus;
	}
	
	private int pullTrigger() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xE4;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(( (-Checksum) >> 8 ) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return iCommandStatus;
	}
	
	private int releaseTrigger() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		char SSIBuffer[] = new char[257];
		
		//Offset.
		SSIBuffer[0] = 0;
		//Message Type.
		SSIBuffer[1] = 0xE5;		
		//Source ID
		SSIBuffer[2] = 4;
		//Status Byte.
		SSIBuffer[3] = 0;		
		//Length of Msg
		SSIBuffer[0] = 4;
		
		int Checksum = 0;
		
		for(int i = 0;i < SSIBuffer[0];i++)
			Checksum += SSIBuffer[i];
		
		SSIBuffer[4] = (char)(((-Checksum) >> 8) & 0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);
		
		try {
			if(0<writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"))){
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");
				synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");					
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		
		return iCommandStatus;
	}
};
