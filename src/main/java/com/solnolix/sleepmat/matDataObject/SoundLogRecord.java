/*
 * Holds a sound value stamped with hour and minute and makes it Parcelable, writing the three ints
 * in the order the Parcel constructor reads them back.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class SoundLogRecord implements Parcelable {
    public int hour;
    public int minute;
    public int sound;

    public static final Creator CREATOR = new Creator() {
        @Override
        public SoundLogRecord createFromParcel(Parcel source) {
            return new SoundLogRecord(source);
        }

        @Override
        public SoundLogRecord[] newArray(int size) {
            return new SoundLogRecord[size];
        }
    };

    public SoundLogRecord() {
    }

    /**
     * Field order here must match writeToParcel, since a Parcel carries no field names.
     */
    public SoundLogRecord(Parcel parcel) {
        hour = parcel.readInt();
        minute = parcel.readInt();
        sound = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(sound);
    }
}
