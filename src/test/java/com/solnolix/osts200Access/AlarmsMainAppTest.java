/*
 * Tests the main app's alarm paths against a simulated mat and the Android alarm service. A mat
 * status frame or a closed link must open AlarmActivity with its message, sound and vibration, and
 * OK clears the alarm. The feeding reminder and the watchdog are read from Robolectric's
 * scheduled-alarm list and fired by hand. The sound and alarm-service setup in the @Before runs
 * before every test.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;

import com.solnolix.osts200Access.settings.AlertsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Alarms of the main app: a status alarm, link lost, the feeding reminder and the app-stopped watchdog. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class AlarmsMainAppTest extends MatJobs {
    /**
     * Robolectric's view of the AlarmManager, used to read scheduled alarms and to fire them
     * without waiting for their trigger time.
     */
    ShadowAlarmManager alarms;

    @Before
    public void sounds() {
        // Each alarm sound gets a 1000 ms duration and no preparation delay, so the shadow media
        // player can load it when an alarm plays it.
        for (int raw : new int[]{R.raw.alarm_normal, R.raw.alarm_serious}) {
            ShadowMediaPlayer.addMediaInfo(sound(raw), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        alarms = shadowOf(TestHost.app().getSystemService(AlarmManager.class));
    }

    /**
     * Builds an android.resource URI data source from the package name and raw id, so tests can
     * compare it with the shadow player's data source by equality.
     */
    static DataSource sound(int raw) {
        return DataSource.toDataSource(TestHost.app(), Uri.parse("android.resource://" + TestHost.app().getPackageName() + "/" + raw));
    }

    /** The Alerts screen with the app's alerts switched on. */
    static AlertsActivity appAlertsOn() {
        // A single click is expected to switch app alerts from off to on, so the assertion holds
        // only if a fresh setup leaves them off.
        AlertsActivity alerts = TestHost.launch(AlertsActivity.class);
        alerts.findViewById(R.id.switch_app).performClick();
        assertEquals(1, AppApplication.getInstance().getAppOffAlert());
        return alerts;
    }

    static String message(AlarmActivity alarm) {
        return ((android.widget.TextView) alarm.findViewById(R.id.text_alert_message)).getText().toString();
    }

    @Test
    public void apneaStatusRingsAndOkClearsItOnTheMat() throws Exception {
        // App alerts are switched on first, since the status frame is expected to raise a visible
        // alarm.
        appAlertsOn();
        connect();
        mat.send("01 10 00 B0 FF");

        AlarmActivity alarm = next(AlarmActivity.class);
        assertEquals(alarm.getString(R.string.slow_breathing_detected), message(alarm));
        // The slow-breathing alarm must use the serious sound, start it and loop it until it is
        // acknowledged.
        assertEquals(sound(R.raw.alarm_serious), shadowOf(AlarmActivity.alarmPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AlarmActivity.alarmPlayer).getState());
        assertTrue(AlarmActivity.alarmPlayer.isLooping());
        ShadowVibrator vibrator = shadowOf((Vibrator) TestHost.app().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // The vibration pattern must match exactly: 1000, 2000, 2000, 1000, 2000, 3000 ms.
        assertArrayEquals(new long[]{1000, 2000, 2000, 1000, 2000, 3000}, vibrator.getPattern());

        // The count of "59FF" sends is taken before the click, so only a send caused by OK
        // satisfies the check after it.
        int clears = count("59FF");
        alarm.findViewById(R.id.btn_alert_ok).performClick();
        assertTrue("alarm cleared on the mat", sent("59FF", clears));
        assertFalse(vibrator.isVibrating());
        // OK must stop the vibration and release the shared player, leaving the static reference
        // null.
        assertNull(AlarmActivity.alarmPlayer);
    }

    @Test
    public void losingTheLinkRaisesLinkLost() throws Exception {
        // App alerts are not switched on here, yet losing the link still opens the alarm.
        connect();
        mat.close();

        AlarmActivity alarm = next(AlarmActivity.class);
        assertEquals(alarm.getString(R.string.msg_disconnected), message(alarm));
        assertEquals(sound(R.raw.alarm_normal), shadowOf(AlarmActivity.alarmPlayer).getDataSource());
        // Also checks the status value the cloud server now holds for the main account.
        assertEquals("ffffffffff", cloud("status"));
    }

    @Test
    public void feedingReminderFiresThroughAlarmManager() throws Exception {
        AlertsActivity alerts = appAlertsOn();
        alerts.findViewById(R.id.cb_app_feeding_reminder).performClick();
        alerts.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, AppApplication.getInstance().getFeedingReminder());
        ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // The trigger time must be 30 minutes ahead. The 5000 ms tolerance covers the wall-clock
        // time that passes between scheduling and this check.
        assertEquals(30 * 60000, reminder.triggerAtTime - System.currentTimeMillis(), 5000);
        alarms.fireAlarm(reminder);
        AlarmActivity alarm = next(AlarmActivity.class);
        assertEquals(alarm.getString(R.string.feeding_reminder_alert), message(alarm));
        alarm.findViewById(R.id.btn_alert_ok).performClick();
        // Acknowledging the reminder must schedule the next one another 30 minutes ahead.
        assertEquals("set again", 30 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 5000);

        // Opened 45 minutes after the reminder was last set, the page counts down 15 minutes.
        String tick = new SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 45 * 60000));
        // The setting is written with SQL in the same "dd-M-yyyy HH:mm:ss" pattern, which puts a
        // past time into storage without going through the app's setters.
        AppApplication.db.getWritableDatabase().execSQL(
                "update app_setting set setting_value = ? where setting_key = 'nextFeedingTime'", new Object[]{tick});
        AlertsActivity later = TestHost.launch(AlertsActivity.class);
        assertEquals("Next feeding in 0 h 15 min",
                ((android.widget.TextView) later.findViewById(R.id.text_next_feeding_time)).getText().toString());
    }

    @Test
    public void watchdogRaisesAppStoppedOnceTheAppWasStopped() throws Exception {
        connect();
        ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
        // The watchdog must be a repeating alarm whose interval is the receiver's own constant.
        assertEquals(AppWatchdogBroadcastReceiver.TIMEINTERVAL_WATCHDOG, watchdog.interval);
        alarms.fireAlarm(watchdog);
        // Half a second runs so that any alert would have started before the check that none did.
        TestHost.run(500);
        assertNull("no alert while the app runs", TestHost.next());

        // Android stopped the app and starts its process again; the watchdog alarm outlived it.
        TestHost.app().onCreate();
        // The alarm scheduled before the restart is fired again, after the process has started
        // once more.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AlarmActivity alarm = next(AlarmActivity.class);
        assertEquals(alarm.getString(R.string.app_killed_by_android_msg), message(alarm));
        alarm.findViewById(R.id.btn_alert_ok).performClick();
        // After OK, no alarm of any kind may remain scheduled.
        assertTrue("watchdog cancelled", alarms.getScheduledAlarms().isEmpty());
    }
}
