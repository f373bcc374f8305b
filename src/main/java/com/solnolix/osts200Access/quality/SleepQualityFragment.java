/*
 * Displays a daily sleep-quality chart in a WebView and copies the point the chart selects into
 * native text views. showLog picks the day and takes one of two routes. Either callJS reads two
 * days of sleep and sound-peak logs from the local database, or getCloudDayLog sends a request
 * whose reply getLogReceiver hands to callJSCloud. Both routes reload quality.html and, once the
 * page finishes loading, pass a JSON payload to its updateData function; the page calls back
 * through ActivityInterface.qualityPointerDetail. Receivers registered in onResume and removed in
 * onPause refresh the header, the temperature and, on log updates, today's chart.
 */
package com.solnolix.osts200Access.quality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SleepmatFragment;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.LogDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.database.SoundLogDO;
import com.solnolix.sleepmat.matDataObject.MatStatus;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows sleep quality for today or yesterday in a WebView chart loaded from quality.html. Package
 * "com.solnolix.osts200" reads the local database; any other package asks the cloud, and the reply
 * arrives by broadcast.
 */
public class SleepQualityFragment extends SleepmatFragment {
    
    public static final String TAG = "SleepQualityFragment";
    
    /**
     * Unit suffixes for hours and minutes, loaded from string resources in onCreate and appended
     * in qualityPointerDetail; being static, every instance shares whichever values were loaded
     * last.
     */
    static String hour = "";
    static String minute = "";
    /**
     * True while today is selected; the Today and Yesterday buttons set it before drawing, and the
     * Magnify button passes it to AnalysisActivity as IS_TODAY.
     */
    boolean isToday;

    /**
     * Kept so the header receivers can refresh views after onCreateView has returned.
     */
    View rootView;
    Button buttonYesterday;
    Button buttonToday;
    Button buttonPrevious;
    Button buttonNext;
    Button buttonMagnify;

    TextView textViewHeaderTitle;
    TextView textViewTimeRange;
    TextView textViewQuality;
    TextView textViewQualityDuration;
    TextView textViewQualityLabel;
    LinearLayout headerTitleBackground;

    TextView textStatusAndDuration;
    TextView textTemperature;
    ImageView imageBabyState;

    private WebView webView;
    /**
     * Reloaded on every data push, because each push installs a fresh WebViewClient and waits for
     * onPageFinished before calling updateData.
     */
    private static final String url = "file:///android_asset/quality.html";

    /**
     * Listens only for "sleeplog_update"; its onReceive compares against the filter's first
     * action, so that action must stay at index 0.
     */
    SleepmatReceiver sleepmatReceiver;
    IntentFilter intentFilter;

    /**
     * Last values reported by the chart: start and end as minutes of the day, quality as a score
     * or -1 for none, duration in minutes.
     */
    int startTime;
    int endTime;
    int quality;
    int duration;

    /**
     * 0 for today, -1 for yesterday; SleepmatReceiver redraws automatically only while this is 0.
     */
    int dayChosen = 0;
    
    /**
     * Supplies the cloud account, credentials and the day start used by the cloud route.
     */
    AppApplication app = AppApplication.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initSleepmatFragment(getActivity());

        sleepmatReceiver = new SleepmatReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("sleeplog_update");

        // Must run before the page can call qualityPointerDetail, which appends these suffixes to
        // the duration text.
        hour = getResources().getString(R.string.h);
        minute = getResources().getString(R.string.m);
        
        isToday = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // This local rootView shadows the field; init copies it into the field.
        View rootView = inflater.inflate(R.layout.fragment_sleep_quality, container, false);
        // init has to run before showLog, because showLog recolours the day buttons that init
        // looks up.
        init(rootView);

        // show today by default
        showLog(rootView, 0);

        return rootView;
    }

    private void init(final View rootView) {
        this.rootView = rootView;

        textViewHeaderTitle = (TextView) rootView.findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(getActivity(), textViewHeaderTitle, getResources().getString(R.string.sleep_quality));

        textStatusAndDuration = (TextView) rootView.findViewById(R.id.text_status_and_duration);
        textTemperature = (TextView) rootView.findViewById(R.id.text_temperature);
        Util.showHeaderBabyInfo(getActivity(), rootView, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);

        Button btnInfo = (Button) rootView.findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.showInfoSleepQuality();
            }
        });

        buttonYesterday = (Button) rootView.findViewById(R.id.button_yesterday);
        FontUtil.setFont(getActivity(), buttonYesterday, FontUtil.FontType.REGULAR, 18f);
        // Clearing the transformation method turns off the Button's default all-caps rendering, so
        // the labels appear as written in resources.
        buttonYesterday.setTransformationMethod(null);
        buttonYesterday.setText(getResources().getString(R.string.yesterday));
        buttonYesterday.setOnClickListener(buttonYesterdayClickListener);

        buttonToday = (Button) rootView.findViewById(R.id.button_today);
        FontUtil.setFont(getActivity(), buttonToday, FontUtil.FontType.REGULAR, 18f);
        buttonToday.setTransformationMethod(null);
        buttonToday.setText(getResources().getString(R.string.today));
        buttonToday.setOnClickListener(buttonTodayClickListener);

        buttonPrevious = (Button) rootView.findViewById(R.id.button_previous);
        buttonPrevious.setOnClickListener(buttonPreviousClickListener);

        buttonNext = (Button) rootView.findViewById(R.id.button_next);
        buttonNext.setOnClickListener(buttonNextClickListener);

        buttonMagnify = (Button) rootView.findViewById(R.id.button_magnify);
        buttonMagnify.setOnClickListener(buttonMagnifyClickListener);

        textViewTimeRange = (TextView) rootView.findViewById(R.id.textView_time_range);
        FontUtil.setFont(getActivity(), textViewTimeRange, FontUtil.FontType.REGULAR, 21f);

        textViewQuality = (TextView) rootView.findViewById(R.id.textView_quality);
        FontUtil.setFont(getActivity(), textViewQuality, FontUtil.FontType.REGULAR, 100f);

        textViewQualityDuration = (TextView) rootView.findViewById(R.id.textView_quality_duration);
        FontUtil.setFont(getActivity(), textViewQualityDuration, FontUtil.FontType.REGULAR, 20f);

        textViewQualityLabel = (TextView) rootView.findViewById(R.id.textView_quality_label);
        FontUtil.setFont(getActivity(), textViewQualityLabel, FontUtil.FontType.REGULAR, 15f);

        Button btnMenu = (Button)rootView.findViewById(R.id.button_menu);
        Util.setMenuButton(getActivity(), btnMenu);
        
        imageBabyState = (ImageView) rootView.findViewById(R.id.image_baby_state);

        headerTitleBackground = (LinearLayout) rootView.findViewById(R.id.header_title_background);

        webView = (WebView) rootView.findViewById(R.id.webPage);
        // JavaScript must be on for both updateData and the page's calls back into
        // ActivityInterface.
        webView.getSettings().setJavaScriptEnabled(true);
        // Alpha 0 makes the WebView transparent, so the layout background shows behind the chart.
        webView.setBackgroundColor(0x0000);
        // The page script reaches qualityPointerDetail through the name "activityInterface";
        // renaming either side breaks the callback.
        webView.addJavascriptInterface(new ActivityInterface(getActivity()), "activityInterface");
        webView.setWebChromeClient(new WebChromeClient());
    }

    View.OnClickListener buttonYesterdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isToday is set before drawing so a later Magnify tap opens the day that is shown.
            isToday = false;
            showLog(webView, -1);
        }
    };

    View.OnClickListener buttonTodayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isToday = true;
            showLog(webView, 0);
        }
    };

    View.OnClickListener buttonPreviousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs previousBlock, a function defined in quality.html, so it only has an effect
            // after that page has loaded.
            webView.loadUrl("javascript:previousBlock()");
        }
    };

    View.OnClickListener buttonNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.loadUrl("javascript:nextBlock()");
        }
    };

    View.OnClickListener buttonMagnifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the detailed analysis screen for whichever day isToday currently marks.
            Intent intent = new Intent(getActivity(), AnalysisActivity.class);
            intent.putExtra("IS_TODAY", isToday);
            startActivity(intent);
        }
    };

    /**
     * day -1 selects yesterday and any other value selects today. The chosen button turns white
     * and the other turns white at alpha 0x55, so it looks dimmed. The local route draws
     * immediately through callJS. The cloud route only sends a request, and the chart is drawn
     * later when getLogReceiver handles the reply.
     */
    private void showLog(final View view, int day) {

        // Only the local build reads the database. Both branches update dayChosen.
        if(getActivity().getPackageName().equalsIgnoreCase("com.solnolix.osts200")){
            // from local DB
            if (day == -1) {
                buttonYesterday.setTextColor(Color.WHITE);
                buttonToday.setTextColor(Color.parseColor("#55FFFFFF"));
                callJS(view, -1);
                dayChosen = -1;
            } else {
                buttonToday.setTextColor(Color.WHITE);
                buttonYesterday.setTextColor(Color.parseColor("#55FFFFFF"));
                callJS(view, 0);
                dayChosen = 0;
            }
        } else {
            // from cloud
            if (day == -1) {
                // Calendar.add rolls month and year over. On 1 March of a non-leap year this gives
                // year unchanged, month 2 (zero-based MONTH plus 1) and date 28.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DAY_OF_MONTH);

                getCloudDayLog(year, month, date);

                buttonYesterday.setTextColor(Color.WHITE);
                buttonToday.setTextColor(Color.parseColor("#55FFFFFF"));
                dayChosen = -1;
            } else {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DAY_OF_MONTH);

                getCloudDayLog(year, month, date);
                buttonToday.setTextColor(Color.WHITE);
                buttonYesterday.setTextColor(Color.parseColor("#55FFFFFF"));
                dayChosen = 0;
            }
        }
    }

    /**
     * Nothing is drawn here; callJSCloud runs only from getLogReceiver, which listens for
     * GET_LOG_BY_DAY.
     */
    private void getCloudDayLog(int year, int month, int date) {
        CloudUtil.getInstance(getActivity()).getLogByDay(app.getMainAccountId(), app.getAccessAccount(), app.getAccessPassword(), year, month, date);
    }

    BroadcastReceiver getLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode defaults to -1 and is handled as a failure; only 0 leads to
            // drawing.
            int resultCode = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + resultCode);
            if (resultCode == 0) {
                String result = intent.getStringExtra("log");
                if(result != null) {
                    JsonParser parser = new JsonParser();
                    // The reply is expected to be a JSON object with keys day1 and day2, each an
                    // object that may hold "sleep" and "sound_peak" strings.
                    JsonObject objTODY = parser.parse(result).getAsJsonObject();

                    if(!objTODY.isJsonNull()) {
                        JsonElement logLabelDay1 = objTODY.get("day1");
                        JsonElement logLabelDay2 = objTODY.get("day2");
                        // Defaults stay empty when a day object has no "sleep" key; sound_peak is
                        // read only when sleep is present, so both values are set together or
                        // neither is.
                        String logLabelDay1Value = "";
                        String soundLabelDay1Value = "";
                        String logLabelDay2Value = "";
                        String soundLabelDay2Value = "";
                        if (!logLabelDay1.isJsonNull()) {
                            JsonObject obj = logLabelDay1.getAsJsonObject();
                            if (!obj.isJsonNull()) {
                                if (obj.has("sleep")) {
                                    logLabelDay1Value = obj.get("sleep").getAsString();
                                    soundLabelDay1Value = obj.get("sound_peak").getAsString();
                                }
                            }
                        }
                        if (!logLabelDay2.isJsonNull()) {
                            JsonObject obj = logLabelDay2.getAsJsonObject();
                            if (!obj.isJsonNull()) {
                                if (obj.has("sleep")) {
                                    logLabelDay2Value = obj.get("sleep").getAsString();
                                    soundLabelDay2Value = obj.get("sound_peak").getAsString();
                                }
                            }
                        }

                        // Runs for either selected day, because the reply already carries the two
                        // days the chart needs.
                        callJSCloud(logLabelDay1Value, logLabelDay2Value, soundLabelDay1Value, soundLabelDay2Value);
                    }
                }
            } else {
                Log.e(TAG, "LOGGGG FAILED");
            }

        }
    };

    private void callJS(final View view, final int selectedDay) {
        // Each call replaces the previous WebViewClient. Only the newest onPageFinished runs, and
        // the data goes in after updateData exists on the reloaded page.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                List<SleepLogDO> sleepLogDOList = null;
                List<SleepLogDO> sleepLogDOList2 = null;
                SoundLogDO logDO = null;
                SoundLogDO logDO2 = null;

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DAY_OF_MONTH);

                // The chart always receives two consecutive days beginning with the selected one:
                // yesterday then today, or today then tomorrow.
                if(selectedDay == -1) {
                    // yesterday and today
                    Calendar otherDay = Calendar.getInstance();
                    // Adding one day to 31 December yields 1 January of the next year, because
                    // Calendar rolls the year over.
                    otherDay.add(Calendar.DAY_OF_MONTH, -1);
                    int otherYear = otherDay.get(Calendar.YEAR);
                    int otherMonth = otherDay.get(Calendar.MONTH) + 1;
                    int otherDate = otherDay.get(Calendar.DAY_OF_MONTH);

                    sleepLogDOList = AppApplication.db.getSleepLogByDate(otherYear, otherMonth, otherDate);
                    sleepLogDOList2 = AppApplication.db.getSleepLogByDate(year, month, date);
                    logDO = AppApplication.db.getSoundLogPeakByDate(otherYear, otherMonth, otherDate);
                    logDO2 = AppApplication.db.getSoundLogPeakByDate(year, month, date);
                } else {
                    // today and tomorrow
                    Calendar otherDay = Calendar.getInstance();
                    otherDay.add(Calendar.DAY_OF_MONTH, 1);
                    int otherYear = otherDay.get(Calendar.YEAR);
                    int otherMonth = otherDay.get(Calendar.MONTH) + 1;
                    int otherDate = otherDay.get(Calendar.DAY_OF_MONTH);

                    sleepLogDOList = AppApplication.db.getSleepLogByDate(year, month, date);
                    sleepLogDOList2 = AppApplication.db.getSleepLogByDate(otherYear, otherMonth, otherDate);
                    logDO = AppApplication.db.getSoundLogPeakByDate(year, month, date);
                    logDO2 = AppApplication.db.getSoundLogPeakByDate(otherYear, otherMonth, otherDate);
                }

                JSONObject obj = new JSONObject();
                JSONArray sleepArray1 = Util.constructSleepLogJson(sleepLogDOList);
                JSONArray sleepArray2 = Util.constructSleepLogJson(sleepLogDOList2);
                JSONArray soundArray1 = Util.constructSoundLogJson(logDO);
                JSONArray soundArray2 = Util.constructSoundLogJson(logDO2);
                // Sent as a string, like currentTime, which is always "-1" on this route.
                int dayTimeStart = AppApplication.db.getDayTimeStart();

                try {
                    obj.put("sleepArray1", sleepArray1);
                    obj.put("sleepArray2", sleepArray2);
                    obj.put("soundArray1", soundArray1);
                    obj.put("soundArray2", soundArray2);
                    obj.put("startTime", String.valueOf(dayTimeStart));
                    obj.put("currentTime", String.valueOf(-1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String svalue = obj.toString();
                // Double quotes are escaped so the JSON fits inside a single-quoted JavaScript
                // string. For example, {"a":1} becomes updateData('{\"a\":1}', false), and the
                // page receives the original JSON text.
                String code = "updateData('" + svalue.replace("\"", "\\\"") + "', false)";
                view.loadUrl("javascript:" + code);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Uses the same reload-then-inject order as callJS. The cloud strings are wrapped in LogDO
     * objects through setSlState; sleep goes through constructSleepLogJson2 and sound through
     * constructSoundLogJson. The day start comes from the application object instead of the
     * database.
     */
    private void callJSCloud(final String logLabelDay1Value, final String logLabelDay2Value, final String soundLabelDay1Value, final String soundLabelDay2Value) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                LogDO logDOList = new LogDO();
                logDOList.setSlState(logLabelDay1Value);
                LogDO logDOList2 = new LogDO();
                logDOList2.setSlState(logLabelDay2Value);
                LogDO logDOListDay1 = new LogDO();
                logDOListDay1.setSlState(soundLabelDay1Value);
                LogDO logDOListDay2 = new LogDO();
                logDOListDay2.setSlState(soundLabelDay2Value);

                JSONObject obj = new JSONObject();
                JSONArray sleepArray1 = Util.constructSleepLogJson2(logDOList);
                JSONArray sleepArray2 = Util.constructSleepLogJson2(logDOList2);
                JSONArray soundArray1 = Util.constructSoundLogJson(logDOListDay1);
                JSONArray soundArray2 = Util.constructSoundLogJson(logDOListDay2);
                int dayTimeStart = app.getDayTimeStart();

                try {
                    obj.put("sleepArray1", sleepArray1);
                    obj.put("sleepArray2", sleepArray2);
                    obj.put("soundArray1", soundArray1);
                    obj.put("soundArray2", soundArray2);
                    obj.put("startTime", String.valueOf(dayTimeStart));
                    obj.put("currentTime", String.valueOf(-1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String svalue = obj.toString();
                String code = "updateData('" + svalue.replace("\"", "\\\"") + "', false)";
                view.loadUrl("javascript:" + code);
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Registered only for the com.solnolix.osts200Access package; it redraws the baby status and
     * temperature header.
     */
    BroadcastReceiver headerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update status and duration
            Util.showHeaderBabyInfo(getActivity(), rootView, AppApplication.db, AppApplication.sleepMat, textStatusAndDuration, textTemperature);
        }
    };

    /**
     * Registered for every package; it refreshes the internet-connection label in the header.
     */
    BroadcastReceiver headerConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update internet connection label
            Util.headerInternetConnectionLabel(rootView);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateTheme();
        // Every registration here is undone in onPause. The package checks in both methods must
        // stay identical, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(sleepmatReceiver, intentFilter);
        if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
            getActivity().registerReceiver(getLogReceiver, new IntentFilter("GET_LOG_BY_DAY"));
            getActivity().registerReceiver(headerReceiver, new IntentFilter("UPDATE_HEADER"));
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("matDisconnected");
        filter.addAction("onBabyStatusReceived");
        filter.addAction("onTemperatureReceived");
        getActivity().registerReceiver(qualityReceiver, filter);
        getActivity().registerReceiver(headerConnectReceiver, new IntentFilter("UPDATE_HEADER_CONNECT"));

        // update internet connection label
        Util.headerInternetConnectionLabelUpdate();

        // Covers a mat that disconnected while this screen was paused, when qualityReceiver was
        // not listening for matDisconnected.
        if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
            if(AppApplication.disconnected) {
                Log.e(TAG, "matDisconnected - show no data avail!");

                textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
                textTemperature.setText("");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume so no receiver holds references to this fragment's views while it is
        // paused.
        getActivity().unregisterReceiver(sleepmatReceiver);
        if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
            getActivity().unregisterReceiver(getLogReceiver);
            getActivity().unregisterReceiver(headerReceiver);
        }
        getActivity().unregisterReceiver(qualityReceiver);
        getActivity().unregisterReceiver(headerConnectReceiver);
    }

    private void updateTheme() {
        Util.updateThemeHeaderTitle(getActivity(), headerTitleBackground);
    }

    /**
     * Redraws only while today is shown, since new log entries are only expected for the current
     * day; a yesterday view is left as it is.
     */
    private class SleepmatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(intentFilter.getAction(0))) {
                if(dayChosen == 0) {
                    showLog(getView(), dayChosen);
                }
            }
        }
    }

    /**
     * One filter carries three actions; each is tested independently, so an intent runs only the
     * branch that matches its action.
     */
    BroadcastReceiver qualityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("matDisconnected")) {
                if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
                    Log.e(TAG, "matDisconnected - show no data avail!");
                    textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
                    textTemperature.setText("");
                }
            }

            if (intent.getAction().equals("onBabyStatusReceived")) {
                MatStatus matStatus = intent.getParcelableExtra("babystatus");

                if(getActivity().getPackageName().equals("com.solnolix.osts200Access")) {
                    if(AppApplication.lastState.equals("default")) {
                        // if no previous state, set label to no available
                        textStatusAndDuration.setText(getResources().getString(R.string.cloud_msg_no_data_available));
                        textTemperature.setText("");
                    } else {
                        textStatusAndDuration.setText("");
                    }
                } else {
                    if(!AppApplication.cloudConnection) {
                        textStatusAndDuration.setText("");
                    } else {
                        textStatusAndDuration.setText("");
                    }
                }
            }

            if(intent.getAction().equals("onTemperatureReceived")) {
                // INACTIVE_VALUE serves as the default, so an intent without a temperature leaves
                // the text as it is. A valid reading is also stored in Util.roomTemperature and
                // formatted in the unit saved in the database.
                float temperature = intent.getFloatExtra("temperature", Util.INACTIVE_VALUE);
                if (temperature != Util.INACTIVE_VALUE) {
                    int temperatureUnit = AppApplication.db.getTemperatureFormat();
                    Util.roomTemperature = temperature;
                    textTemperature.setText(Util.getRoomTemperature(temperature, temperatureUnit));
                }
            }
        }
    };

    final class ActivityInterface {
        Context mContext;

        ActivityInterface(Context c) {
            mContext = c;
        }

        /**
         * WebView calls this on its own background thread, not the UI thread, which is why the
         * view updates are posted with runOnUiThread.
         */
        @JavascriptInterface
        public void qualityPointerDetail(final int st, final int et, final int q, final int currentTime, int selectedDate) {
            // The fields are written inside the runnable on the UI thread, so each call shows its
            // own values.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startTime = st;
                    endTime = et;
                    duration = currentTime;
                    quality = q;
                    // Times of 1440 minutes or more belong to the next day and are reduced once.
                    // For example, 1530 becomes 90, which is shown as 01:30.
                    if (startTime >= 1440) startTime -= 1440;
                    int sh = startTime / 60;
                    int sm = startTime % 60;
                    String startTimeStr = String.format("%1$02d", sh) + ":" + String.format("%1$02d", sm);

                    if (endTime >= 1440) endTime -= 1440;
                    int eh = endTime / 60;
                    int em = endTime % 60;
                    String endTimeStr = String.format("%1$02d", eh) + ":" + String.format("%1$02d", em);

                    // A duration of 135 minutes gives th 2 and tm 15, shown as "2" + hour + " 15"
                    // + minute; this local String shadows the int field.
                    int th = duration / 60;
                    int tm = duration % 60;
                    String duration = String.format("%1$d", th) + hour + " " + String.format("%1$d", tm) + minute;

                    textViewTimeRange.setText(startTimeStr + " - " + endTimeStr);

                    // -1 means the chart has no score for the chosen point, so the score shows
                    // "--" with the away image.
                    if(quality == -1) {
                        textViewQuality.setText("--");
                        imageBabyState.setBackgroundResource(R.drawable.away0002);
                    } else {
                        textViewQuality.setText("" + quality);
                        imageBabyState.setBackgroundResource(R.drawable.image_quality_asleep);
                    }
                    textViewQualityDuration.setText(duration + "");
                }
            });
        }
    }
    
}
