/*
 * Groups one day's SleepLogRecord entries under a year, month and day, and passes them between
 * components as a Parcel.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SleepLog implements Parcelable {

    public int year;
    public int month;
    public int day;

    public List<SleepLogRecord> sleepLogRecords;

    public SleepLog() {

    }

    public SleepLog(Parcel in) {
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();

        // A new list is always made before reading, so sleepLogRecords is never null after
        // unparceling, even when the written list was empty.
        sleepLogRecords = new ArrayList<>();
        in.readList(sleepLogRecords, SleepLogRecord.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);

        // writeList writes each element with writeValue, and readList needs the SleepLogRecord
        // class loader to rebuild them, so the element type must stay one the Parcel can write.
        dest.writeList(sleepLogRecords);
    }

    public static final Creator CREATOR = new Creator() {
        public SleepLog createFromParcel(Parcel in) {
            return new SleepLog(in);
        }

        public SleepLog[] newArray(int size) {
            return new SleepLog[size];
        }
    };
}
