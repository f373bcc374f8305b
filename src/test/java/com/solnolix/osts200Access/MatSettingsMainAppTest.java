package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.osts200Access.database.SleepLogDO;
import com.solnolix.osts200Access.settings.AdvancedActivity;
import com.solnolix.osts200Access.settings.AlertsActivity;
import com.solnolix.osts200Access.settings.GeneralActivity;
import com.solnolix.osts200Access.settings.ResetActivity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Calendar;

/** Settings the main app sends to the connected mat, and Reset (main app). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class MatSettingsMainAppTest extends MatJobs {

    @Test
    public void settingsAreSentToTheMatAndTheCloud() throws Exception {
        connect();
        GeneralActivity general = TestHost.launch(GeneralActivity.class);
        general.findViewById(R.id.btn_fahrenheit).performClick();
        // sent(..., 0) waits up to 5 s for at least one copy of the command since connect(); after
        // the click the database keeps 0 as the temperature format.
        assertTrue("temperature unit", sent("6600FF", 0));
        assertEquals(0, AppApplication.db.getTemperatureFormat());
        general.findViewById(R.id.btn_volume_low).performClick();
        assertTrue("volume", sent("5701FF", 0));

        TestHost.launch(AdvancedActivity.class).findViewById(R.id.btn_mat_sensitivity_low).performClick();
        assertTrue("sensitivity", sent("5601FF", 0));

        TestHost.launch(AlertsActivity.class).findViewById(R.id.cb_mat_slow_breath).performClick();
        assertTrue("slow-breath bell on", sent("6500FF", 0));
        assertEquals(1, AppApplication.getInstance().getMatSlowBreathAlarm());

        // The cloud update runs in the background, so the test waits on the last setting changed
        // before reading all three fields.
        await(() -> "1".equals(cloud("matSlowBreathAlarm")), 5000);
        assertEquals("0", cloud("matVolume"));
        assertEquals("0", cloud("matSensitivity"));
        assertEquals("1", cloud("matSlowBreathAlarm"));

        // A reading sent after the Fahrenheit click must show on the main screen in Fahrenheit.
        mat.send("04 24 FF");
        await(() -> TestHost.texts(main).contains("Room 97°F"), 3000);
        assertTrue(texts(main), TestHost.texts(main).contains("Room 97°F"));
    }

    @Test
    public void resetRenamesAndResetsTheMatDeletesLocalDataAndStartsOver() throws Exception {
        connect();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so March gives 2 and m becomes 3, the value SleepLogDO and
        // getSleepLogByDate are given.
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH) + 1, d = today.get(Calendar.DATE);
        AppApplication.db.addSleepLog(new SleepLogDO(y, m, d, 0, 3, 1440));
        AppApplication.db.setBabyName("Mia");
        File photo = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
        // The photo directory may not exist yet on a fresh install, so it is made before the file.
        assertTrue(photo.getParentFile().isDirectory() || photo.getParentFile().mkdirs());
        assertTrue(photo.createNewFile());

        ResetActivity reset = TestHost.launch(ResetActivity.class);
        reset.findViewById(R.id.btn_yes).performClick();
        // Yes must send both a rename and a reset command to the mat and start the wizard over.
        assertTrue("mat renamed", sent("62303031FF", 0));
        assertTrue("mat reset", sent("60FF", 0));
        next(WizardPageStartActivity.class);

        assertTrue(AppApplication.db.getSleepLogByDate(y, m, d).isEmpty());
        assertEquals("", AppApplication.db.getBabyName());
        assertFalse(photo.exists());
        // Waits for the cloud to clear the name, then expects the mat settings and day start to be
        // back at the values shown.
        await(() -> "".equals(cloud("babyName")), 5000);
        assertEquals("", cloud("babyName"));
        assertEquals("2", cloud("matVolume"));
        assertEquals("2", cloud("matSensitivity"));
        assertEquals("360", cloud("dayTimeStart"));
    }
}
