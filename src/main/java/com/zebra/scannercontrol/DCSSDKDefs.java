/*
 * Collects the constant sets used across the SDK: call result codes, operating modes, connection
 * types, event bits, command opcodes, update event kinds and Bluetooth pairing options. Five enums
 * carry an explicit int in value, and that number, not the ordinal, is the code. For example,
 * DCSSDK_OPMODE_BT_LE has ordinal 3 but value 4. The four enums without a value field are known
 * only by name and declaration order. No enum here maps a number back to its constant, so callers
 * compare value fields themselves.
 */
package com.zebra.scannercontrol;

public class DCSSDKDefs
{
    //===========================================================================
    // SDK API Results
    //===========================================================================
    public enum DCSSDK_RESULT
    {
        /**
         * Zero is the only success code and every other value is a distinct failure, so a success
         * check compares against 0 alone.
         */
        DCSSDK_RESULT_SUCCESS(0),
        DCSSDK_RESULT_FAILURE(1),
        DCSSDK_RESULT_SCANNER_NOT_AVAILABLE(2),
        DCSSDK_RESULT_SCANNER_NOT_ACTIVE(3),
        DCSSDK_RESULT_INVALID_PARAMS(4),
        DCSSDK_RESULT_RESPONSE_TIMEOUT(5),
        DCSSDK_RESULT_OPCODE_NOT_SUPPORTED(6),
        DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE(7),
        DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS(8),
        DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED(9),
        DCSSDK_RESULT_SCALE_NOT_PRESENT(10),
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL(11),
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC(12),
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS(13),
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR(14),
        DCSSDK_RESULT_INVALID_CONFIG_FILE(15),
        DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE(16);

        /**
         * value is public and not final, and each constant is one shared instance, so assigning to
         * it changes the code for every user of that constant.
         */
        public int value;
        DCSSDK_RESULT(final int value){
            this.value = value;
        }
    }

    //===========================================================================
    // Operational modes for the SDK
    //===========================================================================
    public enum DCSSDK_MODE
    {
        /**
         * Above zero, each mode is a distinct power of two (1, 2, 4, 8), so modes can be ORed into
         * one int: SNAPI | BT_LE gives 6, and 0 means none.
         */
        DCSSDK_OPMODE_DISABLED(0),
        DCSSDK_OPMODE_BT_NORMAL(1),
        DCSSDK_OPMODE_SNAPI(2),
        DCSSDK_OPMODE_BT_LE(4),
        DCSSDK_OPMODE_USB_CDC(8);

        public int value;
        DCSSDK_MODE(final int value){
            this.value = value;
        }
    }

    //===========================================================================
    // Connection types
    //===========================================================================
    public enum DCSSDK_CONN_TYPES{
        /**
         * Values match DCSSDK_MODE one for one (BT_NORMAL 1, USB_SNAPI 2, BT_LE 4, USB_CDC 8),
         * with 0 as invalid where the mode enum has disabled.
         */
        DCSSDK_CONNTYPE_INVALID(0),
        DCSSDK_CONNTYPE_BT_NORMAL(1),
        DCSSDK_CONNTYPE_USB_SNAPI(2),
        DCSSDK_CONNTYPE_BT_LE(4),
        DCSSDK_CONNTYPE_USB_CDC(8);

        public int value;
        DCSSDK_CONN_TYPES(final int value){
            this.value = value;
        }

    }


    //===========================================================================
    // Event Masks
    //===========================================================================
    public enum DCSSDK_EVENT {
        /**
         * Each value is its own bit, so they can be ORed into the nEvents mask. Example: BARCODE |
         * IMAGE = 3. A new event needs the next power of two, 256.
         */
        DCSSDK_EVENT_BARCODE(1),
        DCSSDK_EVENT_IMAGE(2),
        DCSSDK_EVENT_VIDEO(4),
        DCSSDK_EVENT_SCANNER_APPEARANCE(8),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(16),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(32),
        DCSSDK_EVENT_SESSION_TERMINATION(64),
        DCSSDK_EVENT_BINARY_DATA(128);

        public int value;
        DCSSDK_EVENT(final int value){
            this.value = value;
        }
    }

    //===========================================================================
    // Scanner ID invalid value
    //===========================================================================

    public static final short DCSSDK_SCANNER_ID_INVALID	= 0;


    //===========================================================================
    // Command Opcodes
    //===========================================================================
    public enum DCSSDK_COMMAND_OPCODE {
        /**
         * Opcodes are not in numeric order: 2000s, 3000 to 4000, 5000s, 6000 and 8000 are
         * interleaved. Nothing here rejects a duplicate value, so a new opcode must be checked
         * against every existing one.
         */
        DCSSDK_DEVICE_PULL_TRIGGER(2011),
        DCSSDK_DEVICE_RELEASE_TRIGGER(2012),
        DCSSDK_DEVICE_SCAN_DISABLE(2013),
        DCSSDK_DEVICE_SCAN_ENABLE(2014),
        DCSSDK_RSM_ATTR_GETALL(5000),
        DCSSDK_RSM_ATTR_GET(5001),
        DCSSDK_RSM_ATTR_SET(5004),
        DCSSDK_RSM_ATTR_STORE(5005),
        DCSSDK_SET_ACTION(6000),
        DCSSDK_DEVICE_AIM_OFF(2002),
        DCSSDK_DEVICE_AIM_ON(2003),
        DCSSDK_DEVICE_VIBRATION_FEEDBACK(2020),
        DCSSDK_DEVICE_CAPTURE_IMAGE(3000),
        DCSSDK_DEVICE_CAPTURE_BARCODE(3500),
        DCSSDK_DEVICE_CAPTURE_VIDEO(4000),
        /**
         * The firmware opcodes are 4999 plus their RSM opcode (FLASH_RECORD 0x64, FLASH_START
         * 0x65), as the attribute opcodes are; the other three equal CommandPacket's codes.
         */
        DCSSDK_UPDATE_FIRMWARE(5099),
        DCSSDK_START_NEW_FIRMWARE(5100),
        DCSSDK_ABORT_UPDATE_FIRMWARE(2001),
        DCSSDK_LOAD_CONFIGURATION(5020),
        DCSSDK_EXECUTE_SMS_PACKAGE(8000);

        public int value;
        DCSSDK_COMMAND_OPCODE(final int value){
            this.value = value;
        }
    }


    //===========================================================================
    // Firmware update and configuration update event types
    //===========================================================================
    public enum DCSSDK_FU_EVENT_TYPE {
        /**
         * These constants have no number, so their ordinal (session start 0 through status 5) is
         * their only numeric form, and reordering them changes it.
         */
        SCANNER_UF_SESS_START, SCANNER_UF_DL_START, SCANNER_UF_DL_PROGRESS, SCANNER_UF_DL_END, SCANNER_UF_SESS_END, SCANNER_UF_STATUS
    }

    public enum DCSSDK_UC_EVENT_TYPE {
        /**
         * Same pattern as the firmware list without the separate download steps: ordinals 0 to 3
         * for start, progress, end and status.
         */
        SCANNER_UC_SESS_START, SCANNER_UC_PROGRESS, SCANNER_UC_SESS_END, SCANNER_UC_STATUS
    }

    //===========================================================================
    // Bluetooth protocols and scanner configurations of the pairing barcode
    //===========================================================================
    public enum DCSSDK_BT_PROTOCOL {
        /**
         * Eleven protocols, known only by name and ordinal 0 to 10; inserting one mid-list shifts
         * the ordinal of every later constant.
         */
        SSI_BT_CRADLE_HOST, SSI_BT_SSI_SLAVE, SSI_BT_LE, SSI_BT_MFI, CRD_BT, CRD_BT_LE,
        HID_BT, HID_BT_LE, SPP_BT_MASTER, SPP_BT_SLAVE, LEGACY_B
    }

    public enum DCSSDK_BT_SCANNER_CONFIG {
        /**
         * Three settings choices, ordinals 0 to 2, with no numeric value attached.
         */
        KEEP_CURRENT, SET_FACTORY_DEFAULTS, RESTORE_FACTORY_DEFAULTS
    }

    // REQUEST_ENABLE_BT result
    public static final int REQUEST_ENABLE_BT = 22;

}
