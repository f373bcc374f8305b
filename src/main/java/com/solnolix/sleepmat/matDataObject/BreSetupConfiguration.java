/*
 * Holds a setup configuration that pairs Wi-Fi settings (SSID, MAC, encryption, cipher and key)
 * with the mat's Bluetooth name and MAC. It can be passed between components as a Parcel. It does
 * no parsing of its own; callers fill the public fields directly.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class BreSetupConfiguration implements Parcelable {

    // wlan status
    public String wifiSSID;
    public String wifiMac;
    public int encryption;
    public int encryptionMode;
    public int wpaCipher;

    public int pskFormat;
    public String pskContent;

    // bluetooth status
    public String matName;
    public String matMac;

    public BreSetupConfiguration() {

    }

    /**
     * Reads all strings first and then all ints, exactly as writeToParcel writes them, which is
     * not the declaration order. A new field must go in at the same position in both methods, or
     * every later field is read from the wrong slot.
     */
    public BreSetupConfiguration(Parcel in) {
        matMac = in.readString();
        matName = in.readString();
        wifiMac = in.readString();
        wifiSSID = in.readString();
        pskContent = in.readString();
        encryption = in.readInt();
        encryptionMode = in.readInt();
        wpaCipher = in.readInt();
        pskFormat = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(matMac);
        dest.writeString(matName);
        dest.writeString(wifiMac);
        dest.writeString(wifiSSID);
        dest.writeString(pskContent);
        dest.writeInt(encryption);
        dest.writeInt(encryptionMode);
        dest.writeInt(wpaCipher);
        dest.writeInt(pskFormat);
    }

    public static final Creator CREATOR = new Creator() {
        public BreSetupConfiguration createFromParcel(Parcel in) {
            return new BreSetupConfiguration(in);
        }

        public BreSetupConfiguration[] newArray(int size) {
            return new BreSetupConfiguration[size];
        }
    };
}
