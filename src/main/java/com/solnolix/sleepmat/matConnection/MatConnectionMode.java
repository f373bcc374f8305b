package com.solnolix.sleepmat.matConnection;

/**
 * How the mat is reached: not at all, classic Bluetooth, or BRE (TUTK P2P).
 */
public enum MatConnectionMode {
    MAT_NONE,
    MAT_CLASSIC,
    MAT_BRE
}
