package com.solnolix.sleepmat.matDataObject;

import java.util.List;

/**
 * One day's temperature readings. Each record holds an hour, a minute and a temperature.
 */
public class TemperatureLog {

    public int year;
    public int month;
    public int day;
    public List<TemperatureLogRecord> temperatureLog;

}
