/*
 * Walks the registration screens the way a person would, using AccountJobsBase's helpers to start,
 * open, type, click and check texts. toPasswordPage carries both tests from the login screen
 * through terms, phone and SMS code to the password page. From there one test adds and confirms an
 * e-mail, and the other skips it. Each test ends by checking the new account can log in: the first
 * through the login screen, with the app's and the cloud's records compared, and the second
 * through the helper, followed by a refused second registration of the same phone.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.RegistrationPage1Activity;
import com.solnolix.osts200Access.cloud.RegistrationPage2Activity;
import com.solnolix.osts200Access.cloud.RegistrationPage3Activity;
import com.solnolix.osts200Access.cloud.RegistrationPage3pActivity;
import com.solnolix.osts200Access.cloud.RegistrationPage4Activity;
import com.solnolix.osts200Access.cloud.RegistrationPage5Activity;
import com.solnolix.osts200Access.setupWizard.WizardSetupCompleteActivity;

import org.junit.Test;

/** Job: register a main account from the login screen (phone code, password rules, e-mail code), then log in. */
public class RegistrationMainAppTest extends AccountJobsBase {
    /**
     * The account is kept under the number with the 86 country code in front, as the app's main
     * account and the cloud lookup show, while the screens take the bare PHONE.
     */
    static final String PHONE = "13800000009", FULL = "86" + PHONE;

    @Test
    public void registersWithPhoneAndEmailCodesThenLogsIn() throws Exception {
        Activity page = toPasswordPage();
        // The first password breaks the rule the page checks, so the page must show its error
        // before the valid one is tried.
        type(page, R.id.text_password, "abcdefg1");              // no capital letter
        type(page, R.id.text_confirm_password, "abcdefg1");
        click(page, R.id.btn_submit);
        shows(page, R.string.cloud_registration_page3p_incorrect_password);
        type(page, R.id.text_password, "Abcdefg1");
        type(page, R.id.text_confirm_password, "Abcdefg1");
        click(page, R.id.btn_submit);

        page = open(RegistrationPage4Activity.class);
        type(page, R.id.text_email, "mum@example.com");
        click(page, R.id.btn_send);
        page = open(RegistrationPage5Activity.class);
        shows(page, "mum@example.com");
        waitFor(() -> fx.lastMessage.contains("e-mail"), "e-mail code sent");
        String code = fx.code();
        // A wrong code always differs from the real one: if the fixture's code is 000000 the test
        // types 111111, otherwise 000000.
        enterCode(page, code.equals("000000") ? "111111" : "000000");
        shows(page, R.string.cloud_registration_page5_incorrect_code);
        enterCode(page, code);
        shows(page, R.string.cloud_registration_page5_dlg_title_congratulations);
        click(page, R.id.btn_alert_ok);
        // Two OKs: as the other test shows, the first closes the congratulations dialog and the
        // second the success message that follows, which leads to the login screen.
        click(page, R.id.btn_alert_ok);

        page = open(CloudLoginActivity.class);
        logIn(page, PHONE, "Abcdefg1");
        open(WizardSetupCompleteActivity.class);
        assertEquals(FULL, AppApplication.getInstance().getMainAccount());
        assertEquals("mum@example.com", AppApplication.getInstance().getMainAccountEmail());
        // The id the app stored after login must match the id the cloud returns for the full
        // number and new password.
        mainId = AppApplication.getInstance().getMainAccountId();
        JsonObject main = accessUsers(FULL, "Abcdefg1").get(0).getAsJsonObject();
        assertEquals(mainId, main.get("id").getAsString());
        assertEquals("mum@example.com", main.get("email").getAsString());
    }

    @Test
    public void skippingTheEmailRegistersAndATakenPhoneIsRefused() throws Exception {
        Activity page = toPasswordPage();
        type(page, R.id.text_password, "Sleep2024");
        type(page, R.id.text_confirm_password, "Sleep2024");
        click(page, R.id.btn_submit);
        page = open(RegistrationPage4Activity.class);
        click(page, R.id.btn_skip);
        shows(page, R.string.cloud_registration_page5_dlg_title_congratulations);
        click(page, R.id.btn_alert_ok);
        shows(page, R.string.cloud_registration_page5_dlg_content_success);
        // Without an e-mail the account still exists: logging in with the full number must give
        // the helper's result 0.
        assertEquals(0, login(FULL, "Sleep2024"));

        // Registering the same phone again must stop on page 2 with the already-added message.
        page = start(RegistrationPage2Activity.class);
        type(page, R.id.text_phone_number, PHONE);
        shows(page, "86");
        click(page, R.id.btn_next);
        shows(page, R.string.cloud_msg_access_already_added);
    }

    /** From the login screen: terms, country and phone, the SMS code; returns the password page. */
    private Activity toPasswordPage() throws Exception {
        Activity page = start(CloudLoginActivity.class);
        click(page, R.id.btn_register_account);
        page = open(RegistrationPage1Activity.class);
        click(page, R.id.btn_agree);
        page = open(RegistrationPage2Activity.class);
        shows(page, "86");                                       // the region found China
        type(page, R.id.text_phone_number, PHONE);
        click(page, R.id.btn_next);
        page = open(RegistrationPage3Activity.class);
        shows(page, "86 " + PHONE);
        assertTrue(fx.lastMessage.startsWith("Your sleep mat activation code is "));
        String code = fx.code();
        enterCode(page, code.equals("000000") ? "111111" : "000000");
        shows(page, R.string.cloud_registration_page3_incorrect_code);
        click(page, R.id.btn_alert_ok);
        enterCode(page, code);
        return open(RegistrationPage3pActivity.class);
    }

    /**
     * Puts one digit in each of the six fields, then fires the Done action on the last field to
     * submit. The code needs at least six characters, or substring throws.
     */
    private static void enterCode(Activity page, String code) {
        int[] digits = {R.id.text_digit_1, R.id.text_digit_2, R.id.text_digit_3, R.id.text_digit_4, R.id.text_digit_5, R.id.text_digit_6};
        for (int i = 0; i < 6; i++) {
            type(page, digits[i], code.substring(i, i + 1));
        }
        ((EditText) page.findViewById(digits[5])).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Checks the China region is preselected before typing. It also ticks the agreement row, which
     * comes before the login button is pressed.
     */
    static void logIn(Activity login, String phone, String password) throws InterruptedException {
        shows(login, "(86) China ");
        type(login, R.id.text_phone_number, phone);
        type(login, R.id.text_password, password);
        click(login, R.id.rlPPAgreement);
        click(login, R.id.btn_login);
    }
}
