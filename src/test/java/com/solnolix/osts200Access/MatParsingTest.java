/*
 * Drives the sleep-mat library directly, with no activity on screen. setUp readies the host, hooks
 * proxy listeners onto the application's SleepMat and starts it in classic mode. Each test then
 * feeds hex data or connects to the MatHost, and checks the logged callbacks or the commands the
 * mat received. tearDown closes the mat host after every test.
 */
package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matCommand.SleepMatDataInterface;
import com.solnolix.sleepmat.matConnection.MatConnectionMode;
import com.solnolix.sleepmat.matConnection.SleepMatConnectionInterface;
import com.solnolix.sleepmat.matDataObject.MatConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The mat library on its own, with the mat on the socket and a listener that keeps what it hears. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MatParsingTest {
    MatHost mat;
    SleepMat sleepMat;
    /**
     * Callbacks are logged as strings such as onTemperatureReceived[36.0]. A copy-on-write list
     * lets adds overlap with a test that streams or prints it without a
     * ConcurrentModificationException.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        mat = new MatHost();
        mat.answers = false;
        sleepMat = AppApplication.sleepMat;
        // Both listeners go on before startSleepMat, so whatever the start reports is already
        // recorded.
        sleepMat.setConnectionListener(listener(SleepMatConnectionInterface.class));
        sleepMat.setDataListener(listener(SleepMatDataInterface.class));
        sleepMat.startSleepMat(MatConnectionMode.MAT_CLASSIC);
    }

    @After
    public void tearDown() throws Exception {
        mat.close();
    }

    private <T> T listener(Class<T> type) {
        // Each interface call becomes its method name plus Arrays.toString of its arguments, so a
        // call without arguments, such as noDeviceFound, is logged as the bare name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    @Test
    public void temperatureIsReadWithoutTheFrameEnd() {
        // One string carries two readings, and both values must reach the listener.
        sleepMat.dataReceived("0424FF042405FF");
        assertTrue(heard.toString(), heard.contains("onTemperatureReceived[36.0]"));
        assertTrue(heard.toString(), heard.contains("onTemperatureReceived[36.5]"));
    }

    @Test
    public void aSleepLogFrameSplitAcrossTwoReadsIsKeptAndTheDownloadGoesOn() throws Exception {
        sleepMat.connectDevice(mat.device);
        mat.finished();
        assertEquals("5CFF", mat.awaitCommand("5C", 5000));
        MatConfiguration.getInstance().mcuVersion = "200101";
        // Builds one hour for day 0: the prefix, then six per-minute entries, each led by its
        // minute in two hex digits, so minute 5 gives 05.
        StringBuilder hour = new StringBuilder("0006");
        for (int minute = 0; minute < 6; minute++) {
            hour.append(String.format("%02X1E0028183741", minute));
        }
        mat.days.put(0, hour.toString());
        sleepMat.requestSleepLog(0);
        assertEquals("630100005BFF", mat.awaitCommand("63", 1000));
        String frame = mat.logChunk(1, 0, 0x5B);
        // The frame arrives in two reads, cut after 2 * (9 + 30) = 78 hex characters at two per
        // byte; the next request only follows once the library has joined both halves.
        mat.send(frame.substring(0, 2 * (9 + 30)));
        mat.send(frame.substring(2 * (9 + 30)));
        assertEquals("6301001E5BFF", mat.awaitCommand("63", 2000));
        mat.send(mat.logChunk(1, 30, 0x5B));
        assertTrue(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("onSleepLogReceived")));
    }

    @Test
    public void aRestartedSearchThatFindsNothingSaysSo() throws Exception {
        sleepMat.startDiscovery();
        sleepMat.connectDevice(mat.device);
        sleepMat.stopSleepMat();
        sleepMat.startSleepMat(MatConnectionMode.MAT_CLASSIC);
        sleepMat.startDiscovery();
        mat.finished();
        assertTrue(heard.toString(), heard.contains("noDeviceFound"));
    }
}
