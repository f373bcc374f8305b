/*
 * Robolectric tests for signing in with an access account: the plain login, an expired
 * subscription, a wrong password, remembered credentials, password recovery and the privacy
 * consent shown after an update. Each test launches a screen through TestHost, fills in or clicks
 * its views, lets the scheduler run for a given number of milliseconds, then checks what the
 * screen shows or which activity starts next. Login, waiting and text lookups come from the
 * inherited AccessBase helpers, which also hold the shared password.
 */
package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.ACCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.solnolix.osts200Access.cloud.CloudForgetPasswordActivity;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.CountryCodeActivity;
import com.solnolix.osts200Access.setupWizard.UpgradedActivity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

/** Logging in with an access account, a forgotten password, the consent after an update. */
public class AccessLoginTest extends AccessBase {

    @Test
    public void loginShowsTheMainAccountsBabyNameAndPhoto() throws Exception {
        MainActivity main = logIn();
        assertTrue(shows(main, "Mia"));
        ImageView photo = main.findViewById(R.id.image_baby_photo);   // the main app's 3x2 photo, downloaded
        // The photo arrives asynchronously, so this polls until the view holds a bitmap; the
        // instanceof test comes first so that the cast cannot fail while the placeholder is still
        // shown.
        await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 3);
        assertEquals(2, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void expiredAccessAccountIsRefused() throws Exception {
        // The long literal is needed: 400 × 24 × 3600 × 1000 = 34,560,000,000 ms (400 days), far
        // beyond the int maximum of about 2.1 billion.
        fx.clock = 400L * 24 * 3600 * 1000;   // the subscription ran out
        logIn(password, false);
        TestHost.run(3000);
        // A null next activity means the login click navigated nowhere.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());   // stays on the login screen
        // Zero shows the setup wizard was not marked complete by the refused login.
        assertEquals(0, AppApplication.getInstance().getWizardComplete());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        CloudLoginActivity login = logIn("000000", false);
        // The failure text appears after the cloud answers, so this waits rather than checking at
        // once.
        await(() -> shows(login, login.getString(R.string.cloud_msg_login_failed)));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
    }

    @Test
    public void rememberMeFillsTheFieldsNextTime() throws Exception {
        Locale.setDefault(Locale.US);   // abroad: the cloud finds the region (1), the account is Chinese
        CloudLoginActivity login = TestHost.launch(CloudLoginActivity.class);
        TestHost.run(1000);   // the region comes
        login.findViewById(R.id.text_country_code).performClick();
        Activity countries = awaitNext(CountryCodeActivity.class);
        ListView list = countries.findViewById(R.id.list_country_code);
        // The label must match the array entry exactly, including the trailing space; indexOf
        // returns -1 for any other text.
        int china = Arrays.asList(countries.getResources().getStringArray(R.array.country_code_array)).indexOf("(86) China ");
        // performItemClick needs a row view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(china, null, list), china, 0);
        // Robolectric does not pass results between activities, so the country screen's result
        // intent is handed to the login screen here by hand.
        shadowOf(login).receiveResult(countries.getIntent(), Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        ((EditText) login.findViewById(R.id.text_phone_number)).setText(ACCESS.substring(2));
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        ((Switch) login.findViewById(R.id.remember_me)).setChecked(true);
        // The phone field gets ACCESS without its first two characters, while the country code
        // field already holds (86).
        login.findViewById(R.id.btn_login).performClick();
        awaitNext(MainActivity.class);

        // A second launch of the login screen has to restore the remembered values.
        CloudLoginActivity again = TestHost.launch(CloudLoginActivity.class);
        TestHost.run(2000);   // the region has come
        // The country field is checked only after the 2000 ms run, so that the region answer has
        // arrived first.
        assertEquals("(86) China ", text(again, R.id.text_country_code));
        assertEquals(ACCESS.substring(2), text(again, R.id.text_phone_number));
        assertEquals(password, text(again, R.id.text_password));
        // The restored fields alone are enough to log in a second time.
        again.findViewById(R.id.btn_login).performClick();
        awaitNext(MainActivity.class);
    }

    @Test
    public void forgottenPasswordSaysWhereTheNewOneWent() throws Exception {
        CloudLoginActivity login = TestHost.launch(CloudLoginActivity.class);
        login.findViewById(R.id.btn_forget_password).performClick();
        Activity forget = awaitNext(CloudForgetPasswordActivity.class);
        // The country code is filled in asynchronously, so the phone number is typed only once
        // "(86)" shows.
        await(() -> ((EditText) forget.findViewById(R.id.text_country_code)).getText().toString().contains("(86)"));
        ((EditText) forget.findViewById(R.id.text_phone_number)).setText(ACCESS.substring(2));
        forget.findViewById(R.id.btn_reset).performClick();
        // The expected text is the success string, one space, then the full ACCESS number.
        await(() -> shows(forget, forget.getString(R.string.cloud_msg_password_retrieve_success2) + " " + ACCESS));
        String sent = fx.code();
        // The code that was sent must differ from the old password, or the final login would prove
        // nothing.
        assertTrue(!sent.equals(password));
        // Logging in with the sent code and reaching MainActivity shows that it replaced the old
        // password.
        logIn(sent, false);
        awaitNext(MainActivity.class);
    }

    @Test
    public void afterAnUpdateThePrivacyConsentIsAskedOnce() throws Exception {
        // A stored previous version makes the start screen treat this launch as an update and
        // route it to UpgradedActivity.
        SharedPrefUtils.saveData(TestHost.app(), "STS_SHARED_PREFERENCES_PREVIOUS_VERSION", "2.3.0");
        TestHost.launch(WizardPageStartActivity.class);
        Activity upgraded = awaitNext(UpgradedActivity.class);
        upgraded.findViewById(R.id.btn_next).performClick();   // not agreed yet: stays
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        ((CheckBox) upgraded.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        upgraded.findViewById(R.id.btn_next).performClick();
        awaitNext(CloudLoginActivity.class);
        // Launching the start screen again goes straight to login, which shows the consent was
        // stored.
        TestHost.launch(WizardPageStartActivity.class);
        awaitNext(CloudLoginActivity.class);   // no consent asked again
    }
}
