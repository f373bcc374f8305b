/*
 * Shows a full-screen alert for one alarm, named by the "alarm_type" string extra, and keeps it
 * sounding and vibrating until the user taps OK. onCreate maps the type to a message and to a
 * serious or normal sound, pauses MusicFragment's player, then calls playAlarm. playAlarm starts
 * the vibrator and a looping MediaPlayer and schedules both to stop after one hour. The OK button
 * asks CloudUtil for status bytes and calls finish, which stops the sound, asks the mat to clear
 * the alarm for all but four types, stamps that type's dismissal time, zeroes the per-type
 * counters and opens a wizard page. The static fields are shared with the rest of the app and
 * outlive any one instance.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.osts200Access.settings.AlarmManagerBroadcastReceiver;
import com.solnolix.osts200Access.setupWizard.WizardPage3Activity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import java.io.IOException;

public class AlarmActivity extends Activity {
    public static final String TAG = "AlarmActivity";

    /**
     * Extra key read in onCreate; its value is matched with equalsIgnoreCase almost everywhere,
     * but with exact equals in finish's mat-clear check.
     */
    public static final String ALARM_TYPE = "alarm_type";
    /**
     * Only returned by getPreferenceAlarmRingtoneType; nothing else in this class reads it.
     */
    public static final int ALARM_TYPE_VIBRATE_AND_RINGTONE = 3;

    /**
     * While true, dismissing a slow-breath or rapid-breath alarm leaves its time field unchanged;
     * the OK handler sets it to false before finishing.
     */
    public static boolean autoClear = false;

    /**
     * Static so that a new alarm activity can stop the vibration and player started by an earlier
     * instance before starting its own.
     */
    static Vibrator vt;
    /***-- Alarms --**/
    static MediaPlayer alarmPlayer;
    Context context;
    String alarmType;
    /**
     * playAlarm plays only while both flags are false; openingAlarm is true just for the duration
     * of prvPlayAlarm.
     */
    private boolean stopingAlarm = false;
    private boolean openingAlarm = false;
    /**
     * Holds the one-hour auto-stop callback; finish removes all of its callbacks, so a dismissed
     * alarm's stop cannot fire later against the next alarm's vibrator or player.
     */
    private Handler handler;


    /**
     * Each *Time field receives System.currentTimeMillis() in finish when an alarm of that type is
     * dismissed, and finish resets every per-type counter to 0 whatever the type.
     */
    public static long absenceAlarmTime;
    public static int absenceAlarm = 0;

    public static long wakeupAlarmTime;
    public static int wakeupAlarm = 0;

    public static long slowBreathAlarmTime;
    public static int slowBreathAlarm = 0;

    public static long toggleAlarmTime;
    public static int toggleAlarm = 0;

    public static long apneaAlarmTime;
    public static int apneaAlarm = 0;

    public static long rapidBreathAlarmTime;
    public static int rapidBreathAlarm = 0;

    public static long matErrorAlarmTime;
    public static int matErrorAlarm = 0;

    public static long sensorBrokenAlarmTime;
    public static int sensorBrokenAlarm = 0;
    /**
     * Set to false when a sensor-broken alarm is dismissed; nothing in this class sets it back to
     * true (the same holds for weightExceedAlarmClear).
     */
    public static boolean sensorBrokenAlarmClear = true;

    public static long weightExceedAlarmTime;
    public static int weightExceedAlarm = 0;
    public static boolean weightExceedAlarmClear = true;

    public static long linkLostAlarmTime;
    public static int alarmStatus = 0;

    public static long lowBatteryAlarmTime;

    public static int toggleFlag;
    /**
     * Incremented on each dismissal of a "linkLostAlarm" or "appStops" alarm respectively; unlike
     * the per-type counters, finish never resets them.
     */
    public static int disconnectedAlarmCount = 0;
    public static int watchdogAlarmCount = 0;

	/*
     * to recognize the type of alarm based on different preferences.
	 */

    public enum AlarmType {
        ABNORMAL_ALARM, ABSENSE_ALARM, WAKEUP_ALARM, TOGGLE_ALARM, APNEA_ALARM, FEEDING_ALARM, LINKLOST_ALARM, APPS_ABNORMAL_TERMINATED_ALARM, ERROR_ALARM, BATTERYLOW_ALARM, BATTERYLOW_ALARM_NOTIFICATION, NONE_ALARM
    }

    /**
     * ***************** Listens to the btnAlertOK Button  *********************
     */
    View.OnClickListener btnAlertOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppApplication mainApplication = AppApplication.getInstance();

            // Requests fresh device status from the cloud with the stored account, password and
            // main account id before closing; the result is not read here.
            CloudUtil.getInstance(AlarmActivity.this.context).getStatusBytes(mainApplication.getAccessAccount(),
                    mainApplication.getAccessPassword(), mainApplication.getMainAccountId());
            // Cleared so that finish, which runs next, always records the slow-breath or
            // rapid-breath dismissal time when the user closes the alert.
            autoClear = false;
            AlarmActivity.this.finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_alert_message);
        Util.makeWindowAlwaysActive(this.getWindow());
        this.context = this;
        // Publishes this instance through AppApplication so other code can reach the alarm
        // currently on screen.
        AppApplication.alarmActivity = this;
        Intent intent = getIntent();
        // Null if the extra is missing; getErrorMessage would then throw NullPointerException on
        // its first equalsIgnoreCase, so every sender must supply a type.
        alarmType = (String) intent.getStringExtra(ALARM_TYPE);
        ErrorMessage message = getErrorMessage();


        TextView textAlertMessage = (TextView) findViewById(R.id.text_alert_message);
        FontUtil.setFont(this, textAlertMessage, FontUtil.FontType.REGULAR, 21, "#000000");
        // Only the message is displayed; the title that getErrorMessage fills in is not used by
        // this screen.
        textAlertMessage.setText(message.message);


        Button btnOk = (Button) findViewById(R.id.btn_alert_ok);
        FontUtil.setFont(this, btnOk, FontUtil.FontType.REGULAR, 20);
        btnOk.setOnClickListener(btnAlertOkClickListener);

        // Pauses the app's own music so the alarm sound is heard, keeping MusicFragment's
        // isPlaying flag in step.
        if (MusicFragment.mediaPlayer != null && MusicFragment.mediaPlayer.isPlaying()) {
            MusicFragment.mediaPlayer.pause();
            MusicFragment.isPlaying = false;
        }

        // For example "apneaAlarm" gives true and the alarm_serious sound, while "absenceAlarm"
        // gives false and alarm_normal.
        playAlarm(isAlarmSerious());
    }

    /**
     * Case-insensitive; exactly four types are serious, and every other string, unknown ones
     * included, plays the normal sound.
     */
    private boolean isAlarmSerious() {
        if (alarmType.equalsIgnoreCase("slowBreathAlarm")) {
            return true;
        } else if (alarmType.equalsIgnoreCase("toggleAlarm")) {
            return true;
        } else if (alarmType.equalsIgnoreCase("apneaAlarm")) {
            return true;
        } else if (alarmType.equalsIgnoreCase("rapidBreathAlarm")) {
            return true;
        } else
            return false;
    }

    /**
     * An unmatched type returns a freshly built ErrorMessage with neither field assigned;
     * "apneaAlarm" shares the slow-breath texts.
     */
    private ErrorMessage getErrorMessage() {
        ErrorMessage message = new ErrorMessage();
        if (alarmType.equalsIgnoreCase("matErrorAlarm")) {
            message.title = this.getResources().getString(R.string.error);
            message.message = this.getResources().getString(R.string.error);
        } else if (alarmType.equalsIgnoreCase("sensorBrokenAlarm")) {
            message.title = this.getResources().getString(R.string.error);
            message.message = this.getResources().getString(R.string.error_sensor_broken);
        } else if (alarmType.equalsIgnoreCase("weightExceedAlarm")) {
            message.title = this.getResources().getString(R.string.error);
            message.message = this.getResources().getString(R.string.error_weight_limit_exceed);
        } else if (alarmType.equalsIgnoreCase("lowBatteryAlarm")) {
            message.title = this.getResources().getString(R.string.low_battery);
            message.message = this.getResources().getString(R.string.battery_low);
        } else if (alarmType.equalsIgnoreCase("absenceAlarm")) {
            message.title = this.getResources().getString(R.string.error);
            message.message = this.getResources().getString(R.string.baby_off_mat);
        } else if (alarmType.equalsIgnoreCase("wakeUpAlarm")) {
            message.title = this.getResources().getString(R.string.error);
            message.message = this.getResources().getString(R.string.baby_is_awake);
        } else if (alarmType.equalsIgnoreCase("slowBreathAlarm")) {
            message.title = getResources().getString(R.string.slow_breath);
            message.message = this.getResources().getString(R.string.slow_breathing_detected);
        } else if (alarmType.equalsIgnoreCase("toggleAlarm")) {
            message.title = this.getResources().getString(R.string.error);
            message.message = this.getResources().getString(R.string.baby_toggle);
        } else if (alarmType.equalsIgnoreCase("apneaAlarm")) {
            message.title = getResources().getString(R.string.slow_breath);
            message.message = this.getResources().getString(R.string.slow_breathing_detected);
        } else if (alarmType.equalsIgnoreCase("rapidBreathAlarm")) {
            message.title = getResources().getString(R.string.rapid_breath);
            message.message = this.getResources().getString(R.string.rapid_breathing_detected);
        } else if (alarmType.equalsIgnoreCase("linkLostAlarm")) {
            message.title = getResources().getString(R.string.link_lost);
            message.message = getResources().getString(R.string.msg_disconnected);
        } else if (alarmType.equalsIgnoreCase("feedingReminderAlarm")) {
            message.title = getResources().getString(R.string.feeding_reminder_alert);
            message.message = getResources().getString(R.string.feeding_reminder_alert);
        } else if (alarmType.equalsIgnoreCase("appStops")) {
            message.title = getResources().getString(R.string.app_killed_by_android_msg);
            message.message = getResources().getString(R.string.app_killed_by_android_msg);
        }

        return message;
    }

    public void playAlarm(boolean serious) {
        // Skips a second start while one is in progress, so a re-entrant call cannot create a
        // second vibrator or player over the first.
        if (!stopingAlarm && !openingAlarm) {
            synchronized (this) {
                openingAlarm = true;
            }
            prvPlayAlarm(serious);
            synchronized (this) {
                openingAlarm = false;
            }
        }
    }

    private void prvPlayAlarm(boolean serious) {
        playVibrator();

        playMusic(serious);

        handler = new Handler();
        // Fires after 3600000 ms, that is 60 minutes, stopping vibration and sound even if nobody
        // taps OK; the alert itself stays open.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopVibrator();
                stopRingtone();
            }
        }, 3600000);
    }

    private void playVibrator() {
        // Cancels any vibration still running from an earlier alarm before taking the service
        // again.
        if (vt != null) stopVibrator();
        vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Android reads this as alternating off/on times: wait 1 s, vibrate 2 s, pause 2 s,
        // vibrate 1 s, pause 2 s, vibrate 3 s.
        long[] pattern = {1000, 2000, 2000, 1000, 2000, 3000};
        // Repeat index 1 loops back to the first vibrate entry, so after the initial 1 s delay the
        // cycle runs without stopping until cancel.
        if (vt != null) vt.vibrate(pattern, 1);
    }

    private void stopVibrator() {
        if (vt != null) {
            vt.cancel();
            vt = null;
        }
    }


    private void playMusic(boolean serious) {
        try {

            // Releases an earlier player so at most one alarm sound exists at a time.
            if (alarmPlayer != null) {
                if (alarmPlayer.isPlaying()) alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;
            }
            alarmPlayer = new MediaPlayer();
            // The stream type is set before setDataSource and prepare so the sound follows the
            // device's alarm volume and plays in a loop.
            alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            alarmPlayer.setLooping(true);
            if (serious)
                alarmPlayer.setDataSource(this, Uri.parse("android.resource://"
                        + getPackageName() + "/" + R.raw.alarm_serious));
            else
                alarmPlayer.setDataSource(this, Uri.parse("android.resource://"
                        + getPackageName() + "/" + R.raw.alarm_normal));
            // prepare loads synchronously on the calling UI thread; start follows only if it
            // succeeds.
            alarmPlayer.prepare();
            alarmPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        } catch (SecurityException e) {
            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();

        }
    }


    /**
     * Reuses an existing alarmPlayer as is, building and preparing a new one only when none
     * exists.
     */
    private void playRingtones(Uri uri, AlarmType alarmType) {
        try {
            if (alarmPlayer == null) {
                alarmPlayer = new MediaPlayer();
                alarmPlayer.setDataSource(this, uri);
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    // The volume is one below the music stream's maximum, e.g. 14 when that
                    // maximum is 15; it is applied only when the alarm stream volume is not 0.
                    float volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 1;
                    alarmPlayer.setVolume(volume, volume);
                    alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    alarmPlayer.setLooping(true);
                    alarmPlayer.prepare();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error when sounding alarm.", Toast.LENGTH_SHORT).show();
            // After an IOException a player object is left in alarmPlayer, so a later stopRingtone
            // or playMusic releases it.
            if (alarmPlayer == null) alarmPlayer = new MediaPlayer();
            return;
        }

        alarmPlayer.start();
    }

    /**
     * Does nothing without a player; clearing the field makes the next playMusic build a new one.
     */
    private void stopRingtone() {
        if (alarmPlayer != null) {
            if (alarmPlayer.isPlaying()) alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }

    }

    /**
     * called when AlarmActivity finishes.
     */
    public void finish() {
        super.finish();


        // Exact, case-sensitive comparisons; for any other type the mat is asked to clear its
        // alarm, when one is connected.
        if (!alarmType.equals("appStops") && !alarmType.equals("lowBatteryAlarm") && !alarmType.equals("wakeUpAlarm") && !alarmType.equals("rapidBreathAlarm")) {
            if (AppApplication.sleepMat != null) {
                AppApplication.sleepMat.requestSetAlarmClear();
            }

        }
        // Drop the pending one-hour stop before stopping output directly.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        stopVibrator();
        stopRingtone();

        // Which start page is restored depends on whether the running package is this Access
        // build.
        if (getPackageName().equalsIgnoreCase("com.solnolix.osts200Access")) {
            AppApplication.previousPage = AppApplication.initPageAccess;
            AppApplication.buttonState = AppApplication.initPageAccess;
        } else {
            AppApplication.previousPage = AppApplication.initPage;
            AppApplication.buttonState = AppApplication.initPage;

        }

        // Record when this type was dismissed, mostly as the current time; types not listed here
        // record nothing.
        if (alarmType.equalsIgnoreCase("matErrorAlarm")) {
            matErrorAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("sensorBrokenAlarm")) {
            sensorBrokenAlarmTime = System.currentTimeMillis();
            sensorBrokenAlarmClear = false;
        } else if (alarmType.equalsIgnoreCase("weightExceedAlarm")) {
            weightExceedAlarmTime = System.currentTimeMillis();
            weightExceedAlarmClear = false;
        } else if (alarmType.equalsIgnoreCase("lowBatteryAlarm")) {
            lowBatteryAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("absenceAlarm")) {
            absenceAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("wakeUpAlarm")) {
            wakeupAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("slowBreathAlarm")) {
            // Skipped while autoClear is true, so the last recorded slow-breath time stays.
            if (!autoClear) slowBreathAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("toggleAlarm")) {
            toggleAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("apneaAlarm")) {
            apneaAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("rapidBreathAlarm")) {
            if (!autoClear) rapidBreathAlarmTime = System.currentTimeMillis();
        } else if (alarmType.equalsIgnoreCase("linkLostAlarm")) {
            linkLostAlarmTime = System.currentTimeMillis();
            disconnectedAlarmCount++;
        } else if (alarmType.equalsIgnoreCase("appStops")) {
            // The watchdog shows "appStops" only while the app should not be running, so marking
            // that and cancelling its timers stops the alert from reopening every 10 s.
            AppApplication.getInstance().setAppShouldRunning(false);
            AppWatchdogBroadcastReceiver.getInstance().cancelAlarm(this);
            watchdogAlarmCount++;
        } else if (alarmType.equalsIgnoreCase("feedingReminderAlarm")) {
            AlarmManagerBroadcastReceiver alarmMgrBroadcast = AlarmManagerBroadcastReceiver.getInstance();
            alarmMgrBroadcast.cancelAlarm(this);
            // Cancels the current feeding reminder and schedules the repeating one again.
            alarmMgrBroadcast.setRepeatingAlarm(this);
        }


        // Every per-type counter is zeroed whatever type was dismissed.
        absenceAlarm = 0;
        wakeupAlarm = 0;
        slowBreathAlarm = 0;
        toggleAlarm = 0;
        apneaAlarm = 0;
        rapidBreathAlarm = 0;
        matErrorAlarm = 0;
        weightExceedAlarm = 0;
        sensorBrokenAlarm = 0;
        alarmStatus = 0;


        Intent i;
        // Returns to wizard page 3 when launched from the wizard without skipping login, otherwise
        // to the wizard start page.
        if (MainActivity.fromWizard && !MainActivity.skipLogin) {
            i = new Intent(this, WizardPage3Activity.class);
        } else {
            i = new Intent(this, WizardPageStartActivity.class);
        }

        startActivity(i);
    }

    protected void onResume() {
        super.onResume();
        updateTheme();
    }

    private void updateTheme() {
        LinearLayout llMain = (LinearLayout) findViewById(R.id.layout_round_corner);
        LinearLayout llMainEmpty = (LinearLayout) findViewById(R.id.layout_rectangle_corner);

        Util.updateThemePopup(llMain, llMainEmpty);
    }


    @Override
    public void onBackPressed() {
        // Back is swallowed so the alert can only be closed with OK.
        return;
    }

    public int getPreferenceAlarmRingtoneType() {
        // Always vibrate plus ringtone, regardless of any stored preference.
        return ALARM_TYPE_VIBRATE_AND_RINGTONE;
    }
}
