/*
 * Describes one Wi-Fi network reported as a hex string. The string constructor moves a cursor
 * through fixed-width fields and one variable-length SSID. It parses only the SSID length and
 * decodes only the SSID, and keeps every other field as its original hex text. The Parcel
 * constructor and writeToParcel copy all sixteen fields in one shared order.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnolix.sleepmat.util.ParseUtil;

public class BreWifiInfo implements Parcelable {

    public String macAddress; // 6
    public int ssidLength; // 1
    public String ssidLengthHex;
    public String ssid;
    public String ssidHex;
    public String encryption1; // 1
    public String encryption2; // 1
    public String encryptionMode1; // 1
    public String encryptionMode2; // 1
    public String wpaCipher1; // 1
    public String wpaCipher2; // 1
    public String networkType; // 1
    public String rssi; // 1
    public String bandWidth;
    public String bandSupported;
    public String channel; // 1

    public BreWifiInfo() {

    }

    /**
     * pointer grows by each field's width in hex digits, so each substring starts where the last
     * one ended. raw needs at least 36 + 2 * ssidLength characters, or substring throws
     * StringIndexOutOfBoundsException; any characters past that are ignored.
     */
    public BreWifiInfo(String raw) {

        int pointer = 0;
        macAddress = raw.substring(pointer, (pointer += 12));
        ssidLength = Integer.parseInt(raw.substring(pointer, (pointer += 2)), 16);
        // Takes back the two digits just consumed, so ssidLengthHex keeps the length field's
        // original text.
        ssidLengthHex = raw.substring(pointer - 2, pointer);
        // Example: ssidLength 4 makes the SSID the 8 hex digits at positions 14 to 22, and the
        // fixed fields resume at 22.
        ssid = ParseUtil.getStringFromAscii(raw.substring(pointer, (pointer += ssidLength * 2)));
        ssidHex = raw.substring(pointer - ssidLength * 2, pointer);
        // The wire order is encryption, mode and cipher for the first set, then the same three for
        // the second. This differs from the field declarations, so any new parsing must follow
        // this sequence.
        encryption1 = raw.substring(pointer, (pointer += 2));
        encryptionMode1 = raw.substring(pointer, (pointer += 2));
        wpaCipher1 = raw.substring(pointer, (pointer += 2));
        encryption2 = raw.substring(pointer, (pointer += 2));
        encryptionMode2 = raw.substring(pointer, (pointer += 2));
        wpaCipher2 = raw.substring(pointer, (pointer += 2));
        networkType = raw.substring(pointer, (pointer += 2));
        rssi = raw.substring(pointer, (pointer += 2));
        bandWidth = raw.substring(pointer, (pointer += 2));
        bandSupported = raw.substring(pointer, (pointer += 2));
        channel = raw.substring(pointer, (pointer += 2));
    }

    /**
     * Must read in the same order writeToParcel writes, which follows the parser's field order
     * rather than the declaration order.
     */
    public BreWifiInfo(Parcel in) {
        macAddress = in.readString();
        ssidLength = in.readInt();
        ssidLengthHex = in.readString();
        ssid = in.readString();
        ssidHex = in.readString();
        encryption1 = in.readString();
        encryptionMode1 = in.readString();
        wpaCipher1 = in.readString();
        encryption2 = in.readString();
        encryptionMode2 = in.readString();
        wpaCipher2 = in.readString();
        networkType = in.readString();
        rssi = in.readString();
        bandWidth = in.readString();
        bandSupported = in.readString();
        channel = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macAddress);
        dest.writeInt(ssidLength);
        dest.writeString(ssidLengthHex);
        dest.writeString(ssid);
        dest.writeString(ssidHex);
        dest.writeString(encryption1);
        dest.writeString(encryptionMode1);
        dest.writeString(wpaCipher1);
        dest.writeString(encryption2);
        dest.writeString(encryptionMode2);
        dest.writeString(wpaCipher2);
        dest.writeString(networkType);
        dest.writeString(rssi);
        dest.writeString(bandWidth);
        dest.writeString(bandSupported);
        dest.writeString(channel);
    }

    public static final Creator CREATOR = new Creator() {
        public BreWifiInfo createFromParcel(Parcel in) {
            return new BreWifiInfo(in);
        }

        public BreWifiInfo[] newArray(int size) {
            return new BreWifiInfo[size];
        }
    };
}
