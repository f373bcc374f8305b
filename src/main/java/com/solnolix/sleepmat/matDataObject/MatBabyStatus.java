/*
 * Lists the baby states a mat status can report and lets a value travel in a Parcel as its
 * ordinal.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public enum MatBabyStatus implements Parcelable {

    BABY_STATUS_DEFAULT						,
    BABY_STATUS_MOVING						,
    BABY_STATUS_ABSENCE						,
    BABY_STATUS_APNEA						,
    BABY_STATUS_APNEA_CLEARED				,
    BABY_STATUS_WAKEUP						,
    BABY_STATUS_CLEARED						,
    BABY_STATUS_SLEEPING					,
    BABY_STATUS_NOBABY						,
    BABY_STATUS_INITIALIZEING				,
    BABY_STATUS_ERROR						,
    BABY_STATUS_MUSICPLAYING				,
    BABY_STATUS_INDETERMINATE				,
    BABY_STATUS_BR_RAPID					,
    BABY_STATUS_BR_SLOW						,

    ;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so inserting or reordering constants changes which state a
        // Parcel written earlier decodes to.
        dest.writeInt(ordinal());
    }

    public static final Creator<MatBabyStatus> CREATOR = new Creator<MatBabyStatus>() {
        @Override
        public MatBabyStatus createFromParcel(Parcel in) {return MatBabyStatus.values()[in.readInt()];}

        @Override
        public MatBabyStatus[] newArray(int size) {
            return new MatBabyStatus[size];
        }
    };
}
