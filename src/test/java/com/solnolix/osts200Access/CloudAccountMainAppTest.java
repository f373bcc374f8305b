/*
 * Covers the Cloud account settings screens of a logged-in main app. Before each test, the account
 * is registered and stored as the app's own, and Settings row 6 opens CloudAccountActivity. Each
 * test then opens a sub-screen through the inherited activity stack, types and clicks as a user
 * would, and waits for the result message. It then checks the outcome on the cloud server itself,
 * through accessUsers or login.
 */
package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.ACCESS;
import static com.solnolix.osts200Access.CloudFixture.MAIN;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.CountryCodeActivity;
import com.solnolix.osts200Access.settings.AccountDeleteActivity;
import com.solnolix.osts200Access.settings.AccountDetailsActivity;
import com.solnolix.osts200Access.settings.AccountManagementActivity;
import com.solnolix.osts200Access.settings.ChangePasswordActivity;
import com.solnolix.osts200Access.settings.CloudAccountActivity;
import com.solnolix.osts200Access.settings.ProfileUpdateActivity;
import com.solnolix.osts200Access.settings.SettingsActivity;
import com.solnolix.osts200Access.settings.TransferActivity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Job: Settings → Cloud account: access accounts, password, profile, deleting the account. */
public class CloudAccountMainAppTest extends AccountJobsBase {
    /**
     * The Cloud account screen that every test starts from. It stays on the inherited stack
     * beneath the screens opened from it.
     */
    Activity account;

    @Before
    public void cloudAccount() throws Exception {
        loggedIn();
        Activity settings = start(SettingsActivity.class);
        // Row 6 of the settings list is expected to start CloudAccountActivity, which open waits
        // for.
        row(settings, R.id.listView_settings, 6);
        account = open(CloudAccountActivity.class);
    }

    @Test
    public void accessAccountsAreListedRenamedAndTransferred() throws Exception {
        accessPassword = fx.loginAccess();                       // "Grandma", as long as the main account
        // The server's now() adds this offset, so the server sees 200 days pass while the device
        // clock does not.
        fx.clock = 200L * 24 * 3600 * 1000;                     // 200 of the subscription's 365 days gone
        click(account, R.id.btn_manage_account);
        Activity list = open(AccountManagementActivity.class);
        // Worked example: 365 − 200 = 165 days remain, so both expiry labels must show the
        // device's today plus 165 days in "d MMM yyyy".
        String end = new SimpleDateFormat("d MMM yyyy").format(new Date(System.currentTimeMillis() + 165L * 24 * 3600 * 1000));
        shows(list, "Grandma");
        assertEquals(end, ((TextView) list.findViewById(R.id.main_expire)).getText().toString());
        assertEquals(end, ((TextView) list.findViewById(R.id.access_expire)).getText().toString());

        // Row 0 of the management list is the single access user registered above.
        row(list, R.id.listView_settings, 0);
        Activity details = open(AccountDetailsActivity.class);
        shows(details, ACCESS);
        type(details, R.id.text_name, "Nana");
        click(details, R.id.btn_update);
        shows(details, R.string.cloud_name_updated);
        // Index 1, because the server's list puts the main account first.
        assertEquals("Nana", accessUsers(MAIN, "secret").get(1).getAsJsonObject().get("name").getAsString());

        click(details, R.id.btn_transfer);
        Activity transfer = open(TransferActivity.class);
        click(transfer, R.id.text_phone_number_to_country);
        Activity countries = open(CountryCodeActivity.class);
        // The row is found by its label in the app's own country array, so the test does not
        // depend on the list's order. back then returns the picked code to the transfer screen.
        row(countries, R.id.list_country_code, Arrays.asList(countries.getResources().getStringArray(R.array.country_code_array)).indexOf("(86) China "));
        transfer = back(TransferActivity.class);
        type(transfer, R.id.text_phone_number_to, "13900000005");
        type(transfer, R.id.text_name_to, "Aunt");
        click(transfer, R.id.btn_transfer);
        shows(transfer, R.string.cloud_msg_success_transfer);
        JsonArray users = accessUsers(MAIN, "secret");
        // Still two users after the transfer: the new person takes the access slot rather than
        // adding one.
        assertEquals(2, users.size());
        // The stored phone number carries the chosen dial code in front of the typed digits.
        assertEquals("8613900000005", users.get(1).getAsJsonObject().get("phone").getAsString());
        assertEquals("Aunt", users.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
        click(account, R.id.btn_change_password);
        Activity change = open(ChangePasswordActivity.class);
        type(change, R.id.text_old_password, "guess");
        type(change, R.id.text_new_password, "Secret99");
        type(change, R.id.text_confirm_password, "Secret99");
        click(change, R.id.btn_submit);
        shows(change, R.string.cloud_msg_wrong_old_password);
        // The alert is dismissed before the old password is typed again. Both new-password fields
        // keep their text.
        click(change, R.id.btn_alert_ok);
        type(change, R.id.text_old_password, "secret");
        click(change, R.id.btn_submit);
        shows(change, R.string.cloud_msg_success_change_password);
        assertEquals("Secret99", AppApplication.getInstance().getMainPassword());
        // login returns the server's statusCode: −1 for the old password and 0 for the new one.
        assertEquals(-1, login(MAIN, "secret"));
        assertEquals(0, login(MAIN, "Secret99"));
    }

    @Test
    public void profileNameAndEmailAreUpdated() throws Exception {
        click(account, R.id.btn_update_profile);
        Activity profile = open(ProfileUpdateActivity.class);
        shows(profile, MAIN);
        type(profile, R.id.text_name, "Anna");
        type(profile, R.id.text_email, "anna@example");
        click(profile, R.id.btn_update_profile);
        // An address without a domain suffix is rejected before anything is sent.
        shows(profile, R.string.cloud_invalid_email);
        click(profile, R.id.btn_alert_ok);
        type(profile, R.id.text_email, "anna@example.com");
        click(profile, R.id.btn_update_profile);
        shows(profile, R.string.cloud_success_update_profile);
        assertEquals("Anna", AppApplication.getInstance().getMainAccountName());
        // Index 0 is the main account, so the name and e-mail must also have changed on the
        // server.
        JsonObject main = accessUsers(MAIN, "secret").get(0).getAsJsonObject();
        assertEquals("Anna", main.get("name").getAsString());
        assertEquals("anna@example.com", main.get("email").getAsString());
    }

    @Test
    public void deletedAccountIsGoneAndTheAppStartsOver() throws Exception {
        click(account, R.id.btn_delete_account);
        Activity delete = open(AccountDeleteActivity.class);
        click(delete, R.id.btn_confirm);
        shows(delete, R.string.cloud_delete_account_alert);
        click(delete, R.id.btn_alert_ok);
        // After deletion the app goes back to the wizard start and then to the cloud login.
        open(WizardPageStartActivity.class);
        open(CloudLoginActivity.class);
        assertEquals("", AppApplication.getInstance().getMainAccountId());
        // The server no longer accepts the old credentials.
        assertEquals(-1, login(MAIN, "secret"));
    }
}
