/*
 * Lists the sleep states a log record can hold, and parcels each one as its ordinal.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public enum SleepLogState implements Parcelable {
    BABY_NONE_STATE,
    BABY_ABSENCE,
    BABY_MOVING,
    BABY_SLEEPING,
    BABY_SLEEPING_MANUAL,
    USE_PREVIOUS_MINUTE,
    BABY_CRYING
    ;


    public static final Creator<SleepLogState> CREATOR = new Creator<SleepLogState>() {
        @Override
        public SleepLogState createFromParcel(Parcel in) {
            // Decoding indexes values() by ordinal, so reordering or inserting constants changes
            // which state a stored int maps to, and an out-of-range int throws.
            return SleepLogState.values()[in.readInt()];
        }

        @Override
        public SleepLogState[] newArray(int size) {
            return new SleepLogState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
