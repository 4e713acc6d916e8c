/*
 * Constants for the SSI protocol and its tunnelled management commands: packet size limits,
 * opcodes for each direction, management sub-opcodes, the events and states of a packet state
 * machine, timeouts in milliseconds, multi-packet status bits, NAK codes and attribute datatype
 * codes. The class has no state and no methods. Its int fields are compile-time constants, so Java
 * copies their values into every class that uses them. Changing one therefore means recompiling
 * those classes, not only this one.
 */
package com.zebra.scannercontrol;

class ProtocolDefs {
	// Model names (case-insensitive parts of a friendly name) that the classic name filter lets through
	public static final String[] SUPPORTED_SCANNERS = { "PL3300", "CS4070" };
	/**
	 * The two sizes below are derived from this bound, so changing it shifts MAX_SSI_PACKET and
	 * SSI_PAYLOAD_MAX_LEN as well.
	 */
	public static final int SSI_MAX_PACKET_LENGTH        = 257;
	public static final int SSI_HEADER_LEN               = 4;
	public static final int SSI_CHECKSUM_LEN      	     = 2;
	public static final int SSI_LENGTH_LEN               = 2;
	
	/**
	 * 257 minus the 4-byte header gives 253.
	 */
	public static final int MAX_SSI_PACKET               = (SSI_MAX_PACKET_LENGTH - SSI_HEADER_LEN);
	/**
	 * 253 minus the 2-byte length field gives 251.
	 */
	public static final int SSI_PAYLOAD_MAX_LEN          = (MAX_SSI_PACKET - SSI_LENGTH_LEN);

	public static final int FLUSH_MACRO_PDF              = 0x10; 
	public static final int ABORT_MACRO_PDF              = 0x11;
		
	/* Host to Scanner opcodes */
	public static final int REQUEST_REVISION             = 0xa3;
	public static final int AIM_OFF                      = 0xc4;
	public static final int AIM_ON                       = 0xc5;
	public static final int PARAM_SEND                   = 0xc6;
	public static final int PARAM_REQUEST                = 0xc7;
	public static final int PARAM_DEFAULTS               = 0xc8;
	public static final int VIBRATION_FEEDBACK           = 0xca;
	public static final int CMD_ACK                      = 0xd0;
	public static final int CMD_NAK                      = 0xd1;
	public static final int FLUSH_QUEUE                  = 0xd2;
	public static final int CAPABILITIES_REQUEST         = 0xd3;
	public static final int BATCH_REQUEST                = 0xd5;
	public static final int BATCH_DATA                   = 0xd6;
	public static final int START_SESSION                = 0xe4;
	public static final int STOP_SESSION                 = 0xe5;
	public static final int BEEP                         = 0xe6;
	public static final int LED_ON                       = 0xe7;
	public static final int LED_OFF                      = 0xe8;
	public static final int SCAN_ENABLE                  = 0xe9;
	public static final int SCAN_DISABLE                 = 0xea;
	public static final int SLEEP                        = 0xeb;
	public static final int IMAGER_MODE                  = 0xf7;
	/**
	 * Defined as IMAGER_MODE, 0xf7, which is the highest of the host-to-scanner opcodes listed
	 * above it, so it follows that value if IMAGER_MODE changes.
	 */
	public static final int LAST_OPCODE                  = IMAGER_MODE;
	
	public static final int CUSTOM_DEFAULTS              = 0x12;
	public static final int USER_DIGITIZER_TABLE         = 0x54;
	/**
	 * ENTER_FLASH, 0xee, lies below LAST_OPCODE, while the two values above it lie below
	 * REQUEST_REVISION's 0xa3.
	 */
	public static final int ENTER_FLASH                  = 0xee;
	
	/* Scanner to Host opcodes: */
	public static final int IMAGE_DATA                   = 0xb1;
	public static final int VIDEO_DATA                   = 0xb4;
	public static final int REPLY_REVISION               = 0xa4;
	public static final int CAPABILITIES_REPLY           = 0xd4;
	public static final int EVENT                        = 0xf6;
	public static final int DECODE_DATA                  = 0xf3;
	
	/* Multi-packet transactions:*/
	public static final int SSI_MULTIPACKET              = 0x73;
	/**
	 * Sits next to SSI_MULTIPACKET, 0x73, at 0x74.
	 */
	public static final int SSI_MP_ACK                   = 0x74;    
	
	/* SST (Simple Serial Tunneling) messages:*/
	
	public static final int SSI_MGMT_COMMAND             = 0x80;
	public static final int SSI_HOST_INIT                = 0x90;
	public static final int SSI_SCANNER_INIT             = 0x91;
	public static final int SSI_PARAM_BARCODE            = 0x93;
	public static final int SSI_HOST_RESULT              = 0x96;
	/* output sub-opcodes for outputMgmtEncapCmd: */
	public static final int OUT_STATUS_CONTROL           = 0x01;
	public static final int AIM_CONTROL                  = 0x02;
	public static final int CAPTURE_MODE                 = 0x03;
	public static final int BEEP_CONTROL                 = 0x04;
	public static final int LED_CONTROL                  = 0x05;
	public static final int SCAN_CONTROL                 = 0x06;
	public static final int SLEEP_CONTROL                = 0x07;
	public static final int MACRO_PDF_CONTROL            = 0x08;
	public static final int DEFAULTS_CONTROL             = 0x09;
	public static final int TRIGGER_CONTROL              = 0x0a;
	public static final int PARAM_CONTROL                = 0x0b;
	/**
	 * The sub-opcodes count from 0x01 to 0x0b without gaps; 0x0c has no name here, and this one is
	 * 0x0d.
	 */
	public static final int OUT_MGMT_ENCAP_CMD           = 0x0d;
	
	public static final int RELEASE_TRIGGER              = 0x00;
	/**
	 * Releasing is 0 and pulling is 1.
	 */
	public static final int PULL_TRIGGER                 = 0x01;
	
	/* Outstatus Control sub-opcodes */
	public static final int MAX_DECODER_PKTTYPES         = 12;	
	public static final int VIDEO_OPERATION              = 0x02;
	public static final int SNAPSHOT_OPERATION           = 0x01;
	/**
	 * The three operation modes take the values 0, 1 and 2, listed here in descending order.
	 */
	public static final int BARCODE_READER_OPERATION     = 0x00;

	/**
	 * The multi-packet payload types reuse the opcodes DECODE_DATA (0xf3) and IMAGE_DATA (0xb1),
	 * so changing either opcode changes these too.
	 */
	public static final int SST_MP_PAYLOAD_DECODE        = DECODE_DATA;
	public static final int SST_MP_PAYLOAD_IMAGE         = IMAGE_DATA;  

	public static final int MAX_BUFFERS = 2;
	public static final int VIDEOIMAGESIZE = 4000;
	public static final int VIDEOIMAGEQSIZE = 4;
	public static final int OUTPUTPACKETQSIZE = 2;	
	public static final int PACKET_Q_SIZE = 3;
	
	/*PACKET FORMAT*/
	public static final int PacketStart = 0;
	public static final int PacketType = 1;
	public static final int PacketSource = 2;   
	public static final int PacketStatus= 3;
	public static final int PacketData = 4;
	public static final int PacketCRC1 = 5;
	public static final int PacketCRC2 = 6; 
	/**
	 * The packet-format indices run from 0 to 7 without gaps, in the order declared.
	 */
	public static final int PacketError = 7;
  	  
  	/*STATE MACHINE */
  	  
  	public static final int PKT_TIMEOUT_EVENT = 0;
  	public static final int RESPONSE_TIMEOUT_EVENT = 1;
   	public static final int USER_CMD_EVENT = 2;
   	public static final int USER_BATCHDATAREQ_EVENT = 3;
   	public static final int USER_PARAMDATAREQ_EVENT = 4;
   	public static final int USER_REVDATAREQ_EVENT = 5;
   	public static final int USER_CAPDATAREQ_EVENT = 6;
   	public static final int USR_NAK_CANCEL_EVENT = 7;
   	public static final int NEXT_IMG_PKT_EVENT = 8;
   	public static final int LAST_IMG_PKT_EVENT = 9;
   	public static final int NEXT_VIDEO_PKT_EVENT = 10;
   	public static final int LAST_VIDEO_PKT_EVENT = 11;
   	public static final int NEXT_BARCODE_PKT_EVENT = 12;
   	public static final int LAST_BARCODE_PKT_EVENT = 13;
   	public static final int SCANNEREVENT_PKT_EVENT = 14;
   	public static final int NXT_BATCHDATA_PKT_EVENT = 15;
   	public static final int LAST_BATCHDATA_PKT_EVENT = 16;
   	public static final int NXT_PARAMDATA_PKT_EVENT = 17;
   	public static final int LAST_PARAMDATA_PKT_EVENT = 18;
   	public static final int REVDATA_PKT_EVENT = 19;
   	public static final int CAPABILITIESDATA_PKT_EVENT = 20;
   	public static final int ACK_EVENT = 21;
   	public static final int NAK_RESEND_EVENT = 22;
   	public static final int NAK_DENIED_OR_BADCONTEXT_EVENT = 23;
   	public static final int SST_MGMT_COMMAND_EVENT = 24;
   	public static final int SST_MGMTDATA_PKT_EVENT = 25;
   	/**
   	 * The events count from 0 to 26 without gaps, so each new event takes the next free number.
   	 */
   	public static final int SST_MULTIPACKET_PKT_EVENT = 26;
   	
   	/**
   	 * Equals the value of SST_MULTIPACKET_PKT_EVENT, the last event above, so adding an event
   	 * means updating this by hand.
   	 */
   	public static final int MAX_MONITORED_EVENTS = 26;
  
  	/* User command define state machine states */
		
	
  	public static final int IdleState = 0;
  	public static final int Unsolicited_Barcode_Pending = 1;
  	public static final int Unsolicited_Image_Pending = 2;
  	public static final int Unsolicited_Video_Pending = 3;
  	public static final int HOST_ABORTXFER_Pending = 4;
  	public static final int HOST_CMD_Pending = 5;
  	public static final int HOST_REQforBATCHDATA_Pending = 6;
  	public static final int HOST_REQforPARAMDATA_Pending = 7;
  	public static final int HOST_REQforCapDATA_Pending = 8;
  	public static final int HOST_REQforRevDATA_Pending = 9;
  	public static final int HOST_REQforMgmtCmd_Pending = 10;
  	/**
  	 * The states count up from IdleState at 0 to 11 without gaps.
  	 */
  	public static final int Unsolicited_MultiPacket_Pending = 11;
  		
	public static final int MOT_PACKET_START_TIMEOUT  = 500;  // 500 mS
	public static final int ABORTTIMEOUT = 2000;  //2 seconds
	public static final int COMMANDTIMEOUT = 5000; //5 seconds
	public static final int RESPONSETIMEOUT = 5000; //5 seconds
	public static final int PINGERTIMEOUT	= 3000;	 //3 seconds
	public static final int PINGERDEADTIMEOUT	= 3000;  //3 seconds	
	public static final int IMAGECAPTURESTARTTIMEOUT  = 30000;  // 30 seconds
	public static final int NEXTPACKETTIMEOUT = 2000;  //2 seconds
	

	//Packet Header PACKET STATUS bit patterns for multi-packet messages
	public static final int FIRST_AND_LAST = 0x03;
	public static final int FIRST_IN_SERIES = 0x02;
	public static final int INTERMEDIATE_PACKET = 0x01;
	public static final int LAST_IN_SERIES = 0x00;

	public static final int MAX_RETRIES	= 0;

	public static final int SSI_SOURCE_HOST     = 4;
	/**
	 * Host and decoder are told apart by this field, 4 against 0.
	 */
	public static final int SSI_SOURCE_DECODER  = 0;
	
	/* SST_SSI_HOST_RESULT_STATUS_CODES:*/
	public static final int SST_SSI_HOST_RESULT_DATA_SENT_OK = 1;
 
	public static final int NAK_RESEND = 1;
	public static final int NAK_CANCEL = 10;
	public static final int NAK_DENIED = 6;
	/**
	 * The NAK codes are not consecutive (1, 10, 6, 2), so test each one by its name rather than by
	 * a range.
	 */
	public static final int NAK_BADCONTEXT = 2;
	
	public static final int PERMANENT_CHANGE = 0x08;
	
	/**
	 * Negative, unlike every other constant here, so it cannot equal any of the non-negative
	 * opcodes or status codes.
	 */
	public static final int COMMAND_NOTHANDLED = -36;
	
	public static final int SST_RMS_GET_PACKETSIZE = 0x20;

	public static final int SST_ATTRIBUTE_GETALL = 0x01;
	public static final int SST_ATTRIBUTE_GET = 0x02;
	public static final int SST_ATTRIBUTE_GET_NEXT = 0x03;
	public static final int SST_ATTRIBUTE_GET_OFFSET = 0x04;
	public static final int SST_ATTRIBUTE_SET = 0x05;
	/**
	 * The attribute sub-opcodes count from 0x01 to 0x06 in the order declared.
	 */
	public static final int SST_ATTRIBUTE_STORE = 0x06;

	public static final int SST_MGMT_ERROR = 0x50;
	
	public static final int SST_RSM_STATUS_SUCESS = 0x0;
	public static final int SST_RSM_STATUS_UNKNOWN_CMD = 0x1;
	public static final int SST_RSM_STATUS_TUNNEL_ERROR = 0x2;
	/**
	 * The status codes run from 0 to 3, with 0 as the success value.
	 */
	public static final int SST_RSM_STATUS_RMS_GET_PACKETSIZE_NOT_RECEIVED = 0x3;
	
	/**
	 * Each type code equals the ASCII code of a datatype letter that ParamHelper.getParamRsmSet
	 * switches on, for example 0x42 is 'B', 0x41 is 'A' and 0x58 is 'X'. A char read from the XML
	 * therefore compares equal to these ints.
	 */
	public static final int SST_ATTRIBUTE_TYPE_BYTE = 0x42;
	public static final int SST_ATTRIBUTE_TYPE_CHAR = 0x43;
	public static final int SST_ATTRIBUTE_TYPE_BIT_FLAGS = 0x46;
	public static final int SST_ATTRIBUTE_TYPE_WORD = 0x57;
	public static final int SST_ATTRIBUTE_TYPE_SWORD = 0x49;
	public static final int SST_ATTRIBUTE_TYPE_DWORD = 0x44;
	public static final int SST_ATTRIBUTE_TYPE_SDWORD = 0x4c;
	public static final int SST_ATTRIBUTE_TYPE_ARRAY = 0x41;
	public static final int SST_ATTRIBUTE_TYPE_STRING = 0x53;
	public static final int SST_ATTRIBUTE_TYPE_ACTION = 0x58;
	
	public static final int CAPTURE_DECODE_DATA = 0;
	public static final int CAPTURE_IMAGE_SINGLE_SHOT = 1;
	public static final int CAPTURE_VIDEO = 2;
	public static final int CAPTURE_LAST_GOOD_DECODE = 3;
	public static final int CAPTURE_LAST_GOOD_ATTEMPT = 4;
	/**
	 * The capture modes count from 0 to 5 without gaps.
	 */
	public static final int CAPTURE_IMAGE_MULTI_SHOT = 5;
	public static final int SCANNER_ALIVE = 0x0;
	public static final int SCANNER_DEAD = 0x1;
	/**
	 * Alive is 0, dead is 1 and query is 2.
	 */
	public static final int SCANNER_QUERY = 0x2;
	
	public static final int SSI_PARAM_ALL = 0xFE;
	public static final int SSI_256_PREFIX = 0xF0;
	
	public static final int IMAGE_TYPE_INDEX = 8;	
	/**
	 * The three image-type codes are 0x31, 0x33 and 0x34; 0x32 has no name here.
	 */
	public static final int JPEG_IMAGE_TYPE = 0x31;
	public static final int BMP_IMAGE_TYPE = 0x33;
	public static final int TIFF_IMAGE_TYPE = 0x34;
	
	public static final int PREAMBLE_BYTES = 10;
}
