package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import org.junit.Test;

/** The status tab's 30 s cloud poll: the baby's state, the room temperature, no data, alarms. */
public class AccessStatusTest extends AccessBase {

    @Test
    public void statusTabPollsTheBabyAndTheRoomTemperature() throws Exception {
        MainActivity main = logIn();
        assertTrue(shows(main, "40"));   // asleep: the breath rate
        assertTrue(shows(main, "Room 24°C"));
        status("010150b4ff", 19.2f);   // the baby moves, the room cools
        TestHost.run(25000);
        assertFalse(shows(main, "Awake"));
        TestHost.run(6000);
        assertTrue(shows(main, "Awake"));
        assertTrue(shows(main, "Room 19°C"));

        // Back on the status tab after another tab, still one poll every 30 s.
        main.findViewById(R.id.button_activity_log).performClick();
        main.findViewById(R.id.button_status).performClick();
        TestHost.run(1000);
        int polls = polls();
        TestHost.run(30000);
        assertEquals(1, polls() - polls);
    }

    private static int polls() {
        return (int) shadowOf(TestHost.app()).getBroadcastIntents().stream()
                .filter(i -> "STATUS_GET".equals(i.getAction())).count();
    }

    @Test
    public void disconnectedMatShowsTheNoDataPanel() throws Exception {
        MainActivity main = logIn();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_status).getVisibility());
        status("ffffffffff", 23.6f);   // what the main app uploads when the mat drops
        TestHost.run(30000);
        Activity alarm = awaitNext(AlarmActivity.class);   // the server's DISCONNECT alarm
        assertTrue(shows(alarm, alarm.getString(R.string.msg_disconnected)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_access_no_data).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_status).getVisibility());
        assertTrue(shows(main, main.getString(R.string.cloud_msg_no_data_available)));
    }

    @Test
    public void absenceRingsOnlyWithTheAppAlertOnAndOkClearsIt() throws Exception {
        MainActivity main = logIn();
        Switch appAlert = setting(main, 0).findViewById(R.id.switch_app);   // AlertsAccessActivity
        assertFalse(appAlert.isChecked());
        status("0184ffb4ff", 23.6f);   // the baby is off the mat: the server derives ABSENCE
        TestHost.run(31000);
        assertTrue(shows(main, main.getString(R.string.away_s)));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        appAlert.setChecked(true);
        TestHost.run(30000);
        Activity alarm = awaitNext(AlarmActivity.class);
        assertTrue(shows(alarm, alarm.getString(R.string.baby_off_mat)));
        alarm.findViewById(R.id.btn_alert_ok).performClick();
        assertTrue(alarm.isFinishing());
        assertEquals(0, AlarmActivity.alarmStatus);
        awaitNext(WizardPageStartActivity.class);
    }
}
