/*
 * Subclasses run the actual link and update these fields. They are volatile, so a state written on
 * a connection thread is seen by readers on other threads. A new connection starts as MAT_NONE and
 * NOT_CONNECTED, and its BRE mode is null until a subclass sets it.
 */
package com.solnolix.sleepmat.matConnection;

/**
 * A link to the mat (classic Bluetooth or BRE), held by SleepMat: its mode, state and listener.
 */
public abstract class MatConnection {

    protected volatile MatConnectionMode matConnectionMode = MatConnectionMode.MAT_NONE;
    protected volatile MatConnectionState matConnectionState = MatConnectionState.NOT_CONNECTED;
    protected volatile MatConnectionBreMode matConnectionBreMode;
    /**
     * Null until setListener is called.
     */
    protected SleepMatConnectionInterface sleepMatConnectionInterface;

    public void setListener(SleepMatConnectionInterface sleepMatConnectionInterface) {
        this.sleepMatConnectionInterface = sleepMatConnectionInterface;
    }

    public MatConnectionMode getMatConnectionMode() {
        return matConnectionMode;
    }

    public MatConnectionState getMatConnectionState() {
        return matConnectionState;
    }

    public MatConnectionBreMode getMatConnectionBreMode() {
        return matConnectionBreMode;
    }

    public abstract boolean startConnection();

    public abstract boolean closeConnection();

    /**
     * Takes the data as a hex string, while writeDataCh1 takes raw bytes.
     */
    public abstract void writeData(String dataHex);

    public abstract void writeDataCh1(byte[] data);
}
