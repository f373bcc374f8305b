package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.solnolix.osts200Access.cloud.CloudUtil;
import com.solnolix.osts200Access.database.DbHelper;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Common ground of the main app's mat job tests: the cloud stand-in with the main account logged in as the
 * login screen leaves it, the wizard done, and the mat connected from the status tab's Connect button.
 */
public abstract class MatJobs {
    protected CloudFixture fx;
    protected MatHost mat;
    protected String mainId;
    /** The main screen brought up once the mat connected. */
    protected MainActivity main;

    @Before
    public void setUpMat() throws Exception {
        TestHost.setUp();
        // DbHelper keeps the first test's database: each test starts on its own, as a fresh install.
        AppApplication.db.close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        AppApplication.db = DbHelper.getInstance(TestHost.app());
        AppApplication.db.initializeAppSetting();
        AppApplication.getInstance().configureAppSetting(TestHost.app());
        fx = new CloudFixture();
        mainId = fx.registerAndLoginMain();
        AppApplication.db.setCloudMainAcctInfo(mainId, CloudFixture.MAIN, "secret", "", "");
        AppApplication.db.setWizardComplete(1);
        AppApplication.lastState = "default";
        AppApplication.lastStatus = null;
        AppApplication.disconnected = false;
        AppApplication.previousPage = 1;
        AppApplication.buttonState = 1;
        AppApplication.alarmActivity = null;
        MainActivity.fromWizard = false;
        CloudUtil.getInstance(TestHost.app()).setLastStatusByte("");
        AlarmActivity.alarmStatus = 0;
        AlarmActivity.disconnectedAlarmCount = 0;
        mat = new MatHost();
    }

    @After
    public void tearDownMat() throws Exception {
        mat.close();
        fx.stop();
        // The next test's application opens its own database rather than this test's.
        AppApplication.db.close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
    }

    /** Status tab, Connect, the mat picked from the list: connected, configured and its log downloaded. */
    protected MainActivity connect() throws Exception {
        MainActivity first = TestHost.launch(MainActivity.class);
        first.findViewById(R.id.button_connect).performClick();
        mat.found();
        ListView list = first.findViewById(R.id.listView_bluetooth_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mat.finished();
        main = next(MainActivity.class);
        assertEquals(MatConnectionState.CONNECTED, AppApplication.sleepMat.getConnectionState());
        await(() -> MainActivity.loadingView.getVisibility() == View.VISIBLE, 5000);
        await(() -> MainActivity.loadingView.getVisibility() != View.VISIBLE, 20000);
        assertTrue("the download asked for today " + mat.commands(), mat.commands().contains("630100005BFF"));
        return main;
    }

    /** The next activity the app starts, waiting for it up to 10 s. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> cls) throws Exception {
        for (int i = 0; i < 100; i++) {
            Activity next = TestHost.next();
            if (next != null && cls.isInstance(next)) {
                return (T) next;
            }
            if (next == null) {
                TestHost.run(100);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " did not come up");
    }

    /** How many times the mat got this command (hex, upper case). */
    protected int count(String command) {
        int n = 0;
        for (String c : mat.commands()) {
            n += c.equals(command) ? 1 : 0;
        }
        return n;
    }

    /** Lets time pass until the mat got the command more than before times; true when it did. */
    protected boolean sent(String command, int before) throws InterruptedException {
        await(() -> count(command) > before, 5000);
        return count(command) > before;
    }

    /** Lets time pass until the condition holds (at most ms). */
    protected static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            TestHost.run(100);
        }
    }

    /** A field of the main account as the cloud stand-in keeps it (status, temperature) or one of its properties. */
    protected String cloud(String field) {
        synchronized (fx.server) {
            Object main = ((Map<?, ?>) ReflectionHelpers.getField(fx.server, "mains")).get(mainId);
            if (field.equals("status") || field.equals("temperature")) {
                return ReflectionHelpers.getField(main, field);
            }
            return (String) ((Map<?, ?>) ReflectionHelpers.getField(main, "props")).get(field);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String texts(Activity activity) {
        return String.join(" | ", TestHost.texts(activity));
    }
}
