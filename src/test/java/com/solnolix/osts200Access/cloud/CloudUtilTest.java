/*
 * Exercises CloudUtil against the local server run by CloudFixture, with the Access account logged
 * in alongside the main one. Most requests go through fx.call, which runs a CloudUtil call and
 * hands back an Intent for the named action. The tests read statusCode and the result extras from
 * that Intent. Two tests poll with idle() instead: one waits for the login screen that
 * AppApplication starts after a stale session, the other for an uploaded photo to be served.
 * Refusals show as negative codes, and -1, -2, -9 and -99 each appear below.
 */
package com.solnolix.osts200Access.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.solnolix.osts200Access.CloudFixture.ACCESS;
import static com.solnolix.osts200Access.CloudFixture.MAIN;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.CloudFixture;
import com.solnolix.osts200Access.CloudDayLog;
import com.solnolix.osts200Access.FileUtil;
import com.solnolix.osts200Access.TestHost;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** CloudUtil against the cloud stand-in, as the Access app (receivers registered not exported). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudUtilTest {
    Application app;
    CloudFixture fx;
    CloudUtil cloud;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        fx = new CloudFixture();
        cloud = fx.cloud;
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void loginRefusesWrongPasswordAndUnknownUser() throws Exception {
        fx.registerAndLoginMain();
        fx.loginAccess();
        // A wrong password and an unknown account both answer -1 on login.
        assertEquals(-1, fx.call("LOGIN_USER", () -> cloud.login(MAIN, "wrong", "sts200")).getIntExtra("statusCode", 0));
        assertEquals(-1, fx.call("LOGIN_USER", () -> cloud.login("8613700000000", "secret", "access")).getIntExtra("statusCode", 0));
        // A reset for an unknown number answers -2. After the reset for ACCESS, fx.code() is
        // accepted as its password with status 0.
        assertEquals(-2, fx.call("FORGET_PASSWORD", () -> cloud.forgetPassword("8613700000000", "%s")).getIntExtra("statusCode", 0));
        Intent reset = fx.call("FORGET_PASSWORD", () -> cloud.forgetPassword(ACCESS, "Your password is %s."));
        assertEquals(ACCESS, reset.getStringExtra("sms"));
        assertEquals(0, fx.call("LOGIN_USER", () -> cloud.login(ACCESS, fx.code(), "access")).getIntExtra("statusCode", -1));
    }

    @Test
    public void accessUserSeesTheMainStatusWithItsAlarm() throws Exception {
        String mainId = fx.registerAndLoginMain();
        fx.loginAccess();
        // baby absent: status byte 0x84 with a breath-rate byte other than 0x00/0x08
        fx.call("STATUS_UPDATE", () -> cloud.updateStatusBytes(MAIN, "secret", "0184ffb4ff"));
        fx.call("TEMPERATURE_UPDATE", () -> cloud.updateTemperature(MAIN, "secret", 23.5f));
        Intent status = fx.call("STATUS_GET", () -> cloud.getStatusBytes(ACCESS, fx.code(), mainId));
        assertEquals("0184ffb4ff", status.getStringExtra("statusByte"));
        // The server derives main_alarm from the stored status bytes, and with these bytes it
        // reports ABSENCE.
        assertEquals("ABSENCE", status.getStringExtra("main_alarm"));
        assertEquals("23.5", status.getStringExtra("temperature"));

        // mat alerts off: no baby alarm; the Access app learns the setting with the baby's data
        fx.call("MAIN_PROPERTY_UPDATE", () -> cloud.mainUserPropertyUpdate(MAIN, "secret",
                new String[]{"matAlert", "babyName", "babyBirthday"}, new String[]{"0", "Mia", "1700000000000"}));
        // With matAlert set to "0", the same status bytes give an empty main_alarm.
        assertEquals("", fx.call("STATUS_GET", () -> cloud.getStatusBytes(ACCESS, fx.code(), mainId)).getStringExtra("main_alarm"));
        // Empty key and value arrays update nothing, so the call serves here to fetch the main
        // account's properties. They come back under snake_case names such as baby_name and
        // mat_alert.
        Intent props = fx.call("ACCESS_PROPERTY_UPDATE", () -> cloud.accessUserPropertyUpdate(ACCESS, fx.code(), mainId, new String[0], new String[0]));
        JsonObject main = JsonParser.parseString(props.getStringExtra("main")).getAsJsonObject();
        assertEquals("Mia", main.get("baby_name").getAsString());
        assertEquals(0, main.get("mat_alert").getAsInt());
        assertEquals(1700000000000L, main.get("baby_birthday").getAsLong());
    }

    @Test
    public void expiredAccessAccountIsRefused() throws Exception {
        String mainId = fx.registerAndLoginMain();
        fx.loginAccess();
        // Sets the fixture's clock to 400 days (400 × 24 × 3600 × 1000 = 34,560,000,000 ms),
        // enough for the Access account to count as expired.
        fx.clock = 400L * 24 * 3600 * 1000;
        Intent login = fx.call("LOGIN_USER", () -> cloud.login(ACCESS, fx.code(), "access"));
        // Login still answers with the user list and flags the account with expired "1", but the
        // status request after it is refused with -1.
        assertEquals("1", CloudFixture.users(login).get(0).getAsJsonObject().get("expired").getAsString());
        assertEquals(-1, fx.call("STATUS_GET", () -> cloud.getStatusBytes(ACCESS, fx.code(), mainId)).getIntExtra("statusCode", 0));
    }

    @Test
    public void newerLoginMakesTheOlderSessionAnswer99() throws Exception {
        String mainId = fx.registerAndLoginMain();
        fx.loginAccess();
        // Keeps the session the first Access login saved in default shared preferences before a
        // second login replaces it.
        String password = fx.code(), key = "cloud_session_" + ACCESS, older = prefs().getString(key, null);
        fx.call("LOGIN_USER", () -> cloud.login(ACCESS, password, "access"));
        prefs().edit().putString(key, older).commit();   // this device holds the older session again

        // AppApplication's status receiver sends the older device back to the login screen
        cloud.getStatusBytes(ACCESS, password, mainId);
        Intent next = null;
        // The request is made directly rather than through fx.call, because the answer expected is
        // an activity start. Up to 100 idle rounds wait for it.
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CloudLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-99, next.getIntExtra("LOGIN_STATUS", 0));
    }

    @Test
    public void serverDownAnswersMinus9() throws Exception {
        // With the server stopped first, the request cannot connect and CloudUtil reports -9.
        fx.stop();
        assertEquals(-9, fx.call("LOGIN_USER", () -> cloud.login(MAIN, "secret", "sts200")).getIntExtra("statusCode", 0));
    }

    @Test
    public void logsMergeFieldByFieldAndGiveWeekFigures() throws Exception {
        String mainId = fx.registerAndLoginMain();
        fx.loginAccess();
        // addLogByDay takes no account, so the main credentials are set on AppApplication first.
        AppApplication.getInstance().setMainAccount(MAIN);
        AppApplication.getInstance().setMainPassword("secret");
        CloudDayLog log = new CloudDayLog();
        log.setYear("2024");
        log.setMonth("3");
        log.setDay("6");
        log.setSleepLog("0#3,420#2,480#3,1200#0");
        fx.call("ADD_LOG_BY_DAY", () -> cloud.addLogByDay(log));
        // The second upload carries only a temperature log, yet the day read back keeps the first
        // upload's sleep log, so fields merge rather than replace.
        log.setSleepLog(null);
        log.setTemperatureLog("0#22");
        fx.call("ADD_LOG_BY_DAY", () -> cloud.addLogByDay(log));

        Intent day = fx.call("GET_LOG_BY_DAY", () -> cloud.getLogByDay(mainId, ACCESS, fx.code(), 2024, 3, 6));
        JsonObject days = JsonParser.parseString(day.getStringExtra("log")).getAsJsonObject();
        assertEquals("0#3,420#2,480#3,1200#0", days.getAsJsonObject("day1").get("sleep").getAsString());
        assertEquals("0#22", days.getAsJsonObject("day1").get("temperature").getAsString());
        assertEquals(true, days.get("day2").isJsonNull());

        // 2024-03-06 is a Wednesday: index 2 of the week from Monday; day 06:00-18:00 by default
        Intent week = fx.call("GET_LOG_BY_WEEK", () -> cloud.getWeekLogByDay(mainId, ACCESS, fx.code(), 2024, 3, 8));
        JsonArray figures = JsonParser.parseString(week.getStringExtra("log")).getAsJsonArray();
        JsonObject wednesday = figures.get(2).getAsJsonObject();
        assertEquals(7, figures.size());
        // The figures equal the minutes logged with value 3, split at 06:00 and 18:00. Day:
        // 360-420 plus 480-1080 gives 60 + 600 = 660. Night: 0-360 plus 1080-1200 gives 360 + 120
        // = 480.
        assertEquals(660, wednesday.get("dayMinute").getAsInt());
        assertEquals(480, wednesday.get("nightMinute").getAsInt());
        assertEquals(95, wednesday.get("quality").getAsInt());
    }

    @Test
    public void photoUploadedThroughOssIsServedAtThePhotoAddress() throws Exception {
        String mainId = fx.registerAndLoginMain();
        AppApplication.getInstance().setMainAccountId(mainId);
        // The upload task takes no arguments, so the photo must already sit in FileUtil's photo
        // directory and the main account id must be set on AppApplication.
        File photo = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
        photo.getParentFile().mkdirs();
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(photo.toPath(), bytes);
        new UploadPhotoAsyncTask().execute();
        URL url = new URL(cloud.getServer() + "/safetosleep/" + mainId + ".png?r=1");
        byte[] served = null;
        for (int i = 0; i < 100 && served == null; i++) {
            idle();
            // openStream throws FileNotFoundException while the server answers not found, so a
            // missed round just idles and tries again. After 100 rounds served stays null and the
            // assertion fails.
            try (InputStream in = url.openStream()) {
                served = IOUtils.toByteArray(in);
            } catch (java.io.FileNotFoundException notYet) {
                // not stored yet
            }
        }
        assertArrayEquals(bytes, served);
    }

    // ---- helpers ----

    SharedPreferences prefs() {
        // The session keys read above live in these preferences.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void idle() throws InterruptedException {
        // The real sleep lets the server and network threads move on. The looper idle then runs,
        // on the main thread, whatever they posted, such as the status broadcast.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }
}
