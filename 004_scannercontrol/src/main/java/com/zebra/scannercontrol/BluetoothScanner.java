package com.zebra.scannercontrol;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

class BluetoothScanner extends Scanner {
	private static String TAG;
	private static OutputStream mOutStream;
	private int packetState;
	
	// Bluetooth - Connection direction
	private int connectionDirection;
	private boolean ssiPlusSupport;
	
	public boolean isSsiPlusSupport() {
		return ssiPlusSupport;
	}
	 
	int getConnectionDirection() {
		  return connectionDirection;
	}
	
	void setConnectionDirection(int _connectionDirection) {
		  DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setConnectionDirection to "+_connectionDirection);
		  connectionDirection = _connectionDirection;
	}
	 
	/**************************************************************
	 * SSI command / response synchronisation
	 *************************************************************/
	private static final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
	private static final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	private final int STATUS_WAITING_TIMEOUT = 8000;
	private final int RESPONSE_WAITING_TIMEOUT = 5000;
	/**************************************************************
	 * ADF block markers
	 *************************************************************/
	private static final byte ADF_ASCII = 0x01;
	private static final byte ADF_PAUSE = (byte) 0xC0;
	
	
	/**************************************************************
	 * SSI reply ACK/NACK handling
	 *************************************************************/
	private static int iCommandStatus;
	static final int SSI_STATUS_TIMEOUT = -1;
	static final int SSI_STATUS_SUCCESS = 1;
	static final int SSI_STATUS_FAILED = 0;
	static final int BYTE_MAX = 255;
	static final int IMAGE_PREAMBLE_SIZE = 10;
	static final char IMAGE_TYPE_JPEG = '1';
	static final char IMAGE_TYPE_BMP = '3';
	static final char IMAGE_TYPE_TIFF = '4';
	static final int DECODE_MODE=0;
	static final int IMAGE_MODE=1;
	static final int VIDEO_MODE=2;
	private static ByteArrayOutputStream decodeData;
	private static int decodeDataLength;
	private static ByteArrayOutputStream rawDecodeData;
	private static ByteArrayOutputStream mgmtData;
	private static ByteArrayOutputStream previousDecodeData;
	private static ByteArrayOutputStream imageData;
	
	private int lastPacketNumber;
	private int multiPacketDataTotalLen;
	private int multiPacketDataCurrentLen;
	private int multiPacketPayloadType;
	private int barcodeType = 0;
	private char imageType = IMAGE_TYPE_JPEG;
	
	// SSI - Packet State Machine
	protected void readDataFromScanner(byte[] inData, int bytesRead) {
		int    i;
		char   cData = 0;
		Packet m_ssiPacket = null;
		
			//CHECK FOR SESISON_LOCK_* DATA
			if((bytesRead >= 2) && (isDeltaCommand((char)(inData[1]&0xFF)))){
				processDeltaCommand(inData, bytesRead);
			}else{
				packetState = 0;

				for (i = 0; i < bytesRead; i++) {
					cData = (char) (inData[i] & 0xFF);

					switch (packetState) {
					case 0:
						// Packet Format = Length - 1 , byte; Type - 1 , byte; Source ID - 1
						// , byte; Status - 1 , byte; Payload - 0..255, n bytes; Checksum -
						// 2, bytes
						m_ssiPacket = new Packet();
						m_ssiPacket.setLength(cData);

						if ((m_ssiPacket.getLength() >= 4)
								&& (m_ssiPacket.getLength() <= 255)) {
							m_ssiPacket.setComputedChecksum(65536);
							m_ssiPacket.setComputedChecksum(m_ssiPacket.getComputedChecksum()
									- cData);
							packetState = 1;
						} else if (m_ssiPacket.getLength() >= 2 
								&& bytesRead > i+1
								&& isDeltaCommand((char)(inData[i+1]&0xFF))){
							byte[] tempData = Arrays.copyOfRange(inData, i, i + m_ssiPacket.getLength()+2);
							processDeltaCommand(tempData, tempData.length);
							i+= m_ssiPacket.getLength()+2;
							packetState = 0;
						} else {
							packetState = 7;
							i = i - 1;
						}
						break;
					case 1:
						m_ssiPacket.setType(cData);
						m_ssiPacket.setComputedChecksum(m_ssiPacket.getComputedChecksum()
								- cData);
						packetState = 2;
						break;
					case 2:
						m_ssiPacket.setSource(cData);
						packetState = 3;
						m_ssiPacket.setComputedChecksum(m_ssiPacket.getComputedChecksum()
								- cData);
						break;
					case 3:
						m_ssiPacket.setStatus(cData);
						m_ssiPacket.setComputedChecksum(m_ssiPacket.getComputedChecksum()
								- cData);

						if (m_ssiPacket.getLength() == 4) {
							packetState = 5;
						} else {
							packetState = 4;
						}

						m_ssiPacket.setBytesReceived(4);
						break;
					case 4:
						m_ssiPacket.getData()[m_ssiPacket.getBytesReceived() - 4] = cData;
						m_ssiPacket.setBytesReceived(m_ssiPacket.getBytesReceived() + 1);
						m_ssiPacket.setComputedChecksum(m_ssiPacket.getComputedChecksum()
								- cData);
	
						if (m_ssiPacket.getBytesReceived() == m_ssiPacket.getLength()) {
							packetState = 5;
						}
						break;
					case 5:
						m_ssiPacket.getData()[m_ssiPacket.getBytesReceived() - 4] = 0;
						m_ssiPacket.setChecksum(cData << 8);
						packetState = 6;
						break;
					case 6:
						m_ssiPacket.setChecksum(m_ssiPacket.getChecksum() | (cData));

						if (m_ssiPacket.getChecksum() == m_ssiPacket.getComputedChecksum()) {
							processData(m_ssiPacket);
						}
						
						if (bytesRead > i + 1) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
							packetState = 0;
						}
						
						break;
					case 7:
						//discard
						bytesRead = 0;
						break;
					default:
						break;
					}
				} 
			}
		}

	/**
	 * This method will cater Codes from SESISON_LOCK_* 
	 * and generate the response as expected
	 */
	private void processDeltaCommand(byte[] inData, int bytesRead) {
		
		Packet ssiPacket = new Packet();
		char source = (char)(inData[1]&0xFF);
		
		switch (source) {

		case (char) 0x70:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_REQ");
			processSessionReq(ssiPacket);
			break;

		case (char) 0x72:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_END");
			processLockEnd(ssiPacket);
			break;
			
		case (char) 0x93:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SSI_PARAM_BARCODE");
			processParamBarcode(ssiPacket);
			break;

		}

	}

	private void processParamBarcode(Packet ssiPacket) {
		
		ackParamBarcode();
		
	}

	private boolean isDeltaCommand(char source)
	{
		switch (source) {
		case (char) 0x70:
		case (char) 0x72:
		case (char) 0x93:
			return true;

		default:

			return false;
		}
		
	}


	private void processData(Packet ssiPacket) {
	
		switch (ssiPacket.getType()) {
		case (char) 0xF3:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData DECODE_DATA");
			processDecodeData(ssiPacket);
			break;
		case (char) 0xD0: // SSIOPCODE_CMD_ACK
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_ACK");
			processAck();
			break;
		case (char) 0xD1: // SSIOPCODE_CMD_NAK
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_NAK");
			processNack();
			break;
		case (char) 0x80:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MGMT_COMMAND");
			processMgmtData(ssiPacket);
			break;

		case (char) 's':
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MULTIPACKET");
			processMultipacketData(ssiPacket);
			break;
		case (char) 0x91:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_SCANNER_INIT");
			processAck();
			break;
		case (char) 0xF7:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData IMAGER_MODE");
			processImagerMode(ssiPacket);
			break;
		}
	}
	
	private void processImagerMode(Packet ssiPacket) {
		
		int iImagerMode = ssiPacket.getData()[0];
		
		switch(iImagerMode)
		{
		default:
			cmdAck();
		}
		
	}

	private void processLockEnd(Packet ssiPacket) {

		cmdAck();
		
	}

	private void processSessionReq(Packet ssiPacket) {
	
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0;
		SSIBuffer[1] = 0x71;
		SSIBuffer[2] = 0;
		SSIBuffer[0] = 3;
		int Checksum = 0;
		for (int i=0; i<SSIBuffer[0]; i++)
		{
			Checksum += SSIBuffer[i];
		}
		SSIBuffer[3] = (char)((-Checksum >> 8)&0xFF);
		SSIBuffer[4] = (char)(-Checksum & 0xFF);

		try {
			writeData(String.valueOf(SSIBuffer, 0, 5).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles SSI multipacket data (decode data or image data).
	 * Each packet is acknowledged; when all data is received the
	 * barcode or image event is raised.
	 */
	private void processMultipacketData(Packet ssiPacket) {
		int currentPacketNumber;
		int data_size;
		currentPacketNumber = ssiPacket.getData()[0];

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: Packet Number =  "+currentPacketNumber+" last packet number = "+lastPacketNumber);
		if (lastPacketNumber >= BYTE_MAX) {
			currentPacketNumber = lastPacketNumber + 1;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = "+currentPacketNumber);
		}

		if (currentPacketNumber == 0) {
			if (lastPacketNumber != -1) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");
				clearDecodeDataBuffers();
			}
			lastPacketNumber = 0;
			multiPacketPayloadType = ssiPacket.getData()[1];
			multiPacketDataTotalLen = 0;
			multiPacketDataCurrentLen = 0;
			multiPacketDataTotalLen = (int) (ssiPacket.getData()[2] << 24);
			multiPacketDataTotalLen |= (int) (ssiPacket.getData()[3] << 16);
			multiPacketDataTotalLen |= (int) (ssiPacket.getData()[4] << 8);
			multiPacketDataTotalLen |= (int) (ssiPacket.getData()[5]);

			if((243 == multiPacketPayloadType)
					&& (isSsiPlusSupport())){
				data_size = ssiPacket.getLength() - 4 - 1 - 1 - 4 - 3;
			}else{
				data_size = ssiPacket.getLength() - 4 - 1 - 1 - 4;
			}
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: First Packet Payload Type =  "+String.format("%02x", multiPacketPayloadType) + " Size =  "+multiPacketDataTotalLen);
		} else if (currentPacketNumber == lastPacketNumber + 1) {
			data_size = ssiPacket.getLength() - 4 - 1;
			lastPacketNumber = currentPacketNumber;
		} else {
			cmdNak((byte)1);
			return;
		}

		if (data_size < 0) {
			cmdNak((byte)1);
			return;
		}

		if (243 == multiPacketPayloadType) { // decode data
			try {

				if (currentPacketNumber == 0) {
					if (data_size < 1) {
						cmdNak((byte)1);
						return;
					}
					barcodeType = ssiPacket.getData()[6];
					data_size--; // discard barcode type
				}


				/***********************
				 * SSI+ related
				 */
				if(isSsiPlusSupport()){

					rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(ssiPacket, data_size, currentPacketNumber));

				}else{
					rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(ssiPacket, data_size, currentPacketNumber));//non-SSI+
				}
				/**********************/
			
				/***********************
				 * SSI+ related
				 */
				if(isSsiPlusSupport()&&currentPacketNumber == 0){ 
					multiPacketDataCurrentLen += data_size+3;//plus 2 bytes frame size & 1 byte status
					decodeDataLength = getInt(ssiPacket.getData()[8], ssiPacket.getData()[9]);//get the actual scanned data size

				}else{
					multiPacketDataCurrentLen += data_size;//non-SSI+
				}
				/*********************/

				cmdMPAck(lastPacketNumber);

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = "+multiPacketDataCurrentLen+" Current Packet Data Length =  "+ data_size + " Total Length = "+ multiPacketDataTotalLen);

				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
					cmdHostResult((byte)1, false, false);

					byte[] decodeDataForBarcodeEvent;

					//get start decoded data bytes (SSI+)
					decodeDataForBarcodeEvent = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(),getOperationMode());

					
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(decodeDataForBarcodeEvent)+" Type = "+barcodeType);
											
					barcodeEvent(decodeDataForBarcodeEvent, barcodeType);

					clearDecodeDataBuffers();
					lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (177 == multiPacketPayloadType) { // IMAGE Data
			try {
				if (0 == currentPacketNumber && data_size < IMAGE_PREAMBLE_SIZE) {
					cmdNak((byte)1);
					return;
				}
				multiPacketDataCurrentLen += data_size;
				if (0 == currentPacketNumber) {
					data_size -= IMAGE_PREAMBLE_SIZE;
					imageType = ImagePreamble.getImageType(ssiPacket);
				}

				imageData.write(SSIMultipacketImageDataPlus.getImageData(ssiPacket, data_size, currentPacketNumber));				

				cmdMPAck(lastPacketNumber);

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = "+multiPacketDataCurrentLen+" Current Packet Data Length =  "+ data_size + " Total Length = "+ multiPacketDataTotalLen);

				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
					cmdHostResult((byte)1, false, false);
					byte[] image_data = imageData.toByteArray();
					imageEvent(image_data);
					imageData.reset();
					lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}//image
	}



	private int getInt(char b3, char b4) {

		int result = 0;
		result = (int)(b3) << (8);
		result |= (int)(b4);
		return result;
	}
	private static int getInt(byte b3, byte b4) {

		int result = 0;
		result = (b3 & 0xFF)<<(8);
		result |= (b4 & 0xFF);//byte-integer sign problem
		return result;
	}

	private String getFileName(char type) {
		String fileName;
		fileName = "ASSDK_IMG_";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		Date resultdate = new Date();
		fileName += sdf.format(resultdate);
		switch (type) {
		case IMAGE_TYPE_JPEG:
			fileName += "_.jpg";
			break;
		case IMAGE_TYPE_BMP:
			fileName += "_.bmp";
			break;
		case IMAGE_TYPE_TIFF:
			fileName += "_.tif";
			break;
		}

		return fileName;
	}
	
	private void processMgmtData(Packet ssiPacket) {
		synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
			try {
				byte []_mgmtData = new byte[ssiPacket.getLength() - 4];
				char[] receivedData = ssiPacket.getData();
				for (int i = 0; i < _mgmtData.length; i++) {
					_mgmtData[i] = (byte) receivedData[i];
				}

				mgmtData.write(_mgmtData);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.GetLogHexString(_mgmtData));
			} catch (IOException e) {
				e.printStackTrace();
			}

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_SSI_MGMT_RSP.notify();
		}
	}
	
	private void processDecodeData(Packet ssiPacket) {
		boolean bIgnoreBarcode = false;
		// status bit 1: continuation
		if ((ssiPacket.getStatus() & 2) > 0) {
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				
				if(isSsiPlusSupport())
				{
					byte[] decodeDataRaw = SSIDecodeDataPlus.getRawDecodeData(ssiPacket);
					if(decodeDataRaw!=null)
						rawDecodeData.write(decodeDataRaw);
				}else{
					rawDecodeData.write(SSIDecodeData.getDecodeData(ssiPacket));
				}


			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. "+e.getMessage());
				e.printStackTrace();
			}
		}else {//FINAL packet
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				
				if(isSsiPlusSupport()){
					byte[] decodeDataRaw = SSIDecodeDataPlus.getRawDecodeData(ssiPacket);					
					if(decodeDataRaw!=null)
						rawDecodeData.write(decodeDataRaw);
				}else{				
					rawDecodeData.write(SSIDecodeData.getDecodeData(ssiPacket));
				}			
			
			}catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. "+e.getMessage());
				e.printStackTrace();
			}


			// status bit 0: retransmission
			if ((ssiPacket.getStatus() & 1) > 0) {

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
				
				if(previousDecodeData == rawDecodeData)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					bIgnoreBarcode = true;
				}

			}
			

			if(!bIgnoreBarcode)
			{
				byte[] decodeDataForBarcodeEvent;
				
				//get start decoded data bytes (SSI+)
				decodeDataForBarcodeEvent = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(),getOperationMode());
				
				int barcodeType = SSIDecodeData.getDecodeDataType(ssiPacket);				

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(decodeDataForBarcodeEvent)+" Type = "+barcodeType);
				
				barcodeEvent(decodeDataForBarcodeEvent, barcodeType);
			}
			
			previousDecodeData = rawDecodeData;
			clearDecodeDataBuffers();
			
			//Host result only for SSI+ scanners
			if(isSsiPlusSupport())
				cmdHostResult((byte)1, false, false);
		}
		
		//ACK only for non-SSI+ scanners
		if(!isSsiPlusSupport())
			cmdAck();

	}

	
	private void clearDecodeDataBuffers() {
		decodeData.reset();
		rawDecodeData.reset();
		decodeDataLength = 0;
	}



	private void processNack() {
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
			iCommandStatus = SSI_STATUS_FAILED;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}

	private void processAck() {
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
			
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
			}
	}

	/**
	 * Write SSI Packet to the output stream
	 * 
	 * @param ssiCommand SSI packet bytes
	 * @return 1 on success, 0 on failure
	 */
	protected int writeData(byte[] ssiCommand) {
		try {
			Log.i(TAG, ssiCommand.length + " SSI bytes sent: "
					+ DebugConfig.GetLogHexString(ssiCommand));
			mOutStream.write(ssiCommand);
		} catch (IOException e) {
			Log.e(TAG, "Exception during write", e);
			return 0;
		}
		return 1;
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * Public Constructor
	 */
	public BluetoothScanner(Context _context) {

		super(_context);
		TAG = this.getClass().getSimpleName();
		initDecodeDataBuffers();//for non-SSI+
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();

		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;

	}

	/**
	 * Initialize Decode Data related Buffers
	 */
	private void initDecodeDataBuffers() {
		
		decodeData = new ByteArrayOutputStream();//for non-SSI+
		rawDecodeData = new ByteArrayOutputStream();
		
	}


	public BluetoothScanner initAsBTDevice(final String deviceHWSerialNumber, final String deviceName, final String deviceModel,
	      final SDKHandler _sdkHandler) {
	    
		super.setScannerName(deviceName);
		super.setScannerHWSerialNumber(deviceHWSerialNumber);
		setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
		setTunnelAddress("1");

		setSdkHandler(_sdkHandler);
		return this;
	}

	private int setAction(byte actionID)
	{
		byte[] payLoad = new byte[9];
		payLoad[0] = 0;
		payLoad[1] = 0x09;
		payLoad[2] = 0x05;
		payLoad[3] = 0;
		payLoad[4] = 0x17;
		payLoad[5] = 0x70;
		payLoad[6] = 0x58;
		payLoad[7] = actionID;
		payLoad[8] = 0;
		
		
		
		return mgmtCommand(payLoad, true, false);
	}

	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket _cmdPacket, ResponsePacket _responsePacket) {
		RSMAttribute param;
		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		
		switch(_cmdPacket.getOpcode())
		{

		case 100:
			byte[] payload = _cmdPacket.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload "+ DebugConfig.GetLogHexString(payload));			
			if(1 == mgmtCommand(_cmdPacket.getManagementPayload(),_cmdPacket.isWaitForResponse(), false,_cmdPacket.getResponseWaitingTimeout()))
			{
				
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_responsePacket.addResponse(mgmtData.toByteArray());
				
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response "+  DebugConfig.GetLogHexString(_responsePacket.getResponseBuffer()));
				
				mgmtData.reset();
				_responsePacket.setOpcode((short)100);
			}
			break;

		case 2014:
			if(1 == scanEnable())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
			
		case 2013:
			if(1 == scanDisable())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
			
		case 6000:
			param = (RSMAttribute) _cmdPacket.getParams().get(0);
			int action_code = Integer.parseInt((String) param.getAttributeValue());
			if(action_code>=42 && action_code <= 48)
			{
				switch(action_code)
				{
					case 42:
						if(1 == ledOff((char)0x01))
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						break;
					
					case 43:
						if(1 == ledOn((char)0x01))
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						break;
					
					case 45:
						if(1 == ledOn((char)0x04))
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
							break;
					
					case 46:
						if(1 == ledOff((char)0x04))
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
							break;
											
					case 47:
						if(1 == ledOn((char)0x02))
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
							break;
					
					case 48:
						if(1 == ledOff((char)0x02))
							status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
							break;
				}
			}
			else if(action_code >= 0 && action_code <= 26)
			{
				if(1 == soundBeeper((char)action_code))
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			else
			{
				if(1 == setAction((byte)action_code))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					mgmtData.reset();
				}
			}
			break;
		
		case 2011:
			if(1 == pullTrigger())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
		
		case 2012:
			if(1 == releaseTrigger())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
		
		case 3000:
			if(1 == captureImage())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
		
		case 2003:
			if(1 == aimOn())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
		
		case 2002:
			if(1 == aimOff())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
		
		case 4:
			if(1 == mgmtCommand(_cmdPacket.getManagementPayload(),true, false))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				_responsePacket.setOpcode((short)4);
			}
			break;
			
		case 2:
			byte[] payload_attr_get = _cmdPacket.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload "+ DebugConfig.GetLogHexString(payload_attr_get));
			if(1 == mgmtCommand(_cmdPacket.getManagementPayload(),true, false))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				_responsePacket.setOpcode((short)2);
			}
			break;
			
		case 3500:
			if(1 == captureBarcode())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;

		case 5:
		case 6:
			if(1 == mgmtCommand(_cmdPacket.getManagementPayload(), true, false))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				_responsePacket.setOpcode(_cmdPacket.getOpcode());
			}
			break;


		case 1:
				if(1 == mgmtCommand(_cmdPacket.getManagementPayload(), true, false))
				{
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					_responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					_responsePacket.setOpcode((short)1);
				}
			break;

		case 32:
			if(1 == mgmtCommand(_cmdPacket.getManagementPayload(), true, false))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				_responsePacket.setOpcode((short)32);
			}
			break;

		case 101:
			if(1 == mgmtCommand(_cmdPacket.getManagementPayload(), true, false))
			{
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_responsePacket.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				_responsePacket.setOpcode((short)101);
			}
			break;
			
		case 2020:
			if(1 == vibrationFeedback())
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			break;
		
		

		}
		
		return status;
		
	}

	@Override
    boolean isSsiPlusSupported() {
        return isSsiPlusSupport();
    }

	private int vibrationFeedback() {

		iCommandStatus = -1;

		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0;
		SSIBuffer[1] = (char)0xCA;//Vibration Setting Opcode
		SSIBuffer[2] = (char)0x04;//Host address
		SSIBuffer[3] = 0x00;

		SSIBuffer[4] = 0;

		SSIBuffer[0] = 5;
		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[6] = (char) (-Checksum & 0xFF);
		try {
			if (0 < writeData(String
					.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")))
				iCommandStatus = 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Sends the host result to the scanner, with optional beep and LED flags.
	 */
	private int cmdHostResult(byte host_status, boolean host_beep, boolean host_led) {

		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 6;

		SSIBuffer[1] = (char)0x96;
		SSIBuffer[2] = (char)0x04;   
		SSIBuffer[3] = 0; 
		
		SSIBuffer[4] = (char) host_status;

		SSIBuffer[5] = 0;

		if(host_beep)
			SSIBuffer[5] |= 0x02;
		
		if(host_led)
			SSIBuffer[5] |= 0x04;
			
		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[6] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[7] = (char) (-Checksum & 0xFF);

		try {
			if (0 < writeData(String
					.valueOf(SSIBuffer, 0, 8).getBytes("ISO-8859-1")))
				iCommandStatus = 1;

			


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Sends CMD_ACK to the scanner
	 */
	private void cmdAck() {
		char[] SSIBuffer = new char[257];
		
		SSIBuffer[0] = 0;
		SSIBuffer[1] = 0xD0;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;

		SSIBuffer[0] = 4;
		int Checksum = 0;
		for (int i=0; i<SSIBuffer[0] ; i++) {
			Checksum += SSIBuffer[i];
		}
			SSIBuffer[4] = (char)((-Checksum >> 8)&0xFF);
			SSIBuffer[5] = (char)(-Checksum & 0xFF);
			
			try {
				writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}

	
	/**
	 * This is the ACK for a multipacket data packet (packet number modulo 256)
	 */
	public int  cmdMPAck(int packetNumber) {

		char[] SSIBuffer = new char[257];
		
		SSIBuffer[0] = 4;
		SSIBuffer[1] = (char) 't';
		SSIBuffer[2] = 0; 
		if (packetNumber > 255) {
			packetNumber %= 256; // rollover condition..
		}
		SSIBuffer[3] = (char) packetNumber;

		int Checksum = 0;
		for (int i=0; i<SSIBuffer[0] ; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char)((-Checksum >> 8)&0xFF);
		SSIBuffer[5] = (char)(-Checksum & 0xFF);

		try {
			if(0 < writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")))
			iCommandStatus = 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	
	private int cmdNak(byte reason)
	{
		iCommandStatus = -1;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0;
		SSIBuffer[1] = (char)0xd1;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;		
		SSIBuffer[4] = (char)reason;
		SSIBuffer[0] = 5;

		int Checksum = 0;
		for (int i=0; i<SSIBuffer[0]; i++)
		{
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char)((-Checksum >> 8)&0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")))
				iCommandStatus = 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}
	
	/**
	 * Sends SSSI Management Command
	 * waitForResults means the response packet is present for this command and the same is expected to be received
	 * waitForAck means the acknowledgement packet is present for this command and the same is expected to be received
	 */
	private int mgmtCommand(byte[] params, boolean waitForResults, boolean waitForAck) {
		
		iCommandStatus = -1;
		int len=0;
		len = (int)(4+params.length);
		byte[] SSIBuffer = new byte[len+2];
		
		SSIBuffer[0] = (byte)len;
		SSIBuffer[1] = (byte)0x80;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
				
		System.arraycopy(params, 0, SSIBuffer, 4, params.length);
		
		int Checksum = 0;
		for (int i=0; i<len; i++)
			Checksum = Checksum + (SSIBuffer[i]&0xff);
		SSIBuffer[len]= (byte)((-Checksum >> 8)&0xFF);
		SSIBuffer[len+1] = (byte)(-Checksum & 0xFF);
		
		try {
			if(0 < writeData(SSIBuffer))
			{
				if(waitForAck)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");

							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(waitForResults)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");

							WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
				}
				else
				{
					//No response to wait for. set iCommandStatus = SSI_STATUS_SUCCESS
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}//write data success
		} //try end
		catch (Exception e) {
			e.printStackTrace();
		}
		
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning "+iCommandStatus);

		return iCommandStatus;
	}

	
	/**
	 * Sends SSSI Management Command
	 * waitForResults means the response packet is present for this command and the same is expected to be received
	 * waitForAck means the acknowledgement packet is present for this command and the same is expected to be received
	 */
	private int mgmtCommand(byte[] params, boolean waitForResults, boolean waitForAck, int responseTimeout) {
		
		iCommandStatus = -1;
		int len=0;
		len = (int)(4+params.length);
		byte[] SSIBuffer = new byte[len+2];
		
		SSIBuffer[0] = (byte)len;
		SSIBuffer[1] = (byte)0x80;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
				
		System.arraycopy(params, 0, SSIBuffer, 4, params.length);
		
		int Checksum = 0;
		for (int i=0; i<len; i++)
			Checksum = Checksum + (SSIBuffer[i]&0xff);
		SSIBuffer[len]= (byte)((-Checksum >> 8)&0xFF);
		SSIBuffer[len+1] = (byte)(-Checksum & 0xFF);
		
		try {
			if(0 < writeData(SSIBuffer))
			{
				if(waitForAck)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(waitForResults)
				{
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait "+responseTimeout+" or until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(responseTimeout);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
				}
				else
				{
					//No response to wait for. set iCommandStatus = SSI_STATUS_SUCCESS
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}//write data success
		} //try end
		catch (Exception e) {
			e.printStackTrace();
		}
		
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning "+iCommandStatus);

		return iCommandStatus;
	}


	/**
	 * Command For LED ON - CODE: 0xE7
	 */
	private int ledOn(char code)
	{
		iCommandStatus = -1;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0;
		SSIBuffer[1] = (char)0xE7;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = code; //action to be performed
		SSIBuffer[0] = 5; //packet length

		int Checksum = 0;
		for (int i=0; i<SSIBuffer[0]; i++)
		{
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char)((-Checksum >> 8)&0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")))
				iCommandStatus = 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}	

	/**
	 * Command For LED OFF - CODE: 0xE8
	 */
	private int ledOff(char code) {
		
		iCommandStatus = -1;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0;
		SSIBuffer[1] = (char)0xE8;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = code; //action to be performed
		SSIBuffer[0] = 5; //packet length

		int Checksum = 0;
		for (int i=0; i<SSIBuffer[0]; i++)
		{
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char)((-Checksum >> 8)&0xFF);
		SSIBuffer[6] = (char)(-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")))
				iCommandStatus = 1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}
	
	private int ackParamBarcode() {
		
		
		iCommandStatus = -1;		

		/* SSI Packet Code */
		char pktLen = 0x04;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xE6;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		SSIBuffer[4] = 0x01;

		SSIBuffer[0] = (char) (pktLen + 1);

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[6] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,7).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
				iCommandStatus = 1;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
		
	}

	/**
	 * Beep command - CODE: 0xE6
	 */
	private int soundBeeper(char cmdCode) {

		
		iCommandStatus = -1;		

		/* SSI Packet Code */
		char pktLen = 0x04;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xE6;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		SSIBuffer[4] = cmdCode;

		SSIBuffer[0] = (char) (pktLen + 1);

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[6] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,7).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
				iCommandStatus = 1;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}

	private int scanEnable() {
		
		iCommandStatus = -1;
		char pktLen = 0x04;
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00; 
		SSIBuffer[1] = (char)0xE9; 
		SSIBuffer[2] = 0x04;       
		SSIBuffer[3] = 0x08;

		SSIBuffer[0] = pktLen;

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);

		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	private int scanDisable() {
		
		iCommandStatus = -1;		
		char pktLen = 0x04;

		/* SSI Packet Code */
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00; 
		SSIBuffer[1] = (char)0xEA;
		SSIBuffer[2] = 0x04; 
		SSIBuffer[3] = 0x08;

		SSIBuffer[0] = pktLen;

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);

		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	
	/**
	 * Aim off command - CODE: 0xC4
	 */
	private int aimOff() {
		
		iCommandStatus = -1;		
		char pktLen = 0x04;

		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xC4;
		SSIBuffer[2] = 0x04;

		SSIBuffer[3] = 0x00;

		SSIBuffer[0] = pktLen;
		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	private int aimOn() {
		
		iCommandStatus = -1;		
		char pktLen = 0x04;

		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xC5;
		SSIBuffer[2] = 0x04;

		SSIBuffer[3] = 0x00;

		SSIBuffer[0] = pktLen;
		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Switches the imager to image mode (IMAGER_MODE 0x01)
	 * 
	 * @return 1 if the command was written, -1 otherwise
	 */
	private int captureImage() {
		iCommandStatus = -1;
		
		char pktLen = 0x04;

		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xF7;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		SSIBuffer[4] = 0x01;

		SSIBuffer[0] = (char) (pktLen + 1);

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[6] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,7).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful");				
				iCommandStatus = 1;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}

	/**
	 * Switches the imager back to decode mode (IMAGER_MODE 0x00)
	 * 
	 * @return command status after waiting for ACK/NAK
	 */
	private int captureBarcode()  {
	
		iCommandStatus = -1;
		char pktLen = 0x04;

		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0xF7;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		SSIBuffer[4] = 0x00;

		SSIBuffer[0] = (char) (pktLen + 1);

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[6] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,7).getBytes("ISO-8859-1")))		
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	private int pullTrigger(){
	
		iCommandStatus = -1;

		/* SSI Packet Code */
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00; 
		SSIBuffer[1] = 0xE4;  
		SSIBuffer[2] = 0x04;        
		SSIBuffer[3] = 0x00;

		SSIBuffer[0] = 0x04;

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}

	private int releaseTrigger(){
			
		iCommandStatus = -1;

		/* SSI Packet Code */
		char[] SSIBuffer = new char[257];
		SSIBuffer[0] = 0x00; 
		SSIBuffer[1] = 0xE5;  
		SSIBuffer[2] = 0x04;        
		SSIBuffer[3] = 0x00;

		SSIBuffer[0] = 0x04;

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xFF);
		SSIBuffer[5] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,6).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}

	
	public void setOutStream(OutputStream _tmpOut) {
		mOutStream = _tmpOut;
	}

	public void setBTSupervisionTimeout() {
		ArrayList<RSMAttribute> RsmAttrList = new ArrayList<RSMAttribute>();
		// attribute 0x06A2, type 'W', value 8000
				RSMAttribute RsmAttr = new RSMAttribute(0x06A2,(char)'W',8000,(byte)0x00);
				RsmAttrList.add(RsmAttr);

		 
		CommandPacket RsmAttrSetCmd = new CommandPacket(
				(short) 5, RsmAttrList);
		setStoreAttributes(RsmAttrSetCmd);
	}

	public int sendHostInit() {

		iCommandStatus = -1;
		char pktLen = 0x08;
		char[] SSIBuffer = new char[257];

		/* SSI Packet Code */
		SSIBuffer[0] = 0x00;
		SSIBuffer[1] = (char)0x90;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		SSIBuffer[4] = 0x00;
		SSIBuffer[5] = 0x02;
		SSIBuffer[6] = 0x00;
		SSIBuffer[7] = 0x05;

		SSIBuffer[0] = pktLen;

		int Checksum = 0;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum = Checksum + SSIBuffer[i];
		}

		SSIBuffer[8] = (char) ((-Checksum >> 8) & 0xFF);

		SSIBuffer[9] = (char) (-Checksum & 0xFF);
		
		try {
			if(0 < writeData(String.valueOf(SSIBuffer,0,10).getBytes("ISO-8859-1")))
			{
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");

						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit Waiting completed");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return iCommandStatus;
	}
	public void setSsiPlusSupport(boolean _ssiPlusSupport) {
		ssiPlusSupport = _ssiPlusSupport;
	}
    
    private static class SSIDecodeData{
		
    	@SuppressWarnings("all")
    	public static byte[] getDecodeData(Packet ssiPacket){
    	
    	byte []decodeData;
    	decodeData = new byte[Math.max(ssiPacket.getLength() - 4 - 1, 0)];		

    	char[] receivedData = ssiPacket.getData();
    	

    	for (int i = 1; i <= decodeData.length; i++) {			
    		decodeData[i-1] = (byte) receivedData[i];			
		}
    	    	    	
    	return decodeData;
    	
    }
    
    /**
    * Used in Data Packets where the decode data type present
    * @param ssiPacket decode data packet
    * @return barcode type (first payload byte)
    */
   public static int getDecodeDataType(Packet ssiPacket){
   	
   	int tempData = (int) ssiPacket.getData()[0];
   	
   	return tempData;
   	
   }
    
	}
	
	public static class SSIDecodeDataPlus{

    	/**
    	 * Returns the raw SSI+ decode data of the packet, without the
    	 * leading barcode type byte, or null for packets of 8 bytes or less.
    	 */
   	@SuppressWarnings("all")
		public static byte[] getRawDecodeData(Packet ssiPacket){ 
    		 
    		 if(ssiPacket.getLength() > 8){
    			 
    			byte []decodeData;
    			int padding = 1;
    			
    			decodeData = new byte[ssiPacket.getLength() - 4 - 1];
    			char[] receivedData = ssiPacket.getData();
    			
    			
    			for (int i = 0; i < decodeData.length; i++) {
    				decodeData[i] = (byte) receivedData[i + padding];
    			}
    			return decodeData;
    			 
    		 }
    		 
    		 return null;
    		 
    	}
    	
    	
    	/**
    	 * Extracts the ASCII data from raw ADF data
    	 * 
    	 * <<* starts>>
    	 * ADF:ASCII (marker, 2 bytes length, n bytes data) :: data is kept
    	 * ADF:PAUSE (marker, 1 byte)                         :: skipped
    	 * other     (marker, 2 bytes length, n bytes data) :: skipped
    	 * >... Repeats
    	 * <<* stops  >>
    	 */
    	public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData){ 
    		
    		ByteArrayOutputStream extractedASCII = new ByteArrayOutputStream();
    		
    		
    		try {
    			
    			byte [] tempData;
    			
    			tempData = rawData.toByteArray();			
    			
    			int i = 0;
    			
    			while(i<tempData.length){
    				
    				
    				switch(tempData[i]){
    				
    				case ADF_PAUSE:
    					i++;	// Marker
    					i++;	// Length
    					continue;
    					
    				case ADF_ASCII:
    					
    					//ADF Length
    					int adfSize = BluetoothScanner.getInt(tempData[i + 1], tempData[i + 2]);
    					
    					// Skip Headers
    					i = i + 1 + 2;
    					
    					//Data
    					extractedASCII.write(Arrays.copyOfRange(tempData, i, i + adfSize));
    					
    					//Set i to next ADF Marker
    					i = i + adfSize;

    					continue;
    					
    				default:
    					
    					//ADF Length
    					int adfSize2 = BluetoothScanner.getInt(tempData[i + 1], tempData[i + 2]);    					
    					
    					//Set i to next ADF Marker
    					i = i + 1 + 2 + adfSize2;
    					continue;
    				
    				}
    				
    			}
    			
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		
    		
    		return extractedASCII;
    	}

    }
    
    private static class SSIMultipacketDecodeDataPlus {
    	@SuppressWarnings("all")
    	public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
    		byte []decodeData = new byte[data_size];
    		
    		char[] receivedData = ssiPacket.getData();
    		for (int i = 0; i < data_size; i++) {
    			if (packetNumber == 0) {
    				decodeData[i] = (byte) receivedData[i + 6 + 4]; //Skip multi-packet headers and SSI+ headers
    			} else {
    				decodeData[i] = (byte) receivedData[i + 1];
    			}
    		}
    		return decodeData;
    	}
    	
    	/**
    	 * This will return RAW Decoded Data as it is i.e. Headers, Packet Size and Data + tail data
    	 * 
    	 * @param ssiPacket multipacket data packet
    	 * @param data_size payload size
    	 * @param packetNumber multipacket sequence number
    	 * @return raw decode data
    	 */
    	
    	@SuppressWarnings("all")
    	public static byte[] getRawDecodeData(Packet ssiPacket, int data_size, int packetNumber) {

			if (packetNumber == 0) 
				data_size += 3; //plus 2 bytes frame size & 1 byte status
    		
			byte []decodeData = new byte[data_size];
    		
    		char[] receivedData = ssiPacket.getData();
    		for (int i = 0; i < data_size; i++) {
    			if (packetNumber == 0) {
    				
    				decodeData[i] = (byte) receivedData[i + 6 + 1];//Skip multi-packet headers
    			
    			} else {
    				
    				decodeData[i] = (byte) receivedData[i + 1];//Skip multi-packet headers
    			
    			}
    		}
    		
    		return decodeData;
    	}
    	    	    	
	}
    
    private static class SSIMultipacketDecodeData {
    	@SuppressWarnings("all")
    	public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
    		byte []decodeData = new byte[data_size];
    		
    		char[] receivedData = ssiPacket.getData();
    		for (int i = 0; i < data_size; i++) {
    			if (packetNumber == 0) {
    				decodeData[i] = (byte) receivedData[i + 6]; //Skip multi-packet headers
    			} else {
    				decodeData[i] = (byte) receivedData[i + 1];
    			}
    		}
    		return decodeData;
    	}
    	    	
	}
    
	private static class SSIMultipacketImageDataPlus {
		@SuppressWarnings("all")
		public static byte[] getImageData(Packet ssiPacket, int data_size, int packetNumber) {
			byte []imageData_ = new byte[data_size];	
			char[] receivedData = ssiPacket.getData();

			for (int i = 0; i < data_size; i++) {			
				if (packetNumber == 0) {					
					imageData_[i] = (byte) receivedData[i + 6 + IMAGE_PREAMBLE_SIZE];
				} else {					
					imageData_[i] = (byte) receivedData[i + 1];
				}
			}

			return imageData_;
		}
	}
    
    private static class ImagePreamble {
    	
    	public static char getImageType(Packet ssiPacket) {    		
		    int position = IMAGE_PREAMBLE_SIZE + 4;
		    char imageType = ssiPacket.getData()[position];
		    return imageType;
    	}
	}
}
