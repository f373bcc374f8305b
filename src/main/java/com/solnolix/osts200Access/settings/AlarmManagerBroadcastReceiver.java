/*
 * Schedules, cancels and handles the feeding reminder alarm. setRepeatingAlarm and setOnetimeTimer
 * each arm one wake-up broadcast a set number of minutes ahead, and cancelAlarm removes it. All
 * three build the same explicit intent with request code 0, so they address the same
 * PendingIntent. When the broadcast arrives, onReceive wakes the screen if it is off and opens
 * AlarmActivity with a feeding reminder extra. The wake lock is a static field shared by
 * wakeLockOn and wakeLockRelease.
 */
package com.solnolix.osts200Access.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.solnolix.osts200Access.AlarmActivity;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.database.DbHelper;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    private static AlarmManagerBroadcastReceiver instance;
    public static final String TAG = "AlarmBroadcastReceiver";
    public static final String ONE_TIME = "onetime";
    static PowerManager.WakeLock wakeLock;

    public static AlarmManagerBroadcastReceiver getInstance() {
        if(instance == null) {
            instance = new AlarmManagerBroadcastReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The screen is woken before AlarmActivity starts, and the lock is released as soon as
        // startActivity returns.
        wakeLockOn(context);
        Intent i = new Intent(context, AlarmActivity.class);
        // CLEAR_TOP removes activities above an existing AlarmActivity, and NEW_TASK is needed to
        // start an activity from a receiver context.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("alarm_type", "feedingReminderAlarm");
        context.startActivity(i);

        wakeLockRelease();
    }

    private void wakeLockOn(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        long newUpTime = SystemClock.uptimeMillis();
        // A lock is taken only when the screen is off; otherwise wakeLock stays null and
        // wakeLockRelease does nothing.
        if(!pm.isScreenOn()) {
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wakeLock.acquire();
        }
    }

    private void wakeLockRelease() {
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;    //Garbage Collection
        }
    }

    public void setRepeatingAlarm(Context context) {
        Log.i(TAG, "SetReapeatingAlarm");
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.TRUE);

        // An equal intent with request code 0 yields the same PendingIntent, so a new call
        // replaces any earlier pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        DbHelper db = DbHelper.getInstance(context);    //set getting alarm min

        // Minutes times 60000 gives milliseconds; for example, 30 minutes becomes 1800000.
        long longTime = db.getFeedingReminderSetting() * 60000;   //min to millisec

        //set for each tick
         db. updateFeedingTimeTick();

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From API 19, set() may be deferred by the system, so setExact is used there to fire on
        // time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + longTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + longTime, pendingIntent);
        }
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // This matches the scheduling intent even without the ONE_TIME extra, because
        // PendingIntent matching ignores extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public void setOnetimeTimer(Context context) {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(ONE_TIME, Boolean.TRUE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        AppApplication app = AppApplication.getInstance();
        // Reads the minutes from the application object instead of the database, skips the tick
        // update and always uses the inexact set().
        long longTime = app.getFeedingReminderSetting() * 60000;   //min to millisec

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + longTime, pi);
    }
}
