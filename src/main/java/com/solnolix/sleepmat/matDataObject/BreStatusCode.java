/*
 * Maps the numeric status codes a BRE reports to named constants with readable messages, grouped
 * as system, setup and configuration codes. getErrorByCode turns a received number back into a
 * constant and falls back to UNKNOWN_ERROR.
 */
package com.solnolix.sleepmat.matDataObject;

public enum BreStatusCode {
    /**
     * Returned by getErrorByCode for any code that has no constant of its own, so lookups never
     * yield null; a lookup of -1 itself also lands here.
     */
    UNKNOWN_ERROR(-1, "Unknown Error"),

    // System Status
    BRE_SYS_SUCCESS(0x0000, "Success"),

    // Setup Status
    BRE_SETUP_INVALID_LEN(0x0001, "Packet length of setup is invalid"),
    BRE_SETUP_ERR_MODE(0x0002, "Setup start request while BRE is not under normal mode"),
    BRE_SETUP_ERR_CONN_TYPE(0x0003, "setup connection not come from LAN"),
    BRE_SETUP_CONN_MISMATCH(0x0004, "the connection parameter does not match current alive setup"),
    BRE_SETUP_STAT_BUSY(0x0005, "BRE is not under idle mode currently"),
    BRE_SETUP_ERR_STAT(0x0006, "setup request received while BRE is not under setup state"),
    BRE_SETUP_ERR_PARAM(0x0007, "format of some params is invalid"),
    BRE_SETUP_UNKNOWN_CMD(0x0008, "command is not supported"),
    /**
     * Within the setup group, WLAN codes start at 0x0040 and Bluetooth codes at 0x0080, after the
     * plain setup codes 0x0001 to 0x0008.
     */
    BRE_SETUP_ERR_WLAN_BUSY(0x0040, "wlan is doing some other things and has not finished yet"),
    BRE_SYS_WLAN_INQUIRY_FAIL(0x0041, "WLAN failed to start inquiry"),
    BRE_SYS_BT_BUSY(0x0080, "BT is doing some other things and has not finished yet"),
    BRE_SYS_BT_INQUIRY_FAILED(0x0081, "BT inquiry failed"),
    BRE_SYS_BT_INVALID_TYPE(0x0082, "invalid device type"),
    BRE_SYS_BT_CONNECT_FAILED(0x0083, "connect failed"),

    // Configuration Status
    BRE_CONFIG_INVALID_LEN(0x00c0, "command length is invalid to handle"),
    BRE_CONFIG_ERR_MODE(0x00c1, "Invalid Mode"),
    BRE_CONFIG_ERR_CONN(0x00c2, "connection not come from LAN"),
    BRE_CONFIG_BUSY(0x00c3, "another setup is alive"),
    BRE_CONFIG_CONN_NOT_AUTHORISED(0x00c4, "the connection has not been authorised"),
    BRE_CONFIG_AUTHORISED_FAILED(0x00c5, "config password check failed"),
    BRE_CONFIG_ERR_STAT(0x00c6, "BRE state error for config request"),
    BRE_CONFIG_INVALID_CONN(0x00c7, "Connection param mismatch with current"),
    BRE_CONFIG_INVALID_PARAM(0x00c8, "parameter format error"),
    BRE_CONFIG_UNKNOWN_CMD(0x00c9, "command not supported for configure"),
    BRE_CONFIG_CHANGE_PASSWD_FAILED(0x00ca, "change password operation failed"),
    BRR_COFNIG_FIRMWARE_UPGRADE_BUSY(0x00cb, "firmware upgrade busy,reject a new firmware request"),
    BRR_COFNIG_FIRMWARE_UPGRADE_START_FIRST(0x00cc, "send firmware data before start first"),
    BRE_CONFIG_FIRMWARE_DATA_CHANNEL_ERR(0x00cd, "failed to start channel for firmware content"),
    BRE_CONFIG_FIRMWARE_DATA_LOST(0x00ce, "last packet lost,need retransmit"),
    BRE_CONFIG_FIRMWARE_FORMAT_ERR(0x00cf, "format of the firmware err,which cause upgrade failed"),
    BRE_CONFIG_READ_TIME_ERR(0x00d0, "failed to read time setting"),
    BRE_CONFIG_SET_TIMEZONE_FAILED(0x00d1, "failed to set timeZone"),
    BRE_CONFIG_SET_NTP_SERVER_FAILED(0x00d2, "failed to set NTP server"),

    /**
     * Has an empty message and the highest code, 0x0400; a lookup of 0x0400 returns it like any
     * other constant.
     */
    BRE_SYS_RES_MAX(0x0400, "");

    /**
     * Each code appears on one constant only, so the code alone picks out a single constant.
     */
    private int code;
    private String message;

    BreStatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Scans values() in declaration order and compares codes; values() returns a new array on each
     * call, so every lookup copies the constant list. Example: 0x00c5 (197) returns
     * BRE_CONFIG_AUTHORISED_FAILED, while 0x0009 matches nothing and returns UNKNOWN_ERROR.
     */
    public static BreStatusCode getErrorByCode(int code) {
        for (BreStatusCode breStatusCode : values()) {
            if (breStatusCode.getCode() == code) {
                return breStatusCode;
            }
        }

        return UNKNOWN_ERROR;
    }
}
