/*
 * Renders daily, weekly and monthly sleep summaries by loading a bundled HTML page into one of
 * three WebViews and, when that page finishes loading, pushing a JSON payload into the page's
 * updateData function. On the local path the payload is built here from DbHelper queries. On the
 * cloud path a CloudUtil request is sent first, and the reply arrives as a broadcast that is
 * caught by receivers registered between onResume and onPause. The pages call back through the
 * ActivityInterface* bridge objects, which fill the text views and move currentDate to the day
 * under the page's pointer. currentDate, typeSelected and pivotDate are shared by the click
 * handlers, page callbacks and bridges, so a page load must set pivotDate before its bridge
 * callbacks arrive.
 */
package com.solnolix.osts200Access.quality;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.GestureListener;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.customUI.CustomHorizontalScroll;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.osts200Access.database.LogDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.database.SoundLogDO;
import com.solnolix.osts200Access.database.TemperatureLogDO;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sleep analysis screen with day, week and month tabs, each drawn by its own WebView page. Data
 * comes from the local database for the package com.solnolix.osts200 and from cloud broadcasts
 * otherwise. currentDate is the shared selected date, updated by navigation, the calendar picker
 * and the page callbacks.
 */
public class AnalysisActivity extends Activity {

    public static final String TAG = "AnalysisActivity";

    /**
     * Extra keys shared with CalendarActivity when it is started, and with
     * AnalysisDetailsActivity; onActivityResult reads the picker's reply with the same literal
     * strings. MONTH always carries a 1-based month, unlike Calendar.MONTH, so every sender adds 1
     * and every reader subtracts it again.
     */
    public static final String TYPE = "type";
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY = "day";

    /**
     * Extra keys for AnalysisDetailsActivity. START_TIME, END_TIME and DURATION carry minute
     * values last reported by the day page. The *_1 keys carry the raw cloud log strings for the
     * selected day and the *_2 keys those for the following calendar day.
     */
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    /**
     * The key text ends with a space, so a reader of this extra must use this constant, or exactly
     * the same string, to find the value.
     */
    public static final String DURATION = "duration ";
    public static final String SLEEP_LOG_1 = "sleep_log_1";
    public static final String SOUND_PEAK_LOG_1 = "sound_peak_log_1";
    public static final String SOUND_AVG_LOG_1 = "sound_avg_log_1";
    public static final String TEMP_LOG_1 = "temp_log_1";
    public static final String SLEEP_LOG_2 = "sleep_log_2";
    public static final String SOUND_PEAK_LOG_2 = "sound_peak_log_2";
    public static final String SOUND_AVG_LOG_2 = "sound_avg_log_2";
    public static final String TEMP_LOG_2 = "temp_log_2";

    /**
     * Application singleton, read here for the cloud account id and credentials, for the day-time
     * start used by the cloud day page, and for the temperature display format.
     */
    AppApplication app = AppApplication.getInstance();

    /**
     * Hour and minute unit suffixes appended to every duration string built by the bridges. They
     * are static, and they stay empty until onCreate loads them from resources.
     */
    static String hour = "";
    static String minute = "";
    /**
     * Local database helper, obtained in the field initializer, before onCreate runs. It supplies
     * the day-time window and the sleep, sound and temperature logs on the local path.
     */
    DbHelper db = DbHelper.getInstance(this);
    /**
     * Raw cloud log strings for the selected day (suffix 1) and the next calendar day (suffix 2).
     * They are reset to empty strings at the start of every day broadcast and forwarded to the
     * details screen.
     */
    String daySleep1 = "", daySleep2 = "";
    String daySoundPeak1 = "", daySoundPeak2 = "";
    String daySoundAvg1 = "", daySoundAvg2 = "";
    String dayTemperature1 = "", dayTemperature2 = "";
    /**
     * Values last reported by the day page's pointer, in minutes, with quality in percent and -1
     * when missing. They are kept in fields so the details button can forward them later.
     */
    int startTime, endTime, duration, quality;

    /**
     * Selected date shared by every tab. The click handlers change it in place with add(), while
     * onActivityResult and the week and month bridges replace it with a new Calendar object.
     */
    Calendar currentDate;
    /**
     * Captured once, when the activity object is created, and not refreshed. Every next/previous
     * limit and dimming check therefore compares against that moment, including its time of day.
     */
    Calendar _today = Calendar.getInstance();
    /**
     * Holds "day", "week" or "month". It is set in init and by the callJS* methods, so on the
     * cloud path it changes only when a reply is rendered, not when a tab is tapped.
     */
    String typeSelected;
    /**
     * First day of the week (its Monday) or of the month currently drawn. Each week or month
     * onPageFinished sets it, and the bridges add the pointer index to it to find the pointed day.
     */
    Calendar pivotDate;
    /**
     * Copies of the date a cloud week or month request was sent for, so the reply is laid out
     * around that date even if currentDate has moved since.
     */
    Calendar weekIndexDate;
    Calendar monthIndexDate;
    /**
     * Rewritten each time a page finishes loading. The week and month pages receive it as the
     * third updateData argument, telling them whether the shown week or month contains today.
     */
    boolean _isToday = false;
    LinearLayout pageBackground;
    LinearLayout titleBackground;
    /**
     * Created with the activity on the main thread, so the delayed day-page loads posted through
     * it run on the UI thread.
     */
    Handler handler = new Handler();

    Button buttonBack;
    Button buttonPrevious;
    Button buttonNext;
    Button buttonDay;
    Button buttonWeek;
    Button buttonMonth;
    /**
     * Next/previous date arrows. Their backgrounds' alpha is used as the "already at today"
     * indicator.
     */
    Button buttonDatePrev;
    Button buttonDateNext;
    Button buttonDetails;
    TextView textViewDate;
    Button buttonCalendar;
    LinearLayout layoutDay;
    LinearLayout layoutWeekMonth;
    /**
     * Day summary views, filled by the day bridge whenever the day page's pointer moves.
     */
    TextView textViewTimeRange;
    TextView textViewQuality;
    TextView textViewDuration;
    TextView textViewNoise;
    TextView textViewTemp;
    /**
     * Week/month summary views, filled by the week and month bridges.
     */
    TextView textViewDaySleep;
    TextView textViewNightSleep;
    TextView textViewTotalSleep;
    TextView textViewTotalSleepDay;
    TextView textViewDayAverage;
    /**
     * Listens for the local "sleeplog_update" action. It is created in onCreate, registered in
     * onResume and unregistered in onPause.
     */
    SleepmatReceiver sleepmatReceiver;
    IntentFilter intentFilter;
    TextView textSleepQualityLabel;

    /**
     * Week and month share one page; the second updateData argument, 'week' or 'month', tells the
     * page which layout to draw.
     */
    private static String urlDay = "file:///android_asset/quality.html";
    private static String urlWeek = "file:///android_asset/summary.html";
    private static String urlMonth = "file:///android_asset/summary.html";
    /**
     * One WebView per tab. The tab listeners keep exactly one of them visible.
     */
    private WebView webViewDay;
    private WebView webViewWeek;
    private WebView webViewMonth;

    /**
     * Detectors fed with touches on the two guide overlays while those overlays are shown.
     */
    GestureDetector detectorInfoAnalysis;
    GestureDetector detectorInfoAnalysisWeek;

    /**
     * The four steps of the day guide overlay, toggled by its next buttons.
     */
    LinearLayout layoutInfoAnalysis;
    LinearLayout layoutInfo1;
    LinearLayout layoutInfo2;
    LinearLayout layoutInfo3;
    LinearLayout layoutInfo4;

    /**
     * Horizontal scrollers inside the day and week guide overlays, attached to their overlay
     * parents in the init methods.
     */
    CustomHorizontalScroll _scrollView;

    LinearLayout layoutInfoAnalysisWeek;
    LinearLayout layoutInfoAnalysisWeek2;
    LinearLayout layoutInfoAnalysisWeek3;
    CustomHorizontalScroll _scrollViewWeek;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        Util.makeWindowAlwaysActive(getWindow());

        // init() must run first, because it looks up every view and wires the listeners used
        // below. It also ends by tapping the day tab itself.
        init();

        // Taps the day tab again. The setPressed/invalidate pairs draw the tab in its pressed
        // state and then release it.
        buttonDay.performClick();
        buttonDay.setPressed(true);
        buttonDay.invalidate();
        buttonDay.setPressed(false);
        buttonDay.invalidate();

        // The package name selects the data source. A match loads the day from the local database;
        // any other name asks the cloud service and renders when the GET_LOG_BY_DAY broadcast
        // arrives.
        if (this.getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            callJSDay(currentDate);
        }else{
            getCloudDayLog(currentDate);
        }
        // The receiver is only built here. It is registered in onResume, which Android calls after
        // onCreate, and unregistered in onPause.
        this.sleepmatReceiver = new SleepmatReceiver();
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction("sleeplog_update");

        // Assigned after the loads above were started. The bridge callbacks that use these
        // suffixes come only after a page has loaded, and on the day tab that load is posted 200
        // ms later.
        hour = this.getResources().getString(R.string.h);
        minute = this.getResources().getString(R.string.m);
    }

    /**
     * Starts on the day tab. The IS_TODAY extra defaults to true; when the caller passes false,
     * the screen opens on yesterday instead.
     */
    public void init(){
        this.typeSelected = "day";
        boolean isToday = getIntent().getBooleanExtra("IS_TODAY", true);
        currentDate = Calendar.getInstance();

        // Calendar.add rolls the month and year as needed; for example, the first of a month
        // becomes the last day of the previous month.
        if (!isToday) {
            currentDate.add(Calendar.DATE, -1);

        }

        TextView textViewHeaderTitle = (TextView)findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, textViewHeaderTitle, getResources().getString(R.string.analysis));

        Button backButton = (Button) findViewById(R.id.btn_back);
        Util.setBackButton(this, backButton);

        // The guide overlays are set up before the tab buttons, which are looked up further down.
        initInfoAnalysis();
        initInfoAnalysisWeek();

        //Show info guide
        Button btnInfo = (Button) findViewById(R.id.btn_info);
        // Picks the overlay by tab: the four-step day guide for "day", and the two-step summary
        // guide for week and month.
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(typeSelected.equals("day")) {
                    showInfoAnalysis();
                } else {
                    showInfoAnalysisWeek();
                }
            }
        });

        TextView textTitle = (TextView)findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, textTitle, getResources().getString(R.string.analysis));

        TextView textTotalSleepDayLabel = (TextView)findViewById(R.id.text_total_sleep_day_label);
        FontUtil.setFont(this, textTotalSleepDayLabel, FontUtil.FontType.REGULAR, 16);

        textViewTotalSleepDay = (TextView)findViewById(R.id.textView_total_sleep_day);
        FontUtil.setFont(this, textViewTotalSleepDay, FontUtil.FontType.REGULAR, 16);

        // Same view as backButton above. A view holds a single click listener, so this one
        // replaces any listener Util.setBackButton may have set.
        buttonBack = (Button)findViewById(R.id.btn_back);
        buttonBack.setOnClickListener(buttonBackClickListener);

        buttonPrevious = (Button)findViewById(R.id.button_previous);
        buttonPrevious.setOnClickListener(buttonPreviousClickListener);

        buttonNext = (Button)findViewById(R.id.button_next);
        buttonNext.setOnClickListener(buttonNextClickListener);

        buttonDay = (Button)findViewById(R.id.button_day);
        FontUtil.setFont(this, buttonDay, FontUtil.FontType.REGULAR, 18);
        // Clearing the transformation method shows the label exactly as set, without the all-caps
        // transformation a button theme may apply.
        buttonDay.setTransformationMethod(null);
        buttonDay.setText(getResources().getString(R.string.day_s));
        buttonDay.setOnClickListener(buttonDayClickListener);

        buttonWeek = (Button)findViewById(R.id.button_week);
        FontUtil.setFont(this, buttonWeek, FontUtil.FontType.REGULAR, 18);
        buttonWeek.setTransformationMethod(null);
        buttonWeek.setText(getResources().getString(R.string.week_s));
        buttonWeek.setOnClickListener(buttonWeekClickListener);
        // Semi-transparent white marks an inactive tab; the tab listeners switch the active tab to
        // opaque white.
        buttonWeek.setTextColor(Color.parseColor("#55FFFFFF"));

        buttonMonth = (Button)findViewById(R.id.button_month);
        FontUtil.setFont(this, buttonMonth, FontUtil.FontType.REGULAR, 18);
        buttonMonth.setTransformationMethod(null);
        buttonMonth.setText(getResources().getString(R.string.month_s));
        buttonMonth.setOnClickListener(buttonMonthClickListener);
        buttonMonth.setTextColor(Color.parseColor("#55FFFFFF"));

        this.buttonDatePrev = (Button)findViewById(R.id.button_date_prev);
        buttonDatePrev.setOnClickListener(buttonDatePrevClickListener);

        this.buttonDateNext = (Button)findViewById(R.id.button_date_next);
        buttonDateNext.setOnClickListener(buttonDateNextClickListener);

        buttonDetails = (Button)findViewById(R.id.button_details);
        buttonDetails.setOnClickListener(buttonDetailsClickListener);
        // Hidden until the day bridge reports a quality above zero.
        buttonDetails.setVisibility(View.GONE);

        textViewDate = (TextView)findViewById(R.id.textView_date);
        buttonCalendar = (Button)findViewById(R.id.button_calendar);
        FontUtil.setFont(this, textViewDate, FontUtil.FontType.REGULAR, 26);
        // Both the date text and the calendar button open CalendarActivity with request code 0,
        // passing the current tab and date with a 1-based month. The picked date comes back
        // through onActivityResult.
        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnalysisActivity.this, CalendarActivity.class);

                intent.putExtra(TYPE, typeSelected);
                intent.putExtra(YEAR, currentDate.get(Calendar.YEAR));
                intent.putExtra(MONTH, currentDate.get(Calendar.MONTH) + 1);
                intent.putExtra(DAY, currentDate.get(Calendar.DATE));

                startActivityForResult(intent, 0);
            }
        });
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnalysisActivity.this, CalendarActivity.class);

                intent.putExtra(TYPE, typeSelected);
                intent.putExtra(YEAR, currentDate.get(Calendar.YEAR));
                intent.putExtra(MONTH, currentDate.get(Calendar.MONTH) + 1);
                intent.putExtra(DAY, currentDate.get(Calendar.DATE));

                startActivityForResult(intent, 0);
            }
        });

        textViewTimeRange = (TextView)findViewById(R.id.textView_time_range);
        FontUtil.setFont(this, textViewTimeRange, FontUtil.FontType.REGULAR, 21);

        textViewQuality = (TextView)findViewById(R.id.textView_quality);
        FontUtil.setFont(this, textViewQuality, FontUtil.FontType.REGULAR, 41);

        textViewDuration = (TextView)findViewById(R.id.textView_duration);
        FontUtil.setFont(this, textViewDuration, FontUtil.FontType.REGULAR, 20);

        textViewNoise = (TextView)findViewById(R.id.textView_noise);
        FontUtil.setFont(this, textViewNoise, FontUtil.FontType.REGULAR, 20);

        textViewTemp = (TextView)findViewById(R.id.textView_temp);
        FontUtil.setFont(this, textViewTemp, FontUtil.FontType.REGULAR, 20);

        textSleepQualityLabel = (TextView)findViewById(R.id.text_sleep_quality_label);
        FontUtil.setFont(this, textSleepQualityLabel, FontUtil.FontType.REGULAR, 15);

        TextView textDuration = (TextView)findViewById(R.id.text_duration_label);
        FontUtil.setFont(this, textDuration, FontUtil.FontType.REGULAR, 13);

        TextView textNoise = (TextView)findViewById(R.id.text_noise_label);
        FontUtil.setFont(this, textNoise, FontUtil.FontType.REGULAR, 13);

        TextView textTemp = (TextView)findViewById(R.id.text_temp_label);
        FontUtil.setFont(this, textTemp, FontUtil.FontType.REGULAR, 13);

        this.layoutDay = (LinearLayout)findViewById(R.id.layout_day);
        this.layoutWeekMonth = (LinearLayout)findViewById(R.id.layout_week_month);
        // Only the day summary block is visible at start; the tab listeners toggle it against the
        // week/month block.
        this.layoutWeekMonth.setVisibility(View.GONE);

        // Each WebView gets JavaScript, a transparent background and its own bridge object. All
        // three bridges use the name "activityInterface", but each page sees only the object added
        // to its own WebView.
        this.webViewDay = (WebView) findViewById(R.id.webPage_day);
        this.webViewDay.getSettings().setJavaScriptEnabled(true);
        this.webViewDay.setBackgroundColor(0x00000000);
        this.webViewDay.addJavascriptInterface(new ActivityInterfaceDay(this), "activityInterface");
        this.webViewDay.setWebChromeClient(new WebChromeClient());

        this.webViewWeek = (WebView) findViewById(R.id.webPage_week);
        this.webViewWeek.getSettings().setJavaScriptEnabled(true);
        this.webViewWeek.setBackgroundColor(0x00000000);
        this.webViewWeek.addJavascriptInterface(new ActivityInterfaceWeek(this), "activityInterface");
        this.webViewWeek.setWebChromeClient(new WebChromeClient());

        this.webViewMonth = (WebView) findViewById(R.id.webPage_month);
        this.webViewMonth.getSettings().setJavaScriptEnabled(true);
        this.webViewMonth.setBackgroundColor(0x00000000);
        this.webViewMonth.addJavascriptInterface(new ActivityInterfaceMonth(this), "activityInterface");
        this.webViewMonth.setWebChromeClient(new WebChromeClient());

        this.webViewDay.setVisibility(View.VISIBLE);
        this.webViewWeek.setVisibility(View.GONE);
        this.webViewMonth.setVisibility(View.GONE);

        TextView textViewDaySleepLabel = (TextView)findViewById(R.id.text_day_sleep_label);
        FontUtil.setFont(this, textViewDaySleepLabel, FontUtil.FontType.REGULAR, 13, "#ed3676");

        TextView textViewNightSleepLabel = (TextView)findViewById(R.id.textView_night_sleep_label);
        FontUtil.setFont(this, textViewNightSleepLabel, FontUtil.FontType.REGULAR, 13, "#416db4");

        TextView textViewTotalSleepLabel = (TextView)findViewById(R.id.text_total_sleep_label);
        FontUtil.setFont(this, textViewTotalSleepLabel, FontUtil.FontType.REGULAR, 13);

        textViewDaySleep = (TextView)findViewById(R.id.textView_day_sleep);
        FontUtil.setFont(this, textViewDaySleep, FontUtil.FontType.REGULAR, 20, "#ed3676");

        textViewNightSleep = (TextView)findViewById(R.id.textView_night_sleep);
        FontUtil.setFont(this, textViewNightSleep, FontUtil.FontType.REGULAR, 20, "#416db4");

        textViewTotalSleep = (TextView)findViewById(R.id.textView_total_sleep);
        FontUtil.setFont(this, textViewTotalSleep, FontUtil.FontType.REGULAR, 20);

        TextView textViewDayAverageLabel = (TextView)findViewById(R.id.text_day_average_label);
        FontUtil.setFont(this, textViewDayAverageLabel, FontUtil.FontType.REGULAR, 15);

        textViewDayAverage = (TextView)findViewById(R.id.textView_day_average);
        FontUtil.setFont(this, textViewDayAverage, FontUtil.FontType.REGULAR, 41);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);
        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        // Alpha 70 dims the next-date button when the selected day is today. The button stays
        // clickable, and the click handlers apply their own limit checks.
        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                && currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE)) {
            buttonDateNext.getBackground().setAlpha(70);
        } else {
            buttonDateNext.getBackground().setAlpha(255);
        }
        // callOnClick runs the day listener, which shows the day layout and starts loading the
        // selected day.
        buttonDay.callOnClick();
    }

    /**
     * Builds the header date from a 1-based month. In a "zh" locale it joins year, month and day
     * with the Chinese year, month and day characters. Otherwise it writes the day, the month name
     * from Util.getStrMonth and the year, separated by spaces, so day 5 of month 3 reads "5 " +
     * getStrMonth(3) + " " + year.
     */
    private String constructDateString(int year, int month, int day){
        String dateString = "";

        Locale localeEn = Locale.getDefault();

        if (localeEn.getLanguage().contentEquals("zh")) {
            dateString = year + "年" + month + "月" + day + "日";
        }else{
            dateString = day + " " + Util.getStrMonth(month) + " " + year;
        }
        return dateString;
    }

    /**
     * Handles the calendar picker's reply. Any result code other than RESULT_OK leaves the screen
     * as it was, and missing extras default to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK) {
            String type = data.getStringExtra("type");
            int year = data.getIntExtra("year", 0);
            int month = data.getIntExtra("month", 0);
            int day = data.getIntExtra("day", 0);

            Log.d(TAG, "type : " + type + ", year : " + year + ", month : " + month + ", day : " + day);


            textViewDate.setText(constructDateString(year, month, day));

            // GregorianCalendar takes a 0-based month, hence month - 1, and the new object is set
            // to midnight. Replacing currentDate rather than mutating it leaves earlier clones
            // such as weekIndexDate and monthIndexDate untouched.
            this.currentDate = new GregorianCalendar(year, month - 1, day);

            Log.i(TAG, "====CurrentDay=======Today=======");
            Log.i(TAG, String.valueOf(this.currentDate));
            Log.i(TAG, String.valueOf(_today));

            // The returned type, not typeSelected, decides what to load. The dimming test narrows
            // with the unit: the full date for day, year plus WEEK_OF_YEAR for week, and year plus
            // month for month.
            if (this.getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {

                if (type.equalsIgnoreCase("day")) {
                    if (this.currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                            && this.currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                            && this.currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE)) {
                        buttonDateNext.getBackground().setAlpha(70);
                    } else {
                        buttonDateNext.getBackground().setAlpha(255);
                    }

                    callJSDay(this.currentDate);
                } else if (type.equalsIgnoreCase("week")) {
                    if (this.currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                            && this.currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR)) {
                        buttonDateNext.getBackground().setAlpha(70);
                    } else {
                        buttonDateNext.getBackground().setAlpha(255);
                    }
                    callJSWeek(this.currentDate);
                } else {
                    if (this.currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                            && this.currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)) {
                        buttonDateNext.getBackground().setAlpha(70);
                    } else {
                        buttonDateNext.getBackground().setAlpha(255);
                    }
                    callJSMonth(this.currentDate);
                }
            }else{
                // Same tests on the cloud path. The chosen getCloud*Log call only sends the
                // request; the tab is drawn when the matching broadcast arrives.
                if (type.equalsIgnoreCase("day")) {
                    if (this.currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                            && this.currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                            && this.currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE)) {
                        buttonDateNext.getBackground().setAlpha(70);
                    } else {
                        buttonDateNext.getBackground().setAlpha(255);
                    }

                    getCloudDayLog(this.currentDate);
                } else if (type.equalsIgnoreCase("week")) {
                    if (this.currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                            && this.currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR)) {
                        buttonDateNext.getBackground().setAlpha(70);
                    } else {
                        buttonDateNext.getBackground().setAlpha(255);
                    }
                    getCloudWeekLog(this.currentDate);
                } else {
                    if (this.currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                            && this.currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)) {
                        buttonDateNext.getBackground().setAlpha(70);
                    } else {
                        buttonDateNext.getBackground().setAlpha(255);
                    }
                    getCloudMonthLog(this.currentDate);
                }
            }
        }
    }

    /**
     * Sends a day request with the account id and access credentials from AppApplication and a
     * 1-based month. Nothing is drawn here; cloudBroadcastReceiverDay, registered for
     * GET_LOG_BY_DAY, renders the reply.
     */
    private void getCloudDayLog(Calendar date){
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);

        AppApplication application = AppApplication.getInstance();
        CloudUtil.getInstance(this).getLogByDay(application.getMainAccountId(),
                application.getAccessAccount(),
                application.getAccessPassword(),
                year,
                month,
                day);
    }

    /**
     * The clone is stored before the request goes out, so the reply handler centres the week on
     * the requested date. Without the clone, later add() calls on currentDate would move it as
     * well.
     */
    private void getCloudWeekLog(Calendar date){
        this.weekIndexDate = (Calendar) date.clone();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);

        AppApplication application = AppApplication.getInstance();
        CloudUtil.getInstance(this).getWeekLogByDay(application.getMainAccountId(),
                application.getAccessAccount(),
                application.getAccessPassword(),
                year,
                month,
                day);
    }

    /**
     * Month requests carry no day. monthIndexDate still keeps the full date, because the reply
     * handler uses its day of month as the highlighted index.
     */
    private void getCloudMonthLog(Calendar date){
        this.monthIndexDate = (Calendar) date.clone();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;

        AppApplication application = AppApplication.getInstance();
        CloudUtil.getInstance(this).getMonthLogByDay(application.getMainAccountId(),
                application.getAccessAccount(),
                application.getAccessPassword(),
                year,
                month);
    }

    /**
     * Day tab: swaps in the day layout and WebView, marks this tab white, and loads currentDate
     * from the local database or the cloud according to the package name.
     */
    View.OnClickListener buttonDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            layoutDay.setVisibility(View.VISIBLE);
            layoutWeekMonth.setVisibility(View.GONE);
            textSleepQualityLabel.setText(getResources().getString(R.string.sleep_quality_c));

            buttonDay.setTextColor(Color.parseColor("#FFFFFFFF"));
            buttonWeek.setTextColor(Color.parseColor("#55FFFFFF"));
            buttonMonth.setTextColor(Color.parseColor("#55FFFFFF"));

            webViewDay.setVisibility(View.VISIBLE);
            webViewWeek.setVisibility(View.GONE);
            webViewMonth.setVisibility(View.GONE);

            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                callJSDay(currentDate);
            }else{
                getCloudDayLog(currentDate);
            }
        }
    };

    /**
     * Week tab: shows the week/month summary block with a fixed "* DAY AVERAGE" label and the week
     * WebView, then loads the week that contains currentDate.
     */
    View.OnClickListener buttonWeekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Toast.makeText(AnalysisActivity.this, "button week is clicked!", 0);
            layoutDay.setVisibility(View.GONE);
            layoutWeekMonth.setVisibility(View.VISIBLE);
            textSleepQualityLabel.setText("* DAY AVERAGE");

            buttonWeek.setTextColor(Color.parseColor("#FFFFFFFF"));
            buttonDay.setTextColor(Color.parseColor("#55FFFFFF"));
            buttonMonth.setTextColor(Color.parseColor("#55FFFFFF"));

            webViewDay.setVisibility(View.GONE);
            webViewWeek.setVisibility(View.VISIBLE);
            webViewMonth.setVisibility(View.GONE);
            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                callJSWeek(currentDate);
            }else{
                getCloudWeekLog(currentDate);
            }

        }
    };

    /**
     * Month tab: shows the same summary block and tab colours as week, but with the month WebView,
     * then loads the month of currentDate.
     */
    View.OnClickListener buttonMonthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            layoutDay.setVisibility(View.GONE);
            layoutWeekMonth.setVisibility(View.VISIBLE);

            buttonMonth.setTextColor(Color.parseColor("#FFFFFFFF"));
            buttonDay.setTextColor(Color.parseColor("#55FFFFFF"));
            buttonWeek.setTextColor(Color.parseColor("#55FFFFFF"));

            webViewDay.setVisibility(View.GONE);
            webViewWeek.setVisibility(View.GONE);
            webViewMonth.setVisibility(View.VISIBLE);
            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                callJSMonth(currentDate);
            }else{
                getCloudMonthLog(currentDate);
            }
        }
    };

    /**
     * Steps currentDate back by one unit of the current tab and reloads. Moving back cannot land
     * after today, so the next-date button returns to full alpha once the new date falls outside
     * today's day, week or month.
     */
    View.OnClickListener buttonDatePrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
                if (typeSelected == "day") {
                    // before() compares full instants, including time of day, so one day back from
                    // today's date is always earlier than _today.
                    currentDate.add(Calendar.DATE, -1);
                    if (currentDate.before(_today))
                        buttonDateNext.getBackground().setAlpha(255);
                    callJSDay(currentDate);
                } else if (typeSelected == "week") {
                    // Seven days back keeps the weekday and lands in the previous week, which the
                    // week page then lays out from its Monday.
                    currentDate.add(Calendar.DATE, -7);
                    callJSWeek(currentDate);
                    if (currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.WEEK_OF_YEAR) != _today.get(Calendar.WEEK_OF_YEAR))
                        buttonDateNext.getBackground().setAlpha(255);
                } else {
                    // Calendar.add keeps the day of month where the target month allows it and
                    // otherwise clamps it, so day 31 moved into a 30-day month becomes day 30.
                    currentDate.add(Calendar.MONTH, -1);
                    callJSMonth(currentDate);
                    if (currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.MONTH) != _today.get(Calendar.MONTH))
                        buttonDateNext.getBackground().setAlpha(255);
                }
            }else{
                // Cloud path: the same date steps, but each reload only sends a request; the
                // WebView updates when the broadcast comes back.
                if (typeSelected == "day") {
                    currentDate.add(Calendar.DATE, -1);
                    if (currentDate.before(_today))
                        buttonDateNext.getBackground().setAlpha(255);
                    getCloudDayLog(currentDate);
                } else if (typeSelected == "week") {
                    currentDate.add(Calendar.DATE, -7);
                    getCloudWeekLog(currentDate);
                    if (currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.WEEK_OF_YEAR) != _today.get(Calendar.WEEK_OF_YEAR))
                        buttonDateNext.getBackground().setAlpha(255);
                } else {
                    currentDate.add(Calendar.MONTH, -1);
                    getCloudMonthLog(currentDate);
                    if (currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.WEEK_OF_YEAR) != _today.get(Calendar.WEEK_OF_YEAR))
                        buttonDateNext.getBackground().setAlpha(255);
                }
            }
        }
    };

    /**
     * Steps currentDate forward by one unit but not past today: nothing happens when the selected
     * day, week or month already contains today.
     */
    View.OnClickListener buttonDateNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")){
                if (typeSelected == "day") {
                    if(currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.MONTH) != _today.get(Calendar.MONTH)
                            || currentDate.get(Calendar.DATE) != _today.get(Calendar.DATE)) {
                        // For example, one step forward from yesterday lands on today's date, and
                        // the button is then dimmed.
                        currentDate.add(Calendar.DATE, 1);
                        callJSDay(currentDate);
                        if(currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                                && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                                && currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE))
                            buttonDateNext.getBackground().setAlpha(70);
                    }
                } else if (typeSelected == "week") {
                    if(currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.WEEK_OF_YEAR) != _today.get(Calendar.WEEK_OF_YEAR)) {
                        // From the week just before today's week in the same year, the date jumps
                        // to today itself instead of seven days on, so the week page points at the
                        // current day; other weeks advance by seven days.
                        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR) &&
                                currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR) - 1 &&
                                currentDate.get(Calendar.DATE) > _today.get(Calendar.WEEK_OF_MONTH) - 7) {
                            // setTimeInMillis copies today's instant into currentDate without
                            // sharing the _today object, so later add() calls leave _today
                            // unchanged.
                            currentDate.setTimeInMillis(_today.getTimeInMillis());
                            callJSWeek(currentDate);
                            buttonDateNext.getBackground().setAlpha(70);
                        } else {
                            currentDate.add(Calendar.DATE, 7);
                            callJSWeek(currentDate);
                        }
                    }
                } else {
                    if(currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.MONTH) != _today.get(Calendar.MONTH)) {
                        // Entering today's month can overshoot today's day. With day 20 selected
                        // and today being day 12, add(DATE, 12 - 20) moves back 8 days to day 12,
                        // so the month page does not point at a future day.
                        currentDate.add(Calendar.MONTH, 1);
                        if(currentDate.get(Calendar.YEAR)== _today.get(Calendar.YEAR)
                                && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)) {
                            buttonDateNext.getBackground().setAlpha(70);
                            if (currentDate.get(Calendar.DATE) > _today.get(Calendar.DATE))
                                currentDate.add(Calendar.DATE, _today.get(Calendar.DATE) - currentDate.get(Calendar.DATE));
                        }
                        callJSMonth(currentDate);
                    }
                }
            }else{
                if (typeSelected == "day") {
                    if(currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.MONTH) != _today.get(Calendar.MONTH)
                            || currentDate.get(Calendar.DATE) != _today.get(Calendar.DATE)) {
                        // The cloud day branch also requires currentDate to be before _today, and
                        // it dims the button once currentDate is no longer before it.
                        if (currentDate.before(_today)) {
                            currentDate.add(Calendar.DATE, 1);
                            getCloudDayLog(currentDate);
                            if (!currentDate.before(_today))
                                buttonDateNext.getBackground().setAlpha(70);
                        }
                    }
                } else if (typeSelected == "week") {
                    // These locals restate the same year/week comparison used in the nested test
                    // below.
                    int currentYear = currentDate.get(Calendar.YEAR);
                    int currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
                    int todayYear = _today.get(Calendar.YEAR);
                    int todayWeek = _today.get(Calendar.WEEK_OF_YEAR);

                    if(currentYear != todayYear || currentWeek != todayWeek) {
                        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR) &&
                                currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR) - 1 &&
                                currentDate.get(Calendar.DATE) > _today.get(Calendar.WEEK_OF_MONTH) - 7) {
                            currentDate.setTimeInMillis(_today.getTimeInMillis());
                            getCloudWeekLog(currentDate);
                            buttonDateNext.getBackground().setAlpha(70);
                        }else{
                            currentDate.add(Calendar.DATE, 7);
                            getCloudWeekLog(currentDate);
                        }
                    }
                } else {
                    if(currentDate.get(Calendar.YEAR) != _today.get(Calendar.YEAR)
                            || currentDate.get(Calendar.MONTH) != _today.get(Calendar.MONTH)) {
                        currentDate.add(Calendar.MONTH, 1);
                        if(currentDate.get(Calendar.YEAR)== _today.get(Calendar.YEAR)
                                && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)) {
                            buttonDateNext.getBackground().setAlpha(70);
                            if (currentDate.get(Calendar.DATE) > _today.get(Calendar.DATE))
                                currentDate.add(Calendar.DATE, _today.get(Calendar.DATE) - currentDate.get(Calendar.DATE));
                        }
                        getCloudMonthLog(currentDate);
                    }
                }
            }

        }
    };

    /**
     * Opens AnalysisDetailsActivity for the selected day with the start, end and duration minutes
     * last reported by the day bridge.
     */
    View.OnClickListener buttonDetailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AnalysisActivity.this, AnalysisDetailsActivity.class);

            intent.putExtra(YEAR, currentDate.get(Calendar.YEAR));
            intent.putExtra(MONTH, currentDate.get(Calendar.MONTH) + 1);
            intent.putExtra(DAY, currentDate.get(Calendar.DATE));

            intent.putExtra(START_TIME, startTime);
            intent.putExtra(END_TIME, endTime);
            intent.putExtra(DURATION, duration);

            // The cloud day strings are attached only for the package name tested here. For other
            // package names, the details screen gets only the date, times and duration.
            if (getPackageName().equalsIgnoreCase("com.solnolix.osts200Access")) {
                intent.putExtra(SLEEP_LOG_1, daySleep1);
                intent.putExtra(SOUND_PEAK_LOG_1, daySoundPeak1);
                intent.putExtra(SOUND_AVG_LOG_1, daySoundAvg1);
                intent.putExtra(TEMP_LOG_1, dayTemperature1);

                intent.putExtra(SLEEP_LOG_2, daySleep2);
                intent.putExtra(SOUND_PEAK_LOG_2, daySoundPeak2);
                intent.putExtra(SOUND_AVG_LOG_2, daySoundAvg2);
                intent.putExtra(TEMP_LOG_2, dayTemperature2);
            }
            startActivity(intent);
        }
    };

    /**
     * Pager arrows: they run the page's own previousBlock()/nextBlock() function in the visible
     * tab's WebView, and the page then reports its new pointer through the bridge.
     */
    View.OnClickListener buttonPreviousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (typeSelected == "day") {
                webViewDay.loadUrl("javascript:previousBlock()");
            } else if (typeSelected == "week") {
                webViewWeek.loadUrl("javascript:previousBlock()");
            } else {
                webViewMonth.loadUrl("javascript:previousBlock()");
            }
        }
    };

    View.OnClickListener buttonNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (typeSelected == "day") {
                webViewDay.loadUrl("javascript:nextBlock()");
            } else if (typeSelected == "week") {
                webViewWeek.loadUrl("javascript:nextBlock()");
            } else {
                webViewMonth.loadUrl("javascript:nextBlock()");
            }
        }
    };

    /**
     * Applies the current theme to the page background and header; it is called on every resume.
     */
    private void updateTheme(){
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    /**
     * Receivers are registered on every resume and must stay paired with the unregister calls in
     * onPause, because Android throws IllegalArgumentException when unregistering a receiver that
     * is not registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        this.registerReceiver(sleepmatReceiver, intentFilter);

        this.registerReceiver(cloudBroadcastReceiverDay, new IntentFilter("GET_LOG_BY_DAY"));
        this.registerReceiver(cloudBroadcastReceiverWeek, new IntentFilter("GET_LOG_BY_WEEK"));
        this.registerReceiver(cloudBroadcastReceiverMonth, new IntentFilter("GET_LOG_BY_MONTH"));

        // Brings the next-date button's alpha in line with the current tab and currentDate each
        // time the screen comes back.
        if (typeSelected == "day") {
            if(currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                    && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                    && currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE))
                buttonDateNext.getBackground().setAlpha(70);
            else
                buttonDateNext.getBackground().setAlpha(255);
        } else if (typeSelected == "week") {
            if(currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                    && currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR))
                buttonDateNext.getBackground().setAlpha(70);
            else
                buttonDateNext.getBackground().setAlpha(255);
        } else {
            if(currentDate.get(Calendar.YEAR)== _today.get(Calendar.YEAR)
                    && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH))
                buttonDateNext.getBackground().setAlpha(70);
            else
                buttonDateNext.getBackground().setAlpha(255);
        }
    }

    /**
     * Drops all four receivers, so replies that arrive while the screen is paused are not
     * delivered to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(sleepmatReceiver);

        this.unregisterReceiver(cloudBroadcastReceiverDay);
        this.unregisterReceiver(cloudBroadcastReceiverWeek);
        this.unregisterReceiver(cloudBroadcastReceiverMonth);
    }

    /**
     * Builds the four-step day guide: the overlay starts hidden with only step 1 visible, each
     * next button shows only the following step, and the finish button hides the overlay. Fonts
     * mirror the real screen's widgets so the guide looks like the screen.
     */
    private void initInfoAnalysis() {
        this.layoutInfoAnalysis = (LinearLayout)this.findViewById(R.id.layout_info_analysis);
        this.layoutInfoAnalysis.setVisibility(View.INVISIBLE);

        this.layoutInfo1 = (LinearLayout)this.layoutInfoAnalysis.findViewById(R.id.layout_info_1);
        this.layoutInfo2 = (LinearLayout)this.layoutInfoAnalysis.findViewById(R.id.layout_info_2);
        this.layoutInfo3 = (LinearLayout)this.layoutInfoAnalysis.findViewById(R.id.layout_info_3);
        this.layoutInfo4 = (LinearLayout)this.layoutInfoAnalysis.findViewById(R.id.layout_info_4);

        this.layoutInfo1.setVisibility(View.VISIBLE);
        this.layoutInfo2.setVisibility(View.INVISIBLE);
        this.layoutInfo3.setVisibility(View.INVISIBLE);
        this.layoutInfo4.setVisibility(View.INVISIBLE);

        Button btnDay = (Button)this.layoutInfoAnalysis.findViewById(R.id.button_day);
        FontUtil.setFont(this, btnDay, FontUtil.FontType.REGULAR, 18);
        btnDay.setTransformationMethod(null);
        btnDay.setText(getResources().getString(R.string.day_s));

        Button btnWeek = (Button)this.layoutInfoAnalysis.findViewById(R.id.button_week);
        FontUtil.setFont(this, btnWeek, FontUtil.FontType.REGULAR, 18, "#55FFFFFF");
        btnWeek.setTransformationMethod(null);
        btnWeek.setText(getResources().getString(R.string.week_s));

        Button btnMonth = (Button)this.layoutInfoAnalysis.findViewById(R.id.button_month);
        FontUtil.setFont(this, btnMonth, FontUtil.FontType.REGULAR, 18, "#55FFFFFF");
        btnMonth.setTransformationMethod(null);
        btnMonth.setText(getResources().getString(R.string.month_s));

        TextView textViewInfoTitle1 = (TextView)this.layoutInfoAnalysis.findViewById(R.id.label_1);
        FontUtil.setFont(this, textViewInfoTitle1, FontUtil.FontType.REGULAR, 18);

        TextView textViewInfoTitle1b = (TextView)this.layoutInfoAnalysis.findViewById(R.id.label_1b);
        FontUtil.setFont(this, textViewInfoTitle1b, FontUtil.FontType.REGULAR, 15);

        TextView textViewInfoTitle2 = (TextView)this.layoutInfoAnalysis.findViewById(R.id.label_2);
        FontUtil.setFont(this, textViewInfoTitle2, FontUtil.FontType.REGULAR, 18);

        TextView textViewDate = (TextView)this.layoutInfoAnalysis.findViewById(R.id.textView_date);
        FontUtil.setFont(this, textViewDate, FontUtil.FontType.REGULAR, 26);

        TextView textViewTotalSleepLabel = (TextView)this.layoutInfoAnalysis.findViewById(R.id.text_total_sleep_day_label);
        FontUtil.setFont(this, textViewTotalSleepLabel, FontUtil.FontType.REGULAR, 16);

        TextView textViewTotalSleep = (TextView)this.layoutInfoAnalysis.findViewById(R.id.textView_total_sleep_day);
        FontUtil.setFont(this, textViewTotalSleep, FontUtil.FontType.REGULAR, 16);

        ImageView imgQuality = (ImageView)this.layoutInfoAnalysis.findViewById(R.id.image_quality_chart);
        // The quality chart image is shown for any language code that contains "zh"; otherwise it
        // keeps the visibility set in its layout.
        if(Locale.getDefault().getLanguage().indexOf("zh")>-1){
            imgQuality.setVisibility(View.VISIBLE);
        }

        TextView textViewInfoTitle3 = (TextView)this.layoutInfoAnalysis.findViewById(R.id.label_3);
        textViewInfoTitle3.setText(Html.fromHtml(getResources().getString(R.string.info_move_arrow_pointer_quality_date2)));

        TextView textViewInfoTitle4 = (TextView)this.layoutInfoAnalysis.findViewById(R.id.label_4);
        FontUtil.setFont(this, textViewInfoTitle4, FontUtil.FontType.REGULAR, 18);

        TextView textViewTimeRange = (TextView)this.layoutInfoAnalysis.findViewById(R.id.textView_time_range);
        FontUtil.setFont(this, textViewTimeRange, FontUtil.FontType.REGULAR, 21);

        ImageButton btnNext1 = (ImageButton) this.layoutInfoAnalysis.findViewById(R.id.btn_info_next_1);
        btnNext1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.VISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton btnNext2 = (ImageButton) this.layoutInfoAnalysis.findViewById(R.id.btn_info_next_2);
        btnNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.VISIBLE);
                layoutInfo4.setVisibility(View.INVISIBLE);
            }
        });

        ImageButton btnNext3 = (ImageButton) this.layoutInfoAnalysis.findViewById(R.id.btn_info_next_3);
        btnNext3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfo1.setVisibility(View.INVISIBLE);
                layoutInfo2.setVisibility(View.INVISIBLE);
                layoutInfo3.setVisibility(View.INVISIBLE);
                layoutInfo4.setVisibility(View.VISIBLE);
            }
        });

        ImageButton btnFinish = (ImageButton) this.layoutInfoAnalysis.findViewById(R.id.btn_info_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoAnalysis.setVisibility(View.INVISIBLE);
            }
        });

        // The detector wraps a GestureListener bound to the overlay. It receives touches only
        // after showInfoAnalysis installs the touch listener.
        this.detectorInfoAnalysis = new GestureDetector(this,
                new GestureListener(this.layoutInfoAnalysis));

        this._scrollView = (CustomHorizontalScroll) this.layoutInfoAnalysis.findViewById(R.id.horizontal_scroll_info);
        this._scrollView.setParent(this.layoutInfoAnalysis);
        this._scrollView.generateIndicator();
    }

    /**
     * Makes all four steps visible at once, unlike initInfoAnalysis, which shows only the first.
     * It then shows the overlay and routes its touches to the gesture detector, replacing the
     * touch listener on each call.
     */
    public void showInfoAnalysis(){
        this.layoutInfo1.setVisibility(View.VISIBLE);
        this.layoutInfo2.setVisibility(View.VISIBLE);
        this.layoutInfo3.setVisibility(View.VISIBLE);
        this.layoutInfo4.setVisibility(View.VISIBLE);

        this.layoutInfoAnalysis.setVisibility(View.VISIBLE);
        this.layoutInfoAnalysis.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detectorInfoAnalysis.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Two-step guide for the week and month tabs, set up like the day guide: step 2 starts
     * visible, next shows step 3, and finish hides the overlay.
     */
    private void initInfoAnalysisWeek() {
        this.layoutInfoAnalysisWeek = (LinearLayout)this.findViewById(R.id.layout_info_analysis_week);
        this.layoutInfoAnalysisWeek.setVisibility(View.INVISIBLE);

        this.layoutInfoAnalysisWeek2 = (LinearLayout)this.layoutInfoAnalysisWeek.findViewById(R.id.layout_info_2);
        this.layoutInfoAnalysisWeek3 = (LinearLayout)this.layoutInfoAnalysisWeek.findViewById(R.id.layout_info_3);

        this.layoutInfoAnalysisWeek2.setVisibility(View.VISIBLE);
        this.layoutInfoAnalysisWeek3.setVisibility(View.INVISIBLE);

        TextView textViewInfoTitle2 = (TextView)this.layoutInfoAnalysisWeek.findViewById(R.id.label_2);
        FontUtil.setFont(this, textViewInfoTitle2, FontUtil.FontType.REGULAR, 18);

        TextView textViewDate = (TextView)this.layoutInfoAnalysisWeek.findViewById(R.id.textView_date_2);
        FontUtil.setFont(this, textViewDate, FontUtil.FontType.REGULAR, 26);

        TextView textViewMonth = (TextView)this.layoutInfoAnalysisWeek.findViewById(R.id.textView_month_2);
        FontUtil.setFont(this, textViewMonth, FontUtil.FontType.REGULAR, 26);

        TextView textViewInfoTitle3 = (TextView)this.layoutInfoAnalysisWeek.findViewById(R.id.label_3);
        textViewInfoTitle3.setText(Html.fromHtml(getResources().getString(R.string.info_move_arrow_pointer_quality2)));

        TextView textViewTimeRange = (TextView)this.layoutInfoAnalysisWeek.findViewById(R.id.textView_quality);
        FontUtil.setFont(this, textViewTimeRange, FontUtil.FontType.REGULAR, 41);

        ImageButton btnNext2 = (ImageButton) this.layoutInfoAnalysisWeek.findViewById(R.id.btn_info_next_2);
        btnNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoAnalysisWeek2.setVisibility(View.INVISIBLE);
                layoutInfoAnalysisWeek3.setVisibility(View.VISIBLE);
            }
        });

        ImageButton btnFinish = (ImageButton) this.layoutInfoAnalysisWeek.findViewById(R.id.btn_info_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutInfoAnalysisWeek.setVisibility(View.INVISIBLE);
            }
        });

        this.detectorInfoAnalysisWeek = new GestureDetector(this,
                new GestureListener(this.layoutInfoAnalysisWeek));

        this._scrollViewWeek = (CustomHorizontalScroll) this.layoutInfoAnalysisWeek.findViewById(R.id.horizontal_scroll_info);
        this._scrollViewWeek.setParent(this.layoutInfoAnalysisWeek);
        this._scrollViewWeek.generateIndicator();
    }

    /**
     * Shows both week guide steps and the overlay, and forwards overlay touches to the week
     * gesture detector.
     */
    public void showInfoAnalysisWeek(){
        this.layoutInfoAnalysisWeek2.setVisibility(View.VISIBLE);
        this.layoutInfoAnalysisWeek3.setVisibility(View.VISIBLE);


        this.layoutInfoAnalysisWeek.setVisibility(View.VISIBLE);
        this.layoutInfoAnalysisWeek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detectorInfoAnalysisWeek.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * finish() is the exit path shown here, since onBackPressed below ignores the system Back key.
     */
    View.OnClickListener buttonBackClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Empty override that swallows the system Back key; the header back button is how this screen
     * closes.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Returns the minutes of the sleep span [start, start + duration) that fall outside the
     * daytime window [dayStart, dayEnd), with all values in minutes of the day and dayStart no
     * later than dayEnd. With dayStart 480 and dayEnd 1200, a span starting at 420 and lasting 120
     * ends at 540, so 60 minutes count as night. In each of the six branches, this result plus
     * getDaySleep's result equals duration.
     */
    private int getNightSleep(int start, int duration, int dayStart, int dayEnd) {
        int end = start + duration;
        if (end <= dayStart) { // night sleep range
            return duration;
        } else if (start < dayStart && end <= dayEnd) {
            return dayStart - start;
        } else if (start < dayStart && dayEnd < end) {
            // The span covers the whole window, so night sleep is the span minus the window
            // length. For example, 420 to 1260 with the window above gives 840 - 720 = 120.
            return duration - (dayEnd - dayStart);
        } else if (dayStart <= start && end <= dayEnd) {
            return 0;
        } else if (dayEnd <= start) { // night sleep range
            return duration;
        } else if (dayStart <= start && dayEnd < end) {
            return end - dayEnd;
        }
        return 0;
    }

    /**
     * Returns the part of the same span that lies inside the daytime window; the earlier example
     * gives 540 - 480 = 60.
     */
    private int getDaySleep(int start, int duration, int dayStart, int dayEnd) {
        int end = start + duration;
        if (end <= dayStart) { // night sleep range
            return 0;
        } else if (start < dayStart && end <= dayEnd) {
            return end - dayStart;
        } else if (start < dayStart && dayEnd < end) {
            return dayEnd - dayStart;
        } else if (dayStart <= start && end <= dayEnd) {
            return duration;
        } else if (dayEnd <= start) { // night sleep range
            return 0;
        } else if (dayStart <= start && dayEnd < end) {
            return dayEnd - start;
        }
        return 0;
    }

    /**
     * Reloads the day page and, when it finishes, feeds it local data for date. The WebViewClient
     * is replaced on every call, so only the latest call's callback runs. date is read when the
     * page finishes, and the click handlers pass currentDate itself, so in-place changes made
     * meanwhile are included.
     */
    private void callJSDay(final Calendar date){
        typeSelected = "day";

        this.webViewDay.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                int year = date.get(Calendar.YEAR);
                int month = date.get(Calendar.MONTH) + 1;
                int day = date.get(Calendar.DATE);

                // Logs for both date and the following calendar day are read and sent as the *1
                // and *2 arrays, so a sleep span that continues past midnight is included.
                Calendar nextDate = (Calendar)date.clone();
                nextDate.add(Calendar.DATE, 1);
                int nextYear = nextDate.get(Calendar.YEAR);
                int nextMonth = nextDate.get(Calendar.MONTH) + 1;
                int nextDay = nextDate.get(Calendar.DATE);
                List<SleepLogDO> sleepLog1 = db.getSleepLogByDate(year, month, day);
                List<SleepLogDO> sleepLog2 = db.getSleepLogByDate(nextYear, nextMonth, nextDay);
                SoundLogDO soundLogPeak1 = db.getSoundLogPeakByDate(year, month, day);
                SoundLogDO soundLogPeak2 = db.getSoundLogPeakByDate(nextYear, nextMonth, nextDay);
                TemperatureLogDO temperatureLog1 = db.getTemperatureLogByDate(year, month, day);
                TemperatureLogDO temperatureLog2 = db.getTemperatureLogByDate(nextYear, nextMonth, nextDay);

                JSONObject json = new JSONObject();
                JSONArray sleepArray1 = Util.constructSleepLogJson(sleepLog1);
                JSONArray sleepArray2 = Util.constructSleepLogJson(sleepLog2);
                JSONArray soundArray1 = Util.constructSoundLogJson(soundLogPeak1);
                JSONArray soundArray2 = Util.constructSoundLogJson(soundLogPeak2);
                JSONArray tempArray1 = Util.constructTemperatureLogJson(temperatureLog1, 1);
                JSONArray tempArray2 = Util.constructTemperatureLogJson(temperatureLog2, 1);
                // The day-time start from the database is sent as a string. currentTime -1 and the
                // five sound-level labels go into the same object.
                int startTime = db.getDayTimeStart();

                try {
                    json.put("sleepArray1", sleepArray1);
                    json.put("sleepArray2", sleepArray2);
                    json.put("soundArray1", soundArray1);
                    json.put("soundArray2", soundArray2);
                    json.put("tempArray1", tempArray1);
                    json.put("tempArray2", tempArray2);
                    json.put("startTime", String.valueOf(startTime));
                    json.put("currentTime", String.valueOf(-1));
                    json.put("soundL1", getResources().getString(R.string.sound1_quiet_detail));
                    json.put("soundL2", getResources().getString(R.string.sound2_low_detail));
                    json.put("soundL3", getResources().getString(R.string.sound3_mod_detail));
                    json.put("soundL4", getResources().getString(R.string.sound4_noisy_detail));
                    json.put("soundL5", getResources().getString(R.string.sound5_loud_detail));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // JSONObject.quote escapes the JSON text into one quoted JavaScript string
                // literal, so updateData receives the whole payload as a single string argument.
                String currJSONParsedDetails = JSONObject.quote(json.toString());

                _isToday = currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                        && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                        && currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE);

                // A javascript: URL runs code in the already loaded page; here the second argument
                // is always true.
                view.loadUrl("javascript:updateData(" + currJSONParsedDetails + ", true)");
            }
        });

        // The page load is posted 200 ms later through the main-thread handler, and it is skipped
        // if the WebView field is null.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(webViewDay != null)
                    webViewDay.loadUrl(urlDay);
            }
        }, 200);
    }

    /**
     * Cloud version of callJSDay. The six strings from the day broadcast, which are empty when the
     * server sent none, are wrapped in LogDO objects through setSlState and passed to the Util
     * JSON builders. The day-time start comes from AppApplication instead of the database, and the
     * average-sound strings are not sent to the page.
     */
    private void callJSDayCloud(final String sleepLog1, final String sleepLog2, final String soundLogPeak1, final String soundLogPeak2,
                                final String tempLog1, final String tempLog2){
        typeSelected = "day";

        this.webViewDay.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                LogDO logdo1 = new LogDO();
                logdo1.setSlState(sleepLog1);

                LogDO logdo2 = new LogDO();
                logdo2.setSlState(sleepLog2);

                LogDO logdoSound1 = new LogDO();
                logdoSound1.setSlState(soundLogPeak1);

                LogDO logdoSound2 = new LogDO();
                logdoSound2.setSlState(soundLogPeak2);

                LogDO logdoTemp1 = new LogDO();
                logdoTemp1.setSlState(tempLog1);

                LogDO logdoTemp2 = new LogDO();
                logdoTemp2.setSlState(tempLog2);

                JSONObject json = new JSONObject();
                JSONArray sleepArray1 = Util.constructSleepLogJson2(logdo1);
                JSONArray sleepArray2 = Util.constructSleepLogJson2(logdo2);
                JSONArray soundArray1 = Util.constructSoundLogJson(logdoSound1);
                JSONArray soundArray2 = Util.constructSoundLogJson(logdoSound2);
                JSONArray tempArray1 = Util.constructTemperatureLogJson(logdoTemp1, 1);
                JSONArray tempArray2 = Util.constructTemperatureLogJson(logdoTemp2, 1);
                int startTime = app.getDayTimeStart();

                try {
                    json.put("sleepArray1", sleepArray1);
                    json.put("sleepArray2", sleepArray2);
                    json.put("soundArray1", soundArray1);
                    json.put("soundArray2", soundArray2);
                    json.put("tempArray1", tempArray1);
                    json.put("tempArray2", tempArray2);
                    json.put("startTime", String.valueOf(startTime));
                    json.put("currentTime", String.valueOf(-1));
                    json.put("soundL1", getResources().getString(R.string.sound1_quiet_detail));
                    json.put("soundL2", getResources().getString(R.string.sound2_low_detail));
                    json.put("soundL3", getResources().getString(R.string.sound3_mod_detail));
                    json.put("soundL4", getResources().getString(R.string.sound4_noisy_detail));
                    json.put("soundL5", getResources().getString(R.string.sound5_loud_detail));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "callJSDayCloud - json.toString = " + json.toString());
                String currJSONParsedDetails = JSONObject.quote(json.toString());

                _isToday = currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                        && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)
                        && currentDate.get(Calendar.DATE) == _today.get(Calendar.DATE);

                view.loadUrl("javascript:updateData(" + currJSONParsedDetails + ", true)");
            }
        });

        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(webViewDay != null)
                    webViewDay.loadUrl(urlDay);
            }
        }, 200);
    }

    final class ActivityInterfaceDay {
        Context mContext;

        ActivityInterfaceDay(Context c) {
            mContext = c;
        }

        /**
         * Receives the pointer's start and end in minutes of the day, quality (-1 for none),
         * duration, the day's total sleep, a noise string ("-1" for none) and temperature (-1 for
         * none).
         */
        @JavascriptInterface
        public void qualityPointerDetail(int startTime, int endTime, int quality, int duration, int totalDaySleep, String noise, int temperature) {
            AnalysisActivity.this.startTime = startTime;
            AnalysisActivity.this.endTime = endTime;
            AnalysisActivity.this.duration = duration;
            AnalysisActivity.this.quality = quality;

            AnalysisActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Times past midnight arrive as 1440 or more, and one 24-hour wrap is applied.
                    // For example, 1530 gives hour 25 - 24 = 1 and minute 30, shown as "01:30".
                    int startHours = AnalysisActivity.this.startTime / 60;
                    if (startHours >= 24)
                        startHours = startHours - 24;

                    int startMinutes = AnalysisActivity.this.startTime % 60;

                    String startTimeStr = String.format("%1$02d", startHours) + ":" + String.format("%1$02d", startMinutes);

                    int endHours = AnalysisActivity.this.endTime / 60;
                    if (endHours >= 24)
                        endHours = endHours - 24;
                    int endMinutes = AnalysisActivity.this.endTime % 60;

                    String endTimeStr = String.format("%1$02d", endHours) + ":" + String.format("%1$02d", endMinutes);

                    int durationHours = AnalysisActivity.this.duration / 60;
                    int durationMinutes = AnalysisActivity.this.duration % 60;
                    // For example, a duration of 455 gives 7 hours and 35 minutes, shown as "7" +
                    // hour + " 35" + minute.
                    String durationStr = String.format("%1$d", Integer.valueOf(durationHours)) + hour + " " + String.format("%1$d", Integer.valueOf(durationMinutes)) + minute;

                    int totalSleepHours = totalDaySleep / 60;
                    int totalSleepminutes = totalDaySleep % 60;
                    String totalSleepStr = String.format("%1$d", Integer.valueOf(totalSleepHours)) + hour + " " + String.format("%1$d", Integer.valueOf(totalSleepminutes)) + minute + " ";

                    textViewTimeRange.setText(startTimeStr + " - " + endTimeStr);

                    // A duration of exactly 24 hours (1440 minutes) is shown as "--".
                    if(durationHours == 24 && durationMinutes == 0) {
                        textViewDuration.setText("--");
                    } else {
                        textViewDuration.setText(durationStr);
                    }

                    // The header date is taken from currentDate, which this bridge does not
                    // change.
                    int year = currentDate.get(Calendar.YEAR);
                    int month = currentDate.get(Calendar.MONTH) + 1;
                    int day = currentDate.get(Calendar.DATE);

                    textViewDate.setText(constructDateString(year, month, day));

                    // Quality -1, noise "-1" and temperature -1 each show "--" in their own view.
                    if (AnalysisActivity.this.quality == -1) {
                        textViewQuality.setText("--");
                    } else {
                        textViewQuality.setText(AnalysisActivity.this.quality + "%");
                    }

                    if (noise.equalsIgnoreCase("-1")) {
                        textViewNoise.setText("--");
                    } else {
                        textViewNoise.setText(noise);
                    }

                    if (temperature == -1) {
                        textViewTemp.setText("--");
                    } else {
                        // The raw temperature is formatted by Util.getTemperatureStr according to
                        // the app's temperature format setting.
                        Log.e(TAG, "temperature format : " + app.getTemperatureFormat() + ", temp : " + temperature);
                        textViewTemp.setText(Util.getTemperatureStr(temperature, app.getTemperatureFormat()));
                    }

                    textViewTotalSleepDay.setText(totalSleepStr);

                    // The details button appears only for a quality above zero, so both -1 and 0
                    // hide it.
                    if(AnalysisActivity.this.quality > 0) {
                        buttonDetails.setVisibility(View.VISIBLE);
                    } else {
                        buttonDetails.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Local-data week counterpart of callJSDay. It dims the next button first, then loads
     * summary.html immediately, without the 200 ms delay, and computes the week when the page
     * finishes loading.
     */
    private void callJSWeek(final Calendar date){
        typeSelected = "week";

        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                && currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR)) {
            buttonDateNext.getBackground().setAlpha(70);
        } else {
            buttonDateNext.getBackground().setAlpha(255);
        }

        this.webViewWeek.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The daytime window from the database, used to split each sleep entry into day
                // and night minutes.
                int dayTimeStart = db.getDayTimeStart();
                int dayTimeEnd = db.getDayTimeEnd();

                int[] dayTimeSleep = new int[7];
                int[] nightTimeSleep = new int[7];
                int[] awakeDuration = new int[7];
                int[] quality = new int[7];

                // Cloned so that moving pivotDate back to Monday leaves the caller's date
                // unchanged.
                pivotDate = (Calendar) date.clone();
                Log.e(TAG, "callJSWeek - cloned of currentDate : " + pivotDate.get(Calendar.DATE));
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so offset is Monday 0,
                // Wednesday 2 and Sunday 6. Subtracting it moves pivotDate to the week's Monday,
                // and offset also becomes the page's highlight index.
                int dayIndex = pivotDate.get(Calendar.DAY_OF_WEEK);
                // days since Monday
                int offset = (dayIndex - 2 + 7) % 7;
                Log.e(TAG, "callJSWeek - dayOfWeek : " + dayIndex);

                pivotDate.add(Calendar.DAY_OF_YEAR, -offset);
                Log.e(TAG, "callJSWeek - firstDayOfWeek : " + pivotDate.get(Calendar.DATE));

                for (int i = 0; i < 7; i++) {

                    // Each day is cloned from pivotDate so that pivotDate itself stays on Monday
                    // for the bridge.
                    Calendar dateQuality = (Calendar) pivotDate.clone();
                    dateQuality.add(Calendar.DATE, i);

                    int year = dateQuality.get(Calendar.YEAR);
                    int month = dateQuality.get(Calendar.MONTH) + 1;
                    int day = dateQuality.get(Calendar.DATE);

                    List<SleepLogDO> sleepLog = db.queryForSleepQuality(year, month, day);

                    Log.d(TAG, "year : " + year +", month : " + month + ", day : " + day);

                    // Entries with state 3 or 4 add to sleep time, split into day and night by the
                    // daytime window. State 2 adds to awakeDuration, and any other state is
                    // ignored.
                    for (SleepLogDO sl : sleepLog) {

                        if (sl.getSlState() == 3 || sl.getSlState() == 4) {
                            int minuteOfDay = sl.getSlMinuteOfDay();
                            int duration = sl.getSlDuration();
                            dayTimeSleep[i] += getDaySleep(minuteOfDay, duration, dayTimeStart, dayTimeEnd);
                            nightTimeSleep[i] +=  getNightSleep(minuteOfDay, duration, dayTimeStart, dayTimeEnd);
                        } else if (sl.getSlState() == 2) {
                            awakeDuration[i] += sl.getSlDuration();
                        }
                    }

                    // Quality is sleep as a whole percent of sleep plus awake time, rounded down
                    // by integer division: 420 minutes asleep and 60 awake gives 42000 / 480 = 87.
                    // A day with no counted entries gets 0 instead of dividing by zero.
                    int totalDuration = dayTimeSleep[i] + nightTimeSleep[i];
                    if (awakeDuration[i] + totalDuration > 0)
                        quality[i] = (totalDuration * 100) / (awakeDuration[i] + totalDuration);
                    else
                        quality[i] = 0;

                }
                JSONArray dayArray = new JSONArray();
                JSONArray nightArray = new JSONArray();
                JSONArray qualityArray = new JSONArray();
                for (int i = 0; i < 7; ++i) {
                    dayArray.put(dayTimeSleep[i]);
                    nightArray.put(nightTimeSleep[i]);
                    qualityArray.put(quality[i]);
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("dayArray", dayArray);
                    json.put("nightArray", nightArray);
                    json.put("qualityArray", qualityArray);
                    // The index tells the page which of the seven bars to point at first.
                    json.put("index", offset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "callJSWeek - json.toString = " + json.toString());
                String currJSONParsedSummary = JSONObject.quote(json.toString());

                _isToday = currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                        && currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR);

                // Week payload call: updateData(json, 'week', whether the shown week is today's
                // week).
                view.loadUrl("javascript:updateData(" + currJSONParsedSummary + ", 'week', " + _isToday + ")");
            }
        });
        this.webViewWeek.loadUrl(urlWeek);
    }

    /**
     * Cloud week. The server already supplies per-day minutes and quality, so only the Monday
     * pivot and the highlight index are computed here, from the weekIndexDate that the receiver
     * passes in.
     */
    private void callJSWeekCloud(final Calendar date, final int[] dayTimeSleep, final int[] nightTimeSleep, final int[] quality){
        typeSelected = "week";

        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                && currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR)) {
            buttonDateNext.getBackground().setAlpha(70);
        } else {
            buttonDateNext.getBackground().setAlpha(255);
        }

        this.webViewWeek.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                pivotDate = (Calendar) date.clone();
                Log.e(TAG, "callJSWeek - cloned of currentDate : " + pivotDate.get(Calendar.DATE));
                int dayIndex = pivotDate.get(Calendar.DAY_OF_WEEK);
                // days since Monday
                int offset = (dayIndex - 2 + 7) % 7;
                Log.e(TAG, "callJSWeek - dayOfWeek : " + dayIndex);
                pivotDate.add(Calendar.DAY_OF_YEAR, -offset);
                Log.e(TAG, "callJSWeek - firstDayOfWeek : " + pivotDate.get(Calendar.DATE));

                JSONArray dayArray = new JSONArray();
                JSONArray nightArray = new JSONArray();
                JSONArray qualityArray = new JSONArray();

                // At most seven entries are sent, and no more than the shortest of the three
                // arrays, so a shorter server reply gives shorter arrays in the page data.
                int dayCount = Math.min(7, Math.min(dayTimeSleep.length, Math.min(nightTimeSleep.length, quality.length)));
                for (int i = 0; i < dayCount; ++i) {
                    dayArray.put(dayTimeSleep[i]);
                    nightArray.put(nightTimeSleep[i]);
                    qualityArray.put(quality[i]);
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("dayArray", dayArray);
                    json.put("nightArray", nightArray);
                    json.put("qualityArray", qualityArray);
                    json.put("index", offset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String currJSONParsedSummary = JSONObject.quote(json.toString());

                _isToday = currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                        && currentDate.get(Calendar.WEEK_OF_YEAR) == _today.get(Calendar.WEEK_OF_YEAR);

                view.loadUrl("javascript:updateData(" + currJSONParsedSummary + ", 'week', " + _isToday + ")");
            }
        });

        this.webViewWeek.loadUrl(urlWeek);
    }

    /**
     * English weekday abbreviation for a Calendar.DAY_OF_WEEK value; any value outside 1 to 6
     * returns "Sat".
     */
    private String getDayString(int dayOfWeek) {
        if (dayOfWeek == 1)
            return "Sun";
        else if (dayOfWeek == 2)
            return "Mon";
        else if (dayOfWeek == 3)
            return "Tue";
        else if (dayOfWeek == 4)
            return "Wed";
        else if (dayOfWeek == 5)
            return "Thu";
        else if (dayOfWeek == 6)
            return "Fri";
        else
            return "Sat";
    }

    /**
     * Same mapping using string resources; used for the "zh" label.
     */
    private String getDayStringZh(int dayOfWeek) {
        if (dayOfWeek == 1)
            return getResources().getString(R.string.sun_f);
        else if (dayOfWeek == 2)
            return getResources().getString(R.string.mon_f);
        else if (dayOfWeek == 3)
            return getResources().getString(R.string.tue_f);
        else if (dayOfWeek == 4)
            return getResources().getString(R.string.wed_f);
        else if (dayOfWeek == 5)
            return getResources().getString(R.string.thu_f);
        else if (dayOfWeek == 6)
            return getResources().getString(R.string.fri_f);
        else
            return getResources().getString(R.string.sat_f);
    }

    /**
     * Local-data month counterpart. pivotDate becomes the first day of date's month, and the
     * arrays get one slot per day, sized by getActualMaximum, which is 28 to 31.
     */
    private void callJSMonth(final Calendar date){
        typeSelected = "month";

        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)) {
            buttonDateNext.getBackground().setAlpha(70);
        } else {
            buttonDateNext.getBackground().setAlpha(255);
        }

        this.webViewMonth.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                pivotDate = (Calendar) date.clone();
                int dayOfmonth = pivotDate.get(Calendar.DAY_OF_MONTH);
                Log.d(TAG, "dayOfmonth : " + dayOfmonth);

                // Setting DAY_OF_MONTH to 1 is done after dayOfmonth is read, so the original day
                // survives as the highlight index.
                pivotDate.set(Calendar.DAY_OF_MONTH, 1);
                Log.d(TAG, "date1 day : " + pivotDate.get(Calendar.DATE));

                Calendar lastDate = (Calendar)pivotDate.clone();
                lastDate.set(Calendar.DAY_OF_MONTH, lastDate.getActualMaximum(Calendar.DAY_OF_MONTH));

                int lastDayOfMonth = lastDate.get(Calendar.DAY_OF_MONTH);
                Log.d(TAG, "date2 day : " + lastDate.get(Calendar.DATE));
                int dayTimeStart = db.getDayTimeStart();
                int dayTimeEnd = db.getDayTimeEnd();

                int[] dayTimeSleep = new int[lastDayOfMonth];
                int[] nightTimeSleep = new int[lastDayOfMonth];
                int[] awakeDuration = new int[lastDayOfMonth];
                int[] quality = new int[lastDayOfMonth];

                // Day i of the loop is the (i+1)th day of the month; the same state rules and
                // quality formula as the week view apply.
                for (int i = 0; i < lastDayOfMonth; i++) {

                    Calendar dateQuality = (Calendar) pivotDate.clone();
                    dateQuality.add(Calendar.DATE, i);

                    int year = dateQuality.get(Calendar.YEAR);
                    int month = dateQuality.get(Calendar.MONTH) + 1;
                    int day = dateQuality.get(Calendar.DATE);

                    List<SleepLogDO> sleepLog = db.queryForSleepQuality(dateQuality.get(Calendar.YEAR), dateQuality.get(Calendar.MONTH) + 1, dateQuality.get(Calendar.DATE));

                    Log.d(TAG, "year : " + year + ", month : " + month + ", day : " + day);

                    for (int k = 0; k < sleepLog.size(); k++) {
                        SleepLogDO sl = sleepLog.get(k);
                        if (sl.getSlState() == 3 || sl.getSlState() == 4) {
                            int minuteOfDay = sl.getSlMinuteOfDay();
                            int duration = sl.getSlDuration();
                            dayTimeSleep[i] += getDaySleep(minuteOfDay, duration, dayTimeStart, dayTimeEnd);
                            nightTimeSleep[i] += getNightSleep(minuteOfDay, duration, dayTimeStart, dayTimeEnd);
                        } else if (sl.getSlState() == 2) {
                            awakeDuration[i] += sl.getSlDuration();
                        }
                    }

                    int totalDuration = dayTimeSleep[i] + nightTimeSleep[i];
                    if (awakeDuration[i] + totalDuration > 0)
                        quality[i] = (totalDuration * 100) / (awakeDuration[i] + totalDuration);
                    else
                        quality[i] = 0;

                }
                JSONArray dayArray = new JSONArray();
                JSONArray nightArray = new JSONArray();
                JSONArray qualityArray = new JSONArray();
                for (int i = 0; i < lastDayOfMonth; ++i) {
                    dayArray.put(dayTimeSleep[i]);
                    nightArray.put(nightTimeSleep[i]);
                    qualityArray.put(quality[i]);
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("dayArray", dayArray);
                    json.put("nightArray", nightArray);
                    json.put("qualityArray", qualityArray);
                    // The page points at the selected day, so day 15 gives index 14.
                    int index = dayOfmonth - 1;
                    Log.d(TAG, "index : " + index);
                    json.put("index", index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "callJSMonth - json.toString = " + json.toString());
                String currJSONParsedSummary = JSONObject.quote(json.toString());

                _isToday = currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                        && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH);

                // Month payload call: updateData(json, 'month', whether the shown month is today's
                // month).
                view.loadUrl("javascript:updateData(" + currJSONParsedSummary + ", 'month', " + _isToday + ")");
            }
        });
        this.webViewMonth.loadUrl(urlMonth);
    }

    /**
     * Cloud month. The arrays come from the reply, with their length capped by the shortest of the
     * three; the highlight index uses the day of month of monthIndexDate.
     */
    private void callJSMonthCloud(final Calendar date, final int[] dayTimeSleep, final int[] nightTimeSleep, final int[] quality){
        typeSelected = "month";

        if (currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH)) {
            buttonDateNext.getBackground().setAlpha(70);
        } else {
            buttonDateNext.getBackground().setAlpha(255);
        }

        this.webViewMonth.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                pivotDate = (Calendar) date.clone();
                int dayOfmonth = pivotDate.get(Calendar.DAY_OF_MONTH);

                pivotDate.set(Calendar.DAY_OF_MONTH, 1);
                // One entry per array element the server sent, not per calendar day, so a short
                // reply gives fewer bars.
                int lastDayOfMonth = Math.min(dayTimeSleep.length, Math.min(nightTimeSleep.length, quality.length));
                JSONArray dayArray = new JSONArray();
                JSONArray nightArray = new JSONArray();
                JSONArray qualityArray = new JSONArray();

                for (int i = 0; i < lastDayOfMonth; ++i) {
                    dayArray.put(dayTimeSleep[i]);
                    nightArray.put(nightTimeSleep[i]);
                    qualityArray.put(quality[i]);
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("dayArray", dayArray);
                    json.put("nightArray", nightArray);
                    json.put("qualityArray", qualityArray);
                    int index = dayOfmonth - 1;
                    Log.d(TAG, "callJSMonthCloud - index : " + index);
                    json.put("index", index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "callJSMonthCloud - json.toString = " + json.toString());
                String currJSONParsedSummary = JSONObject.quote(json.toString());

                _isToday = currentDate.get(Calendar.YEAR) == _today.get(Calendar.YEAR)
                        && currentDate.get(Calendar.MONTH) == _today.get(Calendar.MONTH);

                view.loadUrl("javascript:updateData(" + currJSONParsedSummary + ", 'month', " + _isToday + ")");
            }
        });
        this.webViewMonth.loadUrl(urlMonth);
    }

    /**
     * Bridge for the week page. summaryPointerDetail receives the pointer's index from Monday (0
     * to 6) plus that day's day-sleep minutes, night-sleep minutes and quality, and makes that day
     * the selected date.
     */
    final class ActivityInterfaceWeek {
        Context mContext;

        ActivityInterfaceWeek(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void summaryPointerDetail(int index, int day, int night, final int quality) {
            AnalysisActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Here day is still the parameter holding day-sleep minutes; for example, 95
                    // gives "1" + hour + " 35" + minute.
                    int dayHours = day / 60;
                    int dayMinutes = day % 60;
                    String dayStr = String.format("%1$d", Integer.valueOf(dayHours)) + hour + " " + String.format("%1$d", Integer.valueOf(dayMinutes)) + minute;

                    int nightHours = night / 60;
                    int nightMinutes = night % 60;
                    String nightStr = String.format("%1$d", Integer.valueOf(nightHours)) + hour + " " + String.format("%1$d", Integer.valueOf(nightMinutes)) + minute;

                    int totalMinutes = day + night;
                    int totalHours = totalMinutes / 60;
                    totalMinutes = totalMinutes % 60;
                    String totalStr = String.format("%1$d", Integer.valueOf(totalHours)) + hour + " " + String.format("%1$d", Integer.valueOf(totalMinutes)) + minute;

                    // pivotDate was set when the page last finished loading. Adding the index
                    // gives the pointed day, which becomes currentDate so that the arrows and the
                    // calendar picker start from it.
                    Calendar cloneCal = (Calendar) pivotDate.clone();
                    cloneCal.add(Calendar.DATE, index);

                    AnalysisActivity.this.currentDate = (Calendar) cloneCal.clone();
                    int year = cloneCal.get(Calendar.YEAR);
                    int month = cloneCal.get(Calendar.MONTH) + 1;
                    // From here, a local day variable shadows the parameter and holds the day of
                    // month.
                    int day = cloneCal.get(Calendar.DATE);

                    int dayOfWeek = cloneCal.get(Calendar.DAY_OF_WEEK);
                    textViewDaySleep.setText(dayStr + "");
                    textViewNightSleep.setText(nightStr + "");
                    textViewTotalSleep.setText(totalStr + "");
                    textViewDayAverage.setText(quality + "%");

                    // A quality of zero or below replaces the percentage with "--".
                    if (quality <= 0) {
                        textViewDayAverage.setText("--");
                    }

                    textViewTimeRange.setText(getDayString(dayOfWeek) + " " + day + " " + Util.getStrMonth(month));

                    Locale localeEn = Locale.getDefault();

                    // In a "zh" locale, the English label is replaced by month, day and the
                    // weekday name from resources.
                    if (localeEn.getLanguage().contentEquals("zh")) {
                        textViewTimeRange.setText(month + "月" + day + "日" + getDayStringZh(dayOfWeek));
                    }

                    // The header shows the pointed day, not the week's Monday.
                    textViewDate.setText(constructDateString(year, month, day));

                    Log.e(TAG, "textViewTimeRange: " + textViewTimeRange.getText());
                    Log.e(TAG, "textViewDate: " + textViewDate.getText());
                }
            });
        }

    }

    /**
     * Bridge for the month page. It works like the week bridge, except that whitePointerIndex
     * counts days from the first of the month, so index 14 selects day 15.
     */
    final class ActivityInterfaceMonth {
        Context mContext;

        ActivityInterfaceMonth(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void summaryPointerDetail(int whitePointerIndex, int daySleep, int nightSleep, int quality) {
            Log.d(TAG, "whitePointerIndex : " + whitePointerIndex);
            Log.d(TAG, "day : " + daySleep);
            Log.d(TAG, "night : " + nightSleep);
            Log.d(TAG, "quality : " + quality);

            AnalysisActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int dayHours = daySleep / 60;
                    int dayMinutes = daySleep % 60;
                    String dayStr = String.format("%1$d", Integer.valueOf(dayHours)) + hour + " " + String.format("%1$d", Integer.valueOf(dayMinutes)) + minute;

                    int nightHours = nightSleep / 60;
                    int nightMinutes = nightSleep % 60;
                    String nightStr = String.format("%1$d", Integer.valueOf(nightHours)) + hour + " " + String.format("%1$d", Integer.valueOf(nightMinutes)) + minute;

                    int totalMinutes = daySleep + nightSleep;
                    int totalHours = totalMinutes / 60;
                    totalMinutes = totalMinutes % 60;
                    String totalStr = String.format("%1$d", Integer.valueOf(totalHours)) + hour + " " + String.format("%1$d", Integer.valueOf(totalMinutes)) + minute;
                    // pivotDate is the first of the month here, set by the month page's
                    // onPageFinished.
                    Calendar cloneCal = (Calendar) pivotDate.clone();
                    cloneCal.add(Calendar.DATE, whitePointerIndex);

                    AnalysisActivity.this.currentDate = (Calendar) cloneCal.clone();
                    int year = cloneCal.get(Calendar.YEAR);
                    int month = cloneCal.get(Calendar.MONTH) + 1;
                    int day = cloneCal.get(Calendar.DATE);

                    int dayOfWeek = cloneCal.get(Calendar.DAY_OF_WEEK);

                    textViewDaySleep.setText(dayStr + "");
                    textViewNightSleep.setText(nightStr + "");
                    textViewTotalSleep.setText(totalStr + "");
                    textViewDayAverage.setText(quality + "%");

                    if (quality <= 0) {
                        textViewDayAverage.setText("--");
                    }

                    textViewTimeRange.setText(getDayString(dayOfWeek) + " " + day + " " + Util.getStrMonth(month));

                    Locale localeEn = Locale.getDefault();

                    if (localeEn.getLanguage().contentEquals("zh")) {
                        textViewTimeRange.setText(month + "月" + day + "日" + getDayStringZh(dayOfWeek));
                    }

                    textViewDate.setText(constructDateString(year, month, day));
                    Log.e(TAG, "textViewTimeRange: " + textViewTimeRange.getText());
                    Log.e(TAG, "textViewDate: " + textViewDate.getText());
                }
            });
        }

    }

    /**
     * Reloads the day page from the local database when a "sleeplog_update" broadcast arrives, but
     * only while the day tab is showing today's calendar date.
     */
    private class SleepmatReceiver extends BroadcastReceiver {

        public SleepmatReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("sleeplog_update")) {
                if (typeSelected.equals("day")) {
                    // A fresh Calendar is used here rather than _today, so the check follows the
                    // real current date.
                    Calendar today = Calendar.getInstance();
                    if(currentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                            && currentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                            && currentDate.get(Calendar.DATE) == today.get(Calendar.DATE)) {
                        callJSDay(currentDate);
                    }
                }
            }
        }
    }


    /**
     * Handles the cloud day reply. The eight strings are cleared first, so a failed or partial
     * reply leaves empty values for the details screen. Only statusCode 0 is processed, and a
     * missing extra counts as -1. The "log" extra is a JSON object whose "day1" and "day2" entries
     * hold sleep, sound_peak, sound_average and temperature strings.
     */
    BroadcastReceiver cloudBroadcastReceiverDay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            daySleep1 = "";
            daySleep2 = "";
            daySoundPeak1 = "";
            daySoundPeak2 = "";
            daySoundAvg1 = "";
            daySoundAvg2 = "";
            dayTemperature1 = "";
            dayTemperature2 = "";

            int result = intent.getIntExtra("statusCode", -1);

            Log.e(TAG, "onReceive - result : " + result);

            if (result == 0) {

                Log.e(TAG, "SUCCESSS");
                String log = intent.getStringExtra("log");

                if(log != null) {
                    // JsonParser.parse throws on malformed text, and getAsJsonObject throws if the
                    // top level is not an object.
                    JsonObject o = new JsonParser().parse(log).getAsJsonObject();

                    Log.e(TAG, "getAccessUsers - o: " + o);

                    if (!o.isJsonNull()) {
                        JsonElement jsonElement1 = o.get("day1");
                        JsonElement jsonElement2 = o.get("day2");

                        Log.e(TAG, "day1 jsonElement:" + jsonElement1);
                        Log.e(TAG, "day2 jsonElement:" + jsonElement2);

                        if (!jsonElement1.isJsonNull()) {
                            JsonObject dayLog = jsonElement1.getAsJsonObject();
                            if (!dayLog.isJsonNull()) {
                                // A day object without a "sleep" key leaves all four of its
                                // strings empty; when the key is present, the other three keys are
                                // read alongside it.
                                if (dayLog.has("sleep")) {
                                    daySleep1 = dayLog.get("sleep").getAsString();
                                    daySoundPeak1 = dayLog.get("sound_peak").getAsString();
                                    daySoundAvg1 = dayLog.get("sound_average").getAsString();
                                    dayTemperature1 = dayLog.get("temperature").getAsString();
                                    Log.e(TAG, "sleep1:" + daySleep1);
                                    Log.e(TAG, "soundPeak1:" + daySoundPeak1);
                                    Log.e(TAG, "soundAvg1:" + daySoundAvg1);
                                    Log.e(TAG, "temperature1:" + dayTemperature1);
                                }
                            }
                        }

                        if (!jsonElement2.isJsonNull()) {
                            JsonObject dayLog = jsonElement2.getAsJsonObject();
                            if (!dayLog.isJsonNull()) {
                                if (dayLog.has("sleep")) {
                                    daySleep2 = dayLog.get("sleep").getAsString();
                                    daySoundPeak2 = dayLog.get("sound_peak").getAsString();
                                    daySoundAvg2 = dayLog.get("sound_average").getAsString();
                                    dayTemperature2 = dayLog.get("temperature").getAsString();
                                    Log.e(TAG, "sleep2:" + daySleep2);
                                    Log.e(TAG, "soundPeak2:" + daySoundPeak2);
                                    Log.e(TAG, "soundAvg2:" + daySoundAvg2);
                                    Log.e(TAG, "temperature2:" + dayTemperature2);
                                }
                            }
                        }
                        // Runs once both days are parsed, even when their strings are empty, so
                        // the day page is redrawn for the requested day either way.
                        callJSDayCloud(daySleep1, daySleep2, daySoundPeak1, daySoundPeak2, dayTemperature1, dayTemperature2);
                    }
                }
            }
            else {
                Log.e(TAG, "LOGGGG FAILED");
            }
        }
    };


    /**
     * Handles the cloud week reply. "log" is a JSON array with one object per day holding
     * dayMinute, nightMinute and quality. The arrays are sized from it, null entries stay 0, and
     * the week is drawn around weekIndexDate.
     */
    BroadcastReceiver cloudBroadcastReceiverWeek = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "cloudBroadcastReceiverWeek - onReceive - result : " + result);
            if (result == 0) {

                Log.e(TAG, "SUCCESSS");
                String log = intent.getStringExtra("log");

                if(log != null) {

                    // getAsJsonArray throws if the parsed top level is not an array.
                    JsonArray o = new JsonParser().parse(log).getAsJsonArray();
                    Log.e(TAG, "cloudBroadcastReceiverWeek - o: " + o);

                    if (!o.isJsonNull()) {
                        int ocount = o.size();
                        int dayMin[] = new int[ocount];
                        int nightMin[] = new int[ocount];
                        int qualityMin[] = new int[ocount];

                        for (int i = 0; i < o.size(); ++i) {
                            JsonElement jEl = o.get(i);
                            if (!jEl.isJsonNull()) {
                                JsonObject jo1 = jEl.getAsJsonObject();
                                dayMin[i] = jo1.get("dayMinute").getAsInt();
                                nightMin[i] = jo1.get("nightMinute").getAsInt();
                                qualityMin[i] = jo1.get("quality").getAsInt();
                                Log.e(TAG, "dayMinute:" + dayMin[i] + ", nightMinute:" + nightMin[i] + ", quality:" + qualityMin[i]);
                            }
                        }
                        // weekIndexDate was stored by getCloudWeekLog when the request was sent.
                        callJSWeekCloud(weekIndexDate, dayMin, nightMin, qualityMin);
                    }
                }
            }
            else {
                Log.e(TAG, "LOGGGG FAILED");
            }
        }
    };

    /**
     * Handles the cloud month reply. It uses the same array format as the week reply, is drawn
     * around monthIndexDate, and has one entry per day as sent by the server.
     */
    BroadcastReceiver cloudBroadcastReceiverMonth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "cloudBroadcastReceiverMonth - onReceive - result : " + result);
            if (result == 0) {

                Log.e(TAG, "SUCCESSS");
                String log = intent.getStringExtra("log");

                if(log != null) {

                    JsonArray o = new JsonParser().parse(log).getAsJsonArray();
                    Log.e(TAG, "cloudBroadcastReceiverMonth - o: " + o);

                    if (!o.isJsonNull()) {
                        int ocount = o.size();
                        int dayMin[] = new int[ocount];
                        int nightMin[] = new int[ocount];
                        int qualityMin[] = new int[ocount];

                        for (int i = 0; i < o.size(); ++i) {
                            JsonElement jEl = o.get(i);
                            if (!jEl.isJsonNull()) {
                                JsonObject jo1 = jEl.getAsJsonObject();
                                dayMin[i] = jo1.get("dayMinute").getAsInt();
                                nightMin[i] = jo1.get("nightMinute").getAsInt();
                                qualityMin[i] = jo1.get("quality").getAsInt();
                                Log.e(TAG, "dayMinute:" + dayMin[i] + ", nightMinute:" + nightMin[i] + ", quality:" + qualityMin[i]);
                            }
                        }
                        // monthIndexDate was stored by getCloudMonthLog when the request was sent;
                        // its day of month picks the highlighted entry.
                        callJSMonthCloud(monthIndexDate, dayMin, nightMin, qualityMin);
                    }
                }
            }
            else {
                Log.e(TAG, "LOGGGG FAILED");
            }
        }
    };

}
