/*
 * Builds the command frames the phone sends to the mat and to its BRE module as strings of hex
 * digits. Each frame is a command code from CommandDefinition, then a payload of two-digit hex
 * fields, then the terminator CMD_END ("FF"). Mat commands start with a CMD_P2M_* code; BRE
 * commands start with a group code (general, setup or config) followed by a sub-command code. Text
 * payloads go through ParseUtil.getAsciiFromString, and numbers go through String.format or the
 * ParseUtil hex helpers. No method keeps state, except that createRequestSetupWlanConnect writes
 * the adjusted encryption mode and cipher back into the BreWifiInfo it is given.
 */
package com.solnolix.sleepmat.matCommand;

import static com.solnolix.sleepmat.matCommand.CommandDefinition.*;

import android.os.Build;

import com.solnolix.sleepmat.matDataObject.BreBluetoothInfo;
import com.solnolix.sleepmat.matDataObject.BreWifiInfo;
import com.solnolix.sleepmat.util.ParseUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandCreator {
    /**
     * Sends a one-bit mask selecting a log. The sequence is clamped to 0..6 before shifting. For
     * example, 3 gives 1 << 3 = 8 and the frame "5008FF"; any value at or below 0 gives "5001FF";
     * 9 is clamped to 6 and gives 0x40, so "5040FF".
     */
    public static String createRequestLogBySequence(int sequence) {
        String result = CMD_P2M_LOG;
        int index = sequence;
        if (index <= 0)
            index = 0;
        else if (index > 6)
            index = 6;

        index = 1 << index;

        result += String.format("%02X", index);
        result += CMD_END;
        return result;
    }

    public static String createRequestSyncTimePhoneToMat() {
        // Formats the current local time as 14 decimal digits. The loop then turns each two-digit
        // pair into one hex byte, so the payload is seven bytes: day, month, the two halves of the
        // year, hour, minute and second.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
        Date date = new Date();
        String str = sdf.format(date);
        String ascii = "";
        for (int i = 2; i <= str.length(); i += 2) {
            // Each pair is read as a decimal number and rewritten as hex. For example, "25"
            // becomes "19" and "59" becomes "3b" (lower case, unlike CMD_END).
            int t = Integer.parseInt(str.substring(i - 2, i));
            ascii += String.format("%02x", t);
        }
        String cmd = CMD_P2M_TIME + ascii + CMD_END;
        return cmd;
    }

    public static String createRequestAlertEnable(boolean baby, boolean sound, boolean bsAlarm, boolean offlineAlarm) {
        // Bit 0x40 is always set, and each flag adds its own distinct bit, so += acts like OR. For
        // example, baby plus bsAlarm gives 0x45 and the frame "5445FF".
        short alertConfig = 0x40;
        if (baby) {
            alertConfig += 0x01;
        }
        if (sound) {
            alertConfig += 0x02;
        }
        if (bsAlarm) {
            alertConfig += 0x04;
        }
        if (offlineAlarm) {
            alertConfig += 0x08;
        }
        String cmd = CMD_P2M_ALARM_SET + String.format("%02x", alertConfig) + CMD_END;
        return cmd;
    }

    public static String createSetMatVersionType() {
        // Sends "01" followed by the Android SDK level as six hex digits. For example, SDK 33 is
        // sent as "000021".
        String cmd = CMD_P2M_VERSION + "01" + String.format("%06x", Build.VERSION.SDK_INT) + CMD_END;
        return cmd;
    }

    public static String createSetMatSensitivity(int sensitivity) {
        // The value sent is one more than the argument, so 0 goes out as "01". Arguments above 254
        // produce more than two hex digits.
        String cmd = CMD_P2M_SENSITIVITY + String.format("%02x", sensitivity + 1) + CMD_END;
        return cmd;
    }

    public static String createSetMatVolume(int volume) {
        // Uses the same +1 offset as the sensitivity frame, so a volume of 4 is sent as "05".
        String cmd = CMD_P2M_VOLUME + String.format("%02x", volume + 1) + CMD_END;
        return cmd;
    }

    public static String createRequestMuteSpeaker(boolean isMute) {
        String cmd = CMD_P2M_MUTE + (isMute ? "01" : "00") + CMD_END;
        return cmd;
    }

    public static String createRequestA2dp(boolean isEnable) {
        String cmd = CMD_P2M_A2DP + (isEnable ? "01" : "00") + CMD_END;
        return cmd;
    }

    public static String createRequestSoundMonitor(boolean isEnable) {
        String cmd = CMD_P2M_ENABLE_SOUND + (isEnable ? "01" : "00") + CMD_END;
        return cmd;
    }

    public static String createRequestBluetoothNameChange(String btName) {
        String cmd = CMD_P2M_CHANGE_BT_NAME + ParseUtil.getAsciiFromString(btName) + CMD_END;
        return cmd;
    }

    public static String createRequestSetBell(boolean isOn) {
        // The mapping is reversed here: true sends "00" and false sends "01".
        String turnOn = (isOn ? "00" : "01");
        String request = CMD_P2M_SET_BELL + turnOn + CMD_END;
        return request;
    }

    public static String createRequestSetCelsius(boolean isCelsius) {
        String request = CMD_P2M_SET_CELSIUS + (isCelsius ? "01" : "00") + CMD_END;
        return request;
    }

    public static String createRequestSetSensing(boolean isSensing) {
        String request = CMD_P2M_SENSING + (isSensing ? "01" : "00") + CMD_END;
        return request;
    }

    public static String createRequestSetupWlanConnect(BreWifiInfo ssidInfo, String wlanPassword) {
        // The password's length is taken before any conversion. The same unconverted count is used
        // later in the size prefix.
        int wifiPasswordLength = wlanPassword.length();
        String wifiPasswordLengthHex = ParseUtil.intToHex(wlanPassword.length());
        String encryptionMode = ssidInfo.encryptionMode1;
        String wpaCipher = ssidInfo.wpaCipher1;
        boolean isAscii = false;

        // For WEP, the mode is forced to "00". The length field then becomes a key-size code ("01"
        // for 5 or 10 characters, "02" for 13 or 26), and the cipher field carries the actual
        // character count in hex.
        if (ssidInfo.encryption1.equalsIgnoreCase(WLAN_SECURITY_WEP)) {
            encryptionMode = "00";

            if (wlanPassword.length() == 13) {
                wifiPasswordLengthHex = "02";
                wpaCipher = ParseUtil.intToHex(13);
            }
            if (wlanPassword.length() == 26) {
                wifiPasswordLengthHex = "02";
                wpaCipher = ParseUtil.intToHex(26);
            }

            if (wlanPassword.length() == 5) {
                wifiPasswordLengthHex = "01";
                wpaCipher = ParseUtil.intToHex(5);
            }
            if (wlanPassword.length() == 10) {
                wifiPasswordLengthHex = "01";
                wpaCipher = ParseUtil.intToHex(10);
            }


            // A 5- or 13-character WEP key is treated as text and converted to ASCII hex. A 10- or
            // 26-character key is sent as typed.
            if (wlanPassword.length() == 5 || wlanPassword.length() == 13) {
                isAscii = true;
            } else {
                isAscii = false;
            }

        } else if (ssidInfo.encryption1.equalsIgnoreCase(WLAN_SECURITY_WPA_PSK) ||
                ssidInfo.encryption1.equalsIgnoreCase(WLAN_SECURITY_WPA2_PSK) ||
                ssidInfo.encryption1.equalsIgnoreCase(WLAN_SECURITY_WPA_MIX)) {
            // For WPA, WPA2 and mixed modes, a password of 64 or more characters is sent as typed
            // but lowercased. Anything shorter is converted to ASCII hex. Any other security code
            // leaves isAscii false, so the password is sent unconverted.
            if (wlanPassword.length() >= 64) {
                isAscii = false;
                wlanPassword = wlanPassword.toLowerCase();
            } else {
                isAscii = true;
            }

            if (wpaCipher.equalsIgnoreCase("03"))
                wpaCipher = "02";
        }

        // These writes change the caller's BreWifiInfo. A second call with the same object starts
        // from the values already adjusted here.
        ssidInfo.encryptionMode1 = encryptionMode;
        ssidInfo.wpaCipher1 = wpaCipher;

        if (isAscii) wlanPassword = ParseUtil.getAsciiFromString(wlanPassword);
        // Field order: SSID length, SSID, security code, mode, cipher, network type, bandwidth,
        // channel, a fixed "00", password length or key-size code, then the password.
        String token = ssidInfo.ssidLengthHex + ssidInfo.ssidHex + ssidInfo.encryption1 +
                encryptionMode + wpaCipher + ssidInfo.networkType + ssidInfo.bandWidth + ssidInfo.channel +
                "00" + wifiPasswordLengthHex + wlanPassword;

        // The size prefix is the SSID length plus the original password character count plus 9.
        // For example, a 4-character SSID and the 8-character password "secret12" give
        // intToHex(21), even though that password is sent as ASCII hex.
        String number = ParseUtil.intToHex(ssidInfo.ssidLength + wifiPasswordLength + 9);
        String tokens = number + token;
        return CMD_BRE_SETUP + CMD_BRE_P2B_WLAN_CONNECT_REQUEST + tokens + CMD_END;
    }

    public static String createRequestSetupBluetoothConnect(BreBluetoothInfo btInfo) {
        // The device's raw field is forwarded unchanged as the whole payload.
        return CMD_BRE_SETUP + CMD_BRE_P2B_BLUETOOTH_DEVICE_CONNECT_REQUEST + btInfo.raw + CMD_END;
    }

    /*
     * Firmware
     */
    public static String createRequestConfigStart(String filename) {
        // "01" starts a config session with the given filename. createRequestConfigStop sends the
        // same sub-command with "00" and no filename.
        String cmd = CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_REQUEST + "01" +
                ParseUtil.getAsciiFromString(filename) + CMD_END;
        return cmd;
    }

    public static String createRequestConfigChangePassword(boolean isBabyCare, String password) {
        String cmd = CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_CHANGE_PASSWORD_REQUEST +
                (isBabyCare ? "01" : "00") + ParseUtil.getAsciiFromString(password) + CMD_END;
        return cmd;
    }

    public static String createRequestFirmwareUpgradeStart(int firmwareType, long length) {
        // Any firmwareType other than 1 is sent as "00". The length is passed to ParseUtil with a
        // width argument of 12, written as 6 << 1.
        String cmd = CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_UPGRADE_FIRMWARE_START_REQUEST +
                (firmwareType == 1 ? "01" : "00") +
                ParseUtil.longTohexToAsciiString(length, 6 << 1) + CMD_END;
        return cmd;
    }

    public static String createRequestFirmwareUpgradeSendRawInfo(int firmwareType, long chunkLength, boolean isEnd) {
        // The flag "02" marks the last chunk and "00" marks any other chunk. The chunk length uses
        // width 8 (4 << 1).
        String cmd = CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_UPGRADE_FIRMWARE_SEND_RAW_REQUEST +
                (firmwareType == 1 ? "01" : "00") +
                (isEnd ? "02" : "00") +
                ParseUtil.longTohexToAsciiString(chunkLength, 4 << 1) + CMD_END;
        return cmd;
    }

    public static String createRequestFirmwareUpgradeCancel(int firmwareType) {
        String upgradeFirmwareTypeString = (firmwareType == 1 ? "01" : "00");
        // Cancelling reuses the send-raw sub-command with flag "04" and no length field.
        String cmd = CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_UPGRADE_FIRMWARE_SEND_RAW_REQUEST +
                upgradeFirmwareTypeString +
                "04" + CMD_END;
        return cmd;
    }

    /*
     * MAT command
     */
    public static String createRequestAuthorize(String password) {
        String password_ascii = ParseUtil.getAsciiFromString(password);
        String cmd = CMD_BRE_GENERAL + CMD_BRE_P2B_GENERAL_AUTHORIZE_REQUEST + password_ascii + CMD_END;
        return cmd;
    }

    public static String createRequestConnectionIndication(boolean isMatConnected) {
        // The mapping is reversed: a connected mat sends "00".
        String value = isMatConnected ? "00" : "01";
        String cmd = CMD_BRE_GENERAL + CMD_BRE_P2B_GENERAL_CONNECTION_TYPE_INDICATION + value + CMD_END;
        return cmd;
    }

    public static String createRequestSetup() {
        String cmd = CMD_BRE_SETUP + CMD_BRE_P2B_SETUP_REQUEST + CMD_END;
        return cmd;
    }

    public static String createRequestSetupStop() {
        String cmd = CMD_BRE_SETUP + CMD_BRE_P2B_SETUP_STOP_REQUEST + CMD_END;
        return cmd;
    }

    public static String createRequestSetupWlanInquiry() {
        String cmd = CMD_BRE_SETUP + CMD_BRE_P2B_WLAN_INQUIRY_REQUEST + CMD_END;
        return cmd;
    }

    public static String createRequestSetupBluetoothInquiry() {
        // The inquiry carries a fixed payload of "000005" followed by "00".
        String cmd = CMD_BRE_SETUP + CMD_BRE_P2B_BLUETOOTH_DEVICE_INQUIRY + "000005" + "00" + CMD_END;
        return cmd;
    }

    public static String createRequestSetupBluetoothDisconnect() {
        String cmd = CMD_BRE_SETUP + CMD_BRE_P2B_BLUETOOTH_DISCONNECT_CURRENT_REQUEST + CMD_END;
        return cmd;
    }

    public static String createRequestSetupBluetoothStopInquiry() {
        String cmd = CMD_BRE_SETUP + CMD_BRE_P2B_BLUETOOTH_STOP_DEVICE_INQUIRY + CMD_END;
        return cmd;
    }

    public static String createRequestSleepLog(int logIndex, int offset, int length) {
        // Payload is the log index (2 hex digits), the offset (4 digits) and the length (2
        // digits). For example, (1, 256, 32) gives "63" + "01" + "0100" + "20" + "FF".
        String offsetHex = String.format("%04x", offset);
        String index = String.format("%02x", logIndex) + offsetHex;
        index += String.format("%02x", length);
        String cmd = CMD_P2M_SLEEP_LOG + index + CMD_END;
        return cmd;
    }

    public static String createRequestSetTi(String ti) {
        // Only the first 7 characters are kept before the ASCII-hex conversion.
        String ti_bcd = (ti.length() > 7) ? ti.substring(0, 7) : ti;
        ti_bcd = ParseUtil.getAsciiFromString(ti_bcd);

        // pad with FF up to 7 bytes
        while (ti_bcd.length() < 14) {
            // If the converted string is shorter than 14 characters, "FF" pairs are appended until
            // it reaches at least 14.
            ti_bcd = ti_bcd + "FF";
        }

        String cmd = CMD_P2M_SET_TI + ti_bcd + CMD_END;
        return cmd;
    }

    public static String createRequestApneaLog(long timestamp, int length) {
        // The timestamp is written as at least 8 hex digits; a value beyond 32 bits makes this
        // field longer.
        String t = String.format("%08x", timestamp);
        String l = String.format("%02x", length);
        String cmd = CMD_P2M_APNEA_LOG + t + l + CMD_END;
        return cmd;
    }

    public static String createRequestBreathScope(boolean isStarted) {
        // Started sends "01" and stopped sends "00".
        if (isStarted)
            return CMD_P2M_BS + "01" + CMD_END;
        else
            return CMD_P2M_BS + "00" + CMD_END;
    }

    public static String createRequestBtVersion() {
        // This frame and the other parameterless requests below are just their command code
        // followed by CMD_END.
        return CMD_P2M_BT_VERSION + CMD_END;
    }

    public static String createRequestClearAlarm() {
        return CMD_P2M_ALARM_CLEAR + CMD_END;
    }

    public static String createRequestConfigCurrentConfig() {
        return CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_READ_CURRENT_CONFIG_REQUEST + CMD_END;
    }

    public static String createRequestConfigStop() {
        return CMD_BRE_CONFIG + CMD_BRE_P2B_CONFIG_REQUEST + "00" + CMD_END;
    }

    public static String createRequestFactoryReset() {
        return CMD_P2M_RESET + CMD_END;
    }

    public static String createRequestMatVersion() {
        return CMD_P2M_MAT_VERSION + CMD_END;
    }

    public static String createRequestModelName() {
        return CMD_P2M_MODEL_NAME + CMD_END;
    }

    public static String createRequestReadTi() {
        return CMD_P2M_READ_TI + CMD_END;
    }

    public static String createRequestStopMonitoring() {
        return CMD_P2M_STOP_MONITORING + CMD_END;
    }

    public static String createRequestTemperature() {
        return CMD_P2M_TEMP + CMD_END;
    }

    public static String createRequestTime() {
        return CMD_P2M_REQUEST_TIME + CMD_END;
    }

}
