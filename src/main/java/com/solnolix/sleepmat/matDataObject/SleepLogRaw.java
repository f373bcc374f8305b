/*
 * Builds one day's raw log as a hex string, two characters per byte, from chunks that each arrive
 * with a byte offset. appendData sends each chunk to one of three cases by that offset, and
 * detectDataEnd cuts a chunk at the first pair of consecutive ff bytes. getKey gives the yyyyMMdd
 * id that SleepLogRawCache uses to cache and name the log, and getOffset turns hour and record
 * counts into a hex-character position.
 */
package com.solnolix.sleepmat.matDataObject;

public class SleepLogRaw {
    public int year;
    public int month;
    public int day;
    public String raw = "";
    public int ffMarker = -1;
    public int hourCount;
    public int recordCount;
    public int[] temperature;
    public int[] soundAvg;
    public int[] soundMax;
    public int[] bpm;
    public static final String TAG = "SleepLogRaw";

    public String getKey() {
        return String.format("%04d%02d%02d", year, month, day);
    }

    public int getOffset() {
        // Counts 9 fixed bytes, 2 per hour and 5 per record, then doubles the total for hex
        // characters; for example 3 hours and 4 records give (9 + 6 + 20) * 2 = 70.
        return (9 + hourCount * 2 + recordCount * 5) * 2;
    }

    /**
     * Returns false when the chunk was kept whole at exactly hourCount bytes, or was handled as a
     * patch or gap. Returns true when the chunk was cut short or held nothing usable.
     */
    public boolean appendData(int size, int hourCount, String data) {
        // Offset 0 starts the log again, replacing raw and scanning the chunk as a header.
        if (size == 0) {
            String detectedData = detectDataEnd(data, true, hourCount);
            if (detectedData != null) {
                raw = detectedData;
                return detectedData.length() / 2 != hourCount;
            }
        } else if (raw.length() / 2 == size) {
            String detectedData = detectDataEnd(data, false, hourCount);
            if (detectedData != null) {
                raw += detectedData;
                return detectedData.length() / 2 != hourCount;
            }
        } else {
            // overwrite a single byte already stored at this offset
            if (raw.length() / 2 >= size && raw.length() / 2 > size && data.length() == 2) {
                raw = raw.substring(0, size * 2) + data + raw.substring(size * 2 + data.length(), raw.length());
            }
            return false;
        }
        return true;
    }

    private String detectDataEnd(String data, boolean header, int withCount) {
        String originData = data;
        int ds = originData.length() / 2;

        // detect data end
        int currentCount = -1;
        for (int i = 0; i < ds; i++) {
            if (header) { // this is the header
                if (i != ds - 1) { // last one has no next one
                    // header bytes 4 and 5 may be ff and do not end the data
                    boolean small2 = originData.substring(2 * i, 2 * i + 2).equalsIgnoreCase("ff") && (i != 4 && i != 5);
                    boolean small1 = originData.substring(2 * (i + 1), 2 * (i + 1) + 2).equalsIgnoreCase("ff") && (i + 1 != 4 && i + 1 != 5);
                    if (small1 && small2) {
                        break;
                    }
                }
            } else {
                if (i == 0) { // first one, may pair with the last stored byte
                    String tail = raw.substring(raw.length() - 2);
                    if (originData.substring(2 * i, 2 * i + 2).equalsIgnoreCase("ff") &&
                            tail.equalsIgnoreCase("ff")) {
                        // An ff closing raw plus an ff opening this chunk form a split end pair,
                        // so the stored ff is removed and nothing from this chunk is kept.
                        raw = raw.substring(0, raw.length() - 2);
                        break;
                    }
                    if (ds > 1 && originData.substring(2 * i, 2 * i + 4).equalsIgnoreCase("ffff")) {
                        break;
                    }
                } else if (i != ds - 1) { //if not the first or last, find "ffff"
                    boolean small1 = originData.substring(2 * i, 2 * i + 2).equalsIgnoreCase("ff");
                    boolean small2 = originData.substring(2 * (i + 1), 2 * (i + 1) + 2).equalsIgnoreCase("ff");
                    if (small1 && small2) {
                        break;
                    }
                }

            }
            currentCount = i;
        }
        // Converts the last accepted index into a byte count; for example header 0a0bffff stops at
        // index 2, keeps 2 bytes and returns 0a0b.
        currentCount += 1;
        if (currentCount < ds && currentCount > 0) {
            originData = data.substring(0, currentCount * 2);
        }
        // Null when the data is empty or ends at its very first position.
        if (currentCount == 0)
            return null;
        return originData;
    }
}
