/*
 * Records the mat's latest system and breathing state as boolean flags, a breath rate, an RSSI, an
 * error code and a MatBabyStatus. getInstance hands out one shared object, and reset returns it to
 * known defaults. Parcel copies are separate objects.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class MatStatus implements Parcelable {

    // system
    public int matRssi;

    public int matErrorCode;
    public boolean matError;
    public boolean matBatteryLow;

    public boolean matInit;

    public boolean noBaby;

    // breath
    public boolean babyMoving;
    public boolean babyAbsence;
    public boolean babyWakeUp;
    public boolean babyApnea;
    public boolean babyApneaAlarmCleared;
    public boolean babyToggle;

    public int babyBreathRate;

    public boolean babyAbnormalSlowBreath;
    public boolean babyAbnormalRapidBreath;
    public boolean babySleeping;

    public MatBabyStatus babyStatus;

    /**
     * Public, so code can assign the shared instance directly as well as through getInstance.
     */
    public static MatStatus matStatus = null;

    /**
     * Creates the instance without calling reset, so until reset runs a fresh object has 0 for
     * matRssi, matErrorCode and babyBreathRate, and a null babyStatus.
     */
    public static MatStatus getInstance() {

        if (matStatus == null) matStatus = new MatStatus();

        return matStatus;
    }

    /**
     * Sets the three numeric fields to -1 instead of the constructor's 0 and turns every flag
     * false. babyStatus becomes BABY_STATUS_DEFAULT rather than null, so code that reads it after
     * reset needs no null check.
     */
    public void reset() {

        // system
        this.matRssi = -1;

        this.matErrorCode = -1;
        this.matError = false;
        this.matBatteryLow = false;

        this.matInit = false;

        this.noBaby = false;

        // breath
        this.babyMoving = false;
        this.babyAbsence = false;
        this.babyApneaAlarmCleared = false;
        this.babyWakeUp = false;
        this.babyApnea = false;
        this.babyToggle = false;
        this.babySleeping = false;

        this.babyBreathRate = -1;

        this.babyAbnormalSlowBreath = false;
        this.babyAbnormalRapidBreath = false;

        this.babyStatus = MatBabyStatus.BABY_STATUS_DEFAULT;
    }

    public MatStatus() {

    }

    /**
     * Reads in the same order writeToParcel writes: RSSI, error code, five system flags, six
     * breath flags, breath rate, three more flags, then babyStatus.
     */
    public MatStatus(Parcel in) {

        matRssi = in.readInt();

        matErrorCode = in.readInt();
        matError = in.readByte() != 0;
        matBatteryLow = in.readByte() != 0;

        matInit = in.readByte() != 0;

        noBaby = in.readByte() != 0;

        // breath
        babyMoving = in.readByte() != 0;
        babyAbsence = in.readByte() != 0;
        babyWakeUp = in.readByte() != 0;
        babyApnea = in.readByte() != 0;
        babyApneaAlarmCleared = in.readByte() != 0;
        babyToggle = in.readByte() != 0;

        babyBreathRate = in.readInt();

        babyAbnormalSlowBreath = in.readByte() != 0;
        babyAbnormalRapidBreath = in.readByte() != 0;
        babySleeping = in.readByte() != 0;

        // babyStatus goes through MatBabyStatus's own Parcelable as an ordinal, and a null that
        // writeParcelable wrote comes back as null.
        babyStatus = in.readParcelable(MatBabyStatus.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(matRssi);

        dest.writeInt(matErrorCode);
        dest.writeByte((byte) (matError ? 1 : 0));
        dest.writeByte((byte) (matBatteryLow ? 1 : 0));

        dest.writeByte((byte) (matInit ? 1 : 0));

        dest.writeByte((byte) (noBaby ? 1 : 0));

        dest.writeByte((byte) (babyMoving ? 1 : 0));
        dest.writeByte((byte) (babyAbsence ? 1 : 0));
        dest.writeByte((byte) (babyWakeUp ? 1 : 0));
        dest.writeByte((byte) (babyApnea ? 1 : 0));
        dest.writeByte((byte) (babyApneaAlarmCleared ? 1 : 0));
        dest.writeByte((byte) (babyToggle ? 1 : 0));

        dest.writeInt(babyBreathRate);

        dest.writeByte((byte) (babyAbnormalSlowBreath ? 1 : 0));
        dest.writeByte((byte) (babyAbnormalRapidBreath ? 1 : 0));

        dest.writeByte((byte) (babySleeping ? 1: 0));

        dest.writeParcelable(babyStatus, flags);
    }

    public static final Creator CREATOR = new Creator() {
        public MatStatus createFromParcel(Parcel in) {
            return new MatStatus(in);
        }

        public MatStatus[] newArray(int size) {
            return new MatStatus[size];
        }
    };
}
