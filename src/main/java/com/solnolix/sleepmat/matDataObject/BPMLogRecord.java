/*
 * One bpm value stamped with an hour and minute, which can be passed between Android components as
 * a Parcel.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class BPMLogRecord implements Parcelable {

    public int hour;
    public int minute;
    public int bpm;

    public BPMLogRecord() {

    }

    /**
     * Reads the three ints in the same order writeToParcel writes them; changing the order in only
     * one of the two scrambles hour, minute and bpm.
     */
    public BPMLogRecord(Parcel in) {
        hour = in.readInt();
        minute = in.readInt();
        bpm = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(bpm);
    }

    public static final Creator CREATOR = new Creator() {
        public BPMLogRecord createFromParcel(Parcel in) {
            return new BPMLogRecord(in);
        }

        public BPMLogRecord[] newArray(int size) {
            return new BPMLogRecord[size];
        }
    };
}
