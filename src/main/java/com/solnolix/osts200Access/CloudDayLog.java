/*
 * Holds one day of logs as plain strings: sleep, average and peak sound, temperature and bpm, with
 * day, month and year also kept as strings. Each field has a matching getter and setter that only
 * read or assign it, with no parsing or checks, so any format is up to the code that fills it.
 */
package com.solnolix.osts200Access;

public class CloudDayLog {
    /**
     * Package-private, so classes in this package can also assign the fields directly without the
     * setters.
     */
    String day;
    String sleepLog;
    String soundAverageLog;
    String soundPeakLog;
    String temperatureLog;
    String month;
    String year;
    String bpmLog;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getSleepLog() {
        return sleepLog;
    }

    public void setSleepLog(String sleepLog) {
        this.sleepLog = sleepLog;
    }

    public String getSoundAverageLog() {
        return soundAverageLog;
    }

    public void setSoundAverageLog(String soundAverageLog) {
        this.soundAverageLog = soundAverageLog;
    }

    public String getSoundPeakLog() {
        return soundPeakLog;
    }

    public void setSoundPeakLog(String soundPeakLog) {
        this.soundPeakLog = soundPeakLog;
    }

    public String getTemperatureLog() {
        return temperatureLog;
    }

    public void setTemperatureLog(String temperatureLog) {
        this.temperatureLog = temperatureLog;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getBpmLog() {
        return bpmLog;
    }

    public void setBpmLog(String bpmLog) {
        this.bpmLog = bpmLog;
    }
}
