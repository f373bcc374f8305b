/*
 * Holds a time of day to the second with its SleepLogState and makes it Parcelable. The Parcel
 * constructor reads hour, minute, second and state in the same order writeToParcel writes them,
 * and CREATOR rebuilds instances through that constructor.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class SleepLogRecord implements Parcelable {
    public int hour;
    public int minute;
    public int second;
    public SleepLogState state;

    public static final Creator CREATOR = new Creator() {
        @Override
        public SleepLogRecord createFromParcel(Parcel source) {
            return new SleepLogRecord(source);
        }

        @Override
        public SleepLogRecord[] newArray(int size) {
            return new SleepLogRecord[size];
        }
    };

    public SleepLogRecord() {
    }

    public SleepLogRecord(Parcel parcel) {
        hour = parcel.readInt();
        minute = parcel.readInt();
        second = parcel.readInt();
        // State travels as a nested parcelable, written and read through the enum's own CREATOR as
        // an ordinal.
        state = parcel.readParcelable(SleepLogState.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(second);
        dest.writeParcelable(state, flags);
    }
}
