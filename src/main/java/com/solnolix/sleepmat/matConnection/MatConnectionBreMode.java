package com.solnolix.sleepmat.matConnection;

/**
 * How a BRE connection runs: on the same LAN as the phone, or through the relay.
 */
public enum MatConnectionBreMode {
    MAT_BRE_LAN,
    MAT_BRE_RELAY
}
