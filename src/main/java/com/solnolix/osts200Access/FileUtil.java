/*
 * Static helpers for the app's files. They check external storage state, supply the sleep-data,
 * photo and audio directories, save and delete the baby photo, delete data files, and read an
 * audio file's length. The photo and audio directories come from Util.context's app-specific
 * external storage, so that context must be set before those calls. Errors in saving and in
 * reading durations are caught and printed, not thrown. Callers see them as a false result or an
 * empty string.
 */
package com.solnolix.osts200Access;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.solnolix.sleepmat.matDataObject.SleepLogRawCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public final static String PHOTO_NAME = "baby_photo.png";

    /**
     * True only when storage is mounted read-write.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Unlike the write check, reading also accepts a read-only mount.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return  (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Joins the cache root and folder as plain strings, so any path separator must already be in
     * one of them.
     */
    public static File getDataFileDirectory() {
        return new File(SleepLogRawCache.getRoot() + SleepLogRawCache.folder);
    }

    public static File getPhotoFileDirectory() {
        // getExternalFilesDir creates the directory when needed and returns null when shared
        // storage is unavailable.
        return Util.context.getExternalFilesDir("PHOTO");
    }


    public static File getAudioFileDirectory() {
        return Util.context.getExternalFilesDir("STORIES");
    }


    /********************************************************************************************************************************
     * Save photo as file
     ********************************************************************************************************************************/
    public static boolean savePhoto(Context c, Bitmap bm, boolean isBabyPhoto) {


        // Starts true and becomes false only if opening or writing the file throws.
        boolean result = true;

        /* Check Directories */
        File folder = FileUtil.getPhotoFileDirectory();
        // mkdirs also creates any missing parent directories.
        File folder_info = new File(folder.getAbsolutePath());
        if (!folder_info.exists()) {
            folder_info.mkdirs();
        }


        /* Create photo file instance */
        File photo = new File(folder, PHOTO_NAME);

        Log.e(c.getClass().getName(), "savePhoto : " + photo.getAbsolutePath());



        /* Save photo */
        FileOutputStream out = null;

        try {

            // The file name is fixed, so each save overwrites the previous photo.
            out = new FileOutputStream(photo);

            // PNG is lossless, so the quality argument of 100 does not affect the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);


            // Only baby photos set the database flag to 1. An error there is caught on its own and
            // leaves result true.
            if(isBabyPhoto) {

                // A failure to flag the photo in the database does not fail the save
                try {
                    AppApplication.db.setBabyPhoto(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        } catch (Exception e) {

            // Reaching here means opening or compressing failed. The file may be partly written,
            // and for a baby photo the flag was not set.
            result = false;

            e.printStackTrace();

        } finally {

            try {

                if (out != null) {
                    // Closing in finally frees the stream on both paths. A failure to close is
                    // only printed and does not change result.
                    out.close();
                }

            } catch (IOException e) {

                e.printStackTrace();
            }
        }


        return result;
    }


    /************************************************************************************************************************************
     * Delete saved photo
     ************************************************************************************************************************************/
    public static void deletePhotos(Context c) {


        // Deletes every entry directly inside the photo directory, not just PHOTO_NAME. Non-empty
        // subdirectories stay, because File.delete fails on them.
        File folder = FileUtil.getPhotoFileDirectory();
        File photoFile = new File(folder.getAbsolutePath());

        if (photoFile.isDirectory()) {

            Log.e(c.getClass().getName(), "deletePhotos : " + photoFile.getAbsolutePath());


            // Delete Individual Files
            String[] children = photoFile.list();
            for (int i = 0; i < children.length; i++) {
                new File(photoFile, children[i]).delete();
            }
        }
    }



    /************************************************************************************************************************************
     * Delete data files
     ************************************************************************************************************************************/
    public static void deleteData(Context c) {

        // Same one-level deletion for the sleep-data directory. If that path is not a directory,
        // nothing happens.
        File dataFile = FileUtil.getDataFileDirectory();
        File f = new File(dataFile.getAbsolutePath());

        if (f.isDirectory()) {

            Log.e(c.getClass().getName(), "deleteData : " + f.getAbsolutePath());

            String[] children = f.list();

            // Delete Individual Files
            for (int i = 0; i < children.length; i++) {
                new File(f, children[i]).delete();
            }
        }
    }


    /**
     * Reads the duration metadata in milliseconds. With displayTime false it returns the raw
     * millisecond count as text; otherwise it formats [hh:]mm:ss. For example, 3725000 ms becomes
     * 3725 s, which gives 1 h, 2 min and 5 s, so "01:02:05"; 65000 ms gives "01:05". If anything
     * throws, it returns what had been built so far, usually an empty string.
     */
    public static String getAudioFileDuration(Context context, String path, boolean displayTime) {

        StringBuilder timeIndicator = new StringBuilder();
        MediaMetadataRetriever mediaFile = null;

        try {

            Uri uri = Uri.parse(path);

            mediaFile = new MediaMetadataRetriever();
            mediaFile.setDataSource(context, uri);


            String durationInMillis = mediaFile.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            int durationInInt = Integer.parseInt(durationInMillis);


            // A negative duration is reported as "0".
            if (durationInInt < 0) {

                return String.valueOf(0);
            }

            if (!displayTime) {

                return String.valueOf(durationInInt);
            }




            // Integer division drops the milliseconds, so 59999 ms counts as 59 s.
            long duration = durationInInt / 1000;
            long hours = duration / 3600;
            long minutes = (duration / 60) % 60;
            long seconds = duration % 60;


            // Hours are left out when zero. A single digit gets a leading zero; two or more digits
            // print as they are.
            if (hours > 0 && hours < 10) {

                timeIndicator.append("0");
                timeIndicator.append(hours);
                timeIndicator.append(":");

            } else if (hours > 0) {

                timeIndicator.append(hours);
                timeIndicator.append(":");
            }



            // Minutes and seconds are always padded to two digits.
            if (minutes < 10) {

                timeIndicator.append("0");
                timeIndicator.append(minutes);
                timeIndicator.append(":");

            } else {

                timeIndicator.append(minutes);
                timeIndicator.append(":");
            }



            if (seconds < 10) {

                timeIndicator.append("0");
                timeIndicator.append(seconds);

            } else {

                timeIndicator.append(seconds);
            }



        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            // Runs after the early returns too, so the retriever is released on every path.
            if (mediaFile != null) {
                try {
                    mediaFile.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        return timeIndicator.toString();

    }
}
