/*
 * Raises the "appStops" alert when the app should not be running: AlarmManager delivers a
 * broadcast to onReceive, which, if AppApplication reports the app should not run and Util reports
 * foreground mode, wakes the screen and launches AlarmActivity. setAlarm schedules a repeating
 * broadcast every 10 s, setOnetimeTimer a single immediate one, and cancelAlarm removes both;
 * AlarmActivity calls cancelAlarm when the alert is dismissed.
 */
package com.solnolix.osts200Access;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.List;

public class AppWatchdogBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AppWatchdogBroadcast";

    //the instance of AppWatchdogBroadcastReceiver
    private static AppWatchdogBroadcastReceiver instance = null;


    PowerManager.WakeLock wl;
    AlarmManager alarmManager;

    /**
     * Repeat interval in milliseconds used by setAlarm, i.e. 10 seconds.
     */
    public static final int TIMEINTERVAL_WATCHDOG = 10000;
    public static final String ONE_TIME = "onetime";


    public static AppWatchdogBroadcastReceiver getInstance(){
        if (instance == null){
            instance = new AppWatchdogBroadcastReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens while the app is expected to be running.
        if (!AppApplication.getInstance().isAppShouldRunning()) {
            wakeLockOn(context);
            // The wake lock is acquired before the launch and released right after startActivity
            // returns.
            if (Util.isForegroundMode()) {
                Intent i = new Intent(context, AlarmActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(AlarmActivity.ALARM_TYPE, "appStops");
                context.startActivity(i);
            }
            wakeLockRelease();
        }

    }


    /**
     * Linear scan of running processes for an exact name; returns false for null name or context.
     */
    private boolean isNamedProcessRunning(Context context, String processName) {
        if (processName == null || context == null)
            return false;

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (processName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }


    private void wakeLockOn(Context context){
        PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
        long lastTimeActivity=SystemClock.uptimeMillis();
        // Only takes a lock when the screen is off; ACQUIRE_CAUSES_WAKEUP turns it on.
        if(!pm.isScreenOn())
        {
            //wake up the phone
            wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.FULL_WAKE_LOCK, TAG);
            wl.acquire();
        }
    }

    /**
     * Releases only a lock that wakeLockOn actually took, then clears the field.
     */
    private void wakeLockRelease(){
        if (wl!=null) {
            wl.release();
            wl=null;
        }
    }

    public void setAlarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AppWatchdogBroadcastReceiver.class);
        // Request code 0 and an intent for this class give the same PendingIntent as cancelAlarm.
        // cancelAlarm also removes the one-time timer, which uses request code 1.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // A trigger time of 0 on the elapsed-realtime clock is already past, so the first
        // broadcast comes at once, then every 10 s.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
                TIMEINTERVAL_WATCHDOG, pi);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AppWatchdogBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        // The intent here lacks the ONE_TIME extra, but PendingIntent matching ignores extras, so
        // this still cancels the timer from setOnetimeTimer.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 1, intent, 0));
    }

    /**
     * Method to set one time timer
     * @param context
     */
    public void setOnetimeTimer(Context context)
    {
        AlarmManager am=( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AppWatchdogBroadcastReceiver.class);
        // onReceive does not read this extra, so this broadcast is handled like the repeating one.
        i.putExtra(ONE_TIME, Boolean.TRUE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires once at the current wall-clock time; FLAG_UPDATE_CURRENT replaces the extras of an
        // already pending one-time intent.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
    }
}
