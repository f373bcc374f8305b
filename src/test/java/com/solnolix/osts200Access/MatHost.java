package com.solnolix.osts200Access;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matCommand.DataParser;
import com.solnolix.sleepmat.matConnection.MatClassicBT;
import com.solnolix.sleepmat.matConnection.classic.BluetoothAppManager;
import com.solnolix.sleepmat.matConnection.classic.BluetoothConnectState;
import com.solnolix.sleepmat.matDataObject.MatConfiguration;
import com.solnolix.sleepmat.matDataObject.MatStatus;
import com.solnolix.sleepmat.matDataObject.SleepLogRawCache;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays the mat over Robolectric's Bluetooth shadows: a device "SafeToSleep-…" at {@link #MAC}, its RFCOMM
 * socket fed by one "mat" thread, every command the app writes kept as hex, and the answers a mat gives to
 * 5C (MCU version), 67 (model name) and 63 (sleep-log chunk). Resets the mat library's static state.
 */
public class MatHost {
    /** The mat's fixed address. */
    public static final String MAC = "00:11:22:33:44:55";
    /** The discovered device, named "SafeToSleep-4455". */
    public final BluetoothDevice device;
    /** The shared shadow socket the app connects through. */
    private final BluetoothSocket socket;
    /** Answer to 5C: MCU version frame (20-01-01, above 150226, so the 63/23 log protocol is used). */
    public volatile String mcu = "0A140101FF";
    /** Model name answered to 67 (the app stops the mat unless it holds "STS200"). */
    public volatile String model = "STS200-01";
    /** Hour blocks per day back (0 = today): [hour][count] then 7-byte records; a day not given is empty. */
    public final Map<Integer, String> days = new ConcurrentHashMap<>();
    /** False: the mat answers nothing (the test sends every frame itself). */
    public volatile boolean answers = true;

    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final ExecutorService mat = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mat");
        t.setDaemon(true);
        return t;
    });
    private final PipedOutputStream feeder;
    private int seen;

    /**
     * Resets the Bluetooth shadows and the library's statics, rebinds SleepMat to this test's application, and
     * gives each activity its own context (so that, with ContextShadow, receivers hear their activity).
     */
    public MatHost() throws IOException {
        System.setProperty("robolectric.createActivityContexts", "true");
        ShadowBluetoothDevice.reset();
        ReflectionHelpers.setStaticField(SleepMat.class, "sleepMat", null);
        ReflectionHelpers.setStaticField(MatClassicBT.class, "matClassicBT", null);
        MatClassicBT.bluetoothAppManager = null;
        ReflectionHelpers.setStaticField(BluetoothAppManager.class, "bluetoothAppManager", null);
        ReflectionHelpers.setStaticField(BluetoothAppManager.class, "bluetoothA2dp", null);
        for (String flag : new String[]{"isWaitingDiscoveryFinishBeforeConnect", "isCancelingDiscoveryBeforeFetchUuid",
                "isTurningOnBt"}) {
            ReflectionHelpers.setStaticField(BluetoothAppManager.class, flag, false);
        }
        BluetoothAppManager.btConnectState = BluetoothConnectState.STATE_NONE;
        BluetoothAppManager.connectedMacAddress = "";
        BluetoothAppManager.isSppConnected = false;
        DataParser.dataParser = null;
        MatConfiguration.getInstance().mcuVersion = "";
        MatStatus.matStatus = null;
        ReflectionHelpers.setStaticField(SleepLogRawCache.class, "sleepLogRawCache", null);
        SleepMat.connectingDevice = null;
        SleepMat.connectingMacAddress = null;
        SleepMat.connectingMatVersion = 11;
        AppApplication app = (AppApplication) TestHost.app();
        AppApplication.sleepMat = SleepMat.getSleepMat(app);
        AppApplication.sleepMat.setConnectionListener(app);
        AppApplication.sleepMat.setDataListener(app);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("SafeToSleep-4455");
        socket = device.createRfcommSocketToServiceRecord(BluetoothAppManager.SPP_UUID);
        feeder = shadowOf(socket).getInputStreamFeeder();
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                String command = hex(b, off, len);
                commands.add(command);
                answer(command);
            }

            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }
        });
    }

    /** Discovery reports the mat, then ends (with no mat picked, the app hears "no device found"). */
    public void discover() {
        found();
        finished();
    }

    /** Discovery reports the mat (ACTION_FOUND). */
    public void found() {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Discovery ends (ACTION_DISCOVERY_FINISHED): the app connects to the mat it picked, if any. */
    public void finished() {
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private void broadcast(Intent intent) {
        TestHost.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds one whole frame (hex) into the socket from the mat thread and waits until the app has read it. */
    public void send(String hexFrame) throws Exception {
        byte[] bytes = bytes(hexFrame.replace(" ", ""));
        mat.submit(() -> {
            feeder.write(bytes);
            feeder.flush();
            return null;
        }).get();
        for (int i = 0; i < 200 && socket.getInputStream().available() > 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    /** Every command the app has written so far, as upper-case hex, oldest first. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The next command after the last one this returned that starts with prefix; waits up to ms (looper idling). */
    public String awaitCommand(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            for (int i = seen; i < commands.size(); i++) {
                if (commands.get(i).startsWith(prefix.toUpperCase())) {
                    seen = i + 1;
                    return commands.get(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Ends the mat thread, so the app's reader sees the link drop ("Pipe broken"); waits for the reader to end. */
    public void close() throws InterruptedException {
        System.clearProperty("robolectric.createActivityContexts");
        mat.shutdownNow();
        mat.awaitTermination(2, TimeUnit.SECONDS);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("BluetoothAppManager$ConnectedThread")) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One day's log as the mat keeps it: 6-byte header, hour blocks, FFFF end. */
    private String dayBytes(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return String.format("%04X%02X%02X0000", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))
                + days.getOrDefault(daysAgo, "0000").replace(" ", "") + "FFFF";
    }

    /** The 23 frame answering "63 mask offset size FF": the day's bytes from offset, at most size of them. */
    public String logChunk(int mask, int offset, int size) {
        int daysAgo = Integer.numberOfTrailingZeros(mask);
        String day = dayBytes(daysAgo);
        String data = offset * 2 >= day.length() - 4 ? "FFFF"
                : day.substring(offset * 2, Math.min(day.length(), (offset + size) * 2));
        return String.format("23%02X%s%04X%02X", mask, day.substring(0, 8), offset, data.length() / 2) + data;
    }

    private void answer(String command) {
        String reply = null;
        if (!answers || mat.isShutdown()) {
            return;
        } else if (command.startsWith("5C")) {
            reply = mcu;
        } else if (command.startsWith("67")) {
            StringBuilder name = new StringBuilder("26");
            for (int i = 0; i < 15; i++) {
                name.append(i < model.length() ? String.format("%02X", (int) model.charAt(i)) : "FF");
            }
            reply = name + "FF";
        } else if (command.startsWith("63") && command.length() >= 12) {
            reply = logChunk(Integer.parseInt(command.substring(2, 4), 16), Integer.parseInt(command.substring(4, 8), 16),
                    Integer.parseInt(command.substring(8, 10), 16));
        }
        if (reply != null) {
            byte[] bytes = bytes(reply);
            mat.submit(() -> {
                feeder.write(bytes);
                feeder.flush();
                return null;
            });
        }
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            s.append(String.format("%02X", b[i] & 0xFF));
        }
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
