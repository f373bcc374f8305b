/*
 * Static helpers shared by the app's screens. They turn stored sleep, sound and temperature logs
 * into JSON arrays of [minute, value] pairs, decode the mat's hex status packet into a MatStatus
 * and then into a status string, and map status codes, months, genders and temperatures to display
 * text and images. Other helpers apply the current theme to backgrounds and popup alerts, fill the
 * header with the baby's photo, name, state and room temperature, and decide whether an alarm may
 * sound by reading alert settings from AppApplication. loadingData runs the start-up exchange with
 * a connected mat as a timed series of requests. Many helpers read shared static state, mainly
 * context, roomTemperature and flags on other classes.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.cloud.DownloadPhotoAsyncTask;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.osts200Access.database.LogDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matConnection.MatConnectionState;
import com.solnolix.sleepmat.matDataObject.MatBabyStatus;
import com.solnolix.sleepmat.matDataObject.MatStatus;
import com.solnolix.sleepmat.matDataObject.SleepLogRawCache;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * All members are static and the class holds no instance state. Any helper that reads a string
 * resource, the connectivity service or sends a broadcast goes through the static context field,
 * so that field must be assigned before the first such call or it throws NullPointerException.
 */
public class Util {

    /**
     * showHeaderBabyInfo compares the running package name with PACKAGE_MAIN. Every other package
     * name, PACKAGE_ACCESS included, takes the cloud remote-access branch there.
     */
    public static final String PACKAGE_MAIN = "com.solnolix.osts200";
    public static final String PACKAGE_ACCESS = "com.solnolix.osts200Access";

    public static final String TAG = "Util";

    /**
     * Only context is read in this class: by the resource lookups, by isInternetConnected and by
     * headerInternetConnectionLabelUpdate.
     */
    public static Context context;
    public static Context activity;
    public static Context activity_realtime;

    /**
     * Sentinel meaning "no reading". The same -99 is written as the value of placeholder points in
     * the sound and temperature JSON, and constructTemperatureLogJson passes it through without
     * converting it.
     */
    public static float INACTIVE_VALUE = -99;

    /**
     * Starts at the sentinel, so the header shows no room temperature until some other code stores
     * a real value here.
     */
    public static float roomTemperature = INACTIVE_VALUE;
    public static int duration = 0;

    public static int DEFAULT_FEEDING_REMINDER_TIME = 30;

    /**
     * getBabyStatus picks one of these strings from a MatStatus, and getStrBabyStatus turns some
     * of them into display text. STATUS_DEFAULT is what getBabyStatus returns when no flag is set,
     * and showHeaderBabyInfo tests AppApplication.lastState against it.
     */
    public static final String STATUS_INIT = "init";
    public static final String STATUS_SLEEP = "sleep";
    public static final String STATUS_MOVING = "moving";
    public static final String STATUS_AWAKE = "awake";
    public static final String STATUS_ABSENCE = "absence";
    public static final String STATUS_NO_BABY = "nobaby";
    public static final String STATUS_DEFAULT = "default";
    public static final String STATUS_TOGGLE = "toggle";
    public static final String STATUS_APNEA = "apnea";
    public static final String STATUS_RAPID_BREATH = "rapidbreath";
    public static final String STATUS_SLOW_BREATH = "slowbreath";
    public static final String STATUS_APNEA_ALARM_CLEARED = "apneaAlarmCleared";

    /**
     * Parsed with Color.parseColor. updateThemePopup uses pink, green and purple for theme values
     * 0, 1 and 2. INACTIVE_COLOR uses the #AARRGGBB form, so its alpha is 0x55 of 0xFF, about one
     * third opaque white.
     */
    public static final String PINK_COLOR = "#F2878E";
    public static final String GREEN_COLOR = "#5AD7B1";
    public static final String PURPLE_COLOR = "#AF9EE1";
    public static final String INACTIVE_COLOR = "#55FFFFFF";

    /**
     * getBabyStatus also returns three of these alarm keys as status strings (SENSOR_BROKEN_ALARM,
     * WEIGHT_EXCEED_ALARM, MAT_ERROR_ALARM), and getStrBabyStatus maps those three back to error
     * text.
     */
    public static final String ABSENCE_ALARM = "absenceAlarm";

    public static final String TOGGLE_ALARM = "toggleAlarm";

    public static final String APNEA_ALARM = "apneaAlarm";

    public static final String RAPID_BREATH_ALARM = "rapidBreathAlarm";

    public static final String SLOW_BREATH_ALARM = "slowBreathAlarm";

    public static final String WAKE_UP_ALARM = "wakeUpAlarm";

    public static final String LINK_LOST_ALARM = "linkLostAlarm";

    public static final String LOW_BATTERY_ALARM = "lowBatteryAlarm";

    public static final String WEIGHT_EXCEED_ALARM = "weightExceedAlarm";

    public static final String MAT_ERROR_ALARM = "matErrorAlarm";

    public static final String FEEDING_REMINDER_ALARM = "feedingReminderAlarm";

    public static final String SENSOR_BROKEN_ALARM = "sensorBrokenAlarm";

    public static final String APP_STOP = "appStops";

    public static final String DEFAULT_MAT_NAME = "001";

    public static final String DEFAULT_MAT_MODEL = "STS200";

    /**
     * The 1/0 pair matches intToBoolean and booleanToInt and the checkbox helpers, where 0 shows
     * the "off" image.
     */
    public static final int ALARM_ACTIVE_STATUS = 1;

    public static final int ALARM_INACTIVE_STATUS = 0;

    public static final int PHOTO_HEIGHT = 200;

    /**
     * These two codes are the tempCount values read by getTemperatureType, getTemperatureStr and
     * constructTemperatureLogJson: 0 gives Fahrenheit and any other value gives Celsius.
     * loadingData compares the stored format with TEMP_UNIT_CELCIUS before sending it to the mat.
     */
    public static final int TEMP_UNIT_CELCIUS = 1;

    public static final int TEMP_UNIT_FAHRENHEIT = 0;

    public static final int RECOMMENDED_DAYTIME_HOURS = 1;

    public static final int CUSTOM_DAYTIME_HOURS = 2;

    public static final int RECOMMENDED_DAYTIME_START = 360;

    public static final int RECOMMENDED_DAYTIME_END = 1080;

    public static final int VOLUME_LOW = 0;

    public static final int VOLUME_MEDIUM = 1;

    public static final int VOLUME_HIGH = 2;

    public static final int SENSITIVITY_LOW = 0;

    public static final int SENSITIVITY_MEDIUM = 1;

    public static final int SENSITIVITY_HIGH = 2;

    /**
     * The page is chosen from the device language at click time, not when the listener is created,
     * so a language change takes effect without rebuilding the listener.
     */
    public static View.OnClickListener onPrivacyPolicyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // View privacy policy website in the browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/policy/ToS_DPP_Archives_ENG.html"));
            String lang = Locale.getDefault().getLanguage();
            boolean supportChinese = false;
            // Locale.getLanguage returns a bare language code, so every Chinese variant returns
            // "zh" whatever its country, and each of them gets the Chinese page.
            if(lang.indexOf("zh")>-1) { // if chinese
                supportChinese= true;
            }
            if(supportChinese){
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/policy/ToS_DPP_Archives_CHI.html"));
            }
            view.getContext().startActivity(intent);
        }
    };

    /**
     * Each SleepLogDO becomes one [minuteOfDay, state] pair, kept in list order with no sorting or
     * merging of duplicates. For example, two rows (0, 3) and (45, 2) give [[0,3],[45,2]]. A null
     * list throws NullPointerException at size().
     */
    public static JSONArray constructSleepLogJson(List<SleepLogDO> logList){

        JSONArray jsonArray = new JSONArray();
        int slMinuteOfDay = 0;
        int slState = 1;
        if (logList.size() > 0) {
            for (int i = 0; i < logList.size(); i++) {
                SleepLogDO sleepLogDO = logList.get(i);
                slMinuteOfDay = sleepLogDO.getSlMinuteOfDay();
                slState = sleepLogDO.getSlState();
                JSONArray subArray = new JSONArray();
                subArray.put(slMinuteOfDay);
                subArray.put(slState);

                jsonArray.put(subArray);
            }
        }else {
            // When the list is empty the result still has two points, minute 0 and minute 1439
            // (the last minute of a 24 × 60 day), both with state 1. Callers therefore always get
            // a full-day range.
            JSONArray startArray = new JSONArray();
            startArray.put(0);
            startArray.put(1);
            jsonArray.put(startArray);
            JSONArray endArray = new JSONArray();
            endArray.put(1439);
            endArray.put(1);
            jsonArray.put(endArray);
        }

        return jsonArray;

    }

    /**
     * Builds the same pair format as constructSleepLogJson, but from the compact string in a
     * LogDO, split by parseLog. Each half of a pair goes through Integer.parseInt, so a
     * non-numeric part throws NumberFormatException, and an entry with no "#" throws
     * ArrayIndexOutOfBoundsException at index 1.
     */
    public static JSONArray constructSleepLogJson2(LogDO streamLog) {

        JSONArray jsonArray = new JSONArray();
        List<String[]> streamLogList = parseLog(streamLog);
        if (streamLogList.size() > 0) {
            for (int i = 0; i < streamLogList.size(); i++) {
                String[] subStreamLog = streamLogList.get(i);
                int slMinuteOfDay = Integer.parseInt(subStreamLog[0]);
                int slState = Integer.parseInt(subStreamLog[1]);
                JSONArray subArray = new JSONArray();
                subArray.put(slMinuteOfDay);
                subArray.put(slState);

                jsonArray.put(subArray);
            }
        }else {
            JSONArray startArray = new JSONArray();
            startArray.put(0);
            startArray.put(1);
            jsonArray.put(startArray);
            JSONArray endArray = new JSONArray();
            endArray.put(1439);
            endArray.put(1);
            jsonArray.put(endArray);
        }

        return jsonArray;

    }

    /**
     * The empty-log placeholder uses -99, the same number as INACTIVE_VALUE, so an empty day is
     * marked as having no sound reading rather than reading zero.
     */
    public static JSONArray constructSoundLogJson(LogDO soundLog) {

        JSONArray jsonArray = new JSONArray();
        List<String[]> soundLogList = parseLog(soundLog);
        if (soundLogList.size() > 0) {
            for (int i = 0; i < soundLogList.size(); i++) {
                String[] subStreamLog = soundLogList.get(i);
                int slMinuteOfDay = Integer.parseInt(subStreamLog[0]);
                int soundLevel = Integer.parseInt(subStreamLog[1]);
                JSONArray subArray = new JSONArray();
                subArray.put(slMinuteOfDay);
                subArray.put(soundLevel);

                jsonArray.put(subArray);
            }
        }else {
            JSONArray startArray = new JSONArray();
            startArray.put(0);
            startArray.put(-99);
            jsonArray.put(startArray);
            JSONArray endArray = new JSONArray();
            endArray.put(1439);
            endArray.put(-99);
            jsonArray.put(endArray);
        }

        return jsonArray;

    }

    /**
     * With tempCount 0 each stored value goes through convertToFahrenheit, for example 25 becomes
     * 77. Any other tempCount leaves the values unchanged.
     */
    public static JSONArray constructTemperatureLogJson(LogDO soundLog, int tempCount) {

        JSONArray jsonArray = new JSONArray();
        List<String[]> soundLogList = parseLog(soundLog);
        if (soundLogList.size() > 0) {
            for (int i = 0; i < soundLogList.size(); i++) {
                String[] subStreamLog = soundLogList.get(i);
                int slMinuteOfDay = Integer.parseInt(subStreamLog[0]);
                int tempValue = Integer.parseInt(subStreamLog[1]);
                JSONArray subArray = new JSONArray();
                subArray.put(slMinuteOfDay);
                if(tempCount == 0){
                    // The -99 sentinel is tested before converting. Converted, it would become
                    // round(-99 × 9 / 5 + 32) = -146 and would look like a real reading.
                    if (tempValue == -99) {
                        subArray.put(-99);
                    } else {
                        subArray.put(convertToFahrenheit(tempValue));
                    }
                }else{
                    subArray.put(tempValue);
                }
                jsonArray.put(subArray);
            }
        }else {
            JSONArray startArray = new JSONArray();
            startArray.put(0);
            startArray.put(-99);
            jsonArray.put(startArray);
            JSONArray endArray = new JSONArray();
            endArray.put(1439);
            endArray.put(-99);
            jsonArray.put(endArray);
        }

        return jsonArray;

    }

    /**
     * Splits the LogDO string into entries on "," and each entry into parts on "#". For example
     * "0#1,30#3" gives [["0","1"],["30","3"]]. A null or empty string gives an empty list, which
     * sends every construct*Json caller to its two-point placeholder.
     */
    public static List<String[]> parseLog(LogDO log) {

        List<String[]> subLogList = new ArrayList<>();
        String streamLogStr = log.getSlState();
        if (streamLogStr != null && !streamLogStr.isEmpty()) {
            // String.split drops trailing empty strings, so a trailing comma adds no entry. An
            // empty entry in the middle ("0#1,,5#2") still produces [""], which makes the callers'
            // parseInt throw.
            String[] tempLog = streamLogStr.split(",");
            for (String s : tempLog) {
                String[] subLog = s.split("#");
                subLogList.add(subLog);
            }
        }

        return subLogList;
    }

    /**
     * Uses a 0..8 state scale that differs from getBabyStatusInt's codes. 0 gives the asleep text,
     * 1 to 4 give the literal "SLEEP + AWAKE", 5 awake, 6 cry, and 7, 8 and any unlisted value
     * keep the away text set before the switch.
     */
    public static String getState(int slState) {
        String state = context.getResources().getString(R.string.away_c);
        switch (slState) {
            case 0:
                state = context.getResources().getString(R.string.asleep_c);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                state = "SLEEP + AWAKE";
                break;

            case 5:
                state = context.getResources().getString(R.string.awake_c);
                break;
            case 6:
                state = context.getResources().getString(R.string.cry_c);
                break;
            case 7:
            case 8:
                state = context.getResources().getString(R.string.away_c);
                break;
        }
        return state;
    }

    /**
     * Codes 1, 2 and 3 match what getBabyStatusInt returns (away, awake, asleep), and 6 gives
     * crying. Any other value, including 0, gives an empty string.
     */
    public static String activityLogDetailState(int slState) {
        String state = "";
        switch (slState) {
            case 6:
                state = context.getResources().getString(R.string.crying_s);
                break;
            case 1:
                state = context.getResources().getString(R.string.away_s);
                break;
            case 2:
                state = context.getResources().getString(R.string.awake_s);
                break;
            case 3:
                state = context.getResources().getString(R.string.asleep_s);
                break;
        }
        return state;
    }

    /**
     * The input is meant to come from getBabyStatus. Init, toggle, apnea, rapid or slow breath,
     * apnea-cleared and default all fall to the empty string, and a null state throws
     * NullPointerException at the first equals call.
     */
    public static String getStrBabyStatus(String state) {

        if (state.equals(Util.STATUS_SLEEP)) {
            return context.getResources().getString(R.string.asleep_s);
        } else if (state.equals(Util.STATUS_MOVING) ||
                state.equals(Util.STATUS_AWAKE)) {
            return context.getResources().getString(R.string.awake_s);
        } else if (state.equals(Util.STATUS_ABSENCE) ||
                state.equals(Util.STATUS_NO_BABY)) {
            return context.getResources().getString(R.string.away_s);
        } else if (state.equals(Util.SENSOR_BROKEN_ALARM)) {
            return context.getResources().getString(R.string.error1);
        } else if (state.equals(Util.WEIGHT_EXCEED_ALARM)) {
            return context.getResources().getString(R.string.error8);
        } else if (state.equals(Util.MAT_ERROR_ALARM)) {
            return context.getResources().getString(R.string.error);
        } else {
            return "";
        }
    }


    /**
     * The tests run in priority order, so absence or no-baby wins. For example a status with both
     * babyAbsence and babySleeping set returns 1, not 3. Returns 0 when none of the five flags is
     * set.
     */
    public static int getBabyStatusInt(MatStatus status) {
        int sleepState = 0;
        if (status.babyAbsence || status.noBaby) {
            sleepState = 1;
        } else if (status.babyMoving || status.babyWakeUp) {
            sleepState = 2;
        } else if (status.babySleeping) {
            sleepState = 3;
        } else {
            sleepState = 0;
        }
        return sleepState;
    }

    /**
     * Uses the same 0..8 scale as getState. Codes 0 to 4 all show the asleep image, 5 awake, 6
     * crying, and 7, 8 and any other value the away image.
     */
    public static int getImgState(int asleepState) {

        int imgState = R.drawable.image_status_asleep;

        switch (asleepState) {
            case 0:
                imgState = R.drawable.image_status_asleep;
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                imgState = R.drawable.image_status_asleep;
                break;
            case 5:
                imgState = R.drawable.image_status_awake;
                break;

            case 6:
                imgState = R.drawable.image_status_crying;
                break;
            case 7:
                imgState = R.drawable.image_status_away;
                break;
            case 8:
                imgState = R.drawable.image_status_away;
                break;
            default:
                imgState = R.drawable.image_status_away;
                break;
        }
        return imgState;
    }

    /**
     * Same codes as activityLogDetailState. Any unlisted code, 0 included, keeps the inactive away
     * image chosen before the switch.
     */
    public static int getActivityLogDetStatusImg(int i) {
        int imageId = R.drawable.image_list_away_inactive;
        switch (i) {
            case 1:
                imageId = R.drawable.image_chart_away;
                break;
            case 2:
                imageId = R.drawable.image_chart_awake;
                break;
            case 3:
                imageId = R.drawable.image_chart_asleep;
                break;
            case 6:
                imageId = R.drawable.image_chart_crying;
                break;
        }
        return imageId;
    }


    /**
     * Months are 1-based (1 = January). Any value outside 1..12 returns an empty string instead of
     * throwing.
     */
    public static String getStrMonth(int month) {
        String monthStr = "";
        switch (month) {
            case 1:
                monthStr = context.getResources().getString(R.string.jan);
                break;
            case 2:
                monthStr = context.getResources().getString(R.string.feb);
                break;
            case 3:
                monthStr = context.getResources().getString(R.string.mar);
                break;
            case 4:
                monthStr = context.getResources().getString(R.string.apr);
                break;
            case 5:
                monthStr = context.getResources().getString(R.string.may);
                break;
            case 6:
                monthStr = context.getResources().getString(R.string.jun);
                break;
            case 7:
                monthStr = context.getResources().getString(R.string.jul);
                break;
            case 8:
                monthStr = context.getResources().getString(R.string.aug);
                break;
            case 9:
                monthStr = context.getResources().getString(R.string.sep);
                break;
            case 10:
                monthStr = context.getResources().getString(R.string.oct);
                break;
            case 11:
                monthStr = context.getResources().getString(R.string.nov);
                break;
            case 12:
                monthStr = context.getResources().getString(R.string.dec);
                break;
        }
        return monthStr;
    }

    /**
     * Same 1-based mapping as getStrMonth but with the long resource names. Out-of-range values
     * also give an empty string.
     */
    public static String getStrMonthLong(int month) {
        String monthStr = "";
        switch (month) {
            case 1:
                monthStr = context.getResources().getString(R.string.jan_l);
                break;
            case 2:
                monthStr = context.getResources().getString(R.string.feb_l);
                break;
            case 3:
                monthStr = context.getResources().getString(R.string.mar_l);
                break;
            case 4:
                monthStr = context.getResources().getString(R.string.apr_l);
                break;
            case 5:
                monthStr = context.getResources().getString(R.string.may_l);
                break;
            case 6:
                monthStr = context.getResources().getString(R.string.jun_l);
                break;
            case 7:
                monthStr = context.getResources().getString(R.string.jul_l);
                break;
            case 8:
                monthStr = context.getResources().getString(R.string.aug_l);
                break;
            case 9:
                monthStr = context.getResources().getString(R.string.sep_l);
                break;
            case 10:
                monthStr = context.getResources().getString(R.string.oct_l);
                break;
            case 11:
                monthStr = context.getResources().getString(R.string.nov_l);
                break;
            case 12:
                monthStr = context.getResources().getString(R.string.dec_l);
                break;
        }
        return monthStr;
    }


    // toggle alarm status and its checkbox image
    public static int changeCheckboxStatus(Button b, int status) {
        // Only 0 counts as off. A status of 0 switches the button to the "on" image and returns 1.
        // Any other value switches it to "off" and returns 0. The return value is the new status.
        int result = 0;
        if (status == 0) {
            b.setBackgroundResource(R.drawable.image_alerton);
            result = 1;
        } else {
            b.setBackgroundResource(R.drawable.image_alertoff);
            result = 0;
        }
        return result;
    }

    // show alarm status as checkbox image
    public static void setCheckboxStatus(Button b, int status) {
        // Shows the status as given rather than flipping it, the opposite of changeCheckboxStatus:
        // 0 shows "off" and any nonzero value shows "on".
        if (status == 0) {
            b.setBackgroundResource(R.drawable.image_alertoff);
        } else {
            b.setBackgroundResource(R.drawable.image_alerton);
        }
    }

    public static boolean intToBoolean(int value) {
        // Only exactly 1 is true. Other nonzero values such as 2 or -1 give false, unlike C-style
        // truthiness.
        if (value == 1) return true;
        else return false;
    }

    public static int booleanToInt(boolean value) {
        if (value) return 1;
        else return 0;
    }


    public static String getTemperatureType(int tempCount) {
        // 0 matches TEMP_UNIT_FAHRENHEIT. Every other value, not just 1, is labelled Celsius.
        if (tempCount == 0) {
            return "°F";
        } else {
            return "°C";
        }
    }

    public static void setHeaderTextStyle(final Context context, TextView textViewControl, String format) {

        // The font is applied before the text is set. Size 23 is the same header size used across
        // the class.
        FontUtil.setFont(context, textViewControl, FontUtil.FontType.REGULAR, 23);
        textViewControl.setText(format);
    }


    public static void setMenuButton(final Context context, Button button) {
        // The listener keeps the context passed in. Each click starts a new MenuActivity from that
        // context.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MenuActivity.class);
                context.startActivity(intent);
            }
        });
    }

    public static void setBackButton(final Activity activity, Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the captured activity, which returns to whatever is below it in the
                // back stack.
                activity.finish();
            }
        });
    }

    public static void setInfoButton(final Context context, Button button, final Class<?> destActivity) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // destActivity is any Activity class. The intent carries no extras.
                Intent intent = new Intent(context, destActivity);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Both values are minutes of the day, split into hours and minutes and zero-padded to two
     * digits. For example getTimeRange(360, 1080) gives "06:00 - 18:00". Nothing wraps at 24
     * hours, so 1500 prints as "25:00".
     */
    public static String getTimeRange(int start, int end) {
        int startSplit[] = {start / 60, start % 60};
        int endSplit[] = {end / 60, end % 60};
        String timeStart = String.format("%1$02d", startSplit[0]) + ":" + String.format("%1$02d", startSplit[1]);
        String timeEnd = String.format("%1$02d", endSplit[0]) + ":" + String.format("%1$02d", endSplit[1]);
        return timeStart + " - " + timeEnd;
    }

    /**
     * For example 125 minutes gives "2h 5m", with no zero-padding. Java's integer division and
     * remainder keep the sign, so -5 gives "0h -5m".
     */
    public static String getDurationTime(int totalMinutes) {
        int hour = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return hour + "h" + " " + minutes + "m";
    }

    /**
     * For example 125 gives "02:05". Hours of 100 or more print with three digits, because %02d
     * only sets a minimum width.
     */
    public static String getFormattedTime(int totalMinutes) {
        int hour = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return String.format("%1$02d", hour) + ":" + String.format("%1$02d", minutes);
    }

    public static String getFormattedBirthday(String year, String month, String dayOfMonth) {
        // Always uses day, month name, year order. This overload has no Chinese branch, and a
        // non-numeric month throws NumberFormatException from Integer.valueOf.
        return dayOfMonth + " " + getStrMonth(Integer.valueOf(month)) + " " + year;
    }

    public static String getFormattedBirthday(int year, int month, int dayOfMonth) {

        // The language is read at each call, so the format follows the current device language.
        String lang = Locale.getDefault().getLanguage();
        boolean supportChinese = false;
        if (lang.indexOf("zh") > -1) { // if chinese
            supportChinese = true;
        }

        if (supportChinese) {
            // Chinese order is year, month, day with their unit characters. The month is printed
            // as its number, not looked up as a resource.
            return year + "年" + month + "月" + dayOfMonth + "日";
        } else {
            // A month outside 1..12 makes getStrMonth return "", which leaves two spaces between
            // the day and the year.
            return dayOfMonth + " " + getStrMonth(month) + " " + year;
        }

    }

    // parse a yyyy/mm/dd birthday and format it for display
    public static String getFormattedBirthday(String birthday) {
        String result = "";
        // Expects year/month/day separated by "/", with a 1-based month. Null or empty input
        // returns "". Fewer than three parts throws ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        if (birthday != null && !birthday.isEmpty()) {
            String[] arrBirthday = birthday.split("/");
            int[] bday = new int[3];
            bday[0] = Integer.valueOf(arrBirthday[0]);
            bday[1] = Integer.valueOf(arrBirthday[1]);
            bday[2] = Integer.valueOf(arrBirthday[2]);
            result = getFormattedBirthday(bday[0], bday[1], bday[2]);
        }
        return result;
    }

    public static void headerInternetConnectionLabelUpdate() {
        // Only sends the "UPDATE_HEADER_CONNECT" action through the static context. Any receiver
        // registered for that action does the actual label refresh.
        Intent i = new Intent();
        i.setAction("UPDATE_HEADER_CONNECT");
        context.sendBroadcast(i);
    }

    public static void headerInternetConnectionLabel(View view) {
        final TextView text_not_connected = (TextView) view.findViewById(R.id.not_connected_to_cloud);
        FontUtil.setFont(context, text_not_connected, FontUtil.FontType.THIN, 13, "#404c59");
        // In skip-login mode the "not connected to cloud" label is always shown, whatever the
        // network state. Otherwise it shows only when there is no active network.
        if (MainActivity.skipLogin) {
            text_not_connected.setVisibility(View.VISIBLE);
        } else {
            if (isInternetConnected()) {
                text_not_connected.setVisibility(View.INVISIBLE);
            } else {
                text_not_connected.setVisibility(View.VISIBLE);
            }
        }
    }


    public static void showHeaderBabyInfo(final Context context, View view, DbHelper dbHelper,
                                          SleepMat sleepMat, final TextView textView_status, final TextView textView_room_temp) {
        // The two TextViews are passed in rather than looked up, so the caller decides which
        // status and temperature views the header writes to.
        Log.e("REF", "showHeaderBabyInfo");
        final ImageView image_baby = (ImageView) view.findViewById(R.id.image_baby_photo);
        final TextView text_baby_name = (TextView) view.findViewById(R.id.text_baby_name);
        final TextView cloud_remote_access_text = (TextView) view.findViewById(R.id.text_app_type);

        FontUtil.setFont(context, text_baby_name, FontUtil.FontType.REGULAR, 25, "#000000");
        FontUtil.setFont(context, cloud_remote_access_text, FontUtil.FontType.REGULAR, 13, "#404c59");
        FontUtil.setFont(context, textView_status, FontUtil.FontType.THIN, 13, "#000000");
        FontUtil.setFont(context, textView_room_temp, FontUtil.FontType.THIN, 13, "#404c59");


        // image
        File file = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
        // Loads the photo from local storage only if the file exists. Otherwise the ImageView
        // keeps whatever image it already had.
        if (file.exists()) {
            Drawable d = Drawable.createFromPath(file.toString());
            image_baby.setImageDrawable(d);
        }

        // name
        AppApplication appApplication = AppApplication.getInstance();
        text_baby_name.setText(appApplication.getBabyName());

        String packageName = context.getPackageName();
        // Main-app branch. The room temperature is written only while the mat is connected and a
        // reading exists. When disconnected, the status shows "not connected" and the temperature
        // is cleared.
        if (packageName.equals(PACKAGE_MAIN)) { // APP
            if (sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                if (roomTemperature != INACTIVE_VALUE) {
                    int tempCount = appApplication.getTemperatureFormat();
                    textView_room_temp.setText(getRoomTemperature(roomTemperature, tempCount));
                }
            } else {
                textView_status.setText(context.getResources().getString(R.string.not_connected));
                textView_room_temp.setText("");
            }
        } else {
            Log.e("HEADER", "AppApplication.lastState : " + AppApplication.lastState);
            // Cloud branch. There is no mat connection check here, and the header is filled from
            // the cloud photo, the stored room temperature and AppApplication.lastState.
            cloud_remote_access_text.setText(context.getResources().getString(R.string.cloud_remote_access));

            // download image
            if (!DownloadPhotoAsyncTask.isDownloaded) {
                // The photo URL is the cloud server, the bucket and the main account id plus
                // ".png". The random "r" query value makes each built URL different.
                String url1 = CloudUtil.getInstance(context).getServer() + "/" + CloudUtil.BUCKET + "/" + appApplication.getMainAccountId() + ".png?r=" + (Math.random() * 1000);
                Log.e("Util", "url1: " + url1);
                new DownloadPhotoAsyncTask(context, image_baby).execute(url1);
                // The static flag is set right after execute, before the task finishes. Later
                // header refreshes therefore skip the download, even while it is still running.
                DownloadPhotoAsyncTask.isDownloaded = true;
            }
            // temperature
            if (roomTemperature != INACTIVE_VALUE) {
                Log.e("HEADER", "AppApplication.lastState 3 : " + AppApplication.lastState);
                int tempCount = appApplication.getTemperatureFormat();
                textView_room_temp.setText(getRoomTemperature(roomTemperature, tempCount));
            }
            Log.e("HEADER", "AppApplication.lastState 2 : " + AppApplication.lastState);
            // This check runs last on purpose. When no state has arrived yet, it overwrites the
            // status with "no data available" and clears the temperature that may have just been
            // written above.
            if (AppApplication.lastState.equals(STATUS_DEFAULT)) {
                Log.e("HEADER", "status default");
                textView_status.setText(context.getResources().getString(R.string.cloud_msg_no_data_available));
                textView_room_temp.setText("");
            }
        }
    }

    public static String getRoomTemperature(float temperatureValue, int tempCount) {
        // Prefixes the "room" string resource and a space. For example 22.4 with tempCount 1 gives
        // "<room> 22°C".
        return context.getResources().getString(R.string.room) + " " + getTemperatureStr(temperatureValue, tempCount);
    }

    public static String getTemperatureStr(float temperatureValue, int tempCount) {

        // The reading is rounded to whole degrees before conversion and rounded again after it.
        // For example 22.4 rounds to 22, then 22 × 9 / 5 + 32 = 71.6 rounds to 72, giving "72°F".
        // With Celsius the same reading gives "22°C".
        if (tempCount == 0) {
            // show as Fahrenheit
            int fahrenheit = Math.round(convertToFahrenheit(Math.round(temperatureValue)));
            return fahrenheit + getTemperatureType(tempCount);
        } else { // show as celsius
            return Math.round(temperatureValue) + getTemperatureType(tempCount);
        }
    }

    public static int convertToFahrenheit(float temperatureValue) {
        // The input is rounded first and then converted with float division, so fractions are lost
        // before conversion. For example 37 gives 333 / 5 + 32 = 98.6, which returns 99.
        int fahrenheit = Math.round((9 * Math.round(temperatureValue)) / 5f + 32);
        return fahrenheit;
    }

    public static void updateThemePage(final Context context, LinearLayout page) {

        // Theme 0, 1 and 2 pick the red, green and purple page backgrounds. Any other value leaves
        // the current background unchanged. The context parameter is not read.
        int theme = AppApplication.getInstance().getThemeColor();
        if (theme == 0) {
            page.setBackgroundResource(R.drawable.image_bg_red);
        } else if (theme == 1) {
            page.setBackgroundResource(R.drawable.image_bg_green);
        } else if (theme == 2) {
            page.setBackgroundResource(R.drawable.image_bg_purple);
        }
    }

    public static void updateThemePage(final Context context, RelativeLayout page) {
        // Same theme mapping as the LinearLayout overload, for a RelativeLayout page.
        int theme = AppApplication.getInstance().getThemeColor();
        if (theme == 0) {
            page.setBackgroundResource(R.drawable.image_bg_red);
        } else if (theme == 1) {
            page.setBackgroundResource(R.drawable.image_bg_green);
        } else if (theme == 2) {
            page.setBackgroundResource(R.drawable.image_bg_purple);
        }
    }

    public static void updateThemeHeaderDetails(final Context context, LinearLayout header_detail) {

        // Picks the titlebar image for detail headers, using the same 0/1/2 theme values.
        int theme = AppApplication.getInstance().getThemeColor();
        if (theme == 0) {
            header_detail.setBackgroundResource(R.drawable.image_details_bg_red_titlebar);
        } else if (theme == 1) {
            header_detail.setBackgroundResource(R.drawable.image_details_bg_green_titlebar);
        } else if (theme == 2) {
            header_detail.setBackgroundResource(R.drawable.image_details_bg_purple_titlebar);
        }
    }

    public static void updateThemePopup(LinearLayout round_corner, LinearLayout roundRect_corner) {
        // Both popup containers are themed together: the rounded one gets a drawable and the
        // rectangular one a flat color from the matching *_COLOR constant. An unknown theme leaves
        // both unchanged.
        int theme = AppApplication.getInstance().getThemeColor();
        if (theme == 0) {
            round_corner.setBackgroundResource(R.drawable.layout_round_corner_pink);
            roundRect_corner.setBackgroundColor(Color.parseColor(PINK_COLOR));
        } else if (theme == 1) {
            round_corner.setBackgroundResource(R.drawable.layout_round_corner_green);
            roundRect_corner.setBackgroundColor(Color.parseColor(GREEN_COLOR));
        } else if (theme == 2) {
            round_corner.setBackgroundResource(R.drawable.layout_round_corner_purple);
            roundRect_corner.setBackgroundColor(Color.parseColor(PURPLE_COLOR));
        }
    }

    public static void updateThemeHeaderTitle(final Context context, LinearLayout headerTitle) {
        // Main-screen titlebar backgrounds, using the same 0/1/2 theme values as the other
        // updateTheme helpers.
        int theme = AppApplication.getInstance().getThemeColor();
        if (theme == 0) {
            headerTitle.setBackgroundResource(R.drawable.image_bg_red_titlebar);
        } else if (theme == 1) {
            headerTitle.setBackgroundResource(R.drawable.image_bg_green_titlebar);
        } else if (theme == 2) {
            headerTitle.setBackgroundResource(R.drawable.image_bg_purple_titlebar);
        }
    }

    public static boolean getMatSlowBreathAlarmPermission(Context context) {
        AppApplication appApplication = AppApplication.getInstance();
        boolean alarmPermission = false;
        // Every *Permission helper uses the same gate: the global alert switch and the app alert
        // switch must both be exactly 1 before the alarm's own setting is checked. This one reads
        // the mat-side slow-breath setting, while getAppSlowBreathAlarmPermission reads the
        // app-side one.
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                if (appApplication.getMatSlowBreathAlarm() == 1) {
                    alarmPermission = true;
                }
            }
        }
        return alarmPermission;
    }

    public static boolean getAppSlowBreathAlarmPermission(Context context) {

        AppApplication appApplication = AppApplication.getInstance();
        boolean alarmPermission = false;
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                if (appApplication.getSlowBreathAlarm() == 1) {
                    alarmPermission = true;
                }
            }
        }
        return alarmPermission;
    }

    public static boolean getAppToggleAlarmPermission(Context context) {
        AppApplication appApplication = AppApplication.getInstance();
        boolean alarmPermission = false;
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                // The toggle alarm has no setting of its own. It is allowed when either the
                // slow-breath or the absence setting is on, behind the same two master switches.
                if ((appApplication.getSlowBreathAlarm() == 1) || (appApplication.getAbsenceAlarm() == 1))
                    alarmPermission = true;
            }
        }
        return alarmPermission;
    }

    public static boolean getWakeUpAlarmPermission(Context context) {

        AppApplication appApplication = AppApplication.getInstance();
        // Music playback vetoes the wake-up alarm before any setting is read. A null player means
        // no music, and the settings then decide.
        if (MusicFragment.mediaPlayer != null) {
            if (MusicFragment.mediaPlayer.isPlaying()) {
                return false;
            }
        }

        boolean alarmPermission = false;
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                if (appApplication.getWakeupAlarm() == 1) {
                    alarmPermission = true;
                }
            }
        }
        return alarmPermission;
    }

    public static boolean getAbsenceAlarmPermission(Context context) {

        AppApplication appApplication = AppApplication.getInstance();
        boolean alarmPermission = false;
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                if (appApplication.getAbsenceAlarm() == 1) {
                    alarmPermission = true;
                }
            }
        }
        return alarmPermission;
    }

    public static boolean getRapidBreathAlarmPermission(Context context) {
        AppApplication appApplication = AppApplication.getInstance();
        boolean alarmPermission = false;
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                if (appApplication.getRapidBreathAlarm() == 1) {
                    alarmPermission = true;
                }
            }
        }
        return alarmPermission;
    }

    public static boolean getFeedingReminderPermission(Context context) {
        AppApplication appApplication = AppApplication.getInstance();
        boolean alarmPermission = false;
        if (appApplication.getAllOffAlert() == 1) {
            if (appApplication.getAppOffAlert() == 1) {
                if (appApplication.getFeedingReminder() == 1) {
                    alarmPermission = true;
                }
            }
        }
        return alarmPermission;
    }

    /**
     * The flag holds only while this window is visible. It does not keep the device awake once the
     * window is gone.
     */
    public static void makeWindowAlwaysActive(Window window) {
        //keep screen awake
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static String getStringGender(int gender) {
        // 0 is female and 1 is male. Any other value gives an empty string.
        String genderString = "";
        if (gender == 0) {
            genderString = context.getResources().getString(R.string.female_c);
        } else if (gender == 1) {
            genderString = context.getResources().getString(R.string.male_c);
        }
        return genderString;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null is rejected explicitly. Everything else is matched in full against Android's
        // EMAIL_ADDRESS pattern, so an address with extra text around it does not match.
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static long convertBdayToMillisecond(String birthday) {
        long result = 0;
        // Expects the same year/month/day form as getFormattedBirthday. The month is reduced by 1
        // because GregorianCalendar months are zero-based, and the result is local midnight of
        // that day in the default time zone. Null or empty input returns 0.
        if (birthday != null && !birthday.isEmpty()) {
            String[] arrBirthday = birthday.split("/");
            int[] bday = new int[3];
            bday[0] = Integer.valueOf(arrBirthday[0]);
            bday[1] = Integer.valueOf(arrBirthday[1]);
            bday[2] = Integer.valueOf(arrBirthday[2]);
            result = new GregorianCalendar(bday[0], bday[1] - 1, bday[2]).getTimeInMillis();
        }
        return result;
    }

    public static String getBabyStatus(MatStatus sleepStatus) {
        // The flags are tested in a fixed priority order and only the first true one counts. For
        // example a status with both babySleeping and babyApnea set gives STATUS_SLEEP. matError
        // is tested last, so an error is reported only when no baby flag is set. With no flag set
        // the result stays STATUS_DEFAULT.
        String status = STATUS_DEFAULT;
        if (sleepStatus.babySleeping) {
            status = STATUS_SLEEP;
        } else if (sleepStatus.matInit) {
            status = STATUS_INIT;
        } else if (sleepStatus.babyMoving) {
            status = STATUS_MOVING;
        } else if (sleepStatus.babyWakeUp) {
            status = STATUS_AWAKE;
        } else if (sleepStatus.babyAbsence) {
            status = STATUS_ABSENCE;
        } else if (sleepStatus.noBaby) {
            status = STATUS_NO_BABY;
        } else if (sleepStatus.babyToggle) {
            status = STATUS_TOGGLE;
        } else if (sleepStatus.babyApnea) {
            status = STATUS_APNEA;
        } else if (sleepStatus.babyAbnormalRapidBreath) {
            status = STATUS_RAPID_BREATH;
        } else if (sleepStatus.babyAbnormalSlowBreath) {
            status = STATUS_SLOW_BREATH;
        } else if (sleepStatus.babyApneaAlarmCleared) {
            status = STATUS_APNEA_ALARM_CLEARED;
        } else if (sleepStatus.matError) {
            // matErrorCode 1 and 8 are the two codes that babyStatusHandle records as errors. Any
            // other code with matError set falls back to the generic MAT_ERROR_ALARM.
            if (sleepStatus.matErrorCode == 1) {
                status = SENSOR_BROKEN_ALARM;
            } else if (sleepStatus.matErrorCode == 8) {
                status = WEIGHT_EXCEED_ALARM;
            } else {
                status = MAT_ERROR_ALARM;
            }
        }

        return status;
    }

    public static void setSpeakerOff() {
        // Does nothing when the mat object is missing or not connected. Otherwise it turns A2DP
        // off first and then mutes the speaker.
        if (AppApplication.sleepMat != null && AppApplication.sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
            AppApplication.sleepMat.requestA2DP(false);
            AppApplication.sleepMat.requestSetSpeakerMute(true);
        }
    }

    public static void loadingData(final Context context, final SleepMat sleepMat) {
        // Clears the raw sleep-log cache before any new requests go out. The 3 s previous-days
        // request below then fills it from empty.
        SleepLogRawCache.getInstance().sleepLogRaws.clear();
        // The device type/version and the current date and time are sent immediately, before any
        // of the delayed steps.
        sleepMat.requestSetDeviceTypeVersion();

        sleepMat.requestSetCurrentDateTime();

        // context must be an Activity. Both this cast and the runOnUiThread call below throw
        // ClassCastException for any other Context.
        final AppApplication app = (AppApplication) ((Activity) context).getApplication();


        // The Handler is bound to the calling thread's Looper, so loadingData must be called on a
        // thread that has one, normally the main thread. The delayed steps fire at 1.0, 1.2, 1.4,
        // 1.6 and 1.8 s, then 3 s and 60 s, so the requests go out one at a time instead of in one
        // burst.
        final Handler handler = new Handler();
        // Turn breathscope off and show the loading view
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed steps call AppApplication.sleepMat rather than the sleepMat
                // parameter, so they act on whatever mat the application holds when each step
                // fires.
                AppApplication.sleepMat.requestBreathscope(false);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // MainActivity.loadingView is a static view. It is made visible about one
                        // second after MainActivity was started at the end of this method.
                        MainActivity.loadingView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 1000);
        // Get MCU Version
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppApplication.sleepMat.requestMatMcuVersion();
            }
        }, 1200);

        // Set alarm configuration
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sends the alarm configuration with all four arguments set to true.
                AppApplication.sleepMat.requestSetAlarmConfiguration(true, true, true, true);
            }
        }, 1400);

        // Set thermometer representation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean supportCelsius = false;
                int tempFormat = AppApplication.getInstance().getTemperatureFormat();
                // Only TEMP_UNIT_CELCIUS selects Celsius on the mat. Any other stored format sends
                // false.
                if (tempFormat == TEMP_UNIT_CELCIUS) {
                    supportCelsius = true;
                }
                AppApplication.sleepMat.requestSetCelsius(supportCelsius);
            }
        }, 1600);

        // Request MAT model name
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppApplication.sleepMat.requestModelName();
            }
        }, 1800);

        // Get previous days sleep log
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The counters are reset before requestPreviousDays so that loading starts from
                // zero. Five days are requested.
                AppApplication.requestDays = 5;
                AppApplication.totalDayLoaded = 0;
                AppApplication.packetCount = 0;
                app.requestPreviousDays();
            }
        }, 3000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The per-minute updates start only after a 60 s delay, well after the
                // previous-days request.
                app.startMinuteUpdate();
            }
        }, 60000);

        // request speaker off
        setSpeakerOff();
        // set alarm
        AppApplication.getInstance().setAppShouldRunning(true);
        AppWatchdogBroadcastReceiver app_watchdog = AppWatchdogBroadcastReceiver.getInstance();
        app_watchdog.setAlarm(context);

        // Both AlarmActivity counters go back to zero for the new session.
        AlarmActivity.watchdogAlarmCount = 0;
        AlarmActivity.disconnectedAlarmCount = 0;

        Intent mainAct = new Intent(context, MainActivity.class);
        // MainActivity is started last, at the end of the synchronous part. The delayed steps keep
        // running on the handler afterwards.
        context.startActivity(mainAct);
    }

    // return
    // 1. LinearLayout: primary layout
    public static LinearLayout createPopupAlertLayout(final Activity activity) {
        // Each createPopupAlert* helper expects the activity's content view to contain the shared
        // alert views, and each one re-applies the popup theme. Calling several of them in a row
        // themes the same two containers each time.
        final LinearLayout layoutMain = (LinearLayout) activity.findViewById(R.id.layout_alert_message);

        LinearLayout layoutRoundedCorner = (LinearLayout) activity.findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangleCorner = (LinearLayout) activity.findViewById(R.id.layout_rectangle_corner);

        updateThemePopup(layoutRoundedCorner, layoutRectangleCorner);

        return layoutMain;
    }

    // return
    // 1. TextView: alert message
    public static TextView createPopupAlertText(final Activity activity) {
        // Looks up the alert message view and sets its font (regular, size 21, black).
        final TextView textViewAlert = (TextView) activity.findViewById(R.id.text_alert_message);

        LinearLayout layoutRoundedCorner = (LinearLayout) activity.findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangleCorner = (LinearLayout) activity.findViewById(R.id.layout_rectangle_corner);

        updateThemePopup(layoutRoundedCorner, layoutRectangleCorner);

        FontUtil.setFont(activity, textViewAlert, FontUtil.FontType.REGULAR, 21, "#000000");

        return textViewAlert;
    }

    // return
    // 1. TextView: alert title
    public static TextView createPopupAlertTitle(final Activity activity) {
        // Looks up the alert title view and sets its font (bold, size 23, black).
        final TextView textViewAlertTitle = (TextView) activity.findViewById(R.id.text_alert_title);

        LinearLayout layoutRoundedCorner = (LinearLayout) activity.findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangleCorner = (LinearLayout) activity.findViewById(R.id.layout_rectangle_corner);

        updateThemePopup(layoutRoundedCorner, layoutRectangleCorner);

        FontUtil.setFont(activity, textViewAlertTitle, FontUtil.FontType.BOLD, 23, "#000000");

        return textViewAlertTitle;
    }

    // return
    // 1. Button: OK button
    public static Button createPopupAlertButton(final Activity activity) {
        // Looks up the OK button and sets its font (regular, size 20).
        final Button button = (Button) activity.findViewById(R.id.btn_alert_ok);

        LinearLayout layoutRoundedCorner = (LinearLayout) activity.findViewById(R.id.layout_round_corner);
        LinearLayout layoutRectangleCorner = (LinearLayout) activity.findViewById(R.id.layout_rectangle_corner);

        updateThemePopup(layoutRoundedCorner, layoutRectangleCorner);

        FontUtil.setFont(activity, button, FontUtil.FontType.REGULAR, 20);

        return button;
    }

    public static LinearLayout initializeAlertLayout(final Activity activity, final String msg_text) {
        // The alert starts hidden, and the caller decides when to show it. OK finishes the whole
        // activity instead of just hiding the popup.
        final LinearLayout layoutMain = createPopupAlertLayout(activity);
        layoutMain.setVisibility(View.INVISIBLE);

        TextView textViewAlert = createPopupAlertText(activity);
        textViewAlert.setText(msg_text);

        Button button = createPopupAlertButton(activity);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return layoutMain;
    }

    public static LinearLayout initializeAlertLayoutForWizardSetup(final Activity activity, final String msg_text, final Runnable onClickOK) {
        final LinearLayout layoutMain = createPopupAlertLayout(activity);
        layoutMain.setVisibility(View.INVISIBLE);

        TextView textViewAlert = createPopupAlertText(activity);
        textViewAlert.setText(msg_text);

        Button button = createPopupAlertButton(activity);

        // On OK the popup is hidden and CloudLoginActivity.isAlertShown is cleared before
        // onClickOK runs. The callback therefore sees the alert already closed and may open a new
        // one.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMain.setVisibility(View.INVISIBLE);
                CloudLoginActivity.isAlertShown = false;
                onClickOK.run();
            }
        });
        return layoutMain;
    }

    public static LinearLayout initializeAlertLayoutForWizardSetup(final Activity activity, final String msg_text) {
        final LinearLayout layoutMain = createPopupAlertLayout(activity);
        layoutMain.setVisibility(View.INVISIBLE);

        TextView textViewAlert = createPopupAlertText(activity);
        textViewAlert.setText(msg_text);

        Button button = createPopupAlertButton(activity);

        // Same as the callback variant, but OK only hides the popup and clears
        // CloudLoginActivity.isAlertShown.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMain.setVisibility(View.INVISIBLE);
                CloudLoginActivity.isAlertShown = false;
            }
        });
        return layoutMain;
    }

    public static LinearLayout initializeAlertLayoutForWizardSetup(final Activity activity, final String msg_text, String title_text) {
        final LinearLayout layoutMain = createPopupAlertLayout(activity);
        layoutMain.setVisibility(View.INVISIBLE);

        TextView textViewAlert = createPopupAlertText(activity);
        textViewAlert.setText(msg_text);

        // Same as the message-only variant, and it also fills the title view.
        TextView textViewAlertTitle = createPopupAlertTitle(activity);
        textViewAlertTitle.setText(title_text);

        Button button = createPopupAlertButton(activity);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMain.setVisibility(View.INVISIBLE);
                CloudLoginActivity.isAlertShown = false;
            }
        });
        return layoutMain;
    }

    public static Button showAlertMessage(final Activity activity, final String msg_text) {
        // Unlike the initialize* helpers, the popup is shown at once and no click listener is set.
        // The button is returned so the caller can attach its own.
        final LinearLayout layoutMain = createPopupAlertLayout(activity);
        layoutMain.setVisibility(View.VISIBLE);

        TextView textViewAlert = createPopupAlertText(activity);
        textViewAlert.setText(msg_text);

        Button button = createPopupAlertButton(activity);
        FontUtil.setFont(activity, button, FontUtil.FontType.REGULAR, 20);

        return button;
    }

    public static MatStatus babyStatusHandle(String dataString, String tagKey) {
        // The status object is reset before any field is written, because the branches below only
        // set the fields that apply. Without the reset, flags from a previous decode could mix
        // with this packet's flags.
        MatStatus sleepStatus = MatStatus.getInstance();
        sleepStatus.reset();
        Log.e("babyStatusHandle", "data : " + dataString + " - mainAlarm: " + tagKey);

        if (dataString != null && dataString.length() > 0) {
            // Reads three hex bytes by position: characters 2–3 are the status, 4–5 the breath
            // rate and 6–7 the RSSI, and characters 0–1 are not read. For example "00402AB4" gives
            // status 0x40, breath 42 and RSSI 180. Input shorter than 8 characters throws
            // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
            int rawRssi = Integer.parseInt(dataString.substring(6, 8), 16);
            int rawStatus = Integer.parseInt(dataString.substring(2, 4), 16);
            int rawBreathRate = Integer.parseInt(dataString.substring(4, 6), 16);

            // Check RSSI
            if (rawRssi < 170) {
                // RSSI is bucketed into levels 1 to 6: below 170 is 1, 170–172 is 2, 173–175 is 3,
                // 176–179 is 4, 180–191 is 5, and 192 or more is 6. For example 0xB4 = 180 gives
                // level 5.
                sleepStatus.matRssi = 1;
            } else if (rawRssi >= 170 && rawRssi < 173) {
                sleepStatus.matRssi = 2;
            } else if (rawRssi >= 173 && rawRssi < 176) {
                sleepStatus.matRssi = 3;
            } else if (rawRssi >= 176 && rawRssi < 180) {
                sleepStatus.matRssi = 4;
            } else if (rawRssi >= 180 && rawRssi < 192) {
                sleepStatus.matRssi = 5;
            } else if (rawRssi >= 192) {
                sleepStatus.matRssi = 6;
            }

            // Check error status
            if ((rawStatus & 0xE0) == 0x60 || (rawBreathRate & 0xE0) == 0x70) {
                // Error packet. Only the low nibble of the status is kept, so 0x61 gives code 1
                // and 0x68 gives code 8.
                rawStatus = rawStatus & 0x0F;
                // Only codes 1 and 8 are recorded as errors, and they also clear babySleeping. Any
                // other code clears the error fields and sets no baby flag, so getBabyStatus then
                // returns STATUS_DEFAULT unless the reset left a flag set.
                if (rawStatus == 1 || rawStatus == 8) {
                    sleepStatus.matErrorCode = rawStatus;
                    sleepStatus.matError = true;
                    sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_ERROR;
                    sleepStatus.babySleeping = false;
                } else {
                    sleepStatus.matErrorCode = -1;
                    sleepStatus.matError = false;
                }
            } else {
                // Non-error packet. Bit 0x02 of the status sets matBatteryLow before the baby
                // state is decoded, and it stays set whatever state follows.
                sleepStatus.matErrorCode = -1;
                sleepStatus.matError = false;
                // Check for battery low first
                if ((rawStatus & 0x02) != 0) {
                    sleepStatus.matBatteryLow = true;
                } else {
                    sleepStatus.matBatteryLow = false;
                }

                // A status of only 0x00 or 0x02 (battery bit) is special: breath 0xFF marks the
                // mat as initializing and 0x7F marks no baby. Either result makes the block below
                // skip all further decoding.
                if (rawStatus == 0x00 || rawStatus == 0x02) {
                    if (rawBreathRate == 0xFF) {
                        sleepStatus.matInit = true;
                        sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_INITIALIZEING;
                    } else if (rawBreathRate == 0x7F) {
                        sleepStatus.noBaby = true;
                        sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_NOBABY;
                    }
                }
                // If MAT is not initializing, no baby or in error
                if (sleepStatus.babyStatus != MatBabyStatus.BABY_STATUS_INITIALIZEING &&
                        sleepStatus.babyStatus != MatBabyStatus.BABY_STATUS_NOBABY &&
                        sleepStatus.babyStatus != MatBabyStatus.BABY_STATUS_ERROR) {
                    // Top status bit clear: the switch matches the whole status byte. The cases
                    // come in pairs that differ only by 0x02, so a low-battery packet decodes to
                    // the same baby state. For example 0x08 and 0x0A both mean awake.
                    int firstBit = rawStatus & 0x80;
                    // Check baby status
                    if (firstBit == 0x00) {
                        switch (rawStatus) {
                            case 0x01:
                            case 0x03:
                                // Baby is moving
                                sleepStatus.babyMoving = true;
                                sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_MOVING;
                                break;
                            case 0x04:
                            case 0x06:
                                sleepStatus.babyAbsence = true;
                                sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_ABSENCE;
                                break;
                            case 0x08:
                            case 0x0A:
                                // Baby is awake
                                sleepStatus.babyWakeUp = true;
                                sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_WAKEUP;
                                break;
                            case 0x10:
                            case 0x12:
                                sleepStatus.babyApnea = true;
                                sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_APNEA;
                                break;
                            case 0x14:
                            case 0x16:
                                sleepStatus.babyToggle = true;
                                sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_INDETERMINATE;
                                break;
                            default:
                                // Any other status value is decided from the breath byte. If its
                                // top bit is set, as in 0x85, the state is toggle (indeterminate).
                                int firstBitBreath = rawBreathRate & 0x80;
                                // Check breath rate
                                if (firstBitBreath != 0x00) { // Toggle
                                    sleepStatus.babyToggle = true;
                                    sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_INDETERMINATE;
                                } else if ((rawStatus == 0x00 || rawStatus == 0x02) && rawBreathRate == 0x00) {
                                    sleepStatus.babyApneaAlarmCleared = true;
                                    sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_APNEA_CLEARED;
                                } else {
                                    // Status bit 0x20, or a FAST or SLOW tag, turns on the
                                    // abnormal-rate checks. Without them the packet is plain
                                    // sleeping: "00402AB4" with an empty tag has 0x40 & 0x20 = 0
                                    // and so decodes as sleeping at 42. tagKey must not be null
                                    // once this point is reached, or equalsIgnoreCase throws
                                    // NullPointerException.
                                    int statusBit = rawStatus & 0x20;
                                    if (statusBit != 0 || tagKey.equalsIgnoreCase("FAST") || tagKey.equalsIgnoreCase("SLOW")) {
                                        // Rapid breathing needs both a rate of 75 or more and the
                                        // FAST tag. Slow breathing needs a rate from 1 to 10 or
                                        // the SLOW tag. For example status 0x20, breath 5 and an
                                        // empty tag give slow. Everything else with the check
                                        // enabled is sleeping, and the rate is stored in every
                                        // case.
                                        if (rawBreathRate >= 75 && tagKey.equalsIgnoreCase("FAST")) {
                                            sleepStatus.babyAbnormalRapidBreath = true;
                                            sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_BR_RAPID;
                                            System.out.println("2a222");
                                        } else if (((rawBreathRate <= 0x0A) && rawBreathRate > 0x00) || tagKey.equalsIgnoreCase("SLOW")) {
                                            sleepStatus.babyAbnormalSlowBreath = true;
                                            sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_BR_SLOW;
                                            System.out.println("2a333");
                                        } else {
                                            sleepStatus.babySleeping = true;
                                            sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_SLEEPING;
                                            System.out.println("2a444");
                                        }
                                        sleepStatus.babyBreathRate = rawBreathRate;
                                    } else {
                                        sleepStatus.babySleeping = true;
                                        sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_SLEEPING;
                                        System.out.println("2a111");
                                        sleepStatus.babyBreathRate = rawBreathRate;
                                    }
                                }
                                break;
                        }
                    } else {
                        // Top status bit set. Since && binds tighter than ||, this means absence
                        // when the breath byte has any bit other than 0x08 set, or whenever the
                        // tag is ABSENCE. For example status 0x80 with breath 0x08 and no tag is
                        // not absence, and falls through to the sleeping check.
                        int statusBit = rawStatus & 0x80;
                        if (statusBit != 0 && (rawBreathRate & 0xF7) != 0 || tagKey.equalsIgnoreCase("ABSENCE")) {
                            sleepStatus.babyAbsence = true;
                            sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_ABSENCE;
                            System.out.println("3b222");
                        } else {
                            // Continuing that example, 0x80 & 0xB5 = 0x80 is nonzero and breath 8
                            // > 0, so the result is sleeping at rate 8. If either test fails, no
                            // baby flag is set for this packet.
                            int statusBitSleep = rawStatus & 0xB5;
                            if (statusBitSleep != 0 && rawBreathRate > 0) {
                                sleepStatus.babySleeping = true;
                                sleepStatus.babyStatus = MatBabyStatus.BABY_STATUS_SLEEPING;
                                sleepStatus.babyBreathRate = rawBreathRate;
                                System.out.println("3a111");
                            }
                        }
                    }
                }
            }
        }
        // The same MatStatus object that was reset and filled above is returned to the caller.
        return sleepStatus;
    }

    public static boolean isForegroundMode() {
        // Check if app is in background-mode or in foreground mode
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static void saveVersionName(Context context) {
        try {
            // Reads the installed versionName and stores it under the shared-preferences key for
            // the previous version. If the lookup or the save throws, the stack trace is printed
            // and nothing is stored.
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            String version = pInfo.versionName;
            SharedPrefUtils.saveData(context, "STS_SHARED_PREFERENCES_PREVIOUS_VERSION", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected, because both the Wi-Fi and mobile branches fall
        // through to true. Only the absence of an active network returns false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to a network
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // connected to wifi
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // connected to the mobile provider's data plan
            }
            return true;
        } else {
            return false;
        }
    }

    public static int getCountryIndex(String[] countryArray, TelephonyManager telephonyManager) {
        // The SIM's ISO country code is turned into a country name in the default display
        // language, for example "France". That name is then searched for each entry's name part.
        String countryCode = telephonyManager.getSimCountryIso();
        Locale loc = new Locale("", countryCode);
        loc.getDisplayCountry();

        Log.d(TAG, "=============locale" + loc.getDisplayCountry());

        // 42 is the index returned when no entry matches.
        int countryIndex = 42;
        for (int i = 0; i < countryArray.length; i++) {
            String needCode = countryArray[i];
            // Each entry must look like "Name (…)". The substring stops one character before "(",
            // which drops the separating space, so "France (+33)" yields "France". An entry
            // without "(", or with "(" at position 0, gives a negative end index and throws
            // StringIndexOutOfBoundsException.
            String countCode = needCode.substring(0, needCode.indexOf('(') - 1);
            Log.d(TAG, "=============countryCode" + countCode);
            // The match is a substring test on the display name, and the first matching entry in
            // array order wins.
            if (loc.getDisplayCountry().indexOf(countCode) > -1) {
                countryIndex = i;
                break;
            }
        }

        return countryIndex;
    }
}
