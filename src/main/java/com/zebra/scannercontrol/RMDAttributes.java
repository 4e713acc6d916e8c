/*
 * Defines integer codes as named constants of two kinds: attribute identifiers (device details,
 * beeper settings, one action attribute and symbology attributes) and values that can be written
 * to some of those attributes. The class holds no state and no logic, so callers pass these
 * numbers wherever an attribute ID or value is expected. ID and value constants share the same
 * small numeric range, so a number's meaning depends only on the slot it is passed in. Because
 * each field is a compile-time constant, Java inlines it into calling code, and changing one means
 * recompiling its callers.
 */
package com.zebra.scannercontrol;

/**
 * Has only static members, so the constants are read without creating an instance.
 */
public class RMDAttributes
{
	//The RMD version of the attributes
	
	public static final int RMD_ATTR_MODEL_NUMBER = 533;
	public static final int RMD_ATTR_SERIAL_NUMBER = 534;
	/**
	 * Written in hex unlike its decimal neighbours; 0x4E24 equals 20004.
	 */
	public static final int RMD_ATTR_FW_VERSION = 0x4E24;
	public static final int RMD_ATTR_CONFIG_NAME = 616;
	public static final int RMD_ATTR_DOM = 535;
	
	/**
	 * Equals RMD_ATTR_SERIAL_NUMBER (both 534), so the two names select the same attribute, and a
	 * switch over these constants cannot list both as separate cases.
	 */
	public static final int RMD_ATTR_ID_SERIAL_NUMBER = 534;
	public static final int RMD_ATTR_ID_NAME = 607;
	
	/**
	 * Pairs with the RMD_ATTR_VALUE_BEEPER_VOLUME_* values below, just as the frequency attribute
	 * pairs with the RMD_ATTR_VALUE_BEEPER_FREQ_* values.
	 */
	public static final int RMD_ATTR_BEEPER_VOLUME = 140;
    public static final int RMD_ATTR_BEEPER_FREQUENCY = 145;
    
    /**
     * Takes the RMD_ATTR_VALUE_ACTION_* values below; 0x1770 equals 6000.
     */
    public static final int RMD_ATTR_ACTION_BEEPER_LED = 0x1770;
	//Symbology attributes
	
	public static final int RMD_ATTR_SYM_UPC_A = 0x01;
	public static final int RMD_ATTR_SYM_UPC_E = 0x02;
	public static final int RMD_ATTR_SYM_UPC_E_1 = 0x0C;
	public static final int RMD_ATTR_SYM_EAN_8_JAN_8 = 0x04;
	public static final int RMD_ATTR_SYM_EAN_13_JAN_13 = 0x03;
	public static final int RMD_ATTR_SYM_BOOKLAND_EAN = 0x53;
	public static final int RMD_ATTR_SYM_CODE_128 = 0x08;
    public static final int RMD_ATTR_SYM_UCC_EAN_128 = 0x0E;
	/**
	 * Code 39 has ID 0x00, so zero is a real symbology ID here and cannot serve as a "none" marker
	 * when storing one of these.
	 */
	public static final int RMD_ATTR_SYM_CODE_39 = 0x00;
    public static final int RMD_ATTR_SYM_CODE_93 = 0x09;
	public static final int RMD_ATTR_SYM_CODE_11 = 0x0A;
    public static final int RMD_ATTR_SYM_INTERLEAVED_2_OF_5 = 0x06;
    public static final int RMD_ATTR_SYM_DISCRETE_2_OF_5 = 0x05;
	public static final int RMD_ATTR_SYM_CHINESE_2_OF_5 = 0x0198;
	public static final int RMD_ATTR_SYM_CODABAR = 0x07;
	public static final int RMD_ATTR_SYM_MSI = 0x0B;
	public static final int RMD_ATTR_SYM_CODE_32 = 0x56;
	public static final int RMD_ATTR_SYM_DATAMATRIXQR = 0x0124;
    public static final int RMD_ATTR_SYM_PDF = 0x0F;
	public static final int RMD_ATTR_SYM_ISBN = 0x0240;
	public static final int RMD_ATTR_SYM_UCC_COUPON_EXTENDED = 0x55;
	public static final int RMD_ATTR_SYM_ISSN_EAN = 0x0269;
	public static final int RMD_ATTR_SYM_ISBT_128 = 0x54;
	public static final int RMD_ATTR_SYM_TRIOPTIC_CODE_39 = 0x0D;
	public static final int RMD_ATTR_SYM_MATRIX_2_OF_5 = 0x026A;
    public static final int RMD_ATTR_SYM_KOREAN_3_OF_5 = 0x0245;
	public static final int RMD_ATTR_SYM_GS1_DATABAR_14 = 0x0152;
	public static final int RMD_ATTR_SYM_GS1_DATABAR_LIMITED = 0x0153;
	public static final int RMD_ATTR_SYM_GS1_DATABAR_EXPANDED = 0x0154;
	public static final int RMD_ATTR_SYM_MICROPDF417 = 0xE3;
    public static final int RMD_ATTR_SYM_MAXICODE = 0x0126;
    public static final int RMD_ATTR_SYM_QR_CODE = 0x0125;
	public static final int RMD_ATTR_SYM_MICRO_QR_CODE = 0x023D;
	public static final int RMD_ATTR_SYM_AZTEC = 0x023E;
	public static final int RMD_ATTR_SYM_HAN_XIN_CODE = 0x048F;
	
	/**
	 * These IDs interleave numerically with the symbologies above (for example 0x59 to 0x5B, and
	 * 0x0122 to 0x0123), so the IDs do not form separate ranges per group.
	 */
	public static final int RMD_ATTR_SYM_AUSTRALIAN_POST = 0x0123;
	public static final int RMD_ATTR_SYM_US_PLANET = 0x5A;
	public static final int RMD_ATTR_SYM_US_POSTNET = 0x59;
	public static final int RMD_ATTR_SYM_KIX_CODE = 0x0146;
	public static final int RMD_ATTR_SYM_USPS_4CB = 0x0250;
	public static final int RMD_ATTR_SYM_UK_POSTAL = 0x5B;
	public static final int RMD_ATTR_SYM_JAPAN_POST = 0x0122;
	public static final int RMD_ATTR_SYM_FICS = 0x0263;
	
	//Attribute values
	//Beeper values
	
	public static final int RMD_ATTR_VALUE_BEEPER_VOLUME_LOW = 0x02;
	public static final int RMD_ATTR_VALUE_BEEPER_VOLUME_MEDIUM = 0x01;
	public static final int RMD_ATTR_VALUE_BEEPER_VOLUME_HIGH = 0x00;
	
	/**
	 * Same reversed order as volume: HIGH is 0, LOW is 2.
	 */
	public static final int RMD_ATTR_VALUE_BEEPER_FREQ_LOW = 0x02;
    public static final int RMD_ATTR_VALUE_BEEPER_FREQ_MEDIUM = 0x01;
    public static final int RMD_ATTR_VALUE_BEEPER_FREQ_HIGH = 0x00;

//Action values
	
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_SHORT_BEEP_1 = 0x00000;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_SHORT_BEEP_2 = 0x00001;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_SHORT_BEEP_3 = 0x00002;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_SHORT_BEEP_4 = 0x00003;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_SHORT_BEEP_5 = 0x00004;
	
	public static final int RMD_ATTR_VALUE_ACTION_LOW_SHORT_BEEP_1 = 0x00005;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_SHORT_BEEP_2 = 0x00006;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_SHORT_BEEP_3 = 0x00007;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_SHORT_BEEP_4 = 0x00008;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_SHORT_BEEP_5 = 0x00009;
	
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LONG_BEEP_1 = 0x0000A;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LONG_BEEP_2 = 0x0000B;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LONG_BEEP_3 = 0x0000C;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LONG_BEEP_4 = 0x0000D;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LONG_BEEP_5 = 0x0000E;
	
	public static final int RMD_ATTR_VALUE_ACTION_LOW_LONG_BEEP_1 = 0x0000F;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_LONG_BEEP_2 = 0x00010;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_LONG_BEEP_3 = 0x00011;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_LONG_BEEP_4 = 0x00012;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_LONG_BEEP_5 = 0x00013;
	
	/**
	 * The patterned beeps continue the run directly, from 0x14 to 0x1A.
	 */
	public static final int RMD_ATTR_VALUE_ACTION_FAST_WARBLE_BEEP = 0x00014;
	public static final int RMD_ATTR_VALUE_ACTION_SLOW_WARBLE_BEEP = 0x00015;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LOW_BEEP = 0x00016;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_HIGH_BEEP = 0x00017;
		
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_LOW_HIGH_BEEP = 0x00018;
	public static final int RMD_ATTR_VALUE_ACTION_LOW_HIGH_LOW_BEEP = 0x00019;
	public static final int RMD_ATTR_VALUE_ACTION_HIGH_HIGH_LOW_LOW_BEEP = 0x0001A;

	/**
	 * The on/off order is not uniform: for green, ON = OFF + 1 (0x2A, 0x2B), but for other and
	 * red, OFF = ON + 1 (0x2D, 0x2E and 0x2F, 0x30). One offset rule therefore cannot derive the
	 * opposite state for every colour.
	 */
	public static final int RMD_ATTR_VALUE_ACTION_LED_GREEN_OFF = 0x0002A;
	public static final int RMD_ATTR_VALUE_ACTION_LED_GREEN_ON = 0x0002B;

	public static final int RMD_ATTR_VALUE_ACTION_LED_OTHER_ON = 0x0002D;
	public static final int RMD_ATTR_VALUE_ACTION_LED_OTHER_OFF = 0x0002E;

	public static final int RMD_ATTR_VALUE_ACTION_LED_RED_ON = 0x0002F;
	public static final int RMD_ATTR_VALUE_ACTION_LED_RED_OFF = 0x00030;
}
