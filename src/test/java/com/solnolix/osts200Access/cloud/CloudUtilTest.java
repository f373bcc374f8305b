package com.solnolix.osts200Access.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.cloudstub.CloudServer;
import com.solnolix.osts200Access.AppApplication;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** CloudUtil against the cloud stand-in, as the Access app (receivers registered not exported). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudUtilTest {
    static final String MAIN = "8613800000001", ACCESS = "8613900000002";

    Application app;
    CloudServer server;
    CloudUtil cloud;
    String lastMessage;
    long clock;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        server = new CloudServer(0) {
            @Override
            protected void send(String to, String message) {
                lastMessage = message;
            }

            @Override
            protected long now() {
                return System.currentTimeMillis() + clock;
            }
        };
        prefs().edit().putString(CloudUtil.SERVER_KEY, "http://127.0.0.1:" + server.getPort()).commit();
        cloud = CloudUtil.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginRefusesWrongPasswordAndUnknownUser() throws Exception {
        registerAndLoginMain();
        loginAccess();
        assertEquals(-1, call("LOGIN_USER", () -> cloud.login(MAIN, "wrong", "sts200")).getIntExtra("statusCode", 0));
        assertEquals(-1, call("LOGIN_USER", () -> cloud.login("8613700000000", "secret", "access")).getIntExtra("statusCode", 0));
        assertEquals(-2, call("FORGET_PASSWORD", () -> cloud.forgetPassword("8613700000000", "%s")).getIntExtra("statusCode", 0));
        Intent reset = call("FORGET_PASSWORD", () -> cloud.forgetPassword(ACCESS, "Your password is %s."));
        assertEquals(ACCESS, reset.getStringExtra("sms"));
        assertEquals(0, call("LOGIN_USER", () -> cloud.login(ACCESS, code(), "access")).getIntExtra("statusCode", -1));
    }

    @Test
    public void accessUserSeesTheMainStatusWithItsAlarm() throws Exception {
        String mainId = registerAndLoginMain();
        loginAccess();
        // baby absent: status byte 0x84 with a breath-rate byte other than 0x00/0x08
        call("STATUS_UPDATE", () -> cloud.updateStatusBytes(MAIN, "secret", "0184ffb4ff"));
        call("TEMPERATURE_UPDATE", () -> cloud.updateTemperature(MAIN, "secret", 23.5f));
        Intent status = call("STATUS_GET", () -> cloud.getStatusBytes(ACCESS, code(), mainId));
        assertEquals("0184ffb4ff", status.getStringExtra("statusByte"));
        assertEquals("ABSENCE", status.getStringExtra("main_alarm"));
        assertEquals("23.5", status.getStringExtra("temperature"));

        // mat alerts off: no baby alarm; the Access app learns the setting with the baby's data
        call("MAIN_PROPERTY_UPDATE", () -> cloud.mainUserPropertyUpdate(MAIN, "secret",
                new String[]{"matAlert", "babyName", "babyBirthday"}, new String[]{"0", "Mia", "1700000000000"}));
        assertEquals("", call("STATUS_GET", () -> cloud.getStatusBytes(ACCESS, code(), mainId)).getStringExtra("main_alarm"));
        Intent props = call("ACCESS_PROPERTY_UPDATE", () -> cloud.accessUserPropertyUpdate(ACCESS, code(), mainId, new String[0], new String[0]));
        JsonObject main = JsonParser.parseString(props.getStringExtra("main")).getAsJsonObject();
        assertEquals("Mia", main.get("baby_name").getAsString());
        assertEquals(0, main.get("mat_alert").getAsInt());
        assertEquals(1700000000000L, main.get("baby_birthday").getAsLong());
    }

    @Test
    public void expiredAccessAccountIsRefused() throws Exception {
        String mainId = registerAndLoginMain();
        loginAccess();
        clock = 400L * 24 * 3600 * 1000;
        Intent login = call("LOGIN_USER", () -> cloud.login(ACCESS, code(), "access"));
        assertEquals("1", users(login).get(0).getAsJsonObject().get("expired").getAsString());
        assertEquals(-1, call("STATUS_GET", () -> cloud.getStatusBytes(ACCESS, code(), mainId)).getIntExtra("statusCode", 0));
    }

    @Test
    public void newerLoginMakesTheOlderSessionAnswer99() throws Exception {
        String mainId = registerAndLoginMain();
        loginAccess();
        String password = code(), key = "cloud_session_" + ACCESS, older = prefs().getString(key, null);
        call("LOGIN_USER", () -> cloud.login(ACCESS, password, "access"));
        prefs().edit().putString(key, older).commit();   // this device holds the older session again

        // AppApplication's status receiver sends the older device back to the login screen
        cloud.getStatusBytes(ACCESS, password, mainId);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CloudLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-99, next.getIntExtra("LOGIN_STATUS", 0));
    }

    @Test
    public void serverDownAnswersMinus9() throws Exception {
        server.stop();
        assertEquals(-9, call("LOGIN_USER", () -> cloud.login(MAIN, "secret", "sts200")).getIntExtra("statusCode", 0));
    }

    @Test
    public void logsMergeFieldByFieldAndGiveWeekFigures() throws Exception {
        String mainId = registerAndLoginMain();
        loginAccess();
        AppApplication.getInstance().setMainAccount(MAIN);
        AppApplication.getInstance().setMainPassword("secret");
        CloudDayLog log = new CloudDayLog();
        log.setYear("2024");
        log.setMonth("3");
        log.setDay("6");
        log.setSleepLog("0#3,420#2,480#3,1200#0");
        call("ADD_LOG_BY_DAY", () -> cloud.addLogByDay(log));
        log.setSleepLog(null);
        log.setTemperatureLog("0#22");
        call("ADD_LOG_BY_DAY", () -> cloud.addLogByDay(log));

        Intent day = call("GET_LOG_BY_DAY", () -> cloud.getLogByDay(mainId, ACCESS, code(), 2024, 3, 6));
        JsonObject days = JsonParser.parseString(day.getStringExtra("log")).getAsJsonObject();
        assertEquals("0#3,420#2,480#3,1200#0", days.getAsJsonObject("day1").get("sleep").getAsString());
        assertEquals("0#22", days.getAsJsonObject("day1").get("temperature").getAsString());
        assertEquals(true, days.get("day2").isJsonNull());

        // 2024-03-06 is a Wednesday: index 2 of the week from Monday; day 06:00-18:00 by default
        Intent week = call("GET_LOG_BY_WEEK", () -> cloud.getWeekLogByDay(mainId, ACCESS, code(), 2024, 3, 8));
        JsonArray figures = JsonParser.parseString(week.getStringExtra("log")).getAsJsonArray();
        JsonObject wednesday = figures.get(2).getAsJsonObject();
        assertEquals(7, figures.size());
        assertEquals(660, wednesday.get("dayMinute").getAsInt());
        assertEquals(480, wednesday.get("nightMinute").getAsInt());
        assertEquals(95, wednesday.get("quality").getAsInt());
    }

    @Test
    public void photoUploadedThroughOssIsServedAtThePhotoAddress() throws Exception {
        String mainId = registerAndLoginMain();
        AppApplication.getInstance().setMainAccountId(mainId);
        File photo = new File(FileUtil.getPhotoFileDirectory(), "baby_photo.png");
        photo.getParentFile().mkdirs();
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(photo.toPath(), bytes);
        new UploadPhotoAsyncTask().execute();
        URL url = new URL(cloud.getServer() + "/safetosleep/" + mainId + ".png?r=1");
        byte[] served = null;
        for (int i = 0; i < 100 && served == null; i++) {
            idle();
            try (InputStream in = url.openStream()) {
                served = IOUtils.toByteArray(in);
            } catch (java.io.FileNotFoundException notYet) {
                // not stored yet
            }
        }
        assertArrayEquals(bytes, served);
    }

    // ---- helpers ----

    /** Registers the main account as the registration pages do, logs in and returns its id. */
    String registerAndLoginMain() throws Exception {
        call("SEND_PHONE_VERIFICATION", () -> cloud._sendPhoneVerification(MAIN, "Your code is %s."));
        assertEquals(0, call("VERIFY_PHONE_NUMBER", () -> cloud._verifyPhoneNumber(MAIN, code())).getIntExtra("statusCode", -1));
        assertEquals(0, call("NEW_REGISTER", () -> cloud._registerMainUser("China", MAIN, "secret", "", "", "CN")).getIntExtra("statusCode", -1));
        Intent login = call("LOGIN_USER", () -> cloud.login(MAIN, "secret", "sts200"));
        return JsonParser.parseString(login.getStringExtra("you")).getAsJsonObject().get("id").getAsString();
    }

    /** The main account adds the access user, who logs in with the password sent by SMS. */
    void loginAccess() throws Exception {
        assertEquals(0, call("REGISTER_ACCESS_USER", () -> cloud.registerAccessUser(MAIN, "secret", "China", "Grandma", ACCESS)).getIntExtra("statusCode", -1));
        Intent login = call("LOGIN_USER", () -> cloud.login(ACCESS, code(), "access"));
        assertEquals("0", users(login).get(0).getAsJsonObject().get("expired").getAsString());
    }

    JsonArray users(Intent login) {
        return JsonParser.parseString(login.getStringExtra("users")).getAsJsonArray();
    }

    /** The code or password in the last SMS or e-mail. */
    String code() {
        Matcher m = Pattern.compile("\\b\\d{6}\\b").matcher(lastMessage);
        m.find();
        return m.group();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs the request and returns the broadcast that answers it. */
    Intent call(String action, Runnable request) throws Exception {
        AtomicReference<Intent> answer = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer.set(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        request.run();
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            idle();
        }
        app.unregisterReceiver(receiver);
        assertNotNull(action + " answered", answer.get());
        return answer.get();
    }

    void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }
}
