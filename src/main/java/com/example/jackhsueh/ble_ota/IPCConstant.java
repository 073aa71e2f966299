/*
 * Holds constants and shared mutable state for the OTA code: names for configuration entries,
 * status and failure texts for the UI, message codes for the UI Handler, and command opcodes. The
 * public static fields act as signals between the GATT callback and the transfer work on the
 * worker thread. The callback sets notification flags and the CRC, and the transfer side reads
 * them. Because every field is static, the values are shared by every connection and every handler
 * in the process.
 */
package com.example.jackhsueh.ble_ota;

import android.os.Build;

public class IPCConstant {

    public static final String PXI_BLE_CONFIG = "PXI_BLE_CONFIG";
    public static final String PXI_OTA_DEVICE_NAME = "PXI_OTA_DEVICE_NAME";
    public static final String PXI_OTA_IS_ENABLE_FITLER = "PXI_OTA_IS_ENABLE_FITLER";
    public static final String PXI_OTA_TARGET = "PXI_OTA_TARGET";
    public static final String PXI_OTA_PAYLOAD_SIZE = "PXI_OTA_PAYLOAD_SIZE";
    public static final String PXI_OTA_WRITE_DELAY = "PXI_OTA_WRITE_DELAY";
    public static final String PXI_OTA_WRITE_CHECK_DELAY = "PXI_OTA_WRITE_CHECK_DELAY";
    public static final String PXI_OTA_SERVICE_UUID = "PXI_OTA_SERVICE_UUID";
    public static final String PXI_OTA_READ_WRITE_UUID = "PXI_OTA_READ_WRITE_UUID";
    public static final String PXI_OTA_RETRANSMIT_UUID = "PXI_OTA_RETRANSMIT_UUID";
    public static final String PXI_OTA_IS_ENABLE_VERSION_CHECK = "PXI_OTA_IS_ENABLE_VERSION_CHECK";
    public static final String UI_BLE_STATUS_TEXT_DISCOVER = "PixArt BLE OTA Discovering...";
    public static final String UI_BLE_STATUS_TEXT_CONNECTED = "PixArt BLE OTA Connected";
    public static final String UI_BLE_STATUS_TEXT_DISCONNECTED = "PixArt BLE OTA Disconnected";
    /**
     * Built once, when the class is initialised, and includes the device's SDK level.
     */
    public static final String UI_BLE_STATUS_TEXT_FIND_SERVICE = "Find Characteristics API " + Build.VERSION.SDK_INT;
    public static final String UI_BLE_STATUS_TEXT_OTA_GET_MTU = "PXI BLE OTA Get MTU";
    public static final String UI_BLE_STATUS_TEXT_OTA_INIT = "PXI BLE OTA Init";
    public static final String UI_BLE_STATUS_TEXT_OTA_SECTOR_ERASE = "PXI BLE OTA Sector Erase";
    public static final String UI_BLE_STATUS_TEXT_OTA_SET_FLASH_ADDR = "PXI BLE OTA Set FW info";
    public static final String UI_BLE_STATUS_TEXT_OTA_CREATE = "PXI BLE OTA Create";
    public static final String UI_BLE_STATUS_TEXT_OTA_FLASH_ERASE = "PXI BLE OTA Flash Erase";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_FLASH_ERASE = "PXI OTA Flash Erase Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_INIT = "PXI OTA Init Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_WRITE_ERROR = "PXI OTA Write Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_GET_MTU = "PXI OTA Fw Get MTU Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE = "PXI OTA Set Fw Upgrade Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_CONNECION_UPDATE = "PXI OTA Connecion Update Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_SET_FW_INFO = "PXI OTA Set Fw Info Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_INIT_NEW = "PXI OTA Init New Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE = "PXI OTA Fw Write Fail ";
    public static final String UI_BLE_STATUS_TEXT_OTA_CONNECION_UPDATE = "PXI Connecion Update ";
    public final static String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    // UI handler message codes
    static final int UI_CMD_UPDATE_OTA_STEP = 0;
    static final int UI_CMD_UPDATE_ERROR_MSG = 1;
    static final int UI_CMD_SCAN_BTN_CHECK = 2;
    static final int UI_CMD_SCAN_BTN_UNCHECK = 3;
    static final int UI_CMD_UPDATE_TIMER_COUNTE = 4;
    static final int UI_CMD_RECONNECT = 5;
    static final int UI_CMD_DEVICE_BEING_CLICKED = 6;
    static final int UI_CMD_DEVICE_CLICK_RESPONSED = 7;

    /**
     * Opcodes are the first byte of an OTA command. BleStateHandler matches a notification's first
     * byte against CMD_FW_WRITE, CMD_FW_UPGRADE and CMD_FW_CREATE.
     */
    static final byte CMD_FW_INIT = 0x10;
    static final byte CMD_FW_SET_ADDRESS = 0x11;
    static final byte CMD_FW_ERASE = 0x16;
    static final byte CMD_FW_SECTOR_ERASE = 0x19;
    static final byte CMD_FW_UPGRADE = 0x18;
    static final byte CMD_FW_WRITE = 0x17;
    static final byte CMD_FW_FAST_WRITE_SET = 0x20;
    static final byte CMD_FW_CONN_PARAM_SET = 0x21;
    static final byte CMD_FW_MCU_RESET = 0x22;
    static final byte CMD_FW_GET_MTU_SIZE = 0x24;
    static final byte CMD_FW_GET_INFO = 0x23;
    static final byte CMD_FW_INIT_NEW = 0x27;
    static final byte CMD_FW_OTA_RETRANSMIT = 0x28;
    static final byte CMD_FW_OTA_DISCONNECT = 0x29;
    static final byte CMD_FW_CREATE = 0x25;

    /**
     * Set by onServicesDiscovered: false once the OTA service is found, and true only if the
     * retransmit characteristic is also present. It chooses task2 over task.
     */
    public static boolean OTA_New_Flow = false;

    /**
     * Several of these share a value (OTA_HELPER_FW and OTA_CODE_JUMP are both 1, and three names
     * equal 2), so a value tells nothing on its own without knowing which field it was compared
     * against.
     */
    static final byte OTA_MAIN_FW               = 0x00;
    static final byte OTA_HELPER_FW             = 0x01;
    static final byte OTA_CODE_JUMP             = 0x01;
    static final byte OTA_EXTERNAL_RESOURCE     = 0x02;
    static final byte OTA_FW_OUT_OF_BOUNDS      = 0x02;
    static final byte OTA_UPDATE_DONE           = 0x02;
    static final byte OTA_PROCESS_ILLEGAL      = 0x03;
    static final byte OTA_RECONNECT          = 0x04;

    static final byte RET_FW_CHECKSUM_ERROR = (byte)0xFF;
    static final int MAX_TRANS_COUNT = 18;
    /**
     * Unlike MAX_TRANS_COUNT this field is not final, so it starts at 20 but can be changed at
     * runtime.
     */
    static int MAX_TRANS_COUNT2 = 18+2;
    static final int MAX_MORE_DATA_PACKET = 4;

    public static byte _ota_process = OTA_MAIN_FW;
    public static short mtu_size = 0;
    public static int max_object_size = 0;
    public static short offset = 0;
    /**
     * onCharacteristicChanged builds this value from two notification bytes, so after an update it
     * lies between 0 and 65535.
     */
    public static int crc = 0x00000000;
    public static short _prn_threshold = 0;

    static final byte OTA_FW_IMG_VERSION_ERROR  = 0x05;
    static final byte OTA_SPEC_CHECK_OK         = 0x01;
    /**
     * onMtuChanged runs task2 only while this equals OTA_SPEC_CHECK_OK, which is also its starting
     * value.
     */
    public static byte spec_check_result = OTA_SPEC_CHECK_OK;

    /**
     * The callback sets these flags to true when a notification arrives. onMtuChanged's runnable
     * clears notify_prn before it starts a transfer.
     */
    public static boolean notify_obj_create = false;
    public static boolean notify_prn = false;
    public static boolean notify_upgrade = false;
    public static boolean notify_upgrade_success = false;
    /**
     * When set, the next MTU change stops the running task and sets ota_exit_loop, and this flag
     * is cleared, instead of a new transfer starting.
     */
    public static boolean ota_retransmit = false;
    public static boolean ota_exit_loop = false;
    public static boolean ota_handler_add = false;
    public static boolean ota_trigger_mtu_req = false;
    public static boolean descriptor_write_done = false;

    /**
     * Filled with the device address on a disconnect while reconnect is true, so the UI can
     * reconnect to the same device.
     */
    public static String address = "";
    public static boolean reconnect = false;

    public enum OtaState{
        OTA_Ongoing,
        OTA_Pause,
        OTA_Retransmit_Prepare,
        OTA_Retransmit
    };
}
