package com.solnolix.sleepmat.matDataObject;

import java.util.List;

/**
 * One day's sound readings: the average and the peak, each record an hour, a minute and a value.
 */
public class SoundLog {

    public int year;
    public int month;
    public int day;
    public List<SoundLogRecord> soundAverage;
    public List<SoundLogRecord> soundPeak;

}
