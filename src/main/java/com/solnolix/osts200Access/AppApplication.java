/*
 * Acts as the Android Application for the sleep-mat app: it owns the shared SleepMat connection,
 * receives every mat connection and data callback, and turns them into local broadcasts, alarm
 * screens, database rows and cloud uploads. Cloud replies arrive as broadcasts handled by inner
 * receivers, and which receivers are registered depends on the package name checked in onCreate.
 * User and mat settings live on the object returned by getInstance, which onCreate replaces with a
 * separately constructed AppApplication filled from DbHelper. Log download runs as a countdown in
 * requestDays: requestPreviousDays starts it, and onSleepLogReceived asks for each earlier day
 * until the batch is uploaded. After that, live logs are gathered into one shared CloudDayLog.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.osts200Access.database.SettingDO;
import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.music.ExpandableListViewLazyAdapter;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.osts200Access.music.MusicListViewAdapter;
import com.solnolix.osts200Access.music.RecordingListViewAdapter;
import com.solnolix.osts200Access.music.Song;
import com.solnolix.osts200Access.settings.AlarmManagerBroadcastReceiver;
import com.solnolix.osts200Access.setupWizard.WizardMatNameActivity;
import com.solnolix.osts200Access.setupWizard.WizardPage4Activity;
import com.solnolix.osts200Access.status.StatusFragment;
import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matCommand.SleepMatDataInterface;
import com.solnolix.sleepmat.matConnection.MatConnectionBreMode;
import com.solnolix.sleepmat.matConnection.MatConnectionState;
import com.solnolix.sleepmat.matConnection.SleepMatConnectionInterface;
import com.solnolix.sleepmat.matDataObject.BPMLog;
import com.solnolix.sleepmat.matDataObject.BPMLogRecord;
import com.solnolix.sleepmat.matDataObject.BreBluetoothInfo;
import com.solnolix.sleepmat.matDataObject.BreSetupConfiguration;
import com.solnolix.sleepmat.matDataObject.BreWifiInfo;
import com.solnolix.sleepmat.matDataObject.MatConfiguration;
import com.solnolix.sleepmat.matDataObject.MatStatus;
import com.solnolix.sleepmat.matDataObject.SleepLog;
import com.solnolix.sleepmat.matDataObject.SleepLogRecord;
import com.solnolix.sleepmat.matDataObject.SleepLogState;
import com.solnolix.sleepmat.matDataObject.SoundLog;
import com.solnolix.sleepmat.matDataObject.SoundLogRecord;
import com.solnolix.sleepmat.matDataObject.TemperatureLog;
import com.solnolix.sleepmat.matDataObject.TemperatureLogRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both SleepMat listener interfaces; onCreate registers this object as the connection
 * and data listener, so the callbacks below run on the Application that Android created, while
 * settings reads and writes go through getInstance.
 */
public class AppApplication extends Application implements SleepMatConnectionInterface,SleepMatDataInterface {

    /**
     * Holder for the settings object. onCreate overwrites it with its own new AppApplication, so
     * after onCreate getInstance returns that object, not the Application that Android runs.
     */
    private static AppApplication instance = null;
    static final int totalDayLoad = 5;
    /**
     * Days stored in the current download; requestPreviousDays resets it and onSleepLogReceived
     * increments it once per stored day.
     */
    static int totalDayLoaded = 0;

    /**
     * Database helper assigned in onCreate; volatile, so other threads see the assigned reference.
     */
    public static volatile DbHelper db;
    /**
     * Message code that onSleepLogReceived posts to handler after the multi-day upload starts;
     * handleMessage then hides MainActivity.loadingView.
     */
    public static final int LOADING_COMPLETE = 0x1;

    public static final String UPDATE_HEADER = "UPDATE_HEADER";
    public static final String UPDATE_HEADER_CONNECT = "UPDATE_HEADER_CONNECT";

    public static final String INTENT_TIMESTAMP_KEY = "BABYMAT_INTENT_TIMESTAMP";
    public static final String INTENT_TYPE_KEY = "BABYMAT_INTENT_TYPE";
    public static final int INTENT_TYPE_APPS_ABNORMAL_TERMINATED_ALARM_VALUE = 8;

    /**
     * Set when a STATUS_GET reply carries the all-f status string and cleared by any other status,
     * so statusReceiver calls matDisconnected once per run of such replies.
     */
    public static boolean disconnected = false;
    public String countryName = "";

    public static String packageName = "";
    /**
     * Sleep-log packets received for the current day; onSleepLogPacketReceived increments it and
     * each completed day resets it to 0.
     */
    static int packetCount = 0;

    public static final String TAG = "AppApplication";
    public static final String CONNECT_CONNECTED = "matConnected";
    public static final String CONNECT_DISCONNECTED = "matDisconnected";
    public static final String CONNECT_DEVICE_FOUND = "deviceFound";
    public static final String CONNECT_NO_DEVICE_FOUND = "noDeviceFound";
    public static final String CONNECT_FAILED = "matConnectionFailed";
    public static final String CONNECT_DISCOVERY_STOPPED = "discoveryStopped";
    public static final String MAT_BABY_STATUS = "onBabyStatusReceived";
    public static final String MAT_TEMPERATURE = "onTemperatureReceived";
    public static final String MAT_BREATHSCOPE = "onBreathScopeReceived";
    public static final String SLEEPLOG_UPDATE = "sleeplog_update";
    public static volatile SleepMat sleepMat;
    /**
     * CloudUtil singleton set in onCreate and used for status, temperature and log uploads.
     */
    CloudUtil cloud;

    /**
     * Countdown of days still to fetch. A value of 0 or more means a multi-day download is in
     * progress; once it drops to -1 the log callbacks switch to the live path that fills
     * cloudDayLog.
     */
    static int requestDays=5;

    private String babyBirthday = "";
    private String babyName = "";
    private int wizardComplete;
    private int matSlowBreathAlarm;
    private int absenceAlarm;
    private int wakeupAlarm;
    private int slowBreathAlarm;
    private int rapidBreathAlarm;
    private int errorAlarm;
    private int linkLostAlarm;
    private int lowBatAlarm;
    private int allOffAlert;
    private int appOffAlert;
    private int matOffAlert;
    private int sensitivityLevel;
    private int babyGender;
    private int babyPhoto;
    private int volumeLevel;
    private int dayTimeHours;
    private int dayTimeStart;
    private int dayTimeEnd;
    private int temperatureFormat;
    private int themeColor;
    private int feedingReminder;
    private int feedingReminderSetting;
    private String nextFeedingTime;
    private String sleepmatVersion="";
    private String sleepmatModel="";
    private String mainAccountId= "";
    private String mainAccount= "";
    private String mainPassword= "";
    private String accessAccount= "";
    private String accessPassword= "";
    private String macAddress = "";
    private String mainAccountEmail = "";
    private String accessAccountEmail = "";
    private String mainAccountName = "";
    private String accessAccountName = "";

    private boolean appShouldRunning;
    /**
     * Interval in milliseconds (one minute) between live sleep-log requests made by
     * minuteUpdateRunnable.
     */
    final int delay = 60000;

    /**
     * Per-day logs collected during the multi-day download, keyed by year, month and day
     * concatenated without separators; for month 3 and day 9 the key is the year followed by "39".
     * The sleep, BPM, sound and temperature callbacks all merge into the entry for the same key.
     */
    public Map<String, CloudDayLog> mapCloudDayLog = new HashMap<>();
    /**
     * Single day log filled on the live path (requestDays below 0); onSleepLogReceived uploads it
     * once its sleep, temperature, sound-peak and sound-average parts are all set.
     */
    public CloudDayLog cloudDayLog = new CloudDayLog();
    public static volatile int buttonState = 1;
    public static volatile int initPage = 1;
    public static volatile int previousPage = 1;
    public static volatile int initPageAccess = 5;
    public static volatile int previousPageAccess = 5;
    /**
     * MatStatus of the last status handled while in the foreground; written together with
     * lastState at the end of onBabyStatusReceived.
     */
    public static MatStatus lastStatus;

    /* String name of the last state. Using where testing alarms state. */
    public static String lastState = "default";

    public static volatile boolean initialized = false;

    /**
     * Live sleep logs counted since the last per-day upload; onSleepLogReceived tries an upload
     * once the count reaches 5 and resets it only when the upload is sent.
     */
    public static int logCounter = 0;
    /**
     * Time of the first failed STATUS_GET reply in the current run of failures, or -1 after a
     * success; statusReceiver sends the user to login once the failures span more than two
     * minutes.
     */
    long timeoutTimestamp = -1;
    /**
     * Most recent main_alarm value from a status reply; matDisconnected reads it to decide whether
     * to raise the link-lost alarm.
     */
    String mainAlarmVar = "";

    public static boolean cloudConnection = false;
    /**
     * Cleared by onBabyStatusReceived as soon as the mat reports the baby present.
     */
    public static boolean absence20seconds = false;

    /**
     * Creates a plain AppApplication on the first call if none exists yet. That object only holds
     * settings and is not the Application that Android runs.
     */
    public static AppApplication getInstance() {
        if (instance == null) {
            instance = new AppApplication();
        }
        return instance;
    }

    /**
     * Removes any pending minute update before posting a new one, so repeated calls keep at most
     * one timer running 60 seconds ahead.
     */
    public void startMinuteUpdate() {
        handler.removeCallbacks(minuteUpdateRunnable);
        handler.postDelayed(minuteUpdateRunnable, delay);
    }

    /**
     * Runs every 60 seconds while the mat is connected, requesting the sleep log for day argument
     * 0 and reposting itself. Once the mat is not connected it stops reposting and pushes the
     * all-f status string to the cloud for the main account. If no link-lost alarm has been
     * counted yet, it also cancels the watchdog alarm and opens the link-lost alarm screen.
     */
    Runnable minuteUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if(sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
                sleepMat.requestSleepLog(0);
                handler.postDelayed(this, delay);
            }else{
                handler.removeCallbacks(null);
                CloudUtil.getInstance(getApplicationContext()).updateStatusBytes(instance.getMainAccount(), instance.getMainPassword(), "ffffffffff");
                // A count of 0 is the only case that raises the alarm; logoutMain sets it to 10,
                // and a good status reply sets it back to 0.
                if(AlarmActivity.disconnectedAlarmCount == 0) {
                    AppWatchdogBroadcastReceiver.getInstance().cancelAlarm(getApplicationContext());
                    startAlarmActivity("linkLostAlarm");
                }
            }
        }
    };

    /**
     * Starts the multi-day download from the current requestDays value; onSleepLogReceived then
     * walks the count down one day per answer. The progress counters are reset first so
     * updateDownloadProgress starts from zero.
     */
    public void requestPreviousDays() {
        totalDayLoaded = 0;
        packetCount = 0;
        Log.d(TAG, "request... " + requestDays + " @@@"+ new Date());

        MainActivity.loadingView.updateDownloadProgress();
        sleepMat.requestSleepLog(requestDays);
    }

    /**
     * Handles ACCESS_PROPERTY_UPDATE replies in the access package. On statusCode 0 it parses the
     * user, main-account and own-account JSON strings, copies each key that is present into the
     * settings object, then broadcasts UPDATE_HEADER. Absent keys leave the current value as it
     * is; other status codes are only logged.
     */
    BroadcastReceiver accessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int statusCode;
            statusCode = intent.getIntExtra("statusCode", -1);
            if (statusCode == 0) {
                String userJ = intent.getStringExtra("user");
                String mainJ = intent.getStringExtra("main");
                String youJ = intent.getStringExtra("you");

                JsonObject jsonUser = new JsonParser().parse(userJ).getAsJsonObject();
                JsonObject jsonMain = new JsonParser().parse(mainJ).getAsJsonObject();
                JsonObject jsonYou = new JsonParser().parse(youJ).getAsJsonObject();
                Log.e(TAG, "onReceive - user: " + jsonUser);
                Log.e(TAG, "onReceive - main: " + jsonMain);
                Log.e(TAG, "onReceive - you: " + jsonYou);

                // The local name shadows the field; all writes below go to the object returned by
                // getInstance.
                AppApplication instance = AppApplication.getInstance();

                if(!jsonUser.isJsonNull()) {
                    if(jsonUser.has("temperature_unit")) {
                        instance.setTemperatureFormat(jsonUser.get("temperature_unit").getAsInt());
                    }
                }

                if(!jsonYou.isJsonNull()) {
                    if (jsonYou.has("phone_number")) {
                        instance.setAccessAccount(jsonYou.get("phone_number").getAsString());
                    }
                    if (jsonYou.has("name")) {
                        instance.setAccessAccountName(jsonYou.get("name").getAsString());
                    }
                    if (jsonYou.has("email")) {
                        instance.setAccessAccountEmail(jsonYou.get("email").getAsString());
                    }
                }
                if(!jsonMain.isJsonNull()) {
                    if (jsonMain.has("mac_address")) {
                        instance.setMacAddress(jsonMain.get("mac_address").getAsString());
                    }
                    if (jsonMain.has("mat_model")) {
                        instance.setSleepmatModel(jsonMain.get("mat_model").getAsString());
                    }
                    if (jsonMain.has("mat_version")) {
                        instance.setSleepmatVersion(jsonMain.get("mat_version").getAsString());
                    }
                    if (jsonMain.has("baby_name")) {
                        instance.setBabyName(jsonMain.get("baby_name").getAsString());
                    }
                    if (jsonMain.has("baby_gender")) {
                        instance.setBabyGender(jsonMain.get("baby_gender").getAsInt());
                    }

                    // The birthday arrives as epoch milliseconds in string form, possibly with a
                    // fraction, and is truncated to a long. It is read in the device's default
                    // time zone and stored as year/month/day without zero padding; Calendar.MONTH
                    // counts from zero, hence the +1, so a value falling on March 9 gives the year
                    // followed by "/3/9". A JSON null leaves the stored birthday unchanged.
                    if (jsonMain.has("baby_birthday")) {
                        int date[] = new int[3];
                        Log.e(TAG,"jsonMain.get(\"baby_birthday\"):"+jsonMain.get("baby_birthday"));
                        if(!jsonMain.get("baby_birthday").isJsonNull()) {
                            double d = Double.valueOf(jsonMain.get("baby_birthday").getAsString());
                            Long l = (long) d;
                            Calendar cal = GregorianCalendar.getInstance();
                            Log.e(TAG,"bday num:" + l);
                            cal.setTimeInMillis(l);

                            date[0] = cal.get(Calendar.YEAR);
                            date[1] = cal.get(Calendar.MONTH) + 1;
                            date[2] = cal.get(Calendar.DATE);
                            Log.e(TAG,"date[0]:" + date[0]+", date[1]:"+date[1]+", date[2]:"+date[2]);

                            String birthdate = date[0] + "/" + date[1] + "/" + date[2];
                            Log.e(TAG,"birthdate:"+birthdate);
                            instance.setBabyBirthday(birthdate);
                        }
                    }
                    if (jsonMain.has("day_time_hours")) {
                        instance.setDayTimeHours(jsonMain.get("day_time_hours").getAsInt());
                    }
                    if (jsonMain.has("day_time_start")) {
                        instance.setDayTimeStart(jsonMain.get("day_time_start").getAsInt());
                    }
                    if (jsonMain.has("day_time_end")) {
                        instance.setDayTimeEnd(jsonMain.get("day_time_end").getAsInt());
                    }
                    if (jsonMain.has("mat_alert")) {
                        instance.setMatOffAlert(jsonMain.get("mat_alert").getAsInt());
                    }
                    if (jsonMain.has("mat_slow_breath_alarm")) {
                        // The log shows the value held before the update on the next line.
                        Log.e("MATSLOWBREATH", "mat slow breath alarm:"+instance.getMatSlowBreathAlarm());
                        instance.setMatSlowBreathAlarm(jsonMain.get("mat_slow_breath_alarm").getAsInt());
                    }

                    if (jsonMain.has("mat_volume")) {
                        instance.setVolumeLevel(jsonMain.get("mat_volume").getAsInt());
                    }

                    if (jsonMain.has("mat_sensitivity")) {
                        instance.setSensitivityLevel(jsonMain.get("mat_sensitivity").getAsInt());
                    }
                }
                // Sent only after every field has been copied, so listeners read the new values.
                Intent intent2 = new Intent();
                intent2.setAction(UPDATE_HEADER);
                context.sendBroadcast(intent2);
            } else {
                String errorMsg = intent.getStringExtra("message");
                Log.e(TAG,"FAILED! - statusCode:" + statusCode+", error msg:"+errorMsg);
            }
        }
    };

    /**
     * In the main package, writes the account name and email from a successful
     * MAIN_PROPERTY_UPDATE reply straight to the database. macErrorReceiver is registered for the
     * same action, so it sees the same broadcasts.
     */
    BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int statusCode;
            statusCode = intent.getIntExtra("statusCode", -1);
            if (statusCode == 0) {
                String userJ = intent.getStringExtra("user");
                JsonObject jsonUser = new JsonParser().parse(userJ).getAsJsonObject();
                if(!jsonUser.isJsonNull()) {
                    db.setMainAccountName(jsonUser.get("name").getAsString());
                    db.setMainAccountEmail(jsonUser.get("email").getAsString());
                }
            } else {
                String errorMsg = intent.getStringExtra("message");
                Log.e(TAG,"FAILED! - statusCode:" + statusCode+", error msg:"+errorMsg);
            }
        }
    };

    /**
     * Shares the MAIN_PROPERTY_UPDATE action with mainReceiver. Only statusCode -97 acts: it logs
     * out and passes -97 on to the login screen.
     */
    BroadcastReceiver macErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);
            if (result == -97) {
                logoutMain(-97);
            }
        }
    };

    /**
     * In the main package, handles STATUS_UPDATE: -99 logs the main account out, 0 reuses
     * statusReceiver's handling, and other codes are only logged.
     */
    BroadcastReceiver statusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("status", "status");
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);
            if (result == -99) {
                Log.e("LOGIN", "statusAlreadyLogin");
                logoutMain(-99);
            } else if (result == 0) {
                // The answer carries the status and main alarm as STATUS_GET does. Its temperature
                // is the cloud's copy: the main app's room temperature comes from the mat alone.
                intent.removeExtra("temperature");
                statusReceiver.onReceive(context, intent);
            }
        }
    };

    /**
     * Clears the stored cloud credentials, resets MusicFragment's shared player state, blocks the
     * link-lost alarm, stops the mat, cancels scheduled alarms and opens CloudLoginActivity with
     * the given status code. The music reset runs only when a media player exists.
     */
    public void logoutMain(int loginStatus) {
        db.setCloudMainAcctInfo("", "", "", "", "");

        if(MusicFragment.mediaPlayer != null) {
            // stop() is called only while playing; release() below frees the player in either
            // case, and the field is nulled afterwards so nothing reuses a released player.
            if(MusicFragment.mediaPlayer.isPlaying()) {
                MusicFragment.mediaPlayer.stop();
                MusicFragment.isPlaying = false;
            }
            MusicFragment.isPlaying = false;
            MusicFragment.isPlayAudio = false;
            MusicFragment.isSleepTimer = false;
            MusicFragment.isMusicSleepTimeOut = false;
            MusicFragment.playingSongTitle = null;
            MusicFragment.playingSongArtist = null;
            MusicFragment.playingSongPath = null;
            MusicFragment.typeAudioSelected = "song";
            MusicFragment.infoType = "song";
            MusicFragment.selectedButton = "song";
            MusicFragment.queueSongIndex = 0;
            MusicFragment.spinnerPosition = 0;
            MusicFragment.playingSongId = 0;
            MusicFragment.musicTimeOutMilliSeconds = 0;
            MusicFragment.handler = new Handler();
            MusicFragment.sleepTimerRunnable = null;
            MusicFragment.buttonPlayPause = null;
            MusicFragment.spinnerTimer = null;
            MusicFragment.mediaPlayer.release();
            MusicFragment.mediaPlayer = null;
            MusicFragment.layoutAudioPlayer = null;
            MusicFragment.playingSong = new Song();
            MusicFragment.spinnerAdapter = null;
            MusicFragment.audioList = new ArrayList<>();
            MusicFragment.songList = new ArrayList<>();
            MusicFragment.recordingList = new ArrayList<>();
            MusicFragment.albumTitleList = new ArrayList<>();
            ExpandableListViewLazyAdapter.setGroupSelectedIndex(-1);
            ExpandableListViewLazyAdapter.setChildSelectedIndex(-1);
            MusicListViewAdapter.setSelectedIndex(-1);
            RecordingListViewAdapter.setSelectedIndex(-1);
        }
        // Any non-zero count stops minuteUpdateRunnable and matDisconnected from raising the
        // link-lost alarm, since both require 0. It stays set until a good status reply sets it
        // back to 0.
        AlarmActivity.disconnectedAlarmCount = 10;
        if(sleepMat != null && sleepMat.getConnectionState() == MatConnectionState.CONNECTED) {
            sleepMat.stopSleepMat();
        }
        AppWatchdogBroadcastReceiver.getInstance().cancelAlarm(this);
        AlarmManagerBroadcastReceiver alarmManagerBroadcastReceiver = AlarmManagerBroadcastReceiver.getInstance();
        if (alarmManagerBroadcastReceiver != null ){
            alarmManagerBroadcastReceiver.cancelAlarm(this);
        }
        Intent intent = new Intent(this, CloudLoginActivity.class);
        intent.putExtra("LOGIN_STATUS", loginStatus);
        // The activity is started from the Application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Handles STATUS_GET replies in the access package, as well as the STATUS_UPDATE successes
     * that statusUpdateReceiver forwards. Code 0 carries a status string and the main alarm, and
     * -1 and -99 reset the wizard flag and open the login screen. Any other code counts as a
     * network failure, and failures spread over more than 120000 ms lead to the login screen with
     * NETWORK_ERROR.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("status", "status");
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);
            if (result == 0) {
                timeoutTimestamp = -1;
                String data = intent.getStringExtra("statusByte");
                mainAlarmVar = intent.getStringExtra("main_alarm");
                // The all-f string is the status this class uploads when the mat is not connected.
                // The first copy seen in the foreground runs matDisconnected; later copies only
                // close an open alarm screen, and only when the main alarm is empty.
                if (data.equals("ffffffffff")) {
                    Log.e("A45", "disconnected : " + disconnected);
                    if (Util.isForegroundMode()) {
                        if (!disconnected) {
                            disconnected = true;
                            matDisconnected();
                            Log.e("A45", "matDisconnected");
                        } else {
                            Log.e("A45", "check " + mainAlarmVar);
                            if (mainAlarmVar.equalsIgnoreCase("")) {
                                Log.e("A45", "check alarm is null?");
                                if (alarmActivity != null) {
                                    Log.e("A45", "alarm is on");
                                    AlarmActivity.autoClear = true;
                                    alarmActivity.finish();
                                    alarmActivity = null;
                                    Log.e("A45", "clear");
                                }
                            }
                        }
                    }
                } else {
                    disconnected = false;
                    Log.e("B48", "statusByte :" + data);
                    // Util.babyStatusHandle turns the status string and main alarm into a
                    // MatStatus, which then goes through the same alarm logic as a status reported
                    // by the mat.
                    MatStatus status = Util.babyStatusHandle(data, mainAlarmVar);
                    onBabyStatusReceived(status, mainAlarmVar);
                    // statusUpdateReceiver strips this extra, so only STATUS_GET replies update
                    // the temperature.
                    if (intent.hasExtra("temperature")) {
                        onTemperatureReceived(Float.valueOf(intent.getStringExtra("temperature")));
                    }
                    // A live status re-arms the link-lost alarm for the next disconnect.
                    AlarmActivity.disconnectedAlarmCount = 0;
                }
            } else if(result == -1) {
                db.setWizardComplete(0);
                MainActivity.isDownloadFromCloud = false;
                Log.e(TAG, "FAILED -1");
                Intent intentLogin = new Intent(context, CloudLoginActivity.class);
                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentLogin);
            } else if(result == -99) {
                db.setWizardComplete(0);
                MainActivity.isDownloadFromCloud = false;
                Log.e(TAG, "status already login!!!!");
                // Pending callbacks on StatusFragment's handler are removed, and the handler is
                // nulled, before the app moves to login.
                if(StatusFragment.handler != null) {
                    StatusFragment.handler.removeCallbacksAndMessages(null);
                }
                StatusFragment.handler = null;
                Log.e(TAG, "status already login, go to new intent!!!!");
                Intent intentLogin = new Intent(context, CloudLoginActivity.class);
                intentLogin.putExtra("LOGIN_STATUS", -99);
                intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentLogin);
            } else {
                Log.e(TAG, "getStatusByte failed!");
                // Example with failures at 0 s, 60 s and 130 s: the first stores its time; the
                // second is 60000 ms later and waits; the third is 130000 ms later, over 120000,
                // and opens the login screen. A success in between resets timeoutTimestamp to -1.
                long timestamp = new Date().getTime();
                if (timeoutTimestamp == -1) {
                    timeoutTimestamp = timestamp;
                } else if ((timestamp - timeoutTimestamp) > 120000) {
                    db.setWizardComplete(0);
                    MainActivity.isDownloadFromCloud = false;
                    Log.e(TAG, "status already login!!!!");
                    if(StatusFragment.handler != null) {
                        StatusFragment.handler.removeCallbacksAndMessages(null);
                    }
                    StatusFragment.handler = null;
                    Log.e(TAG, "status already login, go to new intent!!!!");
                    Intent intentLogin = new Intent(context, CloudLoginActivity.class);
                    intentLogin.putExtra("NETWORK_ERROR", true);
                    intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentLogin);
                }
            }
        }
    };

    /**
     * Connects the shared SleepMat to this object, opens the database, loads settings into a fresh
     * settings object and registers the receivers for this package. The package
     * com.solnolix.osts200Access listens for STATUS_GET and ACCESS_PROPERTY_UPDATE; any other
     * package listens for MAIN_PROPERTY_UPDATE and STATUS_UPDATE.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Util.context = getApplicationContext();
        sleepMat = SleepMat.getSleepMat(this);
        sleepMat.setConnectionListener(this);
        sleepMat.setDataListener(this);
        SleepMat.brandName = "";
        cloud = CloudUtil.getInstance(this);
        db = DbHelper.getInstance(this);
        // The database settings are initialized before configureAppSetting reads them into the
        // settings object.
        db.initializeAppSetting();
        // Replaces any settings object that getInstance created earlier.
        instance = new AppApplication();
        instance.configureAppSetting(AppApplication.this);

        if(getPackageName().equals("com.solnolix.osts200Access")) {
            previousPage = 5;
            registerAppReceiver(statusReceiver, new IntentFilter("STATUS_GET"));
            registerAppReceiver(accessReceiver, new IntentFilter("ACCESS_PROPERTY_UPDATE"));
        } else {
            registerAppReceiver(mainReceiver, new IntentFilter("MAIN_PROPERTY_UPDATE"));
            registerAppReceiver(statusUpdateReceiver, new IntentFilter("STATUS_UPDATE"));
            // mainReceiver and macErrorReceiver are both registered for MAIN_PROPERTY_UPDATE, so
            // each broadcast reaches both of them.
            registerAppReceiver(macErrorReceiver, new IntentFilter("MAIN_PROPERTY_UPDATE"));
        }

        adjustFontScale(this, getResources().getConfiguration());
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from Android 13 (TIRAMISU), and apps targeting Android 14
        // must pass an export flag when registering at runtime. Older versions export the
        // receiver, so there only senders holding the app's signature permission get through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    /**
     * Forces the font scale back to 1.0 so text ignores the system font-size setting:
     * scaledDensity is set equal to density, which makes sp units equal to dp. Example: with
     * fontScale 1.3 and density 2.0, scaledDensity becomes 2.0 instead of 2.6. Nothing changes
     * when the scale is already 1.0.
     */
    public static void adjustFontScale(Context context, Configuration configuration) {
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Copies baby details, alarm and alert switches, display options, wizard state and cloud
     * account credentials from the database into this object's fields, and resets lastState to
     * "default". Each setting is read by key from the map returned by getAppSetting and unboxed
     * into an int field.
     */
    public void configureAppSetting(Context context) {
        babyName = DbHelper.getInstance(context).getBabyName();
        babyBirthday = DbHelper.getInstance(context).getBabyBirthday();
        DbHelper db = DbHelper.getInstance(context);
        Map<String, Integer> mapSetting = db.getAppSetting();
        matSlowBreathAlarm = mapSetting.get("matSlowBreathAlarm");
        absenceAlarm = mapSetting.get("absenceAlarm");
        wakeupAlarm = mapSetting.get("wakeupAlarm");
        slowBreathAlarm = mapSetting.get("slowBreathAlarm");
        rapidBreathAlarm = mapSetting.get("rapidBreathAlarm");
        errorAlarm = mapSetting.get("errorAlarm");
        linkLostAlarm = mapSetting.get("linkLostAlarm");
        lowBatAlarm = mapSetting.get("lowBatAlarm");
        allOffAlert = mapSetting.get("allOffAlert");
        appOffAlert = mapSetting.get("appOffAlert");
        matOffAlert = mapSetting.get("matOffAlert");
        feedingReminderSetting = mapSetting.get("feedingReminderSetting");
        feedingReminder = mapSetting.get("feedingReminder");
        sensitivityLevel = mapSetting.get("sensitivityLevel");
        babyGender = mapSetting.get("babyGender");
        babyPhoto = mapSetting.get("babyPhoto");
        dayTimeHours = mapSetting.get("dayTimeHours");
        dayTimeStart = mapSetting.get("dayTimeStart");
        dayTimeEnd = mapSetting.get("dayTimeEnd");
        temperatureFormat = mapSetting.get("temperatureFormat");
        volumeLevel = mapSetting.get("volumeLevel");
        themeColor = mapSetting.get("themeColor");
        wizardComplete = mapSetting.get("wizardComplete");
        lastState = "default";

        Map<String, String> mapAccountSetting = db.getCloudAccountSetting();
        mainAccountId = mapAccountSetting.get("mainAccountId");
        mainAccount = mapAccountSetting.get("mainAccount");
        mainPassword = mapAccountSetting.get("mainPassword");
        accessAccount = mapAccountSetting.get("accessAccount");
        accessPassword = mapAccountSetting.get("accessPassword");
    }

    /**
     * Deletes the baby settings in the database and reloads name and birthday from it. Gender is
     * set to -1 and photo to 0 in memory only.
     */
    public void resetBabySettings(Context context) {
        db.deleteBabyAppSetting();
        babyName = db.getBabyName();
        babyBirthday = db.getBabyBirthday();
        babyGender = -1;
        babyPhoto = 0;
    }

    /**
     * Resets the in-memory settings to the values of a new SettingDO and clears the wizard's mat
     * name. The local variable shadows the static db field, and nothing is written to the database
     * here; account fields are left as they are.
     */
    public void resetAllSettings() {
        SettingDO db = new SettingDO();
        babyName = db.getBabyName();
        babyBirthday = db.getBabyBirthday();
        matSlowBreathAlarm = db.getMatSlowBreathAlarm();
        absenceAlarm = db.getAbsenceAlarm();
        wakeupAlarm = db.getWakeupAlarm();
        slowBreathAlarm = db.getSlowBreathAlarm();
        rapidBreathAlarm = db.getRapidBreathAlarm();
        errorAlarm = db.getErrorAlarm();
        linkLostAlarm = db.getLinkLostAlarm();
        lowBatAlarm = db.getLowBatAlarm();
        allOffAlert = db.getAllOffAlert();
        appOffAlert = db.getAppOffAlert();
        matOffAlert = db.getMatOffAlert();
        feedingReminderSetting = db.getFeedingReminderSetting();
        feedingReminder = db.getFeedingReminder();
        sensitivityLevel = db.getSensitivityLevel();
        babyGender = db.getBabyGender();
        babyPhoto = db.getBabyPhoto();
        dayTimeHours = db.getDayTimeHours();
        dayTimeStart = db.getDayTimeStart();
        dayTimeEnd = db.getDayTimeEnd();
        temperatureFormat = db.getTemperatureFormat();
        volumeLevel = db.getVolumeLevel();
        themeColor = db.getThemeColor();
        wizardComplete = db.getWizardComplete();
        WizardMatNameActivity.matName = "";
    }

    public int getAbsenceAlarm() {
        return absenceAlarm;
    }
    public void setAbsenceAlarm(int absenceAlarm) {
        this.absenceAlarm = absenceAlarm;
    }
    public int getAllOffAlert() {
        return allOffAlert;
    }
    public void setAllOffAlert(int allOffAlert) {
        this.allOffAlert = allOffAlert;
    }
    public int getAppOffAlert() {
        return appOffAlert;
    }
    public void setAppOffAlert(int appOffAlert) {
        this.appOffAlert = appOffAlert;
    }
    public String getBabyBirthday() {
        return babyBirthday;
    }
    public void setBabyBirthday(String babyBirthday) {
        this.babyBirthday = babyBirthday;
    }
    public int getBabyGender() {
        return babyGender;
    }
    public void setBabyGender(int babyGender) {
        this.babyGender = babyGender;
    }
    public String getBabyName() {
        return babyName;
    }
    public void setBabyName(String babyName) {
        this.babyName = babyName;
    }
    public int getBabyPhoto() {
        return babyPhoto;
    }
    public void setBabyPhoto(int babyPhoto) {
        this.babyPhoto = babyPhoto;
    }
    public int getDayTimeEnd() {
        return dayTimeEnd;
    }
    public void setDayTimeEnd(int dayTimeEnd) {
        this.dayTimeEnd = dayTimeEnd;
    }
    public int getDayTimeHours() {
        return dayTimeHours;
    }
    public void setDayTimeHours(int dayTimeHours) {
        this.dayTimeHours = dayTimeHours;
    }
    public int getDayTimeStart() {
        return dayTimeStart;
    }
    public void setDayTimeStart(int dayTimeStart) {
        this.dayTimeStart = dayTimeStart;
    }
    public int getErrorAlarm() {
        return errorAlarm;
    }
    public void setErrorAlarm(int errorAlarm) {
        this.errorAlarm = errorAlarm;
    }
    public int getFeedingReminder() {
        return feedingReminder;
    }
    public void setFeedingReminder(int feedingReminder) {
        this.feedingReminder = feedingReminder;
    }
    /**
     * A null argument is replaced by String.format of an empty pattern, so the stored value is not
     * null after this call.
     */
    public void setNextFeedingTime(String nextFeedingTime) {
        if (nextFeedingTime != null) {
            this.nextFeedingTime = nextFeedingTime;
        } else {
            this.nextFeedingTime = String.format("", new Date());
        }
    }
    public String getNextFeedingTime() {
        return nextFeedingTime;
    }
    public int getFeedingReminderSetting() {
        return feedingReminderSetting;
    }
    public void setFeedingReminderSetting(int feedingReminderSetting) {
        this.feedingReminderSetting = feedingReminderSetting;
    }
    public void setLinkLostAlarm(int linkLostAlarm) {
        this.linkLostAlarm = linkLostAlarm;
    }
    public void setLowBatAlarm(int lowBatAlarm) {
        this.lowBatAlarm = lowBatAlarm;
    }
    public int getMatOffAlert() {
        return matOffAlert;
    }
    public void setMatOffAlert(int matOffAlert) {
        this.matOffAlert = matOffAlert;
    }
    public int getMatSlowBreathAlarm() {
        return matSlowBreathAlarm;
    }
    public void setMatSlowBreathAlarm(int matSlowBreathAlarm) {
        this.matSlowBreathAlarm = matSlowBreathAlarm;
    }
    public int getRapidBreathAlarm() {
        return rapidBreathAlarm;
    }
    public void setRapidBreathAlarm(int rapidBreathAlarm) {
        this.rapidBreathAlarm = rapidBreathAlarm;
    }
    public int getSensitivityLevel() {
        return sensitivityLevel;
    }
    public void setSensitivityLevel(int sensitivityLevel) {
        this.sensitivityLevel = sensitivityLevel;
    }
    public int getSlowBreathAlarm() {
        return slowBreathAlarm;
    }
    public void setSlowBreathAlarm(int slowBreathAlarm) {
        this.slowBreathAlarm = slowBreathAlarm;
    }
    public int getTemperatureFormat() {
        return temperatureFormat;
    }
    public void setTemperatureFormat(int temperatureFormat) {
        this.temperatureFormat = temperatureFormat;
    }
    public int getThemeColor() {
        return themeColor;
    }
    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }
    public int getVolumeLevel() {
        return volumeLevel;
    }
    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }
    public int getWakeupAlarm() {
        return wakeupAlarm;
    }
    public void setWakeupAlarm(int wakeupAlarm) {
        this.wakeupAlarm = wakeupAlarm;
    }
    public int getWizardComplete() {
        return wizardComplete;
    }
    public void setWizardComplete(int wizardComplete) {
        this.wizardComplete = wizardComplete;
    }
    public String getSleepmatVersion() {
        return sleepmatVersion;
    }
    public void setSleepmatVersion(String sleepmatVersion) {
        this.sleepmatVersion = sleepmatVersion;
    }

    public boolean isAppShouldRunning() {
        return appShouldRunning;
    }

    public void setAppShouldRunning(boolean appShouldRunning) {
        this.appShouldRunning = appShouldRunning;
    }

    public String getSleepmatModel() {
        return sleepmatModel;
    }

    public void setSleepmatModel(String sleepmatModel) {
        this.sleepmatModel = sleepmatModel;
    }

    public String getAccessAccount() {
        return accessAccount;
    }

    public void setAccessAccount(String accessAccount) {
        this.accessAccount = accessAccount;
    }

    public String getAccessPassword() {
        return accessPassword;
    }

    public void setAccessPassword(String accessPassword) {
        this.accessPassword = accessPassword;
    }

    public String getMainAccountId() {
        return mainAccountId;
    }

    public void setMainAccountId(String mainAccountId) {
        this.mainAccountId = mainAccountId;
    }

    public String getMainAccount() {
        return mainAccount;
    }

    public void setMainAccount(String mainAccount) {
        this.mainAccount = mainAccount;
    }

    public String getMainPassword() {
        return mainPassword;
    }

    public void setMainPassword(String mainPassword) {
        this.mainPassword = mainPassword;
    }

    public Map<String, CloudDayLog> getMapCloudDayLog() {
        return mapCloudDayLog;
    }

    public CloudDayLog getCloudDayLog() { return cloudDayLog; }

    public void setCloudDayLog(CloudDayLog cloudDayLog) {
        this.cloudDayLog = cloudDayLog;
    }

    public String getMacAddress() { return macAddress; }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getAccessAccountName() { return accessAccountName; }

    public void setAccessAccountName(String accessAccountName) {
        this.accessAccountName = accessAccountName;
    }

    public String getMainAccountName() { return mainAccountName; }

    public void setMainAccountName(String mainAccountName) {
        this.mainAccountName = mainAccountName;
    }

    public String getMainAccountEmail() { return mainAccountEmail; }

    public void setMainAccountEmail(String mainAccountEmail) {
        this.mainAccountEmail = mainAccountEmail;
    }

    public String getAccessAccountEmail() { return accessAccountEmail; }

    public void setAccessAccountEmail(String accessAccountEmail) {
        this.accessAccountEmail = accessAccountEmail;
    }

    /**
     * Each connection callback becomes a local broadcast whose action is one of the CONNECT_
     * constants, for any screen registered for it.
     */
    @Override
    public void matConnected() {
        Intent intent = new Intent();
        intent.setAction(CONNECT_CONNECTED);
        sendBroadcast(intent);
    }

    @Override
    public void matConnectedBreMode(MatConnectionBreMode breStatus) {

    }

    /**
     * Stops the mat, cancels any pending packet re-request and, in the package
     * com.solnolix.osts200, uploads the all-f status for the main account. If the setup wizard is
     * complete, it raises the link-lost alarm only when none has been counted and the main alarm
     * is DISCONNECT, then broadcasts CONNECT_DISCONNECTED. Otherwise it reopens wizard page 4 with
     * ShowDisconnect.
     */
    @Override
    public void matDisconnected() {
        Log.e(TAG, "mat connection state: "+sleepMat.getConnectionState());
        sleepMat.stopSleepMat();
        handler.removeCallbacks(rerequestRunnable);
        if(getPackageName().equals("com.solnolix.osts200")) {
            cloud.updateStatusBytes(instance.getMainAccount(), instance.getMainPassword(), "ffffffffff");
        }

        Log.e(TAG, "AlarmActivity.disconnectedAlarmCount: "+AlarmActivity.disconnectedAlarmCount);
        if(getInstance().getWizardComplete() == 1) {
            Log.e(TAG, "v11");
            if (AlarmActivity.disconnectedAlarmCount == 0 && mainAlarmVar.equalsIgnoreCase("DISCONNECT")) {
                Log.e(TAG, "v12");
                AlarmActivity.linkLostAlarmTime = System.currentTimeMillis();
                AppWatchdogBroadcastReceiver.getInstance().cancelAlarm(this);
                startAlarmActivity("linkLostAlarm");
            }
            Intent intent = new Intent();
            intent.setAction(CONNECT_DISCONNECTED);
            sendBroadcast(intent);
        } else {
            Log.e(TAG, "v13");
            Intent intent = new Intent(this, WizardPage4Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ShowDisconnect", true);
            startActivity(intent);
        }
    }

    /**
     * Cancels the pending packet re-request so rerequestRunnable does not fire after the failure.
     */
    @Override
    public void matConnectionFailed(String reason) {
        handler.removeCallbacks(rerequestRunnable);
        Intent intent = new Intent();
        intent.setAction(CONNECT_FAILED);
        sendBroadcast(intent);
    }

    @Override
    public void noDeviceFound() {
        Intent intent = new Intent();
        intent.setAction(CONNECT_NO_DEVICE_FOUND);
        sendBroadcast(intent);
    }

    /**
     * BluetoothDevice is Parcelable, so it can travel as an intent extra.
     */
    @Override
    public void deviceFound(BluetoothDevice device) {
        Intent intent = new Intent();
        intent.setAction(CONNECT_DEVICE_FOUND);
        intent.putExtra("device", device);
        sendBroadcast(intent);
    }

    @Override
    public void discoveryStopped() {
        Intent intent = new Intent();
        intent.setAction(CONNECT_DISCOVERY_STOPPED);
        sendBroadcast(intent);
    }

    @Override
    public void onBluetoothInquiryResultReceived(BreBluetoothInfo btInfo) {

    }

    @Override
    public void onBluetoothInquiryFinishReceived(int result, int status) {

    }

    @Override
    public void onBluetoothDeviceConnectConfirmReceived(int result, int errorCode) {

    }

    @Override
    public void onBluetoothDisconnectIndicationReceived(int result, int errorCode) {

    }

    @Override
    public void onWLANInquiryResultReceived(BreWifiInfo wlanInfo) {

    }

    @Override
    public void onWLANInquiryFinishReceived(int result) {

    }

    @Override
    public void onBRECurrentSetupReceived(BreSetupConfiguration breSetup) {

    }

    @Override
    public void onSoundLevelReceived(int level) {

    }

    @Override
    public void onConfigurationCurrentResultReceived(String bssid, String ssid, int errorCode, int state) {

    }

    @Override
    public void onFirmwareUpgradeResponseReceived(int result, int status) {

    }

    @Override
    public void onChangePasswordResponseReceived(int result, int errorCode) {

    }

    @Override
    public void onTiValueReceived(String tiVersion) {

    }

    @Override
    public void onWLANConnectResponseReceived(int result) {

    }

    @Override
    public void onConfigurationResponseReceived(int result, int status) {

    }

    @Override
    public void onAuthorizeResponseReceived(int result) {

    }

    @Override
    public void onSetupExitResponseReceived(int result) {

    }

    @Override
    public void dataReceived(String rawPacket) {

    }

    @Override
    public void writeData(String data) {

    }

    /**
     * MAC address, model and firmware version arrive in separate callbacks in any order. Each
     * callback stores its own value, and any call that finds all three non-empty uploads them
     * together as the main account's properties, so later arrivals upload again.
     */
    @Override
    public void onMacAddressReceived(String macAddress) {
        if(macAddress != null){
            getInstance().setMacAddress(macAddress);
        }

        if( !getInstance().getMacAddress().isEmpty()
                && !getInstance().getSleepmatModel().isEmpty()
                && !getInstance().getSleepmatVersion().isEmpty()) {

            String[] keys = new String[] {"macAddress", "matModel", "matVersion"};
            String[] values = new String[] {getInstance().getMacAddress(), getInstance().getSleepmatModel(), getInstance().getSleepmatVersion()};
            CloudUtil.getInstance(this).mainUserPropertyUpdate(instance.getMainAccount(), instance.getMainPassword(), keys, values);
        }
    }

    /**
     * Throttles status uploads by comparing only characters 2 to 5 of the raw string. A changed
     * value uploads at once, while an unchanged one is skipped until 30 repeats have been counted.
     * Example: after an upload the count is 0; the next 30 identical reports raise it to 30, and
     * the 31st uploads and resets it to 0.
     */
    @Override
    public void onBabyStatusRawReceived(String statusByteStr) {
        String currentStatusByte = statusByteStr.substring(2,6);
        // The comparison runs before the update below, so it always compares against the previous
        // report.
        if(cloud.getLastStatusByte().equals(currentStatusByte) && cloud.getStatusCount() < 30) {
            cloud.setStatusCount(cloud.getStatusCount() + 1);
        } else {
            cloud.updateStatusBytes(instance.getMainAccount(), instance.getMainPassword(), statusByteStr);
            cloud.setStatusCount(0);
        }
        cloud.setLastStatusByte(currentStatusByte);
    }

    /**
     * Does nothing; in this class the two-argument overload below, fed by statusReceiver, handles
     * status.
     */
    @Override
    public void onBabyStatusReceived(MatStatus matStatus) {

    }

    /**
     * Currently open alarm screen, if any; this class finishes it and sets it to null when the
     * alarm no longer applies.
     */
    public static Activity alarmActivity;
    /**
     * True once an absence alarm has been raised for the current absence. It is reset when the mat
     * reports the baby present, so each absence alarms once.
     */
    boolean absence_alarm_sounded = false;

    /**
     * Closes the open alarm screen once its cause is gone; an empty main alarm closes it outright.
     * With no alarm active (alarmStatus 0) it only re-arms flags: toggleFlag drops to 0, and the
     * weight and sensor clear flags return to true once the status leaves those states. With an
     * alarm active, the first flagged type in the order below decides: if the status no longer
     * matches, the screen is finished with autoClear set. Example: an absence alarm is flagged and
     * the status becomes "awake", so the screen closes.
     */
    private void clearAlarmOnStatusChange(String currentStatus, String mainAlarmVar) {
        if (mainAlarmVar.equalsIgnoreCase("")) {
            if (alarmActivity != null) {
                AlarmActivity.autoClear = true;
                alarmActivity.finish();
                alarmActivity = null;
            }
        } else {
            if (AlarmActivity.alarmStatus == 0) {
                if (AlarmActivity.toggleFlag == 1) {
                    if (!currentStatus.equals("default") && !currentStatus.equals("toggle")) {
                        AlarmActivity.toggleFlag = 0;
                    }
                }
                if (AlarmActivity.weightExceedAlarmClear == false) {
                    if (!currentStatus.equals("weightExceedAlarm")) {
                        AlarmActivity.weightExceedAlarmClear = true;
                    }
                }
                if (AlarmActivity.sensorBrokenAlarmClear == false) {
                    if (!currentStatus.equals("sensorBrokenAlarm")) {
                        AlarmActivity.sensorBrokenAlarmClear = true;
                    }
                }
            } else {
                if (AlarmActivity.absenceAlarm == 1) {
                    if (!currentStatus.equals("absence")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.wakeupAlarm == 1) {
                    if (!currentStatus.equals("awake")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.slowBreathAlarm == 1 || AlarmActivity.apneaAlarm == 1) {
                    // Slow breathing and apnea share one check, so either status keeps either
                    // alarm open.
                    if (!currentStatus.equals("slowbreath") && !currentStatus.equals("apnea")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.toggleAlarm == 1) {
                    if (!currentStatus.equals("toggle")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.rapidBreathAlarm == 1) {
                    if (!currentStatus.equals("rapidbreath")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.sensorBrokenAlarm == 1) {
                    if (!currentStatus.equals("sensorBrokenAlarm")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.weightExceedAlarm == 1) {
                    if (!currentStatus.equals("weightExceedAlarm")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else if (AlarmActivity.matErrorAlarm == 1) {
                    if (!currentStatus.equals("matErrorAlarm")) {
                        if (alarmActivity != null) {
                            AlarmActivity.autoClear = true;
                            alarmActivity.finish();
                            alarmActivity = null;
                        }
                    }
                } else {
                    // No known alarm type is flagged, so the open alarm is cleared
                    if (alarmActivity != null) {
                        AlarmActivity.autoClear = true;
                        alarmActivity.finish();
                        alarmActivity = null;
                    }
                }
            }
        }
    }

    /**
     * Opens AlarmActivity for the given type, but only while the app is in the foreground; in the
     * background it just logs. Each case first sets AlarmActivity's static flags for that type,
     * and clearAlarmOnStatusChange and onBabyStatusReceived read those flags back. An unknown type
     * leaves intent null and is only logged.
     */
    private void startAlarmActivity(String alarmType) {
        if (Util.isForegroundMode()) {

            Log.e(TAG, "startAlarmActivity: "+alarmType);
            Intent intent = null;

            switch (alarmType) {
                // Link-lost and low-battery record a timestamp but do not set alarmStatus, so the
                // absence and battery checks that require alarmStatus 0 still pass while these
                // screens are open.
                case "linkLostAlarm" :
                    AlarmActivity.linkLostAlarmTime = System.currentTimeMillis();
                    intent = new Intent(getApplicationContext(), AlarmActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("alarm_type", "linkLostAlarm");
                    break;
                case "sensorBrokenAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.sensorBrokenAlarm = 1;
                    AlarmActivity.sensorBrokenAlarmClear = false;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "sensorBrokenAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "weightExceedAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.weightExceedAlarm = 1;
                    AlarmActivity.weightExceedAlarmClear = false;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "weightExceedAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "absenceAlarm" :
                    Log.e("B48", "002");
                    absence_alarm_sounded = true;
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.absenceAlarm = 1;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "absenceAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "wakeUpAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.wakeupAlarm = 1;
                    // onBabyStatusReceived checks this time to repeat the wake-up alarm after
                    // 300000 ms (five minutes).
                    AlarmActivity.wakeupAlarmTime = System.currentTimeMillis();
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "wakeUpAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "rapidBreathAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.rapidBreathAlarm = 1;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "rapidBreathAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "toggleAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.toggleAlarm = 1;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "toggleAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "slowBreathAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.slowBreathAlarm = 1;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "slowBreathAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "apneaAlarm" :
                    AlarmActivity.alarmStatus = 1;
                    AlarmActivity.apneaAlarm = 1;
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "apneaAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case "lowBatteryAlarm" :
                    AlarmActivity.lowBatteryAlarmTime = System.currentTimeMillis();
                    intent = new Intent(this, AlarmActivity.class);
                    intent.putExtra("alarm_type", "lowBatteryAlarm");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            } else Log.e(TAG, "intent is null");
        } else Log.e(TAG, "inBackground");
    }

    /**
     * Broadcasts the status to screens, closes alarms whose cause is gone, then raises new ones.
     * Each alarm needs both a MatStatus flag and the matching main_alarm word (FIBRE, OVERWEIGHT,
     * ABSENCE, CRY, FAST, SLOW, BATTERY), and the baby alarms also need the app-off alert setting
     * to be 1. Most alarms are also guarded by a check of lastState against that alarm's state
     * name.
     */
    public void onBabyStatusReceived(MatStatus matStatus, String mainAlarmVar) {
        int appAlert = getInstance().getAppOffAlert();
        Intent intent = new Intent();
        intent.setAction(MAT_BABY_STATUS);
        intent.putExtra("babystatus", matStatus);
        // Sent before the early return below, so screens receive each status even while loading.
        sendBroadcast(intent);

        Log.e(TAG, "AppApplication.lastState: "+lastState+", BPM: "+matStatus.babyBreathRate+", abnormalRapidBreath: "+matStatus.babyAbnormalRapidBreath
        + ", abnormalSlowBreath: "+matStatus.babyAbnormalSlowBreath+", apnea: "+matStatus.babyApnea+", apneaAlarmCleared: "+matStatus.babyApneaAlarmCleared);
        String currentStatus = Util.getBabyStatus(matStatus);

        clearAlarmOnStatusChange(currentStatus, mainAlarmVar);

        // absence20seconds is cleared as soon as the baby is present again.
        if (matStatus.babyAbsence == false && absence20seconds) {
            absence20seconds = false;
        }

        // While the download loading view is showing, no alarm is raised and lastState is not
        // updated.
        if (MainActivity.loadingView != null && MainActivity.loadingView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Sensor and weight alarms need mat error codes 1 and 8, together with main alarm FIBRE or
        // OVERWEIGHT, and ignore the app-off alert setting.
        if (matStatus.matError && matStatus.matErrorCode == 1 && AppApplication.lastState != "sensorBrokenAlarm") {
            if (mainAlarmVar.equalsIgnoreCase("FIBRE")) {
                startAlarmActivity("sensorBrokenAlarm");
            }
        }

        if (matStatus.matError && matStatus.matErrorCode == 8 && AppApplication.lastState != "weightExceedAlarm") {
            if (mainAlarmVar.equalsIgnoreCase("OVERWEIGHT")) {
                startAlarmActivity("weightExceedAlarm");
            }
        }

        if (!matStatus.babyAbsence) {
            absence_alarm_sounded = false;
        }

        Log.e("B48", "matStatus.babyAbsence : " + matStatus.babyAbsence + "- matStatus.noBaby : " + matStatus.noBaby + "  " +
                "-mainAlarm: "+mainAlarmVar+" - " + (mainAlarmVar.equalsIgnoreCase("ABSENCE")) + " " + !absence_alarm_sounded + " " + appAlert);
        // Raised only when no other alarm is active and no absence alarm has yet fired for this
        // absence.
        if ((matStatus.babyAbsence == true) && (appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("ABSENCE")) && (!absence_alarm_sounded)) {
            Log.e("B48", "001");
            if(AlarmActivity.alarmStatus == 0) {
                startAlarmActivity("absenceAlarm");
            }
        }

        // A new awake state alarms at once. A continuing one repeats only if no wake-up alarm has
        // fired yet or 300000 ms have passed: with the last alarm at 0 ms, a status still awake at
        // 240000 ms gives no alarm, but at 300000 ms it fires again.
        if((matStatus.babyWakeUp == true) && (AppApplication.lastState != "awake")) {
            if ((appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("CRY"))) {
                startAlarmActivity("wakeUpAlarm");
            }
        } else if((matStatus.babyWakeUp == true) && (AppApplication.lastState == "awake")) {
            if(AlarmActivity.wakeupAlarmTime == 0 || (System.currentTimeMillis() - AlarmActivity.wakeupAlarmTime) >= 300000) {
                if ((appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("CRY"))) {
                    startAlarmActivity("wakeUpAlarm");
                }
            }
        }

        if((matStatus.babyAbnormalRapidBreath == true) && (AppApplication.lastState != "rapidbreath")) {
            if ((appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("FAST"))) {
                startAlarmActivity("rapidBreathAlarm");
            }
        }

        // Toggle, slow-breath and apnea alarms all require the main alarm SLOW.
        if((matStatus.babyToggle == true) && (AppApplication.lastState != "toggle")) {
            if ((appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("SLOW"))) {
                startAlarmActivity("toggleAlarm");
            }
        }

        if((matStatus.babyAbnormalSlowBreath == true) && (AppApplication.lastState != "slowbreath")) {
            if ((appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("SLOW"))) {
                startAlarmActivity("slowBreathAlarm");
            }
        }

        if((matStatus.babyApnea == true) && (AppApplication.lastState != "apnea" && AppApplication.lastState != "apneaAlarmCleared")) {
            if ((appAlert == 1) && (mainAlarmVar.equalsIgnoreCase("SLOW"))) {
                startAlarmActivity("apneaAlarm");
            }
        }

        // Low battery alarms only when no other alarm is active, and repeats at most every 300000
        // ms, timed from lowBatteryAlarmTime.
        if((matStatus.matBatteryLow == true) && (AlarmActivity.alarmStatus == 0)) {
            if (mainAlarmVar.equalsIgnoreCase("BATTERY")) {
                if (AlarmActivity.lowBatteryAlarmTime == 0 || (System.currentTimeMillis() - AlarmActivity.lowBatteryAlarmTime) >= 300000) {
                    startAlarmActivity("lowBatteryAlarm");
                }
            }
        }

        // lastState and lastStatus advance only while the app is in the foreground.
        if (Util.isForegroundMode()) {
            Log.e(TAG, "set lastState");
            AppApplication.lastState = currentStatus;
            AppApplication.lastStatus = matStatus;
        }
    }

    @Override
    public void onMatRequestTimeReceived() {

    }

    @Override
    public void onBreathScopeReceived(int breathScope) {
        Intent intent = new Intent();
        intent.setAction(MAT_BREATHSCOPE);
        intent.putExtra("breathscope", breathScope);
        sendBroadcast(intent);
    }

    /**
     * Converts one day's sleep records into database rows and a compact "minute#state" string,
     * replaces that day's rows in the database and broadcasts SLEEPLOG_UPDATE. During a download
     * it merges the string into mapCloudDayLog and requests the next earlier day. Afterwards it
     * counts live logs and uploads the shared cloudDayLog once five have arrived and all its parts
     * are filled.
     */
    @Override
    public void onSleepLogReceived(SleepLog sleepLog) {
        StringBuilder sp1 = new StringBuilder();
        List<SleepLogRecord> list = sleepLog.sleepLogRecords;
        SleepLogDO[] arrSleepLogDo =  new SleepLogDO[list.size()];

        Log.d(TAG, "onSleepLogReceived - list size : " + list.size());

        for (int i = 0; i < list.size(); i++) {

            SleepLogDO sleeplogDO = new SleepLogDO();
            sleeplogDO.setSlYear(sleepLog.year);
            sleeplogDO.setSlMonth(sleepLog.month);
            sleeplogDO.setSlDay(sleepLog.day);

            SleepLogRecord log = list.get(i);

            // Stored state codes: none 0, absence 1, moving 2, sleeping 3, manual sleeping 4,
            // crying 6; any other state leaves setSlState uncalled.
            if (log.state == SleepLogState.BABY_NONE_STATE) {
                sleeplogDO.setSlState(0);
            } else if (log.state == SleepLogState.BABY_ABSENCE) {
                sleeplogDO.setSlState(1);
            } else if (log.state == SleepLogState.BABY_MOVING) {
                sleeplogDO.setSlState(2);
            } else if (log.state == SleepLogState.BABY_SLEEPING) {
                sleeplogDO.setSlState(3);
            } else if (log.state == SleepLogState.BABY_SLEEPING_MANUAL) {
                sleeplogDO.setSlState(4);
            } else if (log.state == SleepLogState.BABY_CRYING) {
                sleeplogDO.setSlState(6);
            }

            // Start times are minutes since midnight, so 8:00 gives 480.
            int startMin = log.hour * 60 + log.minute;
            sleeplogDO.setSlMinuteOfDay(startMin);

            // Each record lasts until the next one starts, and the last lasts until minute 1440.
            // Example: records at 480 (sleeping) and 570 (moving) get durations 90 and 870 and the
            // string "480#3,570#2". A last record starting at 1440 gets 0.
            int duration;
            if(i < list.size()-1) {
                SleepLogRecord nextLog = list.get(i + 1);
                int endMin = nextLog.hour * 60 + nextLog.minute;
                duration = endMin - startMin;
            } else {
                if(startMin == 1440) {
                    duration = 0;
                } else { duration = 1440 - startMin; }
            }
            sleeplogDO.setSlDuration(duration);

            Log.d(TAG, "onSleepLogReceived - sleeplogDO : " + sleeplogDO.toString());

            arrSleepLogDo[i] = sleeplogDO;
            sp1.append(startMin).append("#").append(sleeplogDO.getSlState()).append(",");
        }
        // Drops the trailing comma.
        StringBuilder cloudSleepLogStr = new StringBuilder(sp1.substring(0,sp1.toString().length()-1));

        Log.e(TAG, "year:" + sleepLog.year + ", month:" + sleepLog.month + ", day:" + sleepLog.day);
        // The day's rows are deleted before the new ones are added, so a day sent again replaces
        // its rows rather than duplicating them; checkList1 and checkList2 only feed the log.
        db.deleteSleepLog(sleepLog.year, sleepLog.month, sleepLog.day);
        List<SleepLogDO> checkList1 = db.getSleepLogByDate(sleepLog.year, sleepLog.month, sleepLog.day);
        Log.e(TAG, "log count 1: " + checkList1.size());
        for(SleepLogDO sldo : checkList1) {
            Log.e(TAG, "log 1: " + sldo.toString());
        }

        for(SleepLogDO sldo : arrSleepLogDo){
            db.addSleepLog(sldo);
        }

        List<SleepLogDO> checkList2 = db.getSleepLogByDate(sleepLog.year, sleepLog.month, sleepLog.day);
        Log.e(TAG, "log count 2: "+checkList2.size());
        for(SleepLogDO sldo : checkList2) {
            Log.e(TAG, "log 2: " + sldo.toString());
        }

        Intent intent = new Intent();
        intent.setAction(SLEEPLOG_UPDATE);
        sendBroadcast(intent);

        AppApplication instance = AppApplication.getInstance();
        // Download countdown, for example from requestDays 5: the first log stores its day, drops
        // the count to 4 and requests day 4. The log that drops it to 0 requests day 0, uploads
        // the collected map, starts a fresh map and posts LOADING_COMPLETE. The day-0 log then
        // drops it to -1, goes into the fresh map and requests nothing more.
        if(requestDays >= 0) {
            Log.e(TAG, "still LOADING DATA FOR 5 DAAAAYYYSSS!!");
            String key = sleepLog.year + "" + sleepLog.month + "" + sleepLog.day + "";
            CloudDayLog cDayLog = instance.getMapCloudDayLog().get(key);
            Log.e(TAG, "onSleepLogReceived - 1 cloudSleepLogStr: " + cloudSleepLogStr.toString());
            if (cDayLog != null) {
                Log.e(TAG, "onSleepLogReceived - 1 cloudDayLog is NOT null");
                cDayLog.setSleepLog(cloudSleepLogStr.toString());
            } else {
                Log.e(TAG, "onSleepLogReceived - 1 cloudDayLog == null");
                cDayLog = new CloudDayLog();
                cDayLog.setYear(String.valueOf(sleepLog.year));
                cDayLog.setMonth(String.valueOf(sleepLog.month));
                cDayLog.setDay(String.valueOf(sleepLog.day));
                cDayLog.setSleepLog(cloudSleepLogStr.toString());
            }
            instance.mapCloudDayLog.put(key, cDayLog);

            requestDays--;
            totalDayLoaded++;
            packetCount = 0;
            if (requestDays >= 0) {
                sleepMat.requestSleepLog(requestDays);
            }
            MainActivity.loadingView.updateDownloadProgress();
            if (requestDays == 0) {
                try {
                    Log.e(TAG, "SEND 5 DAAAYYSSS!!!");
                    cloud.addLogByDay(instance.mapCloudDayLog);
                    instance.mapCloudDayLog = new HashMap<>();
                    // Blocks the calling thread for one second before posting LOADING_COMPLETE to
                    // the handler.
                    Thread.sleep(1000);

                    Message msg = new Message();
                    msg.what = LOADING_COMPLETE;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Live path: from the fifth counted log on, each log tries an upload until one finds
            // the sleep, temperature and both sound parts set, and only then does the counter
            // return to 0. The BPM part is not checked.
            logCounter++;
            Log.e(TAG, "onSleepLogReceived - counter:" + logCounter);
            if (logCounter >= 5) {
                Log.e(TAG, "UPLOAD PER DAY");
                CloudDayLog cloudDayLog = instance.getCloudDayLog();
                cloudDayLog.setYear(String.valueOf(sleepLog.year));
                cloudDayLog.setMonth(String.valueOf(sleepLog.month));
                cloudDayLog.setDay(String.valueOf(sleepLog.day));
                cloudDayLog.setSleepLog(cloudSleepLogStr.toString());

                if (cloudDayLog.getSleepLog() != null
                        && cloudDayLog.getTemperatureLog() != null
                        && cloudDayLog.getSoundPeakLog() != null
                        && cloudDayLog.getSoundAverageLog() != null) {
                    Log.e(TAG, "onSleepLogReceived - all log complete SUBMIT DAY LOG TO CLOUD! count:" + logCounter);
                    CloudUtil.getInstance(this).addLogByDay(cloudDayLog);
                    logCounter = 0;
                }
            }
        }
    }

    @Override
    public void onApneaLogReceived(int year, int month, int[] apneaLogs) {

    }

    /**
     * Builds a "minute#bpm" string, which is empty when there are no records. During the download
     * it merges the string into that day's map entry; otherwise it sets it on the shared
     * cloudDayLog that onSleepLogReceived uploads. BPM data is not written to the database here.
     */
    @Override
    public void onBPMLogReceived(BPMLog bpmLog) {
        List<BPMLogRecord> list = bpmLog.bpm;

        StringBuilder sp = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {

            BPMLogRecord log = list.get(i);

            int startMin = log.hour * 60 + log.minute;

            sp.append(startMin).append("#").append(log.bpm).append(",");
        }
        StringBuilder cloudDayLogStr = new StringBuilder(sp.length() == 0 ? "" : sp.substring(0,sp.toString().length()-1));

        AppApplication instance = AppApplication.getInstance();
        if(requestDays >= 0) {
            String key = bpmLog.year + "" + bpmLog.month + "" + bpmLog.day + "";
            CloudDayLog cDayLog = instance.getMapCloudDayLog().get(key);
            if(cDayLog != null) {
                cDayLog.setBpmLog(cloudDayLogStr.toString());
            } else {
                cDayLog = new CloudDayLog();
                cDayLog.setYear(String.valueOf(bpmLog.year));
                cDayLog.setMonth(String.valueOf(bpmLog.month));
                cDayLog.setDay(String.valueOf(bpmLog.day));
                cDayLog.setBpmLog(cloudDayLogStr.toString());
                // A newly created entry also becomes the shared cloudDayLog.
                instance.setCloudDayLog(cDayLog);
            }
            instance.mapCloudDayLog.put(key, cDayLog);
        } else {

            CloudDayLog cloudDayLog = instance.getCloudDayLog();
            cloudDayLog.setYear(String.valueOf(bpmLog.year));
            cloudDayLog.setMonth(String.valueOf(bpmLog.month));
            cloudDayLog.setDay(String.valueOf(bpmLog.day));
            cloudDayLog.setBpmLog(cloudDayLogStr.toString());
        }
    }

    /**
     * Replaces the day's peak and average sound logs in the database with "minute#level" strings.
     * Both strings are then merged into the download map or the shared cloudDayLog, as in the
     * other log callbacks.
     */
    @Override
    public void onSoundLogReceived(SoundLog soundLog) {
        db.deleteSoundLogPeak(soundLog.year, soundLog.month, soundLog.day);
        db.deleteSoundLogAverage(soundLog.year, soundLog.month, soundLog.day);

        StringBuilder sp1 = new StringBuilder();
        StringBuilder sp2 = new StringBuilder();

        for (SoundLogRecord log : soundLog.soundAverage) {
            int timestamp = log.hour * 60 + log.minute;
            sp1.append(timestamp).append("#").append(log.sound).append(",");
        }
        for (SoundLogRecord log : soundLog.soundPeak) {
            int timestamp = log.hour * 60 + log.minute;
            sp2.append(timestamp).append("#").append(log.sound).append(",");
        }
        StringBuilder cloudSoundAverageLog = new StringBuilder(sp1.substring(0,sp1.toString().length()-1));
        StringBuilder cloudSoundPeakLog = new StringBuilder(sp2.substring(0,sp2.toString().length()-1));
        db.addSoundLog(soundLog, cloudSoundAverageLog.toString(), cloudSoundPeakLog.toString());

        AppApplication instance = AppApplication.getInstance();
        if(requestDays >= 0) {
            String key = soundLog.year + "" + soundLog.month + "" + soundLog.day + "";
            CloudDayLog cDayLog = instance.getMapCloudDayLog().get(key);
            if (cDayLog != null) {
                Log.e(TAG, "onSoundLogReceived - 1 cloudDayLog is NOT null");
                cDayLog.setSoundAverageLog(cloudSoundAverageLog.toString());
                cDayLog.setSoundPeakLog(cloudSoundPeakLog.toString());
            } else {
                Log.e(TAG, "onSoundLogReceived - 1 cloudDayLog == null");
                cDayLog = new CloudDayLog();
                cDayLog.setYear(String.valueOf(soundLog.year));
                cDayLog.setMonth(String.valueOf(soundLog.month));
                cDayLog.setDay(String.valueOf(soundLog.day));
                cDayLog.setSoundAverageLog(cloudSoundAverageLog.toString());
                cDayLog.setSoundPeakLog(cloudSoundPeakLog.toString());
            }
            instance.mapCloudDayLog.put(key, cDayLog);
        } else {
            Log.e(TAG, "onSoundLogReceived - counter:" + logCounter);
            CloudDayLog cloudDayLog = instance.getCloudDayLog();
            cloudDayLog.setYear(String.valueOf(soundLog.year));
            cloudDayLog.setMonth(String.valueOf(soundLog.month));
            cloudDayLog.setDay(String.valueOf(soundLog.day));
            cloudDayLog.setSoundAverageLog(cloudSoundAverageLog.toString());
            cloudDayLog.setSoundPeakLog(cloudSoundPeakLog.toString());
        }
    }

    /**
     * Stores the day's "minute#temperature" string in the database in place of the old day, then
     * merges a copy into the download map or the shared cloudDayLog.
     */
    @Override
    public void onTemperatureLogReceived(TemperatureLog temperatureLog) {
        List<TemperatureLogRecord> list = temperatureLog.temperatureLog;

        StringBuilder sp = new StringBuilder();
        for(int i=0; i<list.size();i++){
            TemperatureLogRecord log = list.get(i);
            int timeStamp = log.hour * 60 + log.minute;
            sp.append(timeStamp).append("#").append(log.temperature).append(",");
        }

        db.deleteTemperatureLog(temperatureLog.year, temperatureLog.month, temperatureLog.day);
        // The database copy keeps the trailing comma; the cloud copy on the next line has it
        // removed.
        db.addTemperatureLog(temperatureLog, sp.toString());
        StringBuilder cloudDayLogStr = new StringBuilder(sp.substring(0,sp.toString().length()-1));

        AppApplication instance = AppApplication.getInstance();
        if(requestDays >= 0) {
            String key = temperatureLog.year+""+temperatureLog.month+""+temperatureLog.day+"";
            CloudDayLog cDayLog = instance.getMapCloudDayLog().get(key);
            if(cDayLog != null) {
                Log.e(TAG, "onTemperatureLogReceived - 1 cloudDayLog is NOT null");
                cDayLog.setTemperatureLog(cloudDayLogStr.toString());
            } else {
                Log.e(TAG, "onTemperatureLogReceived - 1 cloudDayLog == null");
                cDayLog = new CloudDayLog();
                cDayLog.setYear(String.valueOf(temperatureLog.year));
                cDayLog.setMonth(String.valueOf(temperatureLog.month));
                cDayLog.setDay(String.valueOf(temperatureLog.day));
                cDayLog.setTemperatureLog(cloudDayLogStr.toString());
                // A newly created entry also becomes the shared cloudDayLog.
                instance.setCloudDayLog(cDayLog);
            }
            instance.mapCloudDayLog.put(key, cDayLog);
        } else {
            CloudDayLog cloudDayLog = instance.getCloudDayLog();
            Log.e(TAG, "onTemperatureLogReceived - counter:" + logCounter);
            cloudDayLog.setYear(String.valueOf(temperatureLog.year));
            cloudDayLog.setMonth(String.valueOf(temperatureLog.month));
            cloudDayLog.setDay(String.valueOf(temperatureLog.day));
            cloudDayLog.setTemperatureLog(cloudDayLogStr.toString());
        }
    }

    /**
     * Only the package com.solnolix.osts200 uploads the temperature; every package broadcasts it
     * as MAT_TEMPERATURE.
     */
    @Override
    public void onTemperatureReceived(float temperature) {
        if(getPackageName().equals("com.solnolix.osts200")) {
            cloud.updateTemperature(instance.getMainAccount(), instance.getMainPassword(), temperature);
        }
        Intent intent = new Intent();
        intent.setAction(MAT_TEMPERATURE);
        intent.putExtra("temperature", temperature);
        sendBroadcast(intent);
    }

    @Override
    public void onMatConfigurationReceived(MatConfiguration matConfig) {
        // Sensitivity and volume reported by the mat are written to the database; this method does
        // not touch the in-memory fields.
        db.setSensitivityLevel(matConfig.sensitivityLevel);
        db.setVolumeLevel(matConfig.matVolume);
    }

    @Override
    public void onMatMcuVersionReceived(String mcuVersion) {
        if(mcuVersion != null) {
            getInstance().setSleepmatVersion(mcuVersion);
        }

        if (!getInstance().getMacAddress().isEmpty()
                && !getInstance().getSleepmatModel().isEmpty()
                && !getInstance().getSleepmatVersion().isEmpty()) {

            String[] keys = new String[]{"macAddress", "matModel", "matVersion"};
            String[] values = new String[] {getInstance().getMacAddress(), getInstance().getSleepmatModel(), getInstance().getSleepmatVersion()};
            CloudUtil.getInstance(this).mainUserPropertyUpdate(instance.getMainAccount(), instance.getMainPassword(), keys, values);
        }
    }

    /**
     * Called to update the configurations
     * @param slowBreathAlarmValue
     * @param tempUnitOnMat
     */
    @Override
    public void onSleepMatBellTempConfigReceived(int slowBreathAlarmValue, int tempUnitOnMat) {
        Log.d("TEMPERATURE", "onSleepMatBellTempConfigReceived - matSlowBreathAlarm: " + slowBreathAlarmValue + ", tempUnitOnMat: " + tempUnitOnMat);
        // The mat's values go to the database; setTemperatureFormat also receives this context.
        db.setMatSlowBreathAlarm(slowBreathAlarmValue);
        db.setTemperatureFormat(tempUnitOnMat, this);
    }

    @Override
    public void onBRESetupResponseReceived(int result) {

    }

    @Override
    public void onBreFirmwareVersionReceived(String mcuVer, String btVer, int mfiVer) {

    }

    /**
     * Accepts any model name that contains STS200, ignoring case, and then uploads the three mat
     * properties once all are known. Any other model stops the mat.
     */
    @Override
    public void onSleepMatModelNameReceived(String modelName) {
        if(modelName.toUpperCase().contains("STS200".toUpperCase())){
            if(modelName != null){
                getInstance().setSleepmatModel(modelName);
            }

            if( !getInstance().getMacAddress().isEmpty()
                    && !getInstance().getSleepmatModel().isEmpty()
                    && !getInstance().getSleepmatVersion().isEmpty()) {

                String[] keys = new String[] {"macAddress", "matModel", "matVersion"};
                String[] values = new String[] {getInstance().getMacAddress(), getInstance().getSleepmatModel(), getInstance().getSleepmatVersion()};
                CloudUtil.getInstance(this).mainUserPropertyUpdate(instance.getMainAccount(), instance.getMainPassword(), keys, values);
            }
        }else {
            Log.e("ModelAndVersion", "Mat modeeel is wroooonggg, stop sleepmat!!!");
            sleepMat.stopSleepMat();
        }
    }

    @Override
    public void onMatTypeVersionReceived(int matType, int version) {

    }

    @Override
    public void onSleepMatTimeReceived(int year, int month, int day, int hour, int min, int sec) {

    }

    @Override
    public void onBluetoothVersionReceived(int blueVer) {

    }

    /**
     * Arms a 2000 ms timer for the packet just requested. onSleepLogPacketReceived cancels it, so
     * a packet that does not arrive in time is asked for again once.
     */
    @Override
    public void onSleepLogPacketRequested() {
        handler.postDelayed(rerequestRunnable, 2000);
    }

    Runnable rerequestRunnable = new Runnable() {
        @Override
        public void run() {
            sleepMat.rerequestSleepLogPacket();
        }
    };

    @Override
    public void onSleepLogPacketReceived() {
        // Advances the loading view's progress and cancels the pending re-request for this packet.
        packetCount++;
        MainActivity.loadingView.updateDownloadProgress();
        handler.removeCallbacks(rerequestRunnable);
    }

    @Override
    public void onMatAckReceived(int status) {

    }

    @Override
    public void onMatPowerOffStatusReceived() {

    }

    @Override
    public void onMatStatusIndicationReceived(int linkStatus, int err) {

    }

    @Override
    public void onA2DPStatusReceived(boolean connected) {

    }

    /**
     * Built with the default constructor, so it runs on the looper of the thread that constructs
     * the object. It carries minuteUpdateRunnable, rerequestRunnable and the LOADING_COMPLETE
     * message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == LOADING_COMPLETE) {
                MainActivity.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    };
}
