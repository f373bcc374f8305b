/*
 * Callbacks a mat connection reports to its listener: discovery results, connect, disconnect and
 * failure events, received and outgoing data, and the MAC address.
 */
package com.solnolix.sleepmat.matConnection;

import android.bluetooth.BluetoothDevice;

public interface SleepMatConnectionInterface {
    void dataReceived(String data);

    void deviceFound(BluetoothDevice device);

    void noDeviceFound();

    void matConnected();

    void matConnectedBreMode(MatConnectionBreMode connectionBreMode);

    void matConnectionFailed(String message);

    void matDisconnected();

    void writeData(String data);

    void onMacAddressReceived(String addr);

    void discoveryStopped();
}
