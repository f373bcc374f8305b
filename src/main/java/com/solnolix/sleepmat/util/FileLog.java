/*
 * Appends a string to a named file in a Logs folder, creating the folder first and closing the
 * writer even when the write fails.
 */
package com.solnolix.sleepmat.util;

import com.solnolix.sleepmat.SleepMat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends text logs (the apnea logs) to files in the app's external "Files/Logs" folder.
 */
public class FileLog {

    public static String folder = "/Logs/";

    public static void writeToFile(String content, String fileName) throws IOException {
        // Without a context the path is just "/Logs/", from the filesystem root.
        File directory = new File((SleepMat.sdk_context == null ? "" : SleepMat.sdk_context.getExternalFilesDir("Files").toString()) + folder);
        directory.mkdirs();

        // Passing true appends, so repeated calls build up one file.
        FileWriter fileWriter = new FileWriter(new File(directory, fileName), true);
        try {
            fileWriter.write(content);
        } finally {
            fileWriter.close();
        }
    }
}
