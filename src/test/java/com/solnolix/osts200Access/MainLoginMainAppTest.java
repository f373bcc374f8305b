/*
 * Account jobs on the login screens, run against the cloud fixture through the AccountJobsBase
 * helpers. The first test registers the main account and stores baby details and a photo. It fails
 * a login once, then succeeds, and checks the stored credentials, the cloud properties and the
 * uploaded photo. The other tests cover skipping the login, an account not yet activated with the
 * activation resent, and resetting a forgotten password by SMS.
 */
package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.MAIN;
import static com.solnolix.osts200Access.RegistrationMainAppTest.logIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.solnolix.osts200Access.cloud.CloudForgetPasswordActivity;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.setupWizard.WizardPageStartActivity;
import com.solnolix.osts200Access.setupWizard.WizardSetupCompleteActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.GregorianCalendar;

/** Jobs: log in with the main account (baby info and photo go up), skip, refusals; forgotten password. */
public class MainLoginMainAppTest extends AccountJobsBase {

    @Test
    public void loginStoresTheAccountAndUploadsTheBabyAndPhoto() throws Exception {
        // Registers the account in the fixture; the app itself has no account until the login
        // below succeeds.
        mainId = fx.registerAndLoginMain();
        db.setBabyName("Mia");
        db.setBabyGender(0);
        db.setBabyBirthday("2024/3/6");
        File photo = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
        // Starts like a PNG file but is not a full image; the test only checks that these exact
        // bytes come back from the object store.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};
        Files.write(photo.toPath(), bytes);

        start(WizardPageStartActivity.class);                   // wizard done, no account: the login comes up
        Activity login = open(CloudLoginActivity.class);
        // A wrong password first shows the failure dialog; after it is dismissed only the password
        // field is retyped.
        logIn(login, "13800000001", "wrong");
        shows(login, R.string.cloud_msg_login_failed);
        click(login, R.id.btn_alert_ok);
        type(login, R.id.text_password, "secret");
        click(login, R.id.btn_login);
        open(WizardSetupCompleteActivity.class);

        AppApplication app = AppApplication.getInstance();
        assertEquals(mainId, app.getMainAccountId());
        assertEquals(MAIN, app.getMainAccount());
        assertEquals("secret", app.getMainPassword());
        JsonObject main = mainProperties();
        assertEquals("Mia", main.get("baby_name").getAsString());
        assertEquals(0, main.get("baby_gender").getAsInt());
        // The app stored "2024/3/6"; GregorianCalendar months start at 0, so 2 is March.
        assertEquals(new GregorianCalendar(2024, 2, 6).getTimeInMillis(), main.get("baby_birthday").getAsLong());
        URL url = new URL(fx.cloud.getServer() + "/safetosleep/" + mainId + ".png");
        // The photo upload finishes later than the login, so the URL is polled until it opens.
        waitFor(() -> {
            try (InputStream in = url.openStream()) {
                return in != null;
            } catch (Exception notYet) {
                return false;
            }
        }, "photo stored");
        try (InputStream in = url.openStream()) {
            assertArrayEquals(bytes, IOUtils.toByteArray(in));
        }
    }

    @Test
    public void skipGoesOnWithoutAnAccount() throws Exception {
        Activity login = start(CloudLoginActivity.class);
        click(login, R.id.btn_skip_login);
        open(WizardSetupCompleteActivity.class);
        assertEquals("", AppApplication.getInstance().getMainAccount());
        assertTrue(MainActivity.skipLogin);
    }

    @Test
    public void accountNotYetActivatedSaysSoAndResendsTheActivation() throws Exception {
        // Registration alone leaves the account unactivated; the fixture keeps the activation
        // message it sent in lastMessage.
        fx.call("REGISTER_MAIN_USER", () -> fx.cloud.registerMainUser("China", MAIN, "Mum", "Secret12", "", "zh_CN"));
        String firstLink = fx.lastMessage;
        Activity login = start(CloudLoginActivity.class);
        logIn(login, "13800000001", "Secret12");
        View pending = login.findViewById(R.id.layout_pending_activation);
        waitFor(pending::isShown, "pending activation shown");
        // Cleared so the check below proves a new message went out on resend.
        fx.lastMessage = null;
        click(login, R.id.btn_resend);
        waitFor(() -> !pending.isShown(), "pending activation closed");
        assertEquals(firstLink, fx.lastMessage);                // the same activation link again
        assertEquals("", AppApplication.getInstance().getMainAccount());
    }

    @Test
    public void forgottenPasswordIsReplacedBySms() throws Exception {
        fx.registerAndLoginMain();
        Activity login = start(CloudLoginActivity.class);
        click(login, R.id.btn_forget_password);
        Activity forget = open(CloudForgetPasswordActivity.class);
        shows(forget, "(86) China ");
        // A number with no account is refused with the invalid-user message.
        type(forget, R.id.text_phone_number, "13700000000");
        click(forget, R.id.btn_reset);
        shows(forget, R.string.cloud_msg_invalid_user);
        click(forget, R.id.btn_alert_ok);

        type(forget, R.id.text_phone_number, "13800000001");
        click(forget, R.id.btn_reset);
        shows(forget, forget.getString(R.string.cloud_msg_password_retrieve_success2) + " " + MAIN);
        String password = fx.code();
        assertTrue(fx.lastMessage.startsWith("Your new sleep mat password is "));
        click(forget, R.id.btn_alert_ok);
        login = open(CloudLoginActivity.class);
        // After the reset the cloud refuses "secret" (-1), while the password from the SMS logs
        // in.
        assertEquals(-1, login(MAIN, "secret"));
        logIn(login, "13800000001", password);
        open(WizardSetupCompleteActivity.class);
        assertEquals(password, AppApplication.getInstance().getMainPassword());
    }
}
