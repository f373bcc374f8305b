/*
 * Settings jobs that reach the cloud, each run logged in with the mat connected. Before each test,
 * fixed daytime, unit, volume, sensitivity and alert values go into the database, so every change
 * can be seen. setting opens Settings, taps a row of its list and waits for the screen it leads
 * to. The tests then read the main account's cloud properties. They check that daytime, volume,
 * alerts, sensitivity and baby details arrive, and that the photo lands in the object store. Theme
 * and About stay on the phone. Feedback is accepted, and logout clears the main account.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.settings.AboutActivity;
import com.solnolix.osts200Access.settings.AdvancedActivity;
import com.solnolix.osts200Access.settings.AlertsActivity;
import com.solnolix.osts200Access.settings.BabyBirthdayActivity;
import com.solnolix.osts200Access.settings.BabyGenderActivity;
import com.solnolix.osts200Access.settings.BabyInfoActivity;
import com.solnolix.osts200Access.settings.BabyNameActivity;
import com.solnolix.osts200Access.settings.FeedbackActivity;
import com.solnolix.osts200Access.settings.GalleryUtil;
import com.solnolix.osts200Access.settings.GeneralActivity;
import com.solnolix.osts200Access.settings.LogoutActivity;
import com.solnolix.osts200Access.settings.SettingsActivity;
import com.solnolix.osts200Access.settings.ThemeActivity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

/** Job: the settings that go to the cloud, from Settings with a connected mat and the main account logged in. */
public class MainSettingsMainAppTest extends AccountJobsBase {

    /**
     * Daytime starts as 06:00-18:00 (360-1080 minutes), volume and sensitivity at 2, and the
     * slow-breath alarm off; the tests change these away from the starting values.
     */
    @Before
    public void loggedInWithMat() throws Exception {
        loggedIn();
        matConnected();
        db.setDayTimeHours(1);
        db.setDayTimeStart(360);
        db.setDayTimeEnd(1080);
        db.setTemperatureFormat(1, TestHost.app());
        db.setVolumeLevel(2);
        db.setSensitivityLevel(2);
        db.setAllOffAlert(1);
        db.setMatOffAlert(1);
        db.setMatSlowBreathAlarm(0);
    }

    @Test
    public void generalDaytimeAndVolumeGoToTheCloud() throws Exception {
        Activity general = setting(3, GeneralActivity.class);
        click(general, R.id.btn_custom_daytime);
        click(general, R.id.btn_edit);
        // An end of 06:00 falls before the 07:30 start, so the error shows and the end is set
        // again.
        time(general, R.id.timePicker_start_time, 7, 30);
        click(general, R.id.btn_ok_start_time);
        time(general, R.id.timePicker_end_time, 6, 0);
        click(general, R.id.btn_next_end_time);
        shows(general, R.string.msg_start_time_before_end_time);
        click(general, R.id.btn_alert_ok);
        time(general, R.id.timePicker_end_time, 19, 0);
        click(general, R.id.btn_next_end_time);
        click(general, R.id.btn_ok);
        shows(general, general.getString(R.string.custom_daytime) + "\n07:30 - 19:00");
        click(general, R.id.btn_volume_medium);
        click(general, R.id.btn_fahrenheit);

        JsonObject main = mainProperties();
        // 7 × 60 + 30 = 450 and 19 × 60 = 1140.
        assertEquals(450, main.get("day_time_start").getAsInt());
        assertEquals(1140, main.get("day_time_end").getAsInt());
        assertEquals(2, main.get("day_time_hours").getAsInt());
        // Starts at 2; medium is sent as 1.
        assertEquals(1, main.get("mat_volume").getAsInt());
        assertEquals(0, AppApplication.getInstance().getTemperatureFormat());   // the unit goes to the mat only

        general = setting(3, GeneralActivity.class);
        click(general, R.id.btn_recommended_daytime);
        // The recommended button brings the start back to 360 and the hours back to 1.
        assertEquals(360, mainProperties().get("day_time_start").getAsInt());
        assertEquals(1, mainProperties().get("day_time_hours").getAsInt());
    }

    @Test
    public void matAlertsAndSensitivityGoToTheCloud() throws Exception {
        Activity alerts = setting(0, AlertsActivity.class);
        // Starts at 0, so one click turns the alarm on (1).
        click(alerts, R.id.cb_mat_slow_breath);
        assertEquals(1, mainProperties().get("mat_slow_breath_alarm").getAsInt());
        click(alerts, R.id.switch_mat);                           // mat alerts off: the slow-breath alarm goes too
        JsonObject main = mainProperties();
        assertEquals(0, main.get("mat_alert").getAsInt());
        assertEquals(0, main.get("mat_slow_breath_alarm").getAsInt());

        Activity advanced = setting(1, AdvancedActivity.class);
        click(advanced, R.id.btn_mat_sensitivity_low);
        // Low sensitivity is sent as 0, down from the preset 2.
        assertEquals(0, mainProperties().get("mat_sensitivity").getAsInt());
    }

    @Test
    public void babyNameGenderBirthdayAndPhotoGoToTheCloud() throws Exception {
        Activity baby = setting(2, BabyInfoActivity.class);
        row(baby, R.id.listView_info, 0);
        Activity name = open(BabyNameActivity.class);
        type(name, R.id.editText_baby_name, "Lily");
        ((EditText) name.findViewById(R.id.editText_baby_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        baby = back(BabyInfoActivity.class);
        row(baby, R.id.listView_info, 1);
        click(open(BabyGenderActivity.class), R.id.btn_gender_male);
        baby = back(BabyInfoActivity.class);
        row(baby, R.id.listView_info, 2);
        Activity birthday = open(BabyBirthdayActivity.class);
        ((DatePicker) birthday.findViewById(R.id.datePicker_birthdate)).updateDate(2024, 1, 29);
        click(birthday, R.id.btn_done);
        baby = back(BabyInfoActivity.class);

        File picked = new File(baby.getCacheDir(), "picked.png");
        // A blank 40 × 30 image is written as the file the gallery hands back.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        click(baby, R.id.baby_photo);
        Activity gallery = open(GalleryUtil.class);
        // Answers the gallery pick with the file's URI, as a gallery app would return it.
        shadowOf(gallery).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        baby = back(BabyInfoActivity.class);
        shows(baby, "Lily");

        JsonObject main = mainProperties();
        assertEquals("Lily", main.get("baby_name").getAsString());
        assertEquals(1, main.get("baby_gender").getAsInt());
        assertEquals(new GregorianCalendar(2024, 1, 29).getTimeInMillis(), main.get("baby_birthday").getAsLong());
        // The cloud copy is compared with the photo file the app stored, not with picked.png, and
        // polled until they match.
        byte[] saved = Files.readAllBytes(new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png").toPath());
        URL url = new URL(fx.cloud.getServer() + "/safetosleep/" + mainId + ".png");
        waitFor(() -> {
            try (InputStream in = url.openStream()) {
                return java.util.Arrays.equals(saved, IOUtils.toByteArray(in));
            } catch (Exception notYet) {
                return false;
            }
        }, "the saved photo is in the object store");
    }

    @Test
    public void themeAndAboutStayOnThePhone() throws Exception {
        click(setting(4, ThemeActivity.class), R.id.btn_theme_green);
        // Picking green stores theme 1.
        assertEquals(1, AppApplication.getInstance().getThemeColor());
        Activity about = setting(5, AboutActivity.class);
        assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.text_app_version)).getText().toString());
    }

    @Test
    public void feedbackIsSentAndLogoutReturnsToTheLogin() throws Exception {
        Activity feedback = setting(7, FeedbackActivity.class);
        // Leading and trailing spaces are part of the typed feedback.
        type(feedback, R.id.text_feedback, "  The mat beeps at night.  ");
        click(feedback, R.id.btn_submit);
        shows(feedback, feedback.getString(R.string.cloud_msg_thank_you_feedback, "2"));   // the stand-in numbers it after the account

        Activity logout = setting(8, LogoutActivity.class);
        // Confirming logout leads back through the start page to the login and leaves the main
        // account empty.
        click(logout, R.id.btn_yes);
        open(WizardPageStartActivity.class);
        open(CloudLoginActivity.class);
        assertEquals("", AppApplication.getInstance().getMainAccount());
    }

    /**
     * Opens Settings anew on each call; rows used are 0 alerts, 1 advanced, 2 baby info, 3
     * general, 4 theme, 5 about, 7 feedback and 8 logout.
     */
    private <T extends Activity> T setting(int row, Class<T> screen) throws Exception {
        row(start(SettingsActivity.class), R.id.listView_settings, row);
        return open(screen);
    }

    /**
     * Sets the picker's hour and minute directly, as a user's scroll would end.
     */
    private static void time(Activity a, int id, int hour, int minute) {
        TimePicker picker = a.findViewById(id);
        picker.setHour(hour);
        picker.setMinute(minute);
    }
}
