/*
 * Tests for the access app's settings screens. Each test logs in, opens a screen by its menu
 * position through the inherited setting helper, acts on it, and checks the cloud's answer or what
 * the status tab shows. Two small helpers read a view's background as the drawable resource it was
 * created from and the text of one row in the baby info list, so that assertions can compare
 * against R constants and plain strings.
 */
package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.ACCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import org.junit.Test;

/** The Access app's settings, reached from the menu. */
public class AccessSettingsTest extends AccessBase {

    @Test
    public void temperatureUnitGoesToTheCloudAndTheStatusTab() throws Exception {
        MainActivity main = logIn();
        assertTrue(shows(main, "Room 24°C"));
        Activity general = setting(main, 3);
        // image_alerton marks the chosen unit, so Celsius is selected before the click.
        assertEquals(R.drawable.image_alerton, background(general, R.id.btn_celsius));
        general.findViewById(R.id.btn_fahrenheit).performClick();
        TestHost.run(1000);
        // The user JSON in the property-update answer must carry temperature_unit 0 once
        // Fahrenheit was chosen.
        String user = fx.call("ACCESS_PROPERTY_UPDATE", () -> fx.cloud.accessUserPropertyUpdate(ACCESS, password, mainId,
                new String[0], new String[0])).getStringExtra("user");
        assertEquals(0, JsonParser.parseString(user).getAsJsonObject().get("temperature_unit").getAsInt());
        // The status tab changes only on its next poll; 24 °C × 9/5 + 32 = 75.2, shown as 75°F.
        TestHost.run(30000);   // the next poll
        assertTrue(shows(main, "Room 75°F"));
    }

    @Test
    public void advancedAndBabyScreensShowTheMainAccountsSettingsReadOnly() throws Exception {
        MainActivity main = logIn();
        Activity advanced = setting(main, 1);
        // Only the low sensitivity button is lit and the high one is disabled, so the value cannot
        // be changed here.
        assertEquals(R.drawable.image_alerton, background(advanced, R.id.btn_mat_sensitivity_low));   // the main app's low
        assertEquals(R.drawable.image_alertoff, background(advanced, R.id.btn_mat_sensitivity_high));
        assertFalse(advanced.findViewById(R.id.btn_mat_sensitivity_high).isEnabled());

        Activity baby = setting(main, 2);
        ListView rows = baby.findViewById(R.id.listView_info);
        // Rows 0 to 2 hold the name, sex and birth date taken from the main account.
        assertEquals("Mia", value(rows, 0));
        assertEquals(baby.getString(R.string.female_c), value(rows, 1));
        assertEquals("14 Nov 2023", value(rows, 2));
        // The whole list is disabled, so the baby details cannot be edited.
        assertFalse(rows.isEnabled());
    }

    @Test
    public void themeAndAbout() throws Exception {
        MainActivity main = logIn();
        Activity theme = setting(main, 4);
        theme.findViewById(R.id.btn_theme_green).performClick();
        assertEquals(R.drawable.image_bg_green, background(theme, R.id.page_background));
        // The chosen theme is stored as color 1 in the database.
        assertEquals(1, AppApplication.db.getThemeColor());

        Activity about = setting(main, 5);
        // A screen opened later also uses the green background, so the theme applies beyond its
        // own screen.
        assertEquals(R.drawable.image_bg_green, background(about, R.id.page_background));
        assertTrue(shows(about, "1.7"));      // the main account's mat
        assertTrue(shows(about, "STS200"));
        assertTrue(shows(about, "2.4.0"));
    }

    @Test
    public void feedbackIsThankedWithTheServersId() throws Exception {
        MainActivity main = logIn();
        Activity feedback = setting(main, 6);
        ((EditText) feedback.findViewById(R.id.text_feedback)).setText("The night view is great.");
        feedback.findViewById(R.id.btn_submit).performClick();
        // the server numbers what it keeps in turn: main account 1, access link 2, this feedback 3
        await(() -> shows(feedback, String.format(feedback.getString(R.string.cloud_msg_thank_you_feedback), "3")));
    }

    @Test
    public void logoutGoesBackToLoginAndTheCloudForgetsTheSession() throws Exception {
        MainActivity main = logIn();
        // Menu entry 7 asks for confirmation; clicking yes logs out.
        setting(main, 7).findViewById(R.id.btn_yes).performClick();
        awaitNext(WizardPageStartActivity.class);
        Activity login = awaitNext(CloudLoginActivity.class);
        TestHost.run(31000);   // no more polls for the account that left
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertFalse(shows(login, login.getString(R.string.cloud_msg_already_logged_in)));
        // After logout the same property update answers with status -99, showing the session has
        // ended on the server.
        assertEquals(-99, fx.call("ACCESS_PROPERTY_UPDATE", () -> fx.cloud.accessUserPropertyUpdate(ACCESS, password, mainId,
                new String[0], new String[0])).getIntExtra("statusCode", 0));
    }

    static int background(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the background was inflated from, which
        // lets tests compare it with R.drawable constants.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static String value(ListView list, int row) {
        // A null convertView makes the adapter build a fresh row for that position.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.text_baby_info)).getText().toString();
    }
}
