/*
 * Holds the two-hex-digit codes of the mat and BRE protocols as strings, which CommandCreator
 * joins into frames. P2M codes start phone-to-mat commands, and M2P codes identify messages coming
 * from the mat. The BRE side has three groups: B0 general, B1 setup and B2 config. Each group has
 * P2B request sub-codes and B2P reply sub-codes. Codes are unique only within their group: for
 * example, "50" is CMD_P2M_LOG, a config response, a Bluetooth inquiry request and an authorize
 * response. So a code must always be read together with the group byte before it.
 */
package com.solnolix.sleepmat.matCommand;

public class CommandDefinition {
    /**
     * CommandCreator compares these codes against BreWifiInfo.encryption1. It handles WEP,
     * WPA_PSK, WPA2_PSK and WPA_MIX specially, and the remaining codes take its default path.
     */
    public static final String WLAN_SECURITY_WEP = "01";
    public static final String WLAN_SECURITY_WPA_PSK = "03";
    public static final String WLAN_SECURITY_WPA2_PSK = "05";
    public static final String WLAN_SECURITY_WPA_1X = "04";
    public static final String WLAN_SECURITY_WPA2_1X = "06";
    public static final String WLAN_SECURITY_WAPI = "02";
    public static final String WLAN_SECURITY_WPA_MIX = "07";

    /* string for MAT and BRE */
    public static final String CMD_END = "FF";

    // Command From P to M
    public static final String CMD_P2M_LOG = "50";
    /**
     * Each P2M code is the first byte of a mat frame and is followed directly by its payload and
     * "FF". The codes are not in numeric order.
     */
    public static final String CMD_P2M_TEMP = "51";
    public static final String CMD_P2M_BS = "52";

    public static final String CMD_P2M_TIME = "53";
    public static final String CMD_P2M_ALARM_SET = "54";
    public static final String CMD_P2M_VERSION = "55";
    public static final String CMD_P2M_SENSITIVITY = "56";
    public static final String CMD_P2M_VOLUME = "57";
    public static final String CMD_P2M_MUTE = "58";
    public static final String CMD_P2M_ALARM_CLEAR = "59";
    public static final String CMD_P2M_RESET = "60";
    public static final String CMD_P2M_CHANGE_BT_NAME = "62";
    public static final String CMD_P2M_SLEEP_LOG = "63";
    public static final String CMD_P2M_REQUEST_TIME = "64";
    public static final String CMD_P2M_SET_BELL = "65";
    public static final String CMD_P2M_SET_CELSIUS = "66";
    public static final String CMD_P2M_MODEL_NAME = "67";
    public static final String CMD_P2M_SET_TI = "68";
    public static final String CMD_P2M_READ_TI = "69";
    /**
     * These codes use upper-case letters, while payloads built with %02x are lower case, so one
     * frame can mix both cases.
     */
    public static final String CMD_P2M_STOP_MONITORING = "5D";
    public static final String CMD_P2M_MAT_VERSION = "5C";
    public static final String CMD_P2M_BT_VERSION = "5F";

    public static final String CMD_P2M_SENSING = "72";

    public static final String CMD_P2M_A2DP = "5B";
    public static final String CMD_P2M_ENABLE_SOUND = "5E";

    public static final String CMD_P2M_APNEA_LOG = "70";

    // Command From M to P
    public static final String CMD_M2P_BABY_STATUS = "01";
    /**
     * Codes the mat sends to identify the kind of incoming message.
     */
    public static final String CMD_M2P_BR_SCOPE = "02";
    public static final String CMD_M2P_ACTIVITY_LOG = "03";
    public static final String CMD_M2P_TEMPERATURE = "04";
    public static final String CMD_M2P_CONFIG = "05";
    public static final String CMD_M2P_CURRENT_TIME = "06";
    public static final String CMD_M2P_TYPE_VERSION = "07";
    public static final String CMD_M2P_MAT_VERSION = "0A";
    public static final String CMD_M2P_SOUND_LEVEL = "0B";
    public static final String CMD_M2P_BT_VERSION = "0D";
    public static final String CMD_M2P_A2DP_STATUS = "09";

    public static final String CMD_M2P_ACK = "0C";
    public static final String CMD_M2P_SLEEP_LOG = "23";
    public static final String CMD_M2P_TIME = "24";
    public static final String CMD_M2P_SYNC_SETTINGS = "25";
    public static final String CMD_M2P_MODEL_NAME = "26";
    public static final String CMD_M2P_TI = "27";
    public static final String CMD_M2P_APNEA_LOG = "28";
    public static final String CMD_M2P_POWER_OFF = "21";
    /**
     * This code differs from CMD_M2P_ACTIVITY_LOG ("03") only in its top bit.
     */
    public static final String CMD_M2P_ACTIVITY_LOG2 = "A3";

    // Config
    public static final String CMD_BRE_CONFIG = "B2";

    /**
     * Config request sub-codes. "00" serves both config start and stop, with a "01" or "00" flag,
     * and "04" also carries the firmware-upgrade cancel, flag "04".
     */
    public static final String CMD_BRE_P2B_CONFIG_REQUEST = "00";
    public static final String CMD_BRE_P2B_CONFIG_READ_CURRENT_CONFIG_REQUEST = "01";
    public static final String CMD_BRE_P2B_CONFIG_CHANGE_PASSWORD_REQUEST = "02";
    public static final String CMD_BRE_P2B_CONFIG_UPGRADE_FIRMWARE_START_REQUEST = "03";
    public static final String CMD_BRE_P2B_CONFIG_UPGRADE_FIRMWARE_SEND_RAW_REQUEST = "04";

    /**
     * Each config response code is its request code plus 0x50: "00" → "50" through "03" → "53".
     */
    public static final String CMD_BRE_B2P_CONFIG_RESPONSE = "50";
    public static final String CMD_BRE_B2P_CONFIG_READ_CURRENT_CONFIG_RESPONSE = "51";
    public static final String CMD_BRE_B2P_CONFIG_CHANGE_PASSWORD_RESPONSE = "52";
    public static final String CMD_BRE_B2P_CONFIG_UPGRADE_FIRMWARE_RESPONSE = "53";

    public static final String CMD_BRE_GENERAL = "B0";

    /**
     * The general group has only two requests: authorize, with an ASCII password, and
     * connection-type indication, with a one-byte flag.
     */
    public static final String CMD_BRE_P2B_GENERAL_AUTHORIZE_REQUEST = "00";
    public static final String CMD_BRE_P2B_GENERAL_CONNECTION_TYPE_INDICATION = "0A";

    /**
     * General-group messages from the BRE. Only the authorize response answers a request; the
     * other two are indications.
     */
    public static final String CMD_BRE_B2P_GENERAL_AUTHORIZE_RESPONSE = "50";
    public static final String CMD_BRE_B2P_GENERAL_MAT_STATUS_INDICATION = "51";
    public static final String CMD_BRE_B2P_GENERAL_BRE_FIRMWARE_VERSION_INDICATION = "52";

    public static final String CMD_BRE_SETUP = "B1";

    /**
     * Setup start and stop requests. The replies are CMD_BRE_B2P_SETUP_RESPONSE and
     * CMD_BRE_B2P_SETUP_EXIT_RESPONSE.
     */
    public static final String CMD_BRE_P2B_SETUP_REQUEST = "00";
    public static final String CMD_BRE_P2B_SETUP_STOP_REQUEST = "01";
    /**
     * WLAN requests use 30–31 and their replies use 40–42. Bluetooth requests use 50–53 and their
     * replies use 60–63.
     */
    public static final String CMD_BRE_P2B_WLAN_INQUIRY_REQUEST = "30";
    public static final String CMD_BRE_P2B_WLAN_CONNECT_REQUEST = "31";
    public static final String CMD_BRE_P2B_BLUETOOTH_DEVICE_INQUIRY = "50";
    public static final String CMD_BRE_P2B_BLUETOOTH_DEVICE_CONNECT_REQUEST = "51";
    public static final String CMD_BRE_P2B_BLUETOOTH_DISCONNECT_CURRENT_REQUEST = "52";
    public static final String CMD_BRE_P2B_BLUETOOTH_STOP_DEVICE_INQUIRY = "53";

    public static final String CMD_BRE_B2P_SETUP_RESPONSE = "10";
    public static final String CMD_BRE_B2P_SETUP_CURRENT_CONFIG_INDICATION = "11";
    public static final String CMD_BRE_B2P_SETUP_EXIT_RESPONSE = "12";

    public static final String CMD_BRE_B2P_WLAN_INQUIRY_RESULT_INDICATION = "40";
    public static final String CMD_BRE_B2P_WLAN_INQUIRY_FINISH = "41";
    public static final String CMD_BRE_B2P_WLAN_CONNECT_RESPONSE = "42";

    public static final String CMD_BRE_B2P_BLUETOOTH_DEVICE_INQUIRY_RESULT_INDICATION = "60";
    public static final String CMD_BRE_B2P_BLUETOOTH_DEVICE_INQUIRY_FINISH_INDICATION = "61";
    public static final String CMD_BRE_B2P_BLUETOOTH_DEVICE_CONNECT_CONFIRM = "62";
    public static final String CMD_BRE_B2P_BLUETOOTH_DEVICE_DISCONNECT_INDICATION = "63";

    /**
     * The ordinals are WLAN_FIRMWARE = 0 and BT_FIRMWARE = 1. If a caller passes ordinal() to
     * CommandCreator's firmware methods, BT_FIRMWARE becomes "01" and WLAN_FIRMWARE becomes "00".
     */
    public enum FirmwareType {
        WLAN_FIRMWARE,
        BT_FIRMWARE
    }

    public enum PasswordType {
        CONNECTION,
        CONFIGURATION,
        WIFI
    }

}
