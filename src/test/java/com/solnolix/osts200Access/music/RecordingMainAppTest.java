package com.solnolix.osts200Access.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolix.osts200Access.CloudFixture;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.MatHost;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The main app's recorded stories: record, name and save one, play it; delete recordings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = MediaHost.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingMainAppTest {
    CloudFixture cloud;
    MatHost mat;
    MediaHost media;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        cloud = new CloudFixture();
        mat = new MatHost();
        media = new MediaHost();
        media.song("Rain", "Nature", 125000);
    }

    @After
    public void tearDown() throws Exception {
        media.close();
        mat.close();
        cloud.stop();
    }

    @Test
    public void recordNameSaveAndPlay() throws Exception {
        main = MediaHost.start(cloud);
        media.music(main);
        ListView list = media.view(R.id.listView_recording_list);
        assertEquals(asList(), MediaHost.rows(list));

        RecordingActivity recording = newRecording();
        MediaHost.Recorder.level = 16000;
        TestHost.run(400);
        int early = lit(recording.findViewById(R.id.visualizer));
        TestHost.run(2600);
        assertTrue(early > 0 && lit(recording.findViewById(R.id.visualizer)) > early);
        recording.findViewById(R.id.button_stop_recording).performClick();
        assertEquals(View.VISIBLE, recording.findViewById(R.id.layout_save_recording).getVisibility());
        ((EditText) recording.findViewById(R.id.text_file_name)).setText("Night story");
        recording.findViewById(R.id.button_ok).performClick();
        TestHost.run(600);
        back(recording);
        assertEquals(asList("Night story 0:03"), MediaHost.rows(list));
        MediaHost.tap(list, "Night story");
        assertEquals("Night story", text(R.id.text_song_now_playing));
        assertEquals("Recordings", text(R.id.text_artist_now_playing));
        assertTrue(MusicFragment.mediaPlayer.isPlaying());

        recording = newRecording();
        assertFalse(MusicFragment.mediaPlayer.isPlaying());
        TestHost.run(1000);
        recording.findViewById(R.id.button_stop_recording).performClick();
        File deleted = new File(recording.path);
        assertTrue(deleted.exists());
        recording.findViewById(R.id.button_delete).performClick();
        assertFalse(deleted.exists());
        back(recording);
        assertEquals(asList("Night story 0:03"), MediaHost.rows(list));
        assertEquals(asList("Rain", "Night story"), media.store.titles());
    }

    @Test
    public void deleteCheckedRecordingsButNotThePlayingOne() throws Exception {
        File alpha = media.story("Alpha", 20000), beta = media.story("Beta", 30000), gamma = media.story("Gamma", 40000);
        main = MediaHost.start(cloud);
        media.music(main);
        MediaHost.tap(media.view(R.id.listView_recording_list), "Beta");
        media.click(R.id.button_edit);
        ListView edit = media.view(R.id.listView_edit_recording);
        assertEquals(asList("Alpha", "Beta", "Gamma"), MediaHost.rows(edit));
        check(edit, "Beta");
        check(edit, "Gamma");
        media.click(R.id.btn_delete);
        assertEquals(main.getString(R.string.recording_being_played), ShadowToast.getTextOfLatestToast());
        assertTrue(beta.exists() && gamma.exists());
        check(edit, "Beta");
        media.click(R.id.btn_delete);
        assertEquals(asList("Alpha", "Beta"), MediaHost.rows(edit));
        assertFalse(gamma.exists());
        assertTrue(alpha.exists() && beta.exists());
        assertEquals(asList("Rain", "Alpha", "Beta"), media.store.titles());
        media.click(R.id.btn_cancel);
        assertEquals(asList("Alpha 0:20", "Beta 0:30"), MediaHost.rows(media.view(R.id.listView_recording_list)));
    }

    RecordingActivity newRecording() throws Exception {
        media.click(R.id.button_new_recording);
        RecordingActivity recording = (RecordingActivity) TestHost.next();
        TestHost.run(100);
        return recording;
    }

    /** The recording screen's result back to the music tab, as the system hands it over. */
    void back(RecordingActivity recording) throws InterruptedException {
        assertTrue(recording.isFinishing());
        shadowOf(main).receiveResult(recording.getIntent(), shadowOf(recording).getResultCode(), shadowOf(recording).getResultIntent());
        TestHost.run(100);
    }

    void check(ListView edit, String title) throws InterruptedException {
        MediaHost.row(edit, title).findViewById(R.id.btn_edit_recording).performClick();
    }

    String text(int id) {
        return ((TextView) media.view(id)).getText().toString();
    }

    /** How many pixels of the wave are lit. */
    static int lit(View wave) {
        Bitmap bitmap = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        int lit = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                lit += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        return lit;
    }
}
