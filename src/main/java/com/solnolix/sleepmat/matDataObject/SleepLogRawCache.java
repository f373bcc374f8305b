/*
 * Caches SleepLogRaw objects in memory by their yyyyMMdd key and backs each one with two files
 * under the app's external Files directory in STSData. One file holds raw, and the other, with
 * marker appended to its name, holds ffMarker. getSleepLogRaw returns the cached object, or
 * creates and caches one and then loads it from the files if the data file exists. saveSleepLog
 * writes both files, and the map lives in a lazily created singleton whose creation also makes the
 * folder.
 */
package com.solnolix.sleepmat.matDataObject;

import com.solnolix.sleepmat.SleepMat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SleepLogRawCache {
    public static String folder = "/STSData/";
    private static volatile SleepLogRawCache sleepLogRawCache;
    public Map<String, SleepLogRaw> sleepLogRaws = new HashMap<>();

    public static String getRoot() {
        // With no SDK context the root is empty, so paths fall back to /STSData/ at the filesystem
        // root.
        return (SleepMat.sdk_context == null) ? "" : SleepMat.sdk_context.getExternalFilesDir("Files").toString();
    }

    public static SleepLogRawCache getInstance() {
        if (sleepLogRawCache == null) {
            sleepLogRawCache = new SleepLogRawCache();
            new File(getRoot() + folder).mkdirs();
        }
        return sleepLogRawCache;
    }

    public static void saveSleepLog(SleepLogRaw sleepLogRaw) throws IOException {
        writeDataToFile(sleepLogRaw.getKey(), sleepLogRaw.raw);
        writeTextToFile(sleepLogRaw.getKey(), "" + sleepLogRaw.ffMarker);
    }

    public static SleepLogRaw getSleepLogRaw(int year, int month, int day) {

        String id = String.format("%04d%02d%02d", year, month, day);
        SleepLogRaw sleepLogRaw = getInstance().sleepLogRaws.get(id);
        if (sleepLogRaw != null) {
            return sleepLogRaw;
        }

        sleepLogRaw = new SleepLogRaw();
        sleepLogRaw.year = year;
        sleepLogRaw.month = month;
        sleepLogRaw.day = day;
        // The object is cached before loading, so a failed read still leaves one shared instance
        // with its default fields.
        getInstance().sleepLogRaws.put(id, sleepLogRaw);
        if (getFileExist(id)) {
            try {
                sleepLogRaw.raw = readDataFromFile(id);
                // Only the data file's existence is checked: a missing marker file is created
                // empty, parsing it fails, and ffMarker stays -1.
                sleepLogRaw.ffMarker = Integer.parseInt(readTextFromFile(id));
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return sleepLogRaw;
    }

    public static String getFileName(String fileName) {
        return (getRoot() + folder + fileName);
    }

    /**
     * Creates an empty file when none exists, so both readers return an empty string rather than
     * failing on a missing file.
     */
    public static File getFile(String fileName) throws IOException {
        File file = new File(getFileName(fileName));
        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    public static boolean getFileExist(String fileName) {
        return new File(getFileName(fileName)).exists();
    }

    public static void writeDataToFile(String fileName, String dataString) throws IOException {
        File file = getFile(fileName);
        try (FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(dataString);
        }
    }

    public static String readDataFromFile(String fileName) throws IOException {
        File file = getFile(fileName);
        // Read text from file
        char[] a = new char[(int) file.length()];
        try (FileReader fileReader = new FileReader(file)) {
            fileReader.read(a);
        }
        String dataString = new String(a);
        return dataString;
    }

    public static void writeTextToFile(String fileName, String str) throws IOException {
        File file = getFile(fileName + "marker");
        try (FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(str);
        }
    }

    public static String readTextFromFile(String fileName) throws IOException {
        File file = getFile(fileName + "marker");
        char[] a = new char[(int) file.length()];
        try (FileReader fileReader = new FileReader(file)) {
            fileReader.read(a);
        }
        String dataString = new String(a);
        return dataString;
    }

    public static void clearData() {
        // Drops only the in-memory objects; the files stay, so the next getSleepLogRaw reloads
        // from disk.
        getInstance().sleepLogRaws.clear();
    }
}
