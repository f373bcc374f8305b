/*
 * Groups BPMLogRecord entries under one year, month and day.
 */
package com.solnolix.sleepmat.matDataObject;

import java.util.List;

public class BPMLog {

    public int year;
    public int month;
    public int day;
    public List<BPMLogRecord> bpm;

}
