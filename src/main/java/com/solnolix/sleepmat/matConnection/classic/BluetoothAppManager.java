/*
 * Runs the classic Bluetooth link to a sleep mat: discovery, reading the device's service UUIDs to
 * pick a mat version, opening an RFCOMM socket on a background thread with several socket
 * strategies, then streaming received bytes to a listener on a second thread. The broadcast
 * receiver drives the sequence: discovery-finished resumes a deferred connect or UUID fetch, and a
 * UUID result sets SleepMat.connectingMatVersion and calls connect. Progress is shared through
 * static volatile flags and SleepMat's static connecting fields, so one instance from
 * getBluetoothManager is used throughout. SleepMat.connectingMacAddress, and
 * SleepMat.connectingDevice for UUID fetching, must be set before connect or startFetchUuids is
 * called.
 */
package com.solnolix.sleepmat.matConnection.classic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matConnection.MatConnectionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Most state is static, but the receiver, listener and thread references belong to the instance,
 * so callers use the cached instance from getBluetoothManager rather than constructing their own.
 */
public class BluetoothAppManager {
    public static final String TAG = "BluetoothAppManager";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when the secure mechanism builds a
     * socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Compared with a device's service UUIDs, from the cache or an SDP result; a match sets
     * SleepMat.connectingMatVersion to 11.
     */
    public static final UUID MAT_UUID_VERSION_1 = UUID.fromString("00001112-0000-1000-8000-00805F9B34FB");
    public static final String DEVICE_A2DP_DISCONNECT = "A2dp disconnected";
    public static final String DEVICE_LOST = "Device connection was lost";
    public static final String UNABLE_CONNECT = "Unable to connect device";
    public static final String DEVICE_INVALID = "invalid device";
    /**
     * Sent through connectionFailed when connectToServer is asked for the A2DP profile type.
     */
    public static final String NOT_SUPPORT_A2DP = "not support this Android version";

    /**
     * These match the platform's BluetoothProfile connection state values 0 to 3.
     */
    public static final int BLUETOOTHPROFILE_STATE_DISCONNECTED = 0;
    public static final int BLUETOOTHPROFILE_STATE_CONNECTING = 1;
    public static final int BLUETOOTHPROFILE_STATE_CONNECTED = 2;
    public static final int BLUETOOTHPROFILE_STATE_DISCONNECTING = 3;

    static final int DELAY_CONNECT = 4000;

    /**
     * Written only through setState; notConnected, write and the receiver read it to decide
     * whether an SPP link is up.
     */
    public static volatile BluetoothConnectState btConnectState = BluetoothConnectState.STATE_NONE;

    /**
     * SPP is only a selector for connectToServer; the A2DP value 2 equals BluetoothProfile.A2DP,
     * which is why the profile listener compares the profile id with it.
     */
    public static final int BLUETOOTH_PROFILE_TYPE_SPP = 1;
    public static final int BLUETOOTH_PROFILE_TYPE_A2DP = 2;

    /**
     * getMechanism picks one of these per connection attempt, and getSocketFromDifferentVersion
     * maps it to a socket factory; DEFAULT produces no socket.
     */
    public static final int CONNECTION_MECHANISM_DEFAULT = 0;
    public static final int CONNECTION_MECHANISM_SECURE = 1;
    public static final int CONNECTION_MECHANISM_NATIVE = 2;
    public static final int CONNECTION_MECHANISM_INSECURE = 3;

    Context context;
    /**
     * Singleton slot filled lazily by getBluetoothManager.
     */
    static volatile BluetoothAppManager bluetoothAppManager;
    /**
     * Assigned from the constructor; stays null on hardware without Bluetooth, which makes
     * getBluetoothManager return null.
     */
    static volatile BluetoothAdapter bluetoothAdapter = null;
    static volatile BluetoothProfile.ServiceListener profileListener = null;
    /**
     * Null until onServiceConnected delivers the A2DP proxy, and again after
     * onServiceDisconnected; getA2dpConnectedSink returns null meanwhile.
     */
    static volatile BluetoothA2dp bluetoothA2dp = null;
    short bluetoothRssi = Short.MIN_VALUE;

    /**
     * Non-null while an RFCOMM connect attempt is in progress; replaced or cancelled by
     * connectToServer and disconnect.
     */
    ConnectThread connectThread = null;
    /**
     * Non-null once connected() starts the read loop; write sends through it.
     */
    ConnectedThread connectedThread = null;
    /**
     * Set by startFetchUuids and cleared by the first UUID result or by the ten second timeout;
     * ACTION_UUID broadcasts are ignored while it is false.
     */
    boolean isFetchingUuid = false;

    /**
     * Set when SPP connects; A2DP state broadcasts are acted on only for this address.
     */
    public static volatile String connectedMacAddress = ""; // 연결 된 맥어드레스

    public static volatile boolean isSppConnected = false;
    public static volatile boolean isA2dpConnected = false;

    /**
     * Set from adapter state broadcasts and forced true whenever SPP or A2DP is marked connected.
     */
    public static volatile boolean isBTOn = false;

    /**
     * Raised by enableBluetooth and lowered when the STATE_ON broadcast arrives.
     */
    static volatile boolean isTurningOnBt = false;
    /**
     * Raised when connectSpp is called during discovery; the discovery-finished branch then calls
     * connectSpp again or reports noDeviceFound.
     */
    static volatile boolean isWaitingDiscoveryFinishBeforeConnect = false;
    /**
     * Raised when startFetchUuids had to cancel discovery; the discovery-finished branch restarts
     * the fetch with SleepMat.connectingDevice.
     */
    static volatile boolean isCancelingDiscoveryBeforeFetchUuid = false;
    static volatile boolean isReconnecting = false;

    /**
     * Every callback site checks this for null, so events raised before setListener is called are
     * dropped.
     */
    SleepMatConnectionClassicInterface sleepMatConnectionClassicInterface;

    public void setListener(SleepMatConnectionClassicInterface sleepMatConnectionClassicInterface) {
        this.sleepMatConnectionClassicInterface = sleepMatConnectionClassicInterface;
    }

    /**
     * Receiver registration and the asynchronous A2DP proxy request happen only when an adapter
     * exists; the proxy arrives later through profileListener.
     */
    public BluetoothAppManager(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            initProfileListener();
            registerIntent();
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * The filter lists every action searchDevices handles; the second UUID action string is also
     * matched literally in the receiver.
     */
    private void registerIntent() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_UUID);
        intent.addAction("android.bleutooth.device.action.UUID");
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(searchDevices, intent);
    }

    /**
     * getProfileProxy answers through this listener on the main thread; storing the proxy also
     * sets btConnectState to the A2DP value, overwriting whatever SPP state was there.
     */
    private void initProfileListener() {
        profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                if (i == BLUETOOTH_PROFILE_TYPE_A2DP) {
                    bluetoothA2dp = (BluetoothA2dp) bluetoothProfile;
                    setState(BluetoothConnectState.STATE_CONNECTED_PROFILE_A2DP);
                }
            }

            @Override
            public void onServiceDisconnected(int i) {
                if (i == BLUETOOTH_PROFILE_TYPE_A2DP) {
                    bluetoothA2dp = null;
                    setState(BluetoothConnectState.STATE_NONE);
                }
            }
        };
    }

    /**
     * Only the first caller's Context is kept. When there is no adapter, the instance is still
     * cached, so every later call also returns null; callers must null-check before using the
     * manager.
     */
    public static BluetoothAppManager getBluetoothManager(Context context) {
        if (bluetoothAppManager == null) {
            bluetoothAppManager = new BluetoothAppManager(context);
        }
        if (bluetoothAppManager.bluetoothAdapter == null) {
            return null;
        }
        return bluetoothAppManager;
    }

    /**
     * Returns true only when a discovery was running and was cancelled; startFetchUuids relies on
     * that to wait for ACTION_DISCOVERY_FINISHED before fetching.
     */
    public synchronized boolean cancelDiscovery() {
        Log.d(TAG, "cancelDiscovery");
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            return true;
        }
        return false;
    }

    /**
     * A no-op while discovery is already running. After starting, a brand-named device already
     * connected over A2DP is reported through deviceFound at once, in addition to any ACTION_FOUND
     * broadcasts.
     */
    public synchronized void startDiscovery() {
        if(isDiscovering()) {
            return;
        }
        bluetoothAdapter.startDiscovery();

        BluetoothDevice device = bluetoothAppManager.getA2dpConnectedSink();
        if (device != null) {
            String name = device.getName();

            if (name == null)
                name = "";

            name.trim();

            // Brand matching is a substring test: any name containing SleepMat.brandName counts as
            // a mat.
            if (name.indexOf(SleepMat.brandName) != -1) {
                if (sleepMatConnectionClassicInterface != null) {
                    sleepMatConnectionClassicInterface.deviceFound(device);
                }
            }
        }
    }

    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    public synchronized boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * The flag is raised before the asynchronous enable; connect returns right after calling this,
     * and the receiver only clears the flag on STATE_ON, so a connection has to be requested again
     * once the adapter is on.
     */
    public synchronized boolean enableBluetooth() {
        isTurningOnBt = true;
        return bluetoothAdapter.enable();
    }

    /**
     * A null address returns null; a malformed address makes the platform's getRemoteDevice throw
     * IllegalArgumentException.
     */
    public synchronized BluetoothDevice getRemoteDeviceByMac(String tmpMac) {
        if (tmpMac == null) {
            return null;
        }
        return bluetoothAdapter.getRemoteDevice(tmpMac);
    }

    /**
     * Returns the first A2DP-connected device whose name contains the brand name, or null when the
     * adapter, brand name or A2DP proxy is missing or nothing matches.
     */
    public BluetoothDevice getA2dpConnectedSink() {
        if (bluetoothAdapter == null) {
            return null;
        }
        if (SleepMat.brandName == null) {
            return null;
        }
        if (bluetoothA2dp == null) {
            return null;
        }

        List<android.bluetooth.BluetoothDevice> devices = bluetoothA2dp.getConnectedDevices();
        BluetoothDevice sinkDevice = null;
        for (BluetoothDevice device : devices) {
            String name = device.getName();
            if (name != null) {
                if (name.indexOf(SleepMat.brandName) != -1) {
                    Log.d(TAG, "getA2dpConnectedSink - device: " + device);
                    sinkDevice = device;
                    break;
                }

            }
        }
        return sinkDevice;
    }

    /**
     * Blocks on RFCOMM connect attempts off the main thread, up to three tries with a different
     * socket strategy per try, and hands the socket to connected() or calls notConnected().
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;
        /**
         * Counts attempts; it both ends the loop at three and selects the mechanism for the next
         * try.
         */
        private int mRetryTimes = 0;
        /**
         * Volatile because cancel() sets it from another thread while run() is looping.
         */
        private volatile boolean mCanceled = false;
        int mechanism = 0;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            mRetryTimes = 0;
        }

        /**
         * For a mat version other than 11, attempts 0, 1 and 2 use INSECURE, SECURE, NATIVE in
         * that order; for version 11 every attempt uses SECURE. run stops after three attempts, so
         * from run only cases 0 to 2 occur.
         */
        private int getMechanism() {
            int result = CONNECTION_MECHANISM_DEFAULT;
            boolean isVersion11 = SleepMat.connectingMatVersion == 11;
            switch (mRetryTimes) {
                case 0:
                    if (!isVersion11) {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_INSECURE");
                        result = CONNECTION_MECHANISM_INSECURE;
                    } else {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_SECURE");
                        result = CONNECTION_MECHANISM_SECURE;
                    }
                    break;

                case 1:
                    if (!isVersion11) {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_SECURE");
                        result = CONNECTION_MECHANISM_SECURE;
                    } else {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_SECURE");
                        result = CONNECTION_MECHANISM_SECURE;
                    }

                    break;

                case 2:
                    if (!isVersion11) {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_NATIVE");
                        result = CONNECTION_MECHANISM_NATIVE;
                    } else {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_SECURE");
                        result = CONNECTION_MECHANISM_SECURE;
                    }
                    break;

                default:
                    if (!isVersion11) {
                        Log.d(TAG, ">> CONNECTION_MECHANISM_SECURE");
                        result = CONNECTION_MECHANISM_SECURE;
                    } else {
                        result = CONNECTION_MECHANISM_SECURE;
                    }
                    break;
            }

            return result;
        }

        /**
         * Any exception from socket creation is reported through connectionFailed and yields null,
         * which makes the SECURE branch fall back to the native socket.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
        private BluetoothSocket getSocketSecure(BluetoothDevice device) {
            BluetoothSocket tmpSocket = null;
            try {
                tmpSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);

            } catch (Exception e) {
                connectionFailed(e.getMessage());
            }
            return tmpSocket;
        }

        /**
         * Builds a socket on RFCOMM channel 1 through the reflected createRfcommSocket method. A
         * failed method lookup is reported through connectionFailed; a failed invocation is only
         * printed. Both return null.
         */
        private BluetoothSocket getSocketNative(BluetoothDevice device) {
            Method m = null;
            try {
                m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (m == null) {
                Log.e("CNF", "002");
                connectionFailed("Method m is null");
                return null;
            }
            BluetoothSocket tmpSocket = null;
            try {
                tmpSocket = (BluetoothSocket) m.invoke(device, 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return tmpSocket;
        }

        /**
         * Builds a socket on RFCOMM channel 1 through the reflected createInsecureRfcommSocket
         * method; any failure ends in a null socket.
         */
        private BluetoothSocket getSocketInsecure(BluetoothDevice device) {
            Method m = null;
            try {
                m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (m == null) {
                Log.e("CNF", "003");
                connectionFailed("Method md is null");
            }
            BluetoothSocket tmp = null;
            try {
                tmp = (BluetoothSocket) m.invoke(device, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tmp;
        }

        /**
         * On Samsung devices running Android P or later the native channel-1 socket is used
         * whatever the mechanism. Elsewhere SECURE falls back to native when the secure socket is
         * null. INSECURE below API 10 and DEFAULT return null, which run counts as a failed
         * attempt.
         */
        public BluetoothSocket getSocketFromDifferentVersion(BluetoothDevice device, int mechanism) {
            BluetoothSocket tmpSocket = null;

            String manufacturer = android.os.Build.MANUFACTURER;

            if (manufacturer.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                tmpSocket = getSocketNative(device);
            } else {
                switch (mechanism) {
                    case CONNECTION_MECHANISM_DEFAULT:
                        break;

                    case CONNECTION_MECHANISM_SECURE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            tmpSocket = getSocketSecure(device);
                            if (tmpSocket == null) {
                                tmpSocket = getSocketNative(device);
                            }
                        } else {
                            tmpSocket = getSocketNative(device);
                        }
                        break;

                    case CONNECTION_MECHANISM_NATIVE:
                        tmpSocket = getSocketNative(device);
                        break;

                    case CONNECTION_MECHANISM_INSECURE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            tmpSocket = getSocketInsecure(device);
                        }
                        break;
                }
            }
            return tmpSocket;
        }

        /**
         * The result is delivered while holding the manager's lock, so it cannot interleave with
         * connectToServer, disconnect or connected; a cancelled thread closes its socket and
         * returns without any callback.
         */
        @Override
        public void run() {
            setName("ConnectThread  RUN#");

            boolean isConnected = false;
            // Example for a version 10 mat: the insecure try throws, the secure try throws, the
            // native try connects, and connected() is called with mRetryTimes at 2. Three failures
            // lead to notConnected().
            while ((mRetryTimes < 3) && (!isConnected) && (!mCanceled)) {
                mechanism = getMechanism();
                Log.e("DSDK", "" + mechanism);
                mmSocket = getSocketFromDifferentVersion(mmDevice, mechanism);
                // A null socket still counts as an attempt and is reported through
                // connectionFailed, so the listener can see up to three failures before
                // notConnected.
                if (mmSocket == null) {
                    connectionFailed("mmSocket is null");
                    mRetryTimes++;
                    continue;
                }
                try {
                    // Connect the device through the socket(). This will block
                    // until it succeeds or throws an exception
                    if (mmSocket != null) {
                        mmSocket.connect();
                    }
                    isConnected = true;
                } catch (Exception connectException) {
                    // Unable to connect; close the socket and retry
                    Log.d(TAG, "connectionFailed 1 ConnectThread");
                    try {
                        // The failed socket is closed before the next try, which builds a new one.
                        mmSocket.close();
                    } catch (IOException closeException) {
                        Log.d(TAG, "close socket error");
                    }
                    Log.e("CNF", connectException.getMessage().toString());
                    connectException.printStackTrace();
                    mRetryTimes++;
                    continue;
                }
            }

            synchronized (BluetoothAppManager.this) {
                if (mCanceled) {
                    if (mmSocket != null) {
                        try {
                            mmSocket.close();
                        } catch (IOException e) {
                            Log.d(TAG, "close socket error");
                        }
                    }
                    return;
                }
                if (isConnected) {
                    BluetoothAppManager.this.connected(mmSocket, mmDevice);
                } else {
                    notConnected();
                }
            }
        }

        /**
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {
            // The flag is set before closing so that the exception from the interrupted blocking
            // connect ends the loop instead of starting another attempt.
            mCanceled = true;
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }// end of cancle
    }// end of connect thread


    /**
     * Marks the mat NOT_CONNECTED and passes the message to the listener; it does not touch
     * btConnectState, and does nothing when no listener is set.
     */
    private void connectionFailed(String msg) {
        if (sleepMatConnectionClassicInterface != null) {
            sleepMatConnectionClassicInterface.setState(MatConnectionState.NOT_CONNECTED);
            sleepMatConnectionClassicInterface.matConnectionFailed(msg);
        }
    }
    /**
     * The read thread is started before the state changes, and the MAC is recorded so that later
     * A2DP broadcasts for this device update isA2dpConnected.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        setState(BluetoothConnectState.STATE_CONNECTED_PROFILE_SPP);

        connectedMacAddress = device.getAddress();

        if (sleepMatConnectionClassicInterface != null) {
            sleepMatConnectionClassicInterface.setState(MatConnectionState.CONNECTED);
            sleepMatConnectionClassicInterface.matConnected();
        }
    }

    /**
     * Clears the pending target and resets the version to 11. The listener gets matDisconnected
     * only if the state was SPP-connected; after a failed connect the state is CONNECTING, so only
     * the earlier connectionFailed callbacks are seen.
     */
    public synchronized void notConnected() {
        SleepMat.connectingMacAddress = null;
        SleepMat.connectingMatVersion = 11;

        Log.d(TAG, "notConnected - btConnectState: " + btConnectState);
        if (btConnectState == BluetoothConnectState.STATE_CONNECTED_PROFILE_SPP) {
            if (sleepMatConnectionClassicInterface != null) {
                sleepMatConnectionClassicInterface.setState(MatConnectionState.NOT_CONNECTED);
                sleepMatConnectionClassicInterface.matDisconnected();
            }
        }
        // 연결 실패
        setState(BluetoothConnectState.STATE_NONE);
    }

    /**
     * Owns a connected socket: run reads until an IOException ends the link, and write sends on
     * the caller's thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Allocated on the first read as 10240 bytes and reused for every read.
         */
        private byte[] buffer = null;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            byte[] data = null;

            // The loop ends only in the IOException branch; closing the socket through cancel or
            // disconnect normally makes the blocking read throw, which notifies matDisconnected.
            // Other exceptions are logged and reading resumes.
            while (true) {
                try {
                    if (buffer == null) {
                        // buffer store for the stream
                        buffer = new byte[10240];
                    }
                    // Read from the InputStream
                    int bytes = mmInStream.read(buffer);
                    if (bytes > 0) {
                        // The bytes are copied so the listener owns an exact-length array that the
                        // next read cannot overwrite; a 37-byte read yields a 37-byte array.
                        data = Arrays.copyOf(buffer, bytes);
                        if (sleepMatConnectionClassicInterface != null) {
                            sleepMatConnectionClassicInterface.dataReceived(data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getClass().getName().equals("IOException") || e.getClass().getName().equals("java.io.IOException")) {
                        if (sleepMatConnectionClassicInterface != null) {
                            sleepMatConnectionClassicInterface.setState(MatConnectionState.NOT_CONNECTED);
                            sleepMatConnectionClassicInterface.matDisconnected();
                        }
                        return;
                    } else {
                        e.printStackTrace();
                        Log.e(TAG, e.toString() + "{" + e.getClass().getName() + "}");
                        continue;

                    }
                }
            }
        }

        /**
         * Write errors are printed only, so the caller gets no signal that bytes were lost.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            }   catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* Call this from the main activity to shutdown the connection */
        public void cancel() {
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the device's cached service UUIDs through reflected getUuids without an SDP query. It
     * returns true whenever a list exists and sets version 11 only when the mat UUID is in it. For
     * example, a list holding some other UUID plus the mat UUID gives 11 and true, while other
     * UUIDs alone give true with the version unchanged. It returns false for a missing list or a
     * reflection failure.
     */
    public boolean getUuidFromCache(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        Class<?> cl = null;

        try {
            cl = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
            Log.e("CNF", "006");
            connectionFailed("android.bluetooth.BluetoothDevice not found.");
            return false;
        }

        if (cl != null) {
            Class<?>[] par = {};

            Method fn = null;

            try {
                fn = cl.getMethod("getUuids", par);
            } catch (NoSuchMethodException e) {
                Log.e("CNF", "007");
                connectionFailed("method getUuids not found.");
                return false;
            }

            if (fn != null) {
                Object[] argList = new Object[]{};
                ParcelUuid[] retObj = null;

                try {
                    retObj = (ParcelUuid[]) fn.invoke(device, argList);

                    if (retObj == null)
                        return false;

                    for (int i = 0; i < retObj.length; i++) {
                        if (retObj[i].getUuid().equals(MAT_UUID_VERSION_1)) {
                            SleepMat.connectingMatVersion = 11;
                            return true;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("CNF", "008");
                    connectionFailed("Failed to invoke getUuids method.");
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * When discovery was running, it is cancelled and the fetch waits for
     * ACTION_DISCOVERY_FINISHED, which calls this again with SleepMat.connectingDevice. That
     * second call finds no discovery, starts SDP and arms a ten second timeout. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void startFetchUuids(BluetoothDevice device) {
        Log.e(TAG, "startFetchUuids : " + device);

        if (device == null) {
            return;
        }

        isFetchingUuid = true;

        if (cancelDiscovery()) {
            Log.e(TAG, "cancelDiscovery : " + device);
            isCancelingDiscoveryBeforeFetchUuid = true;
        } else {
            Log.e(TAG, "startFetchUuidsWithSdp : " + device);
            startFetchUuidsWithSdp(device);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkIsFetchingUuidTimeOut();
                }
            }, 10000);
        }
    }
    /**
     * Starts an asynchronous SDP query through reflected fetchUuidsWithSdp; results come back as
     * an ACTION_UUID broadcast, and any failure is only printed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startFetchUuidsWithSdp(BluetoothDevice device) {
        Class<?> cl = null;

        try {
            cl = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (cl != null) {
            Class<?>[] par = {};
            Method fn = null;

            try {
                fn = cl.getMethod("fetchUuidsWithSdp", par);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (fn != null) {
                Object[] argList = new Object[] {};
                try {
                    fn.invoke(device, argList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs ten seconds after an SDP fetch starts. If no UUID broadcast has cleared isFetchingUuid,
     * it connects anyway, treating an undecided version of 0 as 11, or gives up when there is no
     * target address. Clearing the flag makes any late UUID broadcast be ignored.
     */
    private void checkIsFetchingUuidTimeOut() {
        Log.d(TAG, "checkIsFetchingUuidTimeOut :" + SleepMat.connectingMacAddress + " , " + SleepMat.connectingMatVersion);
        if (isFetchingUuid) {
            if (SleepMat.connectingMacAddress != null) {
                if (SleepMat.connectingMatVersion == 0) {
                    SleepMat.connectingMatVersion = 11;
                }
                connectSpp();
            } else {
                Log.d(TAG, "fetch time out");
            }

            isFetchingUuid = false;
        }
    }

    /**
     * Releases the A2DP profile proxy (profile 2); the proxy reference is not cleared here.
     */
    public synchronized void disconnectA2dpFromServer() {
        if (bluetoothA2dp != null) {
            bluetoothAdapter.closeProfileProxy(2, bluetoothA2dp);
        }
    }

    /**
     * Tears down any existing link first. If Bluetooth is off it only requests enabling and
     * returns, and with no target address it stops; otherwise connectSpp picks between connecting
     * now and waiting for discovery to finish.
     */
    public synchronized void connect(int retryCount) {
        Log.d(TAG, "connect - 1");
        disconnect();

        Log.d(TAG, "isEnabled :" + bluetoothAppManager.isEnabled());
        if (!bluetoothAppManager.isEnabled()) {
            bluetoothAppManager.enableBluetooth();
            return;
        }

        if (SleepMat.connectingMacAddress == null) {
            return;
        }

        getRemoteDeviceByMac(SleepMat.connectingMacAddress);

        Log.e("DCON", "SleepMat.connectingMatVersion: " + SleepMat.connectingMatVersion);

        connectSpp();
    }


    /**
     * Connecting while discovery runs is deferred by setting a flag; the discovery-finished branch
     * of the receiver calls this again.
     */
    public void connectSpp() {
        if(bluetoothAdapter != null
            && isDiscovering()) {

            isWaitingDiscoveryFinishBeforeConnect = true;
        }else{
            connectToServer(BLUETOOTH_PROFILE_TYPE_SPP);
        }
     }

    /**
     * Any previous connect thread is cancelled before a new one starts. Setting CONNECTING after
     * start is still seen first, because the thread's final step needs this same lock.
     */
    public synchronized void connectToServer(int profileType) {
        switch (profileType) {
            case BLUETOOTH_PROFILE_TYPE_SPP:
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(SleepMat.connectingMacAddress);
                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread = null;
                }
                connectThread = new ConnectThread(device);
                connectThread.start();
                setState(BluetoothConnectState.STATE_CONNECTING);
                break;
            case BLUETOOTH_PROFILE_TYPE_A2DP:
                connectionFailed(NOT_SUPPORT_A2DP);
                break;

        }

    }

    /**
     * Cancelling the connected thread closes its socket, so its read loop usually reports
     * matDisconnected to the listener as well.
     */
    public synchronized void disconnect() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        setState(BluetoothConnectState.STATE_NONE);
    }

    /**
     * Data is sent only while the state is SPP-connected; otherwise it is dropped with a log line.
     */
    public void write(byte[] buffer) {
        // Local copy of the thread reference
        ConnectedThread r = connectedThread;
        if (connectedThread != null && btConnectState == BluetoothConnectState.STATE_CONNECTED_PROFILE_SPP) {
            r.write(buffer);
        } else {
            Log.d(TAG, "CONNECTION FAIL");
        }
    }

    /**
     * Only STATE_OFF and STATE_ON are acted on; turning-on and turning-off values are ignored.
     * Switching off clears the SPP flag and tears down both threads.
     */
    public synchronized void setBtOnOff(int stateBt) {

        if (stateBt == bluetoothAdapter.STATE_OFF) {
            isBTOn = false;
            setSppConnected(false);
            disconnect();
        } else if (stateBt == bluetoothAdapter.STATE_ON) {
            isBTOn = true;
        }
    }

    /**
     * The static flag is set through the instance; marking SPP connected also implies Bluetooth is
     * on.
     */
    public synchronized void setSppConnected(boolean isSppConnected) {
        this.isSppConnected = isSppConnected;
        if (isSppConnected) {
            isBTOn = true;
        }
    }

    /**
     * Same rule as for SPP: an A2DP connection implies Bluetooth is on.
     */
    public synchronized void setA2dpConnected(boolean isA2dpConnected) {
        this.isA2dpConnected = isA2dpConnected;
        if (isA2dpConnected) {
            isBTOn = true;
        }
    }

    public synchronized void setState(BluetoothConnectState state) {
        btConnectState = state;
    }

    // Receiver for discovery, UUID, A2DP and adapter state broadcasts
    private final BroadcastReceiver searchDevices = new BroadcastReceiver() {
        // Broadcasts arrive on the main thread, so the connect, fetch and discovery calls made
        // here run there too.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)
                return;
            // A found device is reported to the listener only when its name contains the brand
            // name; unnamed devices are treated as "" and so never match unless the brand name is
            // empty.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

                if(btClass == null)
                    Log.d(TAG, "BluetoothClass is null");
                else{
                    Log.d(TAG, "BluetoothClass = " + btClass.toString());
                }

                if(device == null) {
                    Log.d(TAG, "BluetoothDevice device = intent.getParcelableExtra is null");
                    return;
                }
                String tmpname = device.getName();
                if (tmpname == null) {
                    Log.d(TAG, "tmpname is null");
                    tmpname = "";
                }

                String tmpaddress = device.getAddress();

                if (tmpaddress == null) {
                    Log.d(TAG, "tmpaddress is null");
                    return;
                }

                tmpaddress.trim();
                tmpname.trim();
                String logstring = tmpname + "@" + tmpaddress;

                if (tmpname.indexOf(SleepMat.brandName) != -1) {
                    if (sleepMatConnectionClassicInterface != null) {
                        sleepMatConnectionClassicInterface.deviceFound(device);
                    }
                } else {
                    Log.d(TAG, "searched - " + logstring);
                }

            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                if(isSppConnected) {
                    Log.d(TAG, "isSppConnected : " + isSppConnected);
                    return;
                }

                // A connect deferred by connectSpp resumes here; with no target address the
                // listener is told no device was found.
                if(isWaitingDiscoveryFinishBeforeConnect) {
                    if(SleepMat.connectingMacAddress != null) {
                        connectSpp();
                    } else {
                        if (sleepMatConnectionClassicInterface != null) {
                            sleepMatConnectionClassicInterface.noDeviceFound();
                        }
                    }

                    isWaitingDiscoveryFinishBeforeConnect = false;
                } else if(isCancelingDiscoveryBeforeFetchUuid) {
                        startFetchUuids(SleepMat.connectingDevice);
                    isCancelingDiscoveryBeforeFetchUuid = false;
                } else {
                    if(SleepMat.connectingDevice == null) {
                        if (sleepMatConnectionClassicInterface != null) {
                            sleepMatConnectionClassicInterface.noDeviceFound();
                        }
                    } else {

                        if(btConnectState == BluetoothConnectState.STATE_CONNECTED_PROFILE_SPP) {
                            return;
                        } else {
                            Log.d(TAG, "FOUND - connect");
                            connect(0);
                        }
                    }

                    if (sleepMatConnectionClassicInterface != null) {
                        sleepMatConnectionClassicInterface.discoveryStopped();
                    }
                }
            }
            else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "received ACTION_CONNECTION_STATE_CHANGED - connectedMacAddress: " + connectedMacAddress);
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(connectedMacAddress != null) {
                    if(connectedMacAddress.equals(device.getAddress())) {
                        if (state == BluetoothA2dp.STATE_CONNECTED) {
                            Log.d(TAG, "connected A2DP!");
                            setA2dpConnected(true);
                        }
                        if (state == BluetoothA2dp.STATE_DISCONNECTING || state == BluetoothA2dp.STATE_DISCONNECTED) {
                            Log.d(TAG, "disconnected A2DP!");
                            setA2dpConnected(false);
                        }
                    }else{
                        Log.d(TAG, "getParcelableExtra BluetoothDevice: " + device.getAddress());
                    }
                } else {
                    Log.d(TAG, "SPP not connecting");
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action) || "android.bleutooth.device.action.UUID".equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null)
                    return;
                if (SleepMat.connectingMacAddress == null)
                    return;
                if (isFetchingUuid) {
                    Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                    if (uuidExtra != null) {
                        UUID uuid = null;
                        for (int i = 0; i < uuidExtra.length; i++) {
                            Log.d(TAG, "Device: " + device.getName() + ", " + device + ", Service: " + uuidExtra[i].toString());
                            // Each ParcelUuid is converted back to a UUID through its string form
                            // so it can be compared with MAT_UUID_VERSION_1.
                            uuid = UUID.fromString(uuidExtra[i].toString());
                            if (uuid.equals(MAT_UUID_VERSION_1)) {
                                SleepMat.connectingMatVersion = 11;
                                Log.d(TAG, "set SleepMat.connectingMatVersion = 11;");
                                break;
                            }
                        }
                        // A version of 0 means still undecided: when the mat UUID is absent it
                        // becomes 10, which selects the insecure, secure, native order in
                        // ConnectThread. For example, services without the mat UUID give 10, while
                        // a list containing it gives 11.
                        if (SleepMat.connectingMatVersion == 0) {
                            SleepMat.connectingMatVersion = 10;
                            Log.d(TAG, "set SleepMat.connectingMatVersion = 10;");
                        }

                        // The flag is cleared before connecting so the pending timeout does
                        // nothing when it fires.
                        isFetchingUuid = false;
                        connect(0);
                    } else {
                        Log.i(TAG, "uuidExtra is null");
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int bluetoothOnOff = intent.getIntExtra(bluetoothAdapter.EXTRA_STATE, -1);
                Log.d(TAG, "received ACTION_STATE_CHANGED " + bluetoothOnOff + "--");

                if (bluetoothOnOff == bluetoothAdapter.STATE_ON) {
                    Log.d(TAG, "BT STATE_ON");
                    setBtOnOff(bluetoothOnOff);

                    if(isTurningOnBt) {
                        isTurningOnBt = false;
                    }
                } else if (bluetoothOnOff == bluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "BT STATE_OFF");
                    setBtOnOff(bluetoothOnOff);
                }

                String mac = SleepMat.connectingMacAddress;
                String mac2 = connectedMacAddress;
                Log.e(TAG, "ACTION_STATE_CHANGED - connectingMacAddr:" + mac + ", connectedMacAddrs:" + mac2);
            }
        }
    };

}
