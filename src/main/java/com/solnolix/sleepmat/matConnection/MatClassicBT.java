/*
 * Adapts a classic Bluetooth link run by BluetoothAppManager to the MatConnection contract:
 * outgoing hex strings are decoded and written through the manager, and manager callbacks for
 * connection, discovery and data are passed on to the app listener, with received bytes turned
 * into hex. On each connect, checkDirectory compares the stored mac.txt address with the newly
 * connected one. If they differ, it deletes every file in the folder, clears the raw sleep-log
 * cache, and records the new address. A single shared instance comes from getConnection, and its
 * constructor registers it as the manager's listener.
 */
package com.solnolix.sleepmat.matConnection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matConnection.classic.BluetoothAppManager;
import com.solnolix.sleepmat.matConnection.classic.SleepMatConnectionClassicInterface;
import com.solnolix.sleepmat.matDataObject.SleepLogRawCache;
import com.solnolix.sleepmat.util.ParseUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.codec.DecoderException;

public class MatClassicBT extends MatConnection implements SleepMatConnectionClassicInterface {
    public static final String TAG = "MatClassicBT";

    private Context context;
    /**
     * Static and reassigned each time the constructor runs.
     */
    public static volatile BluetoothAppManager bluetoothAppManager;

    static volatile MatClassicBT matClassicBT;

    public MatClassicBT(Context context) {
        this.context = context;
        matConnectionMode = MatConnectionMode.MAT_CLASSIC;
        matConnectionState = MatConnectionState.NOT_CONNECTED;

        bluetoothAppManager = BluetoothAppManager.getBluetoothManager(context);
        bluetoothAppManager.setListener(this);
    }

    public static MatClassicBT getConnection(Context context) {
        if (matClassicBT == null) {
            matClassicBT = new MatClassicBT(context);
        }
        return matClassicBT;

    }

    public void startDiscovery() {
        bluetoothAppManager.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return bluetoothAppManager.cancelDiscovery();
    }

    /**
     * Only records the device in SleepMat fields and stops discovery; it opens no link itself. A
     * null address leaves everything unchanged and discovery running.
     */
    public void connectDevice(BluetoothDevice connectingDevice) {

        String address = connectingDevice.getAddress();
        if (address == null) {
            return ;
        }

        SleepMat.connectingMacAddress = address;
        SleepMat.connectingDevice = connectingDevice;

        cancelDiscovery();

    }

    @Override
    public void writeData(String dataString) {

        // Every outgoing command is logged, with its full hex payload, at error level.
        Log.e("RAW", "writeData - dataString: " + dataString);

        try {
            // Decoded as given, with no lowercasing; invalid hex is logged, nothing is written,
            // and the listener is not notified.
            byte[] data = ParseUtil.hexToByteArray(dataString);

            if (sleepMatConnectionInterface != null) {
                sleepMatConnectionInterface.writeData(dataString);
            }
            bluetoothAppManager.write(data);
        } catch (DecoderException e) {
            Log.d("BLUETOOTH", "data exception: " + dataString);
        }

    }

    /**
     * This transport has no second channel, so the data is ignored.
     */
    @Override
    public void writeDataCh1 (byte[] data) {

    }

    /**
     * Returns true whenever a manager exists; it neither changes the state nor starts a
     * connection.
     */
    @Override
    public boolean startConnection() {
        if (matConnectionState == MatConnectionState.CONNECTED ) {
            return true;
        }
        if (bluetoothAppManager != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean closeConnection() {

        bluetoothAppManager.cancelDiscovery();
        bluetoothAppManager.disconnect();

        return true;
    }

    public static String folder = "/STSData/";
    public static String mac = "mac.txt";

    /**
     * Returns "" when no SDK context is set, so paths become "/STSData/mac.txt" at the filesystem
     * root.
     */
    public static String getRoot() {
        if (SleepMat.sdk_context == null) {
            return "";
        } else {
            return SleepMat.sdk_context.getExternalFilesDir("Files").toString();
        }
    }

    /**
     * Returns null when mac.txt is missing or cannot be read; otherwise it returns the whole file
     * content.
     */
    public static String getPreviousMac() {
        String filePath = getRoot() + folder + mac;

        File myFile = new File(filePath);

        try {
            if (myFile.exists()) {
                String saved_mac = readTextFromFile(mac);
                return saved_mac;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes only the files directly inside the folder; a missing folder makes listFiles return
     * null, and the method returns without doing anything.
     */
    public static void deleteAllFiles() {
        File directory = new File(getRoot() + folder);
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file: files) {
            file.delete();
        }
    }

    public static void checkDirectory () {
        File directory = new File(getRoot() + folder);
        // Creates the folder first so that the listing and file creation below have a directory to
        // work in.
        directory.mkdirs();

        String macPath = getRoot() + folder + mac;
        File myFile = new File(macPath);

        try {
            if (myFile.exists()) {
                String saved_mac = readTextFromFile(mac);
                // The case-insensitive match means a stored address in different letter case does
                // not trigger a wipe.
                if (!saved_mac.equalsIgnoreCase(BluetoothAppManager.connectedMacAddress)) {
                    //Delete all files
                    File[] files = directory.listFiles();
                    // mac.txt is deleted along with the rest and is then written again below.
                    for (File file: files) {
                        file.delete();
                    }

                    // Clears the in-memory raw logs so they match the deleted files.
                    SleepLogRawCache.getInstance().sleepLogRaws.clear();

                    Log.d(TAG, "bluetoothAppManager.connectedMacAddress: " + BluetoothAppManager.connectedMacAddress);
                    writeTextToFile(mac, BluetoothAppManager.connectedMacAddress);
                }
            } else {
                myFile.createNewFile();
                writeTextToFile(mac, BluetoothAppManager.connectedMacAddress);
            }
        } catch (IOException e) {
            Log.e("MAC", "error " + e.getMessage());
        }
    }

    /**
     * FileWriter opens without append, so each write replaces the whole file.
     */
    public static void writeTextToFile(String path, String text) throws IOException {

        File myFile = SleepLogRawCache.getFile(path);

        try (FileWriter fileWriter = new FileWriter(myFile.getAbsoluteFile());
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(text);
        }
    }
    public static String readTextFromFile(String path) throws IOException {

        File myFile = SleepLogRawCache.getFile(path);

        // The buffer is sized by the file's byte length, and the bytes are decoded with the
        // default charset; for ASCII text one byte equals one char.
        char[] csvData = new char[(int)myFile.length()];
        try (FileReader reader = new FileReader(myFile)) {
            reader.read(csvData);
        }
        String csvString = new String(csvData);

        return csvString;
    }

    @Override
    public void matConnected() {

        // Runs before the state change and callbacks, so any cache wipe is done before the
        // listener learns of the connection.
        checkDirectory();
        matConnectionState = MatConnectionState.CONNECTED;
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.matConnected();
        }

        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.onMacAddressReceived(BluetoothAppManager.connectedMacAddress);
        }

    }

    @Override
    public void matDisconnected() {
        matConnectionState = MatConnectionState.NOT_CONNECTED;
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.matDisconnected();
        }
    }

    /**
     * Passes the message on but leaves the connection state unchanged.
     */
    @Override
    public void matConnectionFailed(String message) {
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.matConnectionFailed(message);
        }
    }

    @Override
    public void noDeviceFound() {
        matConnectionState = MatConnectionState.NOT_CONNECTED;
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.noDeviceFound();
        }
    }

    /**
     * Lets the manager set the connection state directly, with no listener callback.
     */
    @Override
    public void setState(MatConnectionState matConnectionState) {
        this.matConnectionState = matConnectionState;
    }

    @Override
    public void dataReceived(byte[] buffer) {
        if (sleepMatConnectionInterface != null) {
            String dataString = ParseUtil.byteArrayToHex(buffer);
            sleepMatConnectionInterface.dataReceived(dataString);
        }
    }

    @Override
    public void deviceFound(BluetoothDevice bluetoothDevice) {
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.deviceFound(bluetoothDevice);
        }
    }

    @Override
    public void discoveryStopped() {
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.discoveryStopped();
        }
    }
}
