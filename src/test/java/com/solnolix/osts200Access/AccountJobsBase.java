package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.ACCESS;
import static com.solnolix.osts200Access.CloudFixture.MAIN;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.osts200Access.music.MusicFragment;
import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matConnection.MatConnection;
import com.solnolix.sleepmat.matConnection.MatConnectionMode;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main app's screens against the cloud stand-in, in a China locale (dial code 86, as CloudFixture.MAIN).
 * Activities open as the system would open them: the one below is paused, results go back when one finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "en-rCN")
public abstract class AccountJobsBase {
    protected CloudFixture fx;
    protected DbHelper db;
    protected String mainId, accessPassword;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Field matField;
    private Object matBefore;

    @Before
    public void setUpApp() throws Exception {
        TestHost.setUp();
        fx = new CloudFixture();
        db = DbHelper.getInstance(TestHost.app());
        db.setCloudMainAcctInfo("", "", "", "", "");
        db.setWizardComplete(1);
        CloudLoginActivity.isAlertShown = false;
        MainActivity.skipLogin = false;
        MusicFragment.mediaPlayer = null;
    }

    @After
    public void tearDownApp() throws Exception {
        if (matField != null) {
            matField.set(AppApplication.sleepMat, matBefore);
        }
        db.setCloudMainAcctInfo("", "", "", "", "");            // as installed, for the tests that follow
        db.setWizardComplete(0);
        MainActivity.skipLogin = false;
        AlarmActivity.disconnectedAlarmCount = 0;              // log-out and delete set it
        fx.stop();
    }

    /** The main account registered on the stand-in and stored as the app's own, as after a login. */
    protected void loggedIn() throws Exception {
        mainId = fx.registerAndLoginMain();
        db.setCloudMainAcctInfo(mainId, MAIN, "secret", "", "");
    }

    /** The mat reports a connected link, so the settings it takes are enabled (what it gets is the mat tests'). */
    protected void matConnected() throws Exception {
        matField = SleepMat.class.getDeclaredField("matConnection");
        matField.setAccessible(true);
        matBefore = matField.get(AppApplication.sleepMat);
        matField.set(AppApplication.sleepMat, new MatConnection() {
            {
                matConnectionMode = MatConnectionMode.MAT_CLASSIC;
                matConnectionState = MatConnectionState.CONNECTED;
            }

            @Override public boolean startConnection() { return true; }
            @Override public boolean closeConnection() { return true; }
            @Override public void writeData(String dataHex) { }
            @Override public void writeDataCh1(byte[] data) { }
        });
    }

    // ---- screens ----

    protected <T extends Activity> T start(Class<T> cls) {
        return push(cls, new Intent(TestHost.app(), cls));
    }

    /** Waits for the app to start an activity of that class and brings it up over the current one. */
    protected <T extends Activity> T open(Class<T> cls) throws Exception {
        for (int i = 0; i < 300; i++) {
            Intent intent;
            while ((intent = shadowOf(TestHost.app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    return push(cls, intent);
                }
            }
            TestHost.run(100);
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private <T extends Activity> T push(Class<T> cls, Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    /** The current activity has finished: it goes, its result reaches the one below, which resumes. */
    protected <T extends Activity> T back(Class<T> below) {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        Activity finished = top.get();
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        top.pause().stop().destroy();
        ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
        if (shadowOf(finished).getResultIntent() != null) {
            shadowOf(under.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
        under.resume();
        return below.cast(under.get());
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(a.getResources().getResourceEntryName(id) + " can be clicked", v.isShown() && v.isEnabled());
        v.performClick();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void row(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        assertTrue("row " + position, list.isEnabled() && position < list.getAdapter().getCount());
        list.performItemClick(null, position, 0);
    }

    /** Waits until the activity shows the text. */
    protected static void shows(Activity a, String text) throws InterruptedException {
        waitFor(() -> TestHost.texts(a).contains(text), a.getClass().getSimpleName() + " shows \"" + text + "\": " + TestHost.texts(a));
    }

    protected static void shows(Activity a, int stringId) throws InterruptedException {
        shows(a, a.getString(stringId));
    }

    protected static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            TestHost.run(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    // ---- what the stand-in holds ----

    protected int login(String phone, String password) throws Exception {
        return fx.call("LOGIN_USER", () -> fx.cloud.login(phone, password, "sts200")).getIntExtra("statusCode", 9);
    }

    /** The main account's properties as its access user is given them. */
    protected JsonObject mainProperties() throws Exception {
        if (accessPassword == null) {
            accessPassword = fx.loginAccess();
        }
        Intent answer = fx.call("ACCESS_PROPERTY_UPDATE",
                () -> fx.cloud.accessUserPropertyUpdate(ACCESS, accessPassword, mainId, new String[0], new String[0]));
        return JsonParser.parseString(answer.getStringExtra("main")).getAsJsonObject();
    }

    /** The main account (first) and its access users, as GET_ACCESS_USER_LIST gives them. */
    protected JsonArray accessUsers(String phone, String password) throws Exception {
        Intent answer = fx.call("GET_ACCESS_USER_LIST", () -> fx.cloud.getAccessUsers(phone, password));
        return JsonParser.parseString(answer.getStringExtra("users")).getAsJsonArray();
    }
}
