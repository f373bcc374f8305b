/*
 * Describes one Bluetooth device reported as a hex string. The string constructor splits it into a
 * device type, twelve MAC hex digits, a name length and an ASCII name. The Parcel constructor and
 * writeToParcel copy all six fields in one shared order.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnolix.sleepmat.util.ParseUtil;

public class BreBluetoothInfo implements Parcelable {

    public String raw;

    public int deviceType;

    public String macData;
    public int nameLength;

    public String name;

    public boolean connected;

    public BreBluetoothInfo() {

    }

    /**
     * raw must be hex text: two digits of device type, twelve of MAC, two of name length in bytes,
     * then twice that many name digits. A shorter string throws StringIndexOutOfBoundsException,
     * and non-hex type or length digits throw NumberFormatException.
     */
    public BreBluetoothInfo(String raw) {

        this.raw = raw;
        deviceType = Integer.parseInt(raw.substring(0, 2), 16);
        macData = raw.substring(2, 14);
        nameLength = Integer.parseInt(raw.substring(14, 16), 16);
        // Example: a length field of 05 gives nameLength 5, so raw characters 16 to 26 (ten hex
        // digits for five name bytes) go to ParseUtil.
        name = ParseUtil.getStringFromAscii(raw.substring(16, (16 + nameLength * 2)));

        connected = false;
    }

    public BreBluetoothInfo(Parcel in) {
        raw = in.readString();
        deviceType = in.readInt();
        macData = in.readString();
        nameLength = in.readInt();
        name = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        connected = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(raw);
        dest.writeInt(deviceType);
        dest.writeString(macData);
        dest.writeInt(nameLength);
        dest.writeString(name);
        dest.writeByte((byte) (connected ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        public BreBluetoothInfo createFromParcel(Parcel in) {
            return new BreBluetoothInfo(in);
        }

        public BreBluetoothInfo[] newArray(int size) {
            return new BreBluetoothInfo[size];
        }
    };
}
