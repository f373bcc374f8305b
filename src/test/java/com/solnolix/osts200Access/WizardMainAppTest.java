/*
 * Drives the main app's first-run wizard end to end under Robolectric, with MatHost playing the
 * mat over Bluetooth and CloudFixture's server taking the account. Each step clicks a view, lets
 * the looper run, and takes the activity that started through click. The long test walks through
 * pairing, the mat's name, the temperature unit, custom daytime hours, the baby's details and
 * photo, and login. It checks the mat commands as they are sent and, at the end, the app's stored
 * settings and the properties the server kept. It reads those properties through the server's
 * private fields.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.solnolix.osts200Access.setupWizard.WizardDaytimeActivity;
import com.solnolix.osts200Access.setupWizard.WizardDaytimeCompleteActivity;
import com.solnolix.osts200Access.setupWizard.WizardPage1Activity;
import com.solnolix.osts200Access.setupWizard.WizardPage5Activity;
import com.solnolix.osts200Access.setupWizard.WizardSetupCompleteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The main app's first-run wizard, with the mat played by MatHost and the cloud stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class WizardMainAppTest {
    CloudFixture fx;
    MatHost mat;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        fx = new CloudFixture();
        mat = new MatHost();
    }

    @After
    public void tearDown() throws Exception {
        mat.close();
        fx.stop();
    }

    /** Clicks the view and brings up the activity that started (null if none). */
    private static Activity click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // Gives the click's posted work 100 ms of looper time before asking for the started
        // activity, so a page that starts later than that comes back as null.
        TestHost.run(100);
        return TestHost.next();
    }

    /** Answers the activity's last start-for-result (a picker) with OK and one extra. */
    private static void answer(Activity activity, String key, String value) {
        // Takes the intent the activity last started for result and feeds it back as RESULT_OK
        // with one extra, as the picker itself would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(key, value));
        // Clears the started-activity queue so the picker's launch does not stay queued behind the
        // wizard's pages.
        shadowOf(TestHost.app()).clearNextStartedActivities();
    }

    @Test
    public void daytimeNextGoesOn() throws Exception {
        Activity daytime = TestHost.launch(WizardDaytimeActivity.class);
        assertTrue(click(daytime, R.id.btn_next) instanceof WizardDaytimeCompleteActivity);
    }

    @Test
    public void wizardConnectsTheMatAndSetsUpMatBabyAndAccount() throws Exception {
        fx.registerAndLoginMain();
        Activity page = TestHost.launch(WizardPage1Activity.class);
        // Three Next clicks lead to the page with the Bluetooth list, since each click returns the
        // page it started.
        page = click(click(click(page, R.id.btn_next), R.id.btn_next), R.id.btn_next);
        mat.found();
        ListView list = page.findViewById(R.id.listView_bluetooth_list);
        // mat.found() runs first so the list has the mat in it, and row 0 is clicked to pick it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mat.finished();
        // Command 53 gets a 5 s wait because it only comes once the connection is made. Command 54
        // must then follow within 1 s with its exact payload.
        assertNotNull(mat.awaitCommand("53", 5000));
        assertEquals("544FFF", mat.awaitCommand("54", 1000));
        // No click here: the wizard moves on to WizardPage5Activity by itself after pairing,
        // within 1.2 s of looper time.
        TestHost.run(1200);
        page = TestHost.next();
        assertTrue(page instanceof WizardPage5Activity);

        Activity name = click(page, R.id.btn_next);
        ((EditText) name.findViewById(R.id.text_mat_name)).setText("Crib");
        TestHost.instrumentation().callActivityOnPause(name);   // the screen goes off and on again
        TestHost.instrumentation().callActivityOnResume(name);
        Activity temperature = click(name, R.id.btn_next);
        // Command 62 is expected only after the name page has come through the pause and resume.
        assertEquals("6243726962FF", mat.awaitCommand("62", 1000));
        temperature.findViewById(R.id.btn_celsius).performClick();
        // The Celsius click sends command 66 at once, and the final checks read the same choice
        // back as temperature format 1.
        assertEquals("6601FF", mat.awaitCommand("66", 1000));

        Activity custom = click(click(temperature, R.id.btn_next), R.id.btn_custom);
        Activity start = click(custom, R.id.btn_edit_hours);
        ((TimePicker) start.findViewById(R.id.timePicker_start_time)).setHour(7);
        Activity end = click(start, R.id.btn_done_start_time);
        ((TimePicker) end.findViewById(R.id.timePicker_end_time)).setHour(6);
        end.findViewById(R.id.btn_done_end_time).performClick();
        // An end hour of 6, before the 7 o'clock start, is refused: the error layout is shown and
        // the page stays open.
        assertEquals(View.VISIBLE, end.findViewById(R.id.layout_error_message).getVisibility());
        ((TimePicker) end.findViewById(R.id.timePicker_end_time)).setHour(19);
        // With 19 the end time is accepted, and the click returns to the custom page, which lists
        // both times.
        custom = click(end, R.id.btn_done_end_time);
        assertTrue(TestHost.texts(custom).containsAll(java.util.Arrays.asList("07:00", "19:00")));

        Activity info = click(click(custom, R.id.btn_next), R.id.btn_next);
        EditText babyName = click(info, R.id.text_name).findViewById(R.id.editText_baby_name);
        babyName.setText("Mia");
        // Submits the typed name as the keyboard's action key would.
        babyName.onEditorAction(0);
        click(info, R.id.text_gender).findViewById(R.id.btn_gender_male).performClick();
        Activity birthday = click(info, R.id.text_birthday);
        ((DatePicker) birthday.findViewById(R.id.datePicker_birthdate)).updateDate(2024, 2, 5);
        birthday.findViewById(R.id.btn_done_select_date).performClick();
        info.findViewById(R.id.baby_photo).performClick();
        // The picked photo is a real 1200x800 PNG in the app's cache, and its path goes back to
        // the page as picturePath.
        File picture = new File(info.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answer(info, "picturePath", picture.getPath());
        assertTrue(TestHost.texts(info).containsAll(java.util.Arrays.asList("Mia", "Male", "5 Mar 2024")));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.img_camera).getVisibility());

        Activity login = click(info, R.id.btn_next);
        login.findViewById(R.id.text_country_code).performClick();
        answer(login, "COUNTRY_CODE", "86");
        ((EditText) login.findViewById(R.id.text_phone_number)).setText("13800000001");
        ((EditText) login.findViewById(R.id.text_password)).setText("secret");
        login.findViewById(R.id.rlPPAgreement).performClick();
        login.findViewById(R.id.btn_login).performClick();
        Activity done = null;
        // Login goes through the server, so the test polls up to 50 times 100 ms (5 s) for the
        // completion page.
        for (int i = 0; i < 50 && done == null; i++) {
            TestHost.run(100);
            done = TestHost.next();
        }
        assertTrue(done instanceof WizardSetupCompleteActivity);
        MainActivity main = (MainActivity) click(done, R.id.btn_go);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("statusFragment"));
        assertEquals(1, AppApplication.getInstance().getWizardComplete());
        assertEquals(1, AppApplication.getInstance().getTemperatureFormat());

        // Two more seconds let the settings reach the server before its private maps are read by
        // reflection. Renaming mains, props or objects in the server breaks these lines.
        TestHost.run(2000);
        Object account = ((Map<?, ?>) ReflectionHelpers.getField(fx.server, "mains")).values().iterator().next();
        Map<String, String> props = ReflectionHelpers.getField(account, "props");
        assertEquals("Mia", props.get("babyName"));
        assertEquals("1", props.get("babyGender"));
        // Daytime hours are stored as minutes from midnight: 7 × 60 = 420 and 19 × 60 = 1140.
        assertEquals("420", props.get("dayTimeStart"));
        assertEquals("1140", props.get("dayTimeEnd"));
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(fx.server, "objects")).size());
    }
}
