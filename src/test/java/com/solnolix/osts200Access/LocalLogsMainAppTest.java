/*
 * Stores one day of sleep, sound and temperature logs in the app database before each test. It
 * then checks the JSON the screens hand their web pages. pushed fakes a finished page load, clicks
 * the day, week or month button, and runs main-looper tasks until an updateData URL is loaded.
 * data unwraps that URL's first argument into a JSONObject. The tests compare the day arrays with
 * the stored rows and check the week and month totals computed from them.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.quality.AnalysisActivity;
import com.solnolix.sleepmat.matDataObject.SoundLog;
import com.solnolix.sleepmat.matDataObject.TemperatureLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The activity log, sleep quality and analysis from the local database, as the download stores a day (main app). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class LocalLogsMainAppTest extends MatJobs {
    /**
     * The stored sleep rows as the page receives them: start minute and state, without the length.
     */
    static final String SLEEP = "[[0,3],[420,2],[480,3],[600,1]]";
    Calendar today = Calendar.getInstance();

    /** Today as onSleepLogReceived, onSoundLogReceived and onTemperatureLogReceived store it. */
    @Before
    public void storeToday() {
        // Calendar months start at 0, so one is added to match the stored month.
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH) + 1, d = today.get(Calendar.DATE);
        AppApplication.db.deleteSleepLog(y, m, d);
        // Each row is start minute, state and length in minutes; 0+420 = 420, 420+60 = 480,
        // 480+120 = 600 and 600+840 = 1440, so the rows cover the whole day.
        int[][] records = {{0, 3, 420}, {420, 2, 60}, {480, 3, 120}, {600, 1, 840}};
        for (int[] r : records) {
            AppApplication.db.addSleepLog(new SleepLogDO(y, m, d, r[0], r[1], r[2]));
        }
        SoundLog sound = new SoundLog();
        sound.year = y;
        sound.month = m;
        sound.day = d;
        // Points are "minute#value" pairs; the activity log's soundArray1 is asserted to hold the
        // second string's values, [[0,30],[600,40]].
        AppApplication.db.addSoundLog(sound, "0#10,600#20", "0#30,600#40");
        TemperatureLog temperature = new TemperatureLog();
        temperature.year = y;
        temperature.month = m;
        temperature.day = d;
        // The trailing comma still yields only two points, [[0,24],[600,26]].
        AppApplication.db.addTemperatureLog(temperature, "0#24,600#26,");
    }

    /**
     * Lets the page load as a browser would after the click: the screen hands the page its data through
     * updateData, returned as the javascript: URL loaded.
     */
    static String pushed(Activity activity, int page, int click) {
        WebView view = activity.findViewById(page);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(click).performClick();
        // String.valueOf turns a null URL into "null", so the prefix check is safe before anything
        // loads; at most 500 tasks are run.
        for (int i = 0; i < 500 && !String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith("javascript:updateData("); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shadowOf(view).performNoPageLoadClientCallbacks();
        idle();
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The JSON handed to updateData as its first argument. */
    static JSONObject data(String url) throws Exception {
        // The argument is a quoted JavaScript string; JSONTokener reads that one string value,
        // whose text is then parsed as the JSON object.
        return new JSONObject((String) new JSONTokener(url.substring("javascript:updateData(".length())).nextValue());
    }

    @Test
    public void activityLogAndQualityTabsDrawTodayFromTheDatabase() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class);
        main.findViewById(R.id.button_activity_log).performClick();
        idle();
        JSONObject log = data(pushed(main, R.id.webPage, R.id.button_today));
        assertEquals(SLEEP, log.getJSONArray("sleepArray1").toString());
        assertEquals("[[0,30],[600,40]]", log.getJSONArray("soundArray1").toString());
        assertEquals("[[0,1],[1439,1]]", log.getJSONArray("sleepArray2").toString());
        assertEquals("360", log.getString("startTime"));

        main.findViewById(R.id.button_sleep_quality).performClick();
        idle();
        String quality = pushed(main, R.id.webPage, R.id.button_today);
        assertTrue(quality, quality.startsWith("javascript:updateData('") && quality.contains(SLEEP));
    }

    @Test
    public void analysisSumsDayWeekAndMonthFromTheDatabase() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class);
        main.findViewById(R.id.button_sleep_quality).performClick();
        idle();
        main.findViewById(R.id.button_magnify).performClick();
        AnalysisActivity analysis = next(AnalysisActivity.class);
        JSONObject day = data(pushed(analysis, R.id.webPage_day, R.id.button_day));
        assertEquals(SLEEP, day.getJSONArray("sleepArray1").toString());
        assertEquals("[[0,24],[600,26]]", day.getJSONArray("tempArray1").toString());

        // 00:00-07:00 asleep (6 h night, 1 h day with daytime 06:00-18:00), 1 h awake, 08:00-10:00 asleep.
        JSONObject week = data(pushed(analysis, R.id.webPage_week, R.id.button_week));
        int todayInWeek = week.getInt("index");
        // Day minutes are 60 (06:00-07:00) plus 120 (08:00-10:00) = 180, and night minutes are
        // 00:00-06:00 = 360.
        assertEquals(180, week.getJSONArray("dayArray").getInt(todayInWeek));
        assertEquals(360, week.getJSONArray("nightArray").getInt(todayInWeek));
        assertEquals(90, week.getJSONArray("qualityArray").getInt(todayInWeek));

        JSONArray month = data(pushed(analysis, R.id.webPage_month, R.id.button_month)).getJSONArray("qualityArray");
        // One quality entry per day of the current month, and today's sits at date minus one.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), month.length());
        assertEquals(90, month.getInt(today.get(Calendar.DATE) - 1));
    }
}
