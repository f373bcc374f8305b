/*
 * Runs the main app's music tab against the media side played by MediaHost, with MatHost as the
 * mat and CloudFixture as the server. setUp indexes three songs in two albums and one recorded
 * story. Each test first brings the app to its main screen with MediaHost.start. The first test
 * checks the lists, playback, the commands the mat's speaker gets, seeking and volume. The second
 * lets the looper's clock run out a five-minute sleep timer.
 */
package com.solnolix.osts200Access.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnolix.osts200Access.CloudFixture;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.MatHost;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.ContextShadow;
import com.solnolix.osts200Access.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The main app's music tab: the device's songs and albums, the player, the sleep timer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class MusicMainAppTest {
    CloudFixture cloud;
    MatHost mat;
    MediaHost media;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        cloud = new CloudFixture();
        mat = new MatHost();
        media = new MediaHost();
        media.song("Rain", "Nature", 125000);
        media.song("Brahms", "Night", 200000);
        media.song("Twinkle", "Night", 180000);
        // The story goes into the Recordings album, which neither the song list nor the album list
        // below shows.
        media.story("Bedtime", 30000);
    }

    @After
    public void tearDown() throws Exception {
        media.close();
        mat.close();
        cloud.stop();
    }

    @Test
    public void songsAndAlbumsPlayOnTheMat() throws Exception {
        MainActivity main = MediaHost.start(cloud);
        main.findViewById(R.id.button_connect).performClick();
        mat.found();
        ListView mats = main.findViewById(R.id.listView_bluetooth_list);
        mats.performItemClick(mats.getAdapter().getView(0, null, mats), 0, 0);
        mat.finished();
        // Waits up to 100 × 100 ms for the MainActivity started once the mat is chosen, then 3 s
        // more for the connection to settle.
        for (int i = 0; i < 100 && (main = (MainActivity) TestHost.next()) == null; i++) {
            TestHost.run(100);
        }
        TestHost.run(3000);
        media.music(main);

        media.click(R.id.button_songs);
        // Durations show as m:ss, so 200000 ms is 3:20, 125000 ms is 2:05 and 180000 ms is 3:00,
        // and titles come in alphabetical order.
        assertEquals(asList("Brahms 3:20", "Rain 2:05", "Twinkle 3:00"), MediaHost.rows(media.view(R.id.listView_song_list)));
        media.click(R.id.button_albums);
        ExpandableListView albums = media.view(R.id.expandableListView);
        assertEquals(asList("Nature", "Night"), MediaHost.rows(albums));
        MediaHost.tap(albums, "Night");
        // Tapping an album expands it in place, with its songs following the album's row.
        assertEquals(asList("Nature", "Night", "Brahms 3:20", "Twinkle 3:00"), MediaHost.rows(albums));

        // The command count before the tap marks where speaker() starts looking, so commands from
        // the connection are left out.
        int sent = mat.commands().size();
        MediaHost.tap(albums, "Brahms");
        assertEquals("Brahms", text(R.id.text_song_now_playing));
        assertTrue(MusicFragment.mediaPlayer.isPlaying());
        // Starting a song sends three speaker commands in this order, and pausing below sends two.
        assertEquals(asList("5B01FF", "5800FF", "5703FF"), speaker(sent));
        sent = mat.commands().size();
        media.click(R.id.button_play_pause);
        assertFalse(MusicFragment.mediaPlayer.isPlaying());
        assertEquals(asList("5B00FF", "5801FF"), speaker(sent));

        media.click(R.id.text_song_now_playing);
        media.click(R.id.btn_forward);
        media.click(R.id.btn_forward);
        media.click(R.id.btn_backward);
        // Two forward steps and one back leave the song at 0:05 once the player's display updates.
        TestHost.run(500);
        assertEquals("0:05", text(R.id.nowTime));
        assertEquals("3:20", text(R.id.allTime));
        SeekBar bar = media.view(R.id.seekBar_player);
        // x is the middle of the bar's track between its paddings, so the tap seeks to half of
        // 3:20, which is 1:40.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        TestHost.run(500);
        assertEquals("1:40", text(R.id.nowTime));

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        media.click(R.id.button_volume);
        assertEquals(View.VISIBLE, media.view(R.id.layout_volume_bar).getVisibility());
        media.click(R.id.btn_volume_up);
        // One press raises the music stream by one step, and the volume bar follows it.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, ((SeekBar) media.view(R.id.seekBar_volume)).getProgress());
    }

    @Test
    public void sleepTimerPausesAndTurnsOff() throws Exception {
        media.music(MediaHost.start(cloud));
        media.click(R.id.button_songs);
        MediaHost.tap(media.view(R.id.listView_song_list), "Twinkle");
        media.click(R.id.button_timer);
        Spinner timer = media.view(R.id.spinner_timer);
        timer.setSelection(1);
        TestHost.run(100);
        assertEquals("5 min", ((TextView) timer.getSelectedView()).getText().toString());
        // 4:59 of looper time leaves the song playing. The one second after it reaches five
        // minutes, stops the song and resets the spinner to Off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4).plusSeconds(59));
        assertTrue(MusicFragment.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MusicFragment.mediaPlayer.isPlaying());
        assertEquals("Off", ((TextView) timer.getSelectedView()).getText().toString());
    }

    String text(int id) {
        return ((TextView) media.view(id)).getText().toString();
    }

    /** The speaker commands (A2DP 5B, mute 58, volume 57) among those the mat got from command number from on. */
    List<String> speaker(int from) throws InterruptedException {
        // 300 ms first lets commands still queued reach the mat before they are filtered.
        TestHost.run(300);
        List<String> sent = mat.commands().subList(from, mat.commands().size());
        sent.removeIf(c -> !c.matches("5[78B].*"));
        return sent;
    }
}
