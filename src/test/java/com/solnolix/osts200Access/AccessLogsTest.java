package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solnolix.osts200Access.activityLog.ActivityLogDetails;
import com.solnolix.osts200Access.quality.AnalysisActivity;
import com.solnolix.osts200Access.quality.AnalysisDetailsActivity;
import com.solnolix.osts200Access.quality.CalendarActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The activity log, sleep quality and analysis from the cloud's logs: what the Java hands the chart
 * pages, and what it shows when the page reports back (the test stands in for the page).
 */
public class AccessLogsTest extends AccessBase {
    /**
     * Each pair is a minute of the day and a value; TODAY changes at 0, 360 (06:00), 600 (10:00)
     * and 720 (12:00), and NONE spans 0 to 1439, the day's last minute.
     */
    static final String TODAY = "[[0,3],[360,2],[600,3],[720,1]]", YESTERDAY = "[[0,3],[420,2],[480,6],[510,1],[1200,3]]",
            NONE = "[[0,1],[1439,1]]";

    @Test
    public void activityLogOfTodayAndYesterday() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.button_activity_log).performClick();
        WebView web = chart(main, R.id.webPage, "activity.html");
        JSONObject day = data(pageLoaded(web, "activity.html").get(0));
        assertEquals(TODAY, day.getJSONArray("sleepArray1").toString());
        assertEquals(NONE, day.getJSONArray("sleepArray2").toString());   // tomorrow has no log
        assertEquals("[[0,42],[600,38]]", day.getJSONArray("soundArray1").toString());
        // Start times are minutes after midnight: 420 = 7 × 60, i.e. 07:00.
        assertEquals("420", day.getString("startTime"));   // the main account's daytime start
        Calendar now = Calendar.getInstance();
        // currentTime is the minute of the day, e.g. 14:05 gives 845; one minute of slack covers
        // the clock ticking between the page call and this check.
        assertTrue(Math.abs(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - day.getInt("currentTime")) <= 1);
        // The page reports a block from minute 600 to 720 lasting 120 minutes: 600/60 = 10 and
        // 720/60 = 12 give "10:00 - 12:00", and 120 minutes gives "2h 0m".
        page(web, "pointerDetail", 600, 720, 0, 120);   // the page points at the nap
        assertEquals("10:00 - 12:00", text(main, R.id.textView_time_range));
        assertEquals(main.getString(R.string.asleep_c), text(main, R.id.textView_status));
        assertEquals("2h 0m", text(main, R.id.textView_duration));

        main.findViewById(R.id.button_yesterday).performClick();
        // Passing the earlier view makes chart wait for the reload for yesterday, not the load
        // already seen.
        day = data(pageLoaded(chart(main, R.id.webPage, "activity.html", web), "activity.html").get(0));
        assertEquals(YESTERDAY, day.getJSONArray("sleepArray1").toString());
        // For yesterday the second array holds the following day, which is today.
        assertEquals(TODAY, day.getJSONArray("sleepArray2").toString());
        // A past day has no current minute, so -1 is sent.
        assertEquals("-1", day.getString("currentTime"));
    }

    @Test
    public void activityLogDetailsListAndStateFilters() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.button_activity_log).performClick();
        chart(main, R.id.webPage, "activity.html");
        main.findViewById(R.id.button_yesterday).performClick();
        main.findViewById(R.id.button_magnify).performClick();
        Activity details = awaitNext(ActivityLogDetails.class);
        // Two logs are fetched, so the run lets both answers arrive before the calls are read.
        TestHost.run(2000);   // today's log, then the chosen day's
        WebView web = details.findViewById(R.id.webPage);
        List<String> calls = pageLoaded(web, "activity.html");
        assertEquals(YESTERDAY, data(calls.get(0)).getJSONArray("sleepArray1").toString());
        assertEquals(TODAY, data(calls.get(0)).getJSONArray("sleepArray2").toString());
        // After the data the screen sends a second call with all four filters on.
        assertEquals("javascript:setFilter(true,true,true,true)", calls.get(1));
        // the page's blocks from 07:00 and its minutes asleep, awake, crying, away
        page(web, "stateSummary", "[[2,420,60],[6,480,30],[1,510,690],[3,1200,600],[2,1800,60]]", "[600,120,30,690]");
        // The four durations come in order from the second array: 600 → "10h 0m", 120 → "2h 0m",
        // 30 → "0h 30m", 690 → "11h 30m".
        assertEquals("10h 0m", text(details, R.id.textView_asleep_time));
        assertEquals("2h 0m", text(details, R.id.textView_awake_time));
        assertEquals("0h 30m", text(details, R.id.textView_crying_time));
        assertEquals("11h 30m", text(details, R.id.textView_away_time));

        details.findViewById(R.id.button_list).performClick();
        ListView list = details.findViewById(R.id.listView_activity_log);
        // One row for each of the five blocks the page reported.
        assertEquals(5, list.getAdapter().getCount());
        details.findViewById(R.id.button_chart_asleep).performClick();   // asleep filtered out
        // Switching one state off resends the filter with the second flag false and drops one row
        // from the list.
        assertEquals("javascript:setFilter(true,false,true,true)", shadowOf(web).getLastLoadedUrl());
        assertEquals(4, list.getAdapter().getCount());
        // Row 3 is the last of the four left; its block starts at minute 1800, which past midnight
        // is 1800 − 1440 = 360, so 06:00 to 07:00 after its 60 minutes.
        View row = list.getAdapter().getView(3, null, list);
        assertTrue(TestHost.texts(row).containsAll(Arrays.asList(details.getString(R.string.awake_s), "1h 0m", "06:00 - 07:00")));
    }

    @Test
    public void sleepQualityAndTheDayAnalysisWithBlockDetails() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.button_sleep_quality).performClick();
        WebView web = chart(main, R.id.webPage, "quality.html");
        JSONObject day = data(pageLoaded(web, "quality.html").get(0));
        assertEquals(TODAY, day.getJSONArray("sleepArray1").toString());
        assertEquals("420", day.getString("startTime"));
        page(web, "qualityPointerDetail", 600, 720, 100, 120, 120);
        assertEquals("10:00 - 12:00", text(main, R.id.textView_time_range));
        // The main screen shows the page's quality value as a bare number, while the analysis
        // screen later adds a percent sign.
        assertEquals("100", text(main, R.id.textView_quality));
        assertEquals("2h 0m", text(main, R.id.textView_quality_duration));

        main.findViewById(R.id.button_magnify).performClick();
        Activity analysis = awaitNext(AnalysisActivity.class);
        WebView dayWeb = chart(analysis, R.id.webPage_day, "quality.html");
        day = data(pageLoaded(dayWeb, "quality.html").get(0));
        assertEquals(TODAY, day.getJSONArray("sleepArray1").toString());
        assertEquals("[[0,22],[600,24]]", day.getJSONArray("tempArray1").toString());
        // The two extra arguments feed the temperature label, so 24 becomes "24°C".
        page(dayWeb, "qualityPointerDetail", 600, 720, 100, 120, 120, "Quiet", 24);
        assertEquals("100%", text(analysis, R.id.textView_quality));
        assertEquals("24°C", text(analysis, R.id.textView_temp));
        assertEquals("2h 0m", text(analysis, R.id.textView_duration));

        analysis.findViewById(R.id.button_details).performClick();
        Activity details = awaitNext(AnalysisDetailsActivity.class);
        WebView detailsWeb = chart(details, R.id.webPage, "analysis.html");
        JSONObject block = data(pageLoaded(detailsWeb, "analysis.html").get(0));
        assertEquals(TODAY, block.getJSONArray("sleepArray1").toString());
        assertEquals("[[0,41]]", block.getJSONArray("soundAvgArray1").toString());
        assertEquals("[[0,22],[600,24]]", block.getJSONArray("tempArray1").toString());
        // The details page receives the bounds of the block last pointed at on the day chart,
        // minutes 600 and 720.
        assertEquals(600, block.getInt("selectedStartTime"));
        assertEquals(720, block.getInt("selectedEndTime"));
        assertEquals("2h 0m", text(details, R.id.textView_duration));
    }

    @Test
    public void analysisByWeekMonthAndACalendarDate() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.button_sleep_quality).performClick();
        chart(main, R.id.webPage, "quality.html");
        main.findViewById(R.id.button_magnify).performClick();
        Activity analysis = awaitNext(AnalysisActivity.class);
        WebView dayWeb = chart(analysis, R.id.webPage_day, "quality.html");
        TestHost.run(1000);   // the day is asked for three times on opening

        analysis.findViewById(R.id.textView_date).performClick();   // pick yesterday
        CalendarActivity calendar = (CalendarActivity) awaitNext(CalendarActivity.class);
        WebView picker = calendar.findViewById(R.id.webPage_day);
        // Calendar.MONTH counts from 0, so the initial call adds 1 to it; the start of the call is
        // checked, not the whole string.
        assertTrue(pageLoaded(picker, "calendar.html").get(0).startsWith("javascript:initCalendar('day', "
                + today.get(Calendar.YEAR) + "," + (today.get(Calendar.MONTH) + 1) + "," + today.get(Calendar.DATE) + ", 2, "));
        // The page's answer for yesterday passes the Calendar.MONTH value as it stands, without
        // adding 1.
        page(picker, "dayInfo", "day", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        // The calendar's result has to be delivered by hand for the analysis screen to reload.
        shadowOf(analysis).receiveResult(calendar.getIntent(), Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
        dayWeb = chart(analysis, R.id.webPage_day, "quality.html", dayWeb);
        assertEquals(YESTERDAY, data(pageLoaded(dayWeb, "quality.html").get(0)).getJSONArray("sleepArray1").toString());

        // yesterday's figures as the server sums them: 11 h night sleep, 1 h awake, quality 91
        int inWeek = (yesterday.get(Calendar.DAY_OF_WEEK) + 5) % 7, inMonth = yesterday.get(Calendar.DATE) - 1;
        // inWeek maps DAY_OF_WEEK to a Monday-first index: Monday (2) gives (2 + 5) % 7 = 0 and
        // Sunday (1) gives 6; inMonth is the date counted from 0.
        analysis.findViewById(R.id.button_week).performClick();
        WebView week = chart(analysis, R.id.webPage_week, "summary.html");
        JSONObject figures = data(pageLoaded(week, "summary.html").get(0));
        assertEquals(inWeek, figures.getInt("index"));
        // 660 minutes is the 11 hours of night sleep.
        assertEquals(660, figures.getJSONArray("nightArray").getInt(inWeek));
        assertEquals(91, figures.getJSONArray("qualityArray").getInt(inWeek));
        // With 0 minutes of daytime sleep and 660 at night, night and total sleep both read "11h
        // 0m".
        page(week, "summaryPointerDetail", inWeek, 0, 660, 91);
        assertEquals("11h 0m", text(analysis, R.id.textView_night_sleep));
        assertEquals("11h 0m", text(analysis, R.id.textView_total_sleep));
        assertEquals("91%", text(analysis, R.id.textView_day_average));

        analysis.findViewById(R.id.button_month).performClick();
        WebView month = chart(analysis, R.id.webPage_month, "summary.html");
        figures = data(pageLoaded(month, "summary.html").get(0));
        assertEquals(inMonth, figures.getInt("index"));
        // The month chart gets one entry per day of yesterday's month, e.g. 30 for June.
        assertEquals(yesterday.getActualMaximum(Calendar.DATE), figures.getJSONArray("dayArray").length());
        assertEquals(660, figures.getJSONArray("nightArray").getInt(inMonth));
        page(month, "summaryPointerDetail", inMonth, 0, 660, 91);
        assertEquals("91%", text(analysis, R.id.textView_day_average));
    }

    /** Waits for the screen to load its chart page once the cloud's log arrived; returns its view. */
    static WebView chart(Activity activity, int id, String page) throws Exception {
        // A null earlier view means no client to differ from, so the first load is enough.
        return chart(activity, id, page, null);
    }

    /** The same for a new answer: the page loads with another client than before. */
    static WebView chart(Activity activity, int id, String page, WebView before) throws Exception {
        // The old client is taken before waiting, so a reload that installs a new one can be told
        // apart from the earlier load.
        Object client = before == null ? null : shadowOf(before).getWebViewClient();
        // The view is looked up again on every check, so a WebView that replaced the earlier one
        // is the one tested.
        await(() -> ("file:///android_asset/" + page).equals(shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl())
                && shadowOf((WebView) activity.findViewById(id)).getWebViewClient() != client);
        return activity.findViewById(id);
    }
}
