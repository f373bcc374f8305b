/*
 * Progress of a mat connection; MatConnection starts at NOT_CONNECTED.
 */
package com.solnolix.sleepmat.matConnection;

public enum MatConnectionState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}
