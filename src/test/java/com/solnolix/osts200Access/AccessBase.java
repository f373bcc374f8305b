package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.ACCESS;
import static com.solnolix.osts200Access.CloudFixture.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.DownloadPhotoAsyncTask;
import com.solnolix.osts200Access.cloud.UploadPhotoAsyncTask;
import com.solnolix.osts200Access.settings.SettingsActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The cloud stand-in holding a main account, its baby, mat, status, logs and photo as the main app's
 * CloudUtil calls send them, and an access account linked to it; the Access app starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AccessBase {
    protected CloudFixture fx;
    protected String mainId, password;
    protected final Calendar today = Calendar.getInstance(), yesterday = Calendar.getInstance();

    @Before
    public void setUpCloud() throws Exception {
        TestHost.setUp();
        Locale.setDefault(new Locale("en", "CN"));   // the watcher is in China: the cloud finds the region (86)
        AppApplication.disconnected = false;
        AppApplication.alarmActivity = null;
        AlarmActivity.alarmStatus = AlarmActivity.absenceAlarm = AlarmActivity.disconnectedAlarmCount = 0;
        DownloadPhotoAsyncTask.isDownloaded = CloudLoginActivity.isAlertShown = false;
        Util.roomTemperature = Util.INACTIVE_VALUE;
        yesterday.add(Calendar.DATE, -1);

        fx = new CloudFixture();
        mainId = fx.registerAndLoginMain();
        AppApplication app = AppApplication.getInstance();   // whose credentials the main app's calls carry
        app.setMainAccount(MAIN);
        app.setMainPassword("secret");
        app.setMainAccountId(mainId);
        fx.call("MAIN_PROPERTY_UPDATE", () -> fx.cloud.mainUserPropertyUpdate(MAIN, "secret",
                new String[]{"babyName", "babyGender", "babyBirthday", "location", "locale", "dayTimeStart", "dayTimeEnd", "dayTimeHours"},
                new String[]{"Mia", "0", "1699963200000" /* noon UTC, 14 Nov 2023 */, "China", "en_CN", "420", "1140", "2"}));
        fx.call("MAIN_PROPERTY_UPDATE", () -> fx.cloud.mainUserPropertyUpdate(MAIN, "secret",
                new String[]{"macAddress", "matModel", "matVersion"}, new String[]{"00:11:22:33:44:55", "STS200", "1.7"}));
        fx.call("UPLOAD_MAIN_SETTING", () -> fx.cloud.uploadMainSettingToCloud(app, new String[]{"matSensitivity"}, new int[]{0}));
        status("012028b4ff", 23.6f);   // asleep, 40 breaths a minute
        log(yesterday, "0#3,420#2,480#6,510#1,1200#3", "0#40,480#75", "0#40", "0#22");
        log(today, "0#3,360#2,600#3,720#1", "0#42,600#38", "0#41", "0#22,600#24");
        File photo = new File(FileUtil.getPhotoFileDirectory(), FileUtil.PHOTO_NAME);
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", photo);
        new UploadPhotoAsyncTask().execute();
        await(() -> served(fx.cloud.getServer() + "/safetosleep/" + mainId + ".png"));
        photo.delete();   // the Access app has only what it downloads

        password = fx.loginAccess();
        // then a fresh install of the Access app: the database and the static state outlive Robolectric's application
        AppApplication.db.deleteAllAppSetting();
        AppApplication.db.initializeAppSetting();
        AppApplication.getInstance().configureAppSetting(TestHost.app());
    }

    @After
    public void stopCloud() {
        fx.stop();
    }

    /** The main app uploads the mat's status and the room temperature. */
    protected void status(String bytes, float temperature) throws Exception {
        fx.call("STATUS_UPDATE", () -> fx.cloud.updateStatusBytes(MAIN, "secret", bytes));
        fx.call("TEMPERATURE_UPDATE", () -> fx.cloud.updateTemperature(MAIN, "secret", temperature));
    }

    /** The main app uploads a day's log. */
    void log(Calendar day, String sleep, String soundPeak, String soundAverage, String temperature) throws Exception {
        CloudDayLog log = new CloudDayLog();
        log.setYear(String.valueOf(day.get(Calendar.YEAR)));
        log.setMonth(String.valueOf(day.get(Calendar.MONTH) + 1));
        log.setDay(String.valueOf(day.get(Calendar.DATE)));
        log.setSleepLog(sleep);
        log.setSoundPeakLog(soundPeak);
        log.setSoundAverageLog(soundAverage);
        log.setTemperatureLog(temperature);
        fx.call("ADD_LOG_BY_DAY", () -> fx.cloud.addLogByDay(log));
    }

    static boolean served(String url) {
        try {
            new URL(url).openStream().close();
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    /** Types the access account into the login screen and logs in. */
    protected CloudLoginActivity logIn(String pass, boolean remember) throws Exception {
        CloudLoginActivity login = TestHost.launch(CloudLoginActivity.class);
        await(() -> ((EditText) login.findViewById(R.id.text_country_code)).getText().toString().contains("(86)"));
        ((EditText) login.findViewById(R.id.text_phone_number)).setText(ACCESS.substring(2));
        ((EditText) login.findViewById(R.id.text_password)).setText(pass);
        ((CheckBox) login.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        ((Switch) login.findViewById(R.id.remember_me)).setChecked(remember);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in and returns the main screen once the cloud's answers are shown. */
    protected MainActivity logIn() throws Exception {
        logIn(password, false);
        MainActivity main = (MainActivity) awaitNext(MainActivity.class);
        TestHost.run(1500);
        return main;
    }

    /** Opens the menu's settings and the setting at position. */
    protected Activity setting(Activity main, int position) throws Exception {
        main.findViewById(R.id.button_menu).performClick();
        awaitNext(MenuActivity.class).findViewById(R.id.button_settings).performClick();
        ListView list = awaitNext(SettingsActivity.class).findViewById(R.id.listView_settings);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return awaitNext(null);
    }

    /** The next activity the app starts (of that class, skipping others), brought up. */
    protected Activity awaitNext(Class<?> cls) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(TestHost.app()).peekNextStartedActivity();
            if (next != null && (cls == null || next.getComponent().getClassName().equals(cls.getName()))) {
                return TestHost.next();
            }
            if (next != null) {
                shadowOf(TestHost.app()).getNextStartedActivity();
            } else {
                TestHost.run(100);
            }
        }
        throw new AssertionError("not started: " + cls);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TestHost.run(100);
        }
        assertTrue("in time", condition.getAsBoolean());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shows(Activity activity, String text) {
        return TestHost.texts(activity).contains(text);
    }

    /** Stands in for the page finishing its load: the JavaScript calls the Java then makes. */
    protected static List<String> pageLoaded(WebView web, String page) {
        assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
        List<String> calls = new ArrayList<>();
        WebView recorder = new WebView(web.getContext()) {
            @Override
            public void loadUrl(String url) {
                calls.add(url);
            }
        };
        shadowOf(web).getWebViewClient().onPageFinished(recorder, shadowOf(web).getLastLoadedUrl());
        return calls;
    }

    /** The data of a "javascript:updateData(...)" call. */
    protected static JSONObject data(String js) throws Exception {
        String arg = js.substring(js.indexOf('(') + 1);
        String json = arg.startsWith("'") ? arg.substring(1, arg.indexOf("', ")).replace("\\\"", "\"")
                : (String) new JSONTokener(arg).nextValue();
        return new JSONObject(json);
    }

    /** Stands in for the page calling back into the Java through its interface. */
    protected static void page(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("activityInterface");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        TestHost.run(200);
    }
}
