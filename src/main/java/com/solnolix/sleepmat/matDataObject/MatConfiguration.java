/*
 * Holds the mat's alarm switches, sensitivity, volume, sound level, type and version details.
 * getInstance hands out one process-wide instance, while Parcel copies are separate objects.
 * getAlarmCount derives how many alarms apply from mcuVersion.
 */
package com.solnolix.sleepmat.matDataObject;

import android.os.Parcel;
import android.os.Parcelable;

public class MatConfiguration implements Parcelable {

    public boolean isWakeupAlarmOn;
    public boolean isAbsenceAlarmOn;
    public boolean isRapidBRAlarmOn;
    public boolean isSlowBRAlarmOn;

    public int sensitivityLevel;

    public int matVolume;

    public int soundLevel;

    public int matType;
    public int matVersion;
    public String mcuVersion;

    public boolean isA2dpOn;

    /**
     * The shared instance is public, so any code can read or replace it directly as well as
     * through getInstance.
     */
    public static volatile MatConfiguration matConfiguration = null;

    public int btVersion;

    public boolean displayFerinheight;

    /**
     * Creates the shared instance on the first call and sets mcuVersion to an empty string rather
     * than null, so a fresh instance reports 4 alarms.
     */
    public static MatConfiguration getInstance() {
        if (matConfiguration == null) {
            matConfiguration = new MatConfiguration();
            matConfiguration.mcuVersion = "";
        }
        return matConfiguration;
    }

    /**
     * Returns 2 only when mcuVersion equals 121212 or 130110, ignoring case; anything else gives
     * 4, including null or empty. Example: mcuVersion 130110 gives 2, and 130111 gives 4.
     */
    public int getAlarmCount() {
        if (mcuVersion != null) {
            if (mcuVersion.equalsIgnoreCase("121212") || mcuVersion.equalsIgnoreCase("130110")) {
                return 2;
            }
        }
        return 4;
    }

    public MatConfiguration() {

    }

    /**
     * Reads the four alarm flags as bytes, then the ints, mcuVersion and the last two fields,
     * mirroring writeToParcel. The object built here is separate and does not replace the shared
     * instance.
     */
    public MatConfiguration(Parcel in) {
        isWakeupAlarmOn = in.readByte() != 0;
        isAbsenceAlarmOn = in.readByte() != 0;
        isRapidBRAlarmOn = in.readByte() != 0;
        isSlowBRAlarmOn = in.readByte() != 0;
        sensitivityLevel = in.readInt();
        matVolume = in.readInt();
        soundLevel = in.readInt();
        matType = in.readInt();
        matVersion = in.readInt();
        mcuVersion = in.readString();
        isA2dpOn = in.readByte() != 0;
        btVersion = in.readInt();
        displayFerinheight = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isWakeupAlarmOn ? 1 : 0));
        dest.writeByte((byte) (isAbsenceAlarmOn ? 1 : 0));
        dest.writeByte((byte) (isRapidBRAlarmOn ? 1 : 0));
        dest.writeByte((byte) (isSlowBRAlarmOn ? 1 : 0));
        dest.writeInt(sensitivityLevel);
        dest.writeInt(matVolume);
        dest.writeInt(soundLevel);
        dest.writeInt(matType);
        dest.writeInt(matVersion);
        dest.writeString(mcuVersion);
        dest.writeByte((byte) (isA2dpOn ? 1 : 0));
        dest.writeInt(btVersion);
        dest.writeByte((byte) (displayFerinheight ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        public MatConfiguration createFromParcel(Parcel in) {
            return new MatConfiguration(in);
        }

        public MatConfiguration[] newArray(int size) {
            return new MatConfiguration[size];
        }
    };
}
