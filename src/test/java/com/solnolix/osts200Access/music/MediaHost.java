package com.solnolix.osts200Access.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.CloudFixture;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SplashActivity;
import com.solnolix.osts200Access.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media side, played by the tests: the media store (a provider at authority "media" over an
 * in-memory table), the media scanner (indexes a file sent with ACTION_MEDIA_SCANNER_SCAN_FILE), the player's
 * decoding (each indexed file gets its duration) and the recorder ({@link Recorder}). A file's content here
 * is its duration in ms, as the recorder writes it and the scanner reads it.
 */
public class MediaHost {
    public final Store store;
    public MusicFragment music;

    public MediaHost() {
        store = Robolectric.setupContentProvider(Store.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                File file = new File(intent.getData().getPath());
                String name = file.getName();
                add(name.substring(0, name.lastIndexOf('.')), "<unknown>", "Recordings", file.getPath(), Integer.parseInt(read(file)));
            }
        }, scan, Context.RECEIVER_EXPORTED);
        MusicFragment.mediaPlayer = null;
        MusicFragment.isPlaying = MusicFragment.isPlayAudio = MusicFragment.isSleepTimer = false;
        MusicFragment.selectedButton = MusicFragment.RECORDING;
        MusicFragment.spinnerPosition = MusicFragment.showSeekbarOrVolume = 0;
        MusicFragment.playingSongId = 0;
        MusicFragment.playingSongTitle = MusicFragment.playingSongArtist = null;
        RecordingActivity.mediaRecorder = null;
    }

    /** Leaves the process-wide pages as a fresh start has them, so the next test's main screen opens on status. */
    public void close() {
        AppApplication.previousPage = AppApplication.buttonState = 1;
        MusicFragment.mediaPlayer = null;
    }

    /** A song of the device's music. */
    public void song(String title, String album, int ms) {
        add(title, "Artist", album, "/sdcard/Music/" + title + ".mp3", ms);
    }

    /** A recorded story already on the device and in the store; returns its file. */
    public File story(String title, int ms) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory() + MusicFragment.RECORDINGS_FILE_PATH + title + ".amr");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.valueOf(ms).getBytes());
        add(title, "<unknown>", "Recordings", file.getPath(), ms);
        return file;
    }

    void add(String title, String artist, String album, String path, int ms) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("artist", artist);
        row.put("album", album);
        row.put("album_id", album.hashCode());
        row.put("_data", path);
        row.put("duration", ms);
        row.put("is_music", 1);
        store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The main app from its start to its main screen, the wizard done and the main account logged in. */
    public static MainActivity start(CloudFixture cloud) throws Exception {
        AppApplication.db.setCloudMainAcctInfo(cloud.registerAndLoginMain(), CloudFixture.MAIN, "secret", "", "");
        AppApplication.db.setWizardComplete(1);
        AppApplication.previousPage = AppApplication.buttonState = 1;
        MainActivity.fromWizard = false;
        Activity current = TestHost.launch(SplashActivity.class);
        for (int i = 0; i < 100 && !(current instanceof MainActivity); i++) {
            TestHost.run(100);
            Activity next = TestHost.next();
            current = next != null ? next : current;
        }
        return (MainActivity) current;
    }

    /** The music tab of the main screen. */
    public void music(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.button_music).performClick();
        TestHost.run(100);
        music = (MusicFragment) main.getSupportFragmentManager().findFragmentByTag("musicFragment");
    }

    public <T extends View> T view(int id) {
        return music.getView().findViewById(id);
    }

    /** Clicks a tab or button of the music screen and lets the screen settle. */
    public void click(int id) throws InterruptedException {
        view(id).performClick();
        TestHost.run(100);
    }

    /** The rows a list shows, top to bottom, each as its texts joined by spaces. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" ", TestHost.texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The row of a list that starts with text. */
    public static View row(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    /** Taps the row of a list that starts with text, then lets the screen settle. */
    public static void tap(ListView list, String text) throws InterruptedException {
        View row = row(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        TestHost.run(100);
    }

    /** The device's media store. */
    public static class Store extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, _data TEXT, _display_name TEXT,"
                    + " duration INTEGER, album_id INTEGER, album TEXT, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                selection = "_id=?";
                args = new String[]{String.valueOf(ContentUris.parseId(uri))};
            }
            return db.query("audio", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("audio", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** The titles the store holds, in the order they came. */
        public List<String> titles() {
            List<String> titles = new ArrayList<>();
            Cursor cursor = db.query("audio", new String[]{"title"}, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
            cursor.close();
            return titles;
        }
    }

    /** The device's recorder: writes its output file (the recorded ms) on stop; the microphone's level is {@link #level}. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        public static volatile int level;
        long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), String.valueOf(SystemClock.uptimeMillis() - started).getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }
    }
}
