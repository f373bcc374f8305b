/*
 * Holds a temperature value stamped with hour and minute and makes it Parcelable; CREATOR rebuilds
 * instances through the Parcel constructor.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class TemperatureLogRecord implements Parcelable {
    public int hour;
    public int minute;
    public int temperature;

    public static final Creator CREATOR = new Creator() {
        @Override
        public TemperatureLogRecord createFromParcel(Parcel source) {
            return new TemperatureLogRecord(source);
        }

        @Override
        public TemperatureLogRecord[] newArray(int size) {
            return new TemperatureLogRecord[size];
        }
    };

    public TemperatureLogRecord() {
    }

    /**
     * Reads hour, minute and temperature in exactly the order writeToParcel writes them; swapping
     * either side would silently mix up the values.
     */
    public TemperatureLogRecord(Parcel parcel) {
        hour = parcel.readInt();
        minute = parcel.readInt();
        temperature = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(temperature);
    }
}
