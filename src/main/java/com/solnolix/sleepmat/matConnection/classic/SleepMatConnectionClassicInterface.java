/*
 * Callbacks a mat connection uses to tell its listener about connect, disconnect and failure
 * results, Bluetooth device discovery events, received raw bytes and state changes.
 */
package com.solnolix.sleepmat.matConnection.classic;

import android.bluetooth.BluetoothDevice;

import com.solnolix.sleepmat.matConnection.MatConnectionState;

public interface SleepMatConnectionClassicInterface {
    void matConnected();
    void matDisconnected();
    void matConnectionFailed(String message);
    void deviceFound(BluetoothDevice device);
    void noDeviceFound();
    void discoveryStopped();
    void dataReceived(byte[] data);
    void setState(MatConnectionState state);
}
