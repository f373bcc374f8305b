/*
 * States of a classic Bluetooth link: none, connecting, or connected over the SPP or the A2DP
 * profile.
 */
package com.solnolix.sleepmat.matConnection.classic;

public enum BluetoothConnectState {
    STATE_NONE,
    STATE_CONNECTING,
    STATE_CONNECTED_PROFILE_SPP,
    STATE_CONNECTED_PROFILE_A2DP
}
