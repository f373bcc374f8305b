/*
 * Tests the main app's path from pairing to log download, run against a simulated mat and a local
 * cloud server. The setup registers and stores a main account, launches MainActivity, presses
 * connect and makes the mat discoverable. pick then selects it and waits for the MainActivity that
 * loading opens. The tests check three things: rows in the local sleep-log database, what the
 * server holds (read by reflection), and the commands the mat received.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.solnolix.osts200Access.database.SleepLogDO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The status tab connects to the mat, then Util.loadingData checks it and downloads its log (main app). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ContextShadow.class)
public class ConnectMainAppTest {
    CloudFixture fx;
    MatHost mat;
    MainActivity first;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        fx = new CloudFixture();
        AppApplication.db.setCloudMainAcctInfo(fx.registerAndLoginMain(), CloudFixture.MAIN, "secret", "", "");
        AppApplication.db.setWizardComplete(1);
        // Static page state is set before the launch, so every test starts MainActivity from the
        // same page.
        MainActivity.fromWizard = false;
        AppApplication.previousPage = 1;
        mat = new MatHost();
        first = TestHost.launch(MainActivity.class);
        // The connect button must be pressed before the mat is made discoverable, so that it
        // appears in the list the tests pick from.
        first.findViewById(R.id.button_connect).performClick();
        mat.found();
    }

    @After
    public void tearDown() throws Exception {
        mat.close();
        fx.stop();
    }

    /** Picks the mat in the list; returns the main screen loadingData opens, after ms of loading. */
    private MainActivity pick(long ms) throws Exception {
        ListView list = first.findViewById(R.id.listView_bluetooth_list);
        // Passes the adapter's own view for row 0, the first mat found.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mat.finished();
        MainActivity main = null;
        // Waits up to 100 × 100 ms for the next started activity. If none starts, main stays null.
        for (int i = 0; i < 100 && main == null; i++) {
            TestHost.run(100);
            main = (MainActivity) TestHost.next();
        }
        // Runs at least 1500 ms, then keeps going while the loading view is visible, up to ms in
        // 200 ms steps. For example, pick(6000) waits between 1.5 s and 6 s.
        for (long t = 0; t < ms && (t < 1500 || MainActivity.loadingView.getVisibility() == View.VISIBLE); t += 200) {
            TestHost.run(200);
        }
        return main;
    }

    /** A 7-byte log record: minute, breath rate, distance 0 and sleep index 40 (asleep), 24 °C, sound 55/65. */
    static String asleep(int minute) {
        // For example, asleep(30) gives "1E1E0028183741": the minute in two hex digits, then the
        // fixed rest.
        return String.format("%02X1E0028183741", minute);
    }

    private static <T> T cloud(CloudFixture fx, String field) {
        // Takes the first entry of the server's private mains map, which is this test's account
        // since setUp registers only one.
        Object main = ((Map<?, ?>) ReflectionHelpers.getField(fx.server, "mains")).values().iterator().next();
        return ReflectionHelpers.getField(main, field);
    }

    private static List<SleepLogDO> dbDay(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Calendar months count from 0, hence the +1 the database query needs.
        return AppApplication.db.getSleepLogByDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE));
    }

    /**
     * A row counts only when its minute of day matches and its state is 3.
     */
    private static boolean asleepAt(List<SleepLogDO> day, int minuteOfDay) {
        return day.stream().anyMatch(r -> r.getSlMinuteOfDay() == minuteOfDay && r.getSlState() == 3);
    }

    @Test
    public void connectsChecksTheMatAndLoadsFiveDaysThenPollsToday() throws Exception {
        assertTrue(TestHost.texts(first).contains("SafeToSleep-4455"));
        // Puts a log on the mat for two days ago, holding two asleep records.
        mat.days.put(2, "0802" + asleep(30) + asleep(31));
        MainActivity main = pick(20000);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("statusFragment"));
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        // The loading view must be hidden with its progress at 100.
        assertEquals(100f, (Float) ReflectionHelpers.getField(MainActivity.loadingView, "percentage"), 0.01f);
        assertTrue(asleepAt(dbDay(2), 510));
        Map<String, Map<String, String>> logs = cloud(fx, "logs");
        // Server log keys are "year-month-day" without zero padding, and one must exist for each
        // of the last five days.
        for (int daysAgo = 1; daysAgo <= 5; daysAgo++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -daysAgo);
            assertTrue(logs.containsKey(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE)));
        }
        // The server's sleep and bpm fields hold "minute#value" entries, here minute 510 with
        // state 3 and rate 40.
        assertTrue(logs.values().stream().anyMatch(day -> day.get("sleep").contains("510#3")
                && day.get("bpm").contains("510#40")));
        Map<String, String> props = cloud(fx, "props");
        assertEquals("200101", props.get("matVersion"));
        assertEquals("STS200-01", props.get("matModel"));
        assertEquals(MatHost.MAC, props.get("macAddress"));

        mat.days.put(0, "0000" + "0001" + asleep(5));
        // Two minutes of virtual time on the main looper let the periodic poll of today's log run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The poll must send this command within 3000 ms, after which up to 5 s are allowed for
        // today's record to reach the database.
        assertNotNull(mat.awaitCommand("630100085B", 3000));
        for (int i = 0; i < 50 && !asleepAt(dbDay(0), 5); i++) {
            TestHost.run(100);
        }
        assertTrue(asleepAt(dbDay(0), 5));
    }

    @Test
    public void aMatOtherThanSts200IsStopped() throws Exception {
        // The mat reports a different model string, so the app must stop it, ask for no log and
        // store no model on the server.
        mat.model = "BSM100";
        pick(6000);
        assertTrue(mat.commands().contains("67FF"));
        assertTrue(mat.commands().stream().noneMatch(c -> c.startsWith("63")));
        assertNull(ConnectMainAppTest.<Map<String, String>>cloud(fx, "props").get("matModel"));
    }

    @Test
    public void olderFirmwareIsAskedForItsLogBySequence() throws Exception {
        // With this firmware reply, the log must be asked for with "5020FF" and never with a
        // command starting "63".
        mat.mcu = "0A0F0101FF";
        pick(6000);
        assertNotNull(mat.awaitCommand("5020FF", 1000));
        assertTrue(mat.commands().stream().noneMatch(c -> c.startsWith("63")));
    }

    @Test
    public void cancelClosesTheListWithoutConnecting() throws Exception {
        // Cancel must hide the device window and stop Bluetooth discovery.
        first.findViewById(R.id.btn_cancel_accessory).performClick();
        assertEquals(View.INVISIBLE, first.findViewById(R.id.layout_accessory_window).getVisibility());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        mat.finished();
        // Even after discovery ends and a second passes, no command reaches the mat and the screen
        // still reads "Not connected".
        TestHost.run(1000);
        assertTrue(mat.commands().isEmpty());
        assertTrue(TestHost.texts(first).contains("Not connected"));
    }
}
