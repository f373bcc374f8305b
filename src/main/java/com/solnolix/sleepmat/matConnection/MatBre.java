/*
 * Connects to the mat over an IOTC session found by device UID, optionally layers an RDT channel
 * on it, and passes every received packet to the listener as a hex string. startConnection
 * initializes both libraries and runs startIOTC on a ThreadConnect; startIOTC connects, reads the
 * session info into breIP, labels the link LAN or relay, sends a connection-indication command,
 * then tries RDT and, if that fails, closes and reconnects using plain session read/write.
 * startIotcSessionReadThread then starts a reader thread and a status-polling thread, and blocks
 * until the reader has made one pass before reporting connected or failed. The volatile flags
 * flagReadStop and reading coordinate these threads, while isRDT and isIOTCReadWrite decide which
 * API each read and write goes through.
 */
package com.solnolix.sleepmat.matConnection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matCommand.CommandCreator;
import com.solnolix.sleepmat.util.ParseUtil;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.DecoderException;

public class MatBre extends MatConnection {

    static volatile MatBre matBre;
    String breIP;
    Context context;

    /**
     * Returns the shared instance, built with the context of the first caller; the contexts passed
     * on later calls are ignored.
     */
    public static MatBre getConnection(Context context) {
        if (matBre == null) {
            matBre = new MatBre(context);
        }
        return matBre;

    }

    public MatBre(Context context) {
        matConnectionMode = MatConnectionMode.MAT_BRE;
        matConnectionState = MatConnectionState.NOT_CONNECTED;
        this.context = context;

        // A session id of -1 means no session is open; the first connect attempt tries RDT and
        // uses session read/write only until RDT is confirmed.
        iotcSID = -1;
        rdtSID = -1;
        isRDT = true;
        isIOTCReadWrite = true;
    }

    private static final int IOTC_MAX_PACKET_SIZE = 1400;
    /**
     * Static flag checked by the reader loop at the start of each pass; setting it true ends that
     * thread after its current read returns.
     */
    static volatile boolean flagReadStop;

    public static boolean initIOTC() {
        // The init argument comes from the clock: millis % 10000 + 10000 always lies in
        // 10000..19999, for example a time ending in 4321 ms gives 14321.
        int iotc_init = IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000 + 10000));

        Log.d("IOTC", "iotc init " + iotc_init);

        // Any negative result except -3 counts as failure; -3 is allowed through to RDT
        // initialization.
        if (iotc_init < 0 && iotc_init != -3) {
            return false;
        }

        int rdt_init = RDTAPIs.RDT_Initialize();
        Log.d("IOTC", "rdt init " + rdt_init);

        // As above, any negative RDT result other than -10001 fails the whole initialization.
        if (rdt_init < 0 && rdt_init != -10001) {
            return false;
        }

        return true;
    }

    public static List<String> searchLANIOTC ()
    {

        int[] server_num = new int[1];
        // The number of entries found is written into server_num[0]; only that many array slots
        // are read below.
        st_LanSearchInfo[] lanSearchInfo = IOTCAPIs.IOTC_Lan_Search(server_num, 2000);

        Log.d("IOTC", "st_LanSearchInfo  === " + server_num[0]);


        List<String> uids = new ArrayList<>();

        for (int i = 0; i < server_num[0]; i++) {
            try {

                // Decodes the whole UID byte array, so any unused trailing bytes become part of
                // the string; an encoding failure skips that entry but its port is still logged.
                String s1 = new String(lanSearchInfo[i].UID, 0, lanSearchInfo[i].UID.length, "utf-8");
                uids.add(s1);

                Log.d("IOTC", "UID = " + i + " = " + s1);
                Log.d("IOTC", "IP " + i + " = " + new String(lanSearchInfo[i].IP, 0, lanSearchInfo[i].IP.length, "utf-8"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("IOTC", "Port " + i + " = " + String.valueOf(lanSearchInfo[i].port));
            Log.d("IOTC", "****************************");
        }

        return uids;
    }


    int iotcSID = -1;
    int rdtSID = -1;

    /**
     * Filled by checkSessionIOTC; its RemoteIP later becomes breIP.
     */
    St_SInfo m_stSInfo = new St_SInfo();
    boolean isRDT = true;
    /**
     * isRDT says whether to attempt an RDT channel; isIOTCReadWrite picks session read/write or
     * RDT for both the reader thread and writeData.
     */
    boolean isIOTCReadWrite = true;

    /**
     * Returns the raw session-check status; breIP is updated only when the status is 0, otherwise
     * it keeps its earlier value.
     */
    public int checkSessionIOTC() {
        int netstatus = IOTCAPIs.IOTC_Session_Check(iotcSID, m_stSInfo);
        if (netstatus != 0) {
            Log.d("IOTC", "IOTC Session Check Failure :" + netstatus);
        } else {
            String mode = "";
            if (m_stSInfo.Mode == 0) {
                mode = "P2P";
            } else if (m_stSInfo.Mode == 1) {
                mode = "RLY";
            } else if (m_stSInfo.Mode == 2) {
                mode = "LAN";
            }
            // The remote IP bytes go to hex and then back to ASCII text, giving the dotted address
            // string that isSameLan compares by prefix.
            breIP = ParseUtil.getStringFromAscii(ParseUtil.byteArrayToHex(m_stSInfo.RemoteIP));
            Log.d("IOTC", "IOTC Device Mode: " + mode + "  uid " + ParseUtil.byteArrayToHex(m_stSInfo.UID) +
                    " Addr " + ParseUtil.getStringFromAscii(ParseUtil.byteArrayToHex(m_stSInfo.RemoteIP))
                    + ":" + m_stSInfo.RemotePort + " natType-" + (int) m_stSInfo.NatType);
        }
        return netstatus;

    }

    /**
     * Runs on a ThreadConnect, and any failure reaches the caller only through the listener, never
     * as a return value.
     */
    public void startIOTC(String uid) {


        Log.d("IOTC", "startIOTC " + uid);

        // The LAN search result is thrown away; the call only produces log output before
        // connecting.
        searchLANIOTC ();

        Log.d("IOTC2", "startIOTC " + uid);

        iotcSID = IOTCAPIs.IOTC_Connect_ByUID(uid);
        Log.d("iotcSID--", " " + iotcSID);
        // As with init, -3 is treated as a usable session id.
        if (iotcSID < 0 && iotcSID != -3) {
            matConnectionState = MatConnectionState.NOT_CONNECTED;
            if (sleepMatConnectionInterface != null) {
                sleepMatConnectionInterface.matConnectionFailed("IOTC connection fail, sid:" + iotcSID);
            }
        } else {

            // Must run before isSameLan because it is what sets breIP.
            checkSessionIOTC();

            flagReadStop = false;

            String ipAddress = Formatter.formatIpAddress(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());

            boolean sameLan = isSameLan(breIP, ipAddress);

            if (sleepMatConnectionInterface != null) {
                Log.e("sameLan", "" + sameLan);
                if (sameLan) {
                    matConnectionBreMode = MatConnectionBreMode.MAT_BRE_LAN;
                    sleepMatConnectionInterface.matConnectedBreMode(MatConnectionBreMode.MAT_BRE_LAN);
                } else {
                    matConnectionBreMode = MatConnectionBreMode.MAT_BRE_RELAY;
                    sleepMatConnectionInterface.matConnectedBreMode(MatConnectionBreMode.MAT_BRE_RELAY);
                }
            }

            // The indication is sent before the channel type is settled; on the first pass
            // isIOTCReadWrite is still true, so writeData sends it through a session write on
            // channel 0.
            if (isRDT) {
                sendIotcRdtNotify(false);
            } else {
                sendIotcRdtNotify(true);
            }

            if (isRDT) {

                rdtSID = RDTAPIs.RDT_Create(iotcSID, 200, 0);

                // RDT unavailable: reconnect using plain IOTC session read/write
                if (rdtSID < 0 && rdtSID != -10001) {
                    // With isRDT false the recursive call takes the plain read/write branch, so
                    // the fallback recurses at most one level.
                    isRDT = false;
                    IOTCAPIs.IOTC_Session_Close(iotcSID);
                    startIOTC(uid);
                } else {
                    isRDT = true;
                    // RDT is up, so from here on reads and writes go through rdtSID rather than
                    // the session.
                    isIOTCReadWrite = false;
                    startIotcSessionReadThread();
                }
            } else {
                isIOTCReadWrite = true;
                startIotcSessionReadThread();
            }

        }
    }

    private boolean isSameLan(String breAddress, String localAddress) {
        Log.e("IP", breAddress + " " + localAddress);

        String[] lans = {"10.","172.16.","172.17.","172.18.","172.19.","172.10.","172.11.","172.12.","172.13.","172.14.","172.15.","172.16.","172.17.","172.18.","172.19.","172.20.","172.21.","172.22.","172.23.","172.24.","172.25.","172.26.","172.27.","172.28.","172.29.","172.30.","172.31.","192.168."};

        String targetLan = null;
        if (breAddress == null) {
            return false;
        }
        for (String lan: lans) {
            if (breAddress.startsWith(lan)) {
                targetLan = lan;
                break;
            }
        }
        if (targetLan == null) {
            return false;
        }

        if (localAddress.startsWith(targetLan)) {
            return true;
        } else {
            return false;
        }
    }

    public void stopIOTC() {
        // Set first so the reader loop stops after its current read times out, before the RDT
        // channel and the session are torn down.
        flagReadStop = true;

        int rdt_destroy = RDTAPIs.RDT_Destroy(rdtSID);
        int channelClose = IOTCAPIs.IOTC_Session_Channel_OFF(iotcSID, 0);

        Log.d("IOTC", "rdt destroy " + rdt_destroy  + " iotc : " + channelClose);

        IOTCAPIs.IOTC_Session_Close(iotcSID);
    }

    public void uninitIOTC() {
        IOTCAPIs.IOTC_DeInitialize();
    }


    /**
     * Set true after each reader pass that does not break out of the loop, and false once the
     * reader exits; startIotcSessionReadThread polls it.
     */
    volatile boolean reading = false;

    private void startIotcSessionReadThread() {
        ThreadSession readThread = new ThreadSession();
        readThread.start();
        new ThreadCheckDevStatus().start();

        // wait until the read thread has completed its first read
        while (!reading && readThread.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The reader died before finishing a pass, so the connection attempt is reported as
        // failed.
        if (!reading) {
            matConnectionState = MatConnectionState.NOT_CONNECTED;
            if (sleepMatConnectionInterface != null) {
                sleepMatConnectionInterface.matConnectionFailed("IOTC read thread stopped");
            }
            return;
        }

        matConnectionState = MatConnectionState.CONNECTED;
        if (sleepMatConnectionInterface != null) {
            sleepMatConnectionInterface.matConnected();
        }
    }


    /**
     * Checks the session about once a second; on a negative status it closes the session, stops
     * the reader, tears down through closeConnection and sends matDisconnected.
     */
    private class ThreadCheckDevStatus extends Thread {


        private Object m_waitObjForCheckDevStatus = new Object();

        private boolean m_bIsRunning = false;

        /**
         * Clears the run flag and wakes the wait so the loop exits without waiting out the full
         * second.
         */
        public void stopThread(){
            m_bIsRunning = false;

            synchronized (m_waitObjForCheckDevStatus) {
                m_waitObjForCheckDevStatus.notify();
            }
        }

        @Override
        public void run() {
            super.run();

            m_bIsRunning = true;
            St_SInfo St_SInfo = new St_SInfo();
            while (m_bIsRunning) {
                // While no session id is set, the loop only waits.
                if (iotcSID >= 0) {
                    int checkstatus = IOTCAPIs.IOTC_Session_Check(iotcSID, St_SInfo);
                    //if connention is GOOD.
                    if (checkstatus >= 0) {
                        Log.d("DEBUG", "" + checkstatus + "  " + (St_SInfo.Mode == 0 ? "P2P":"Relay") + ", localNAT=type" + IOTCAPIs.IOTC_Get_Nat_Type() +
                                ",remoteNAT=" + St_SInfo.NatType);
                    } else {
                        if (iotcSID >= 0)
                            IOTCAPIs.IOTC_Session_Close(iotcSID);

                        m_bIsRunning = false;
                        flagReadStop = true;
                        Log.d("DEBUG", "Disconnect");

                        closeConnection();
                        matConnectionState = MatConnectionState.NOT_CONNECTED;
                        if (sleepMatConnectionInterface != null) {
                            sleepMatConnectionInterface.matDisconnected();
                        }
                    }
                }
                synchronized (m_waitObjForCheckDevStatus) {
                    try {
                        m_waitObjForCheckDevStatus.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class ThreadSession extends Thread {
        byte[] mRecvBuf = new byte[IOTC_MAX_PACKET_SIZE];
        int bytesRead;

        @Override
        public void run() {
            while (true) {

                if (flagReadStop) {
                    break;
                }

                if (isIOTCReadWrite) {
                    // Both paths read into the reused 1400-byte buffer, passing 200 as the read
                    // wait.
                    bytesRead = IOTCAPIs.IOTC_Session_Read(iotcSID, mRecvBuf, IOTC_MAX_PACKET_SIZE, 200, 0);
                } else {
                    bytesRead = RDTAPIs.RDT_Read(rdtSID, mRecvBuf, mRecvBuf.length, 200);
                }

                if (bytesRead > 0) {
                    // Copies only the bytes read, because the buffer is reused and still holds
                    // earlier data past bytesRead.
                    byte[] recvData = Arrays.copyOfRange(mRecvBuf, 0, bytesRead);
                    if (sleepMatConnectionInterface != null) {
                        String dataString = ParseUtil.byteArrayToHex(recvData);
                        sleepMatConnectionInterface.dataReceived(dataString);
                    }
                } else if (bytesRead < 0) {
                    // -26 reopens channel 0 and the loop tries again, -22 ends the loop, and any
                    // other negative value is simply retried on the next pass.
                    if (bytesRead == -26) {
                        IOTCAPIs.IOTC_Session_Channel_ON(iotcSID, 0);
                    }
                    if (bytesRead == -22) {
                        break;
                    }

                }
                reading = true;
            }
            Log.d("IOTC", "writeDataCh0  error");
            reading = false;
        }
    }

    /**
     * Always uses a session write on channel 1, even in RDT mode; on -26 it turns channel 1 on and
     * retries once.
     */
    @Override
    public void writeDataCh1 (byte[] data) {

        int res = IOTCAPIs.IOTC_Session_Write(iotcSID, data, data.length, 1);
         if (res == -26) {
            Log.d("IOTC", "ch1 not on");
            IOTCAPIs.IOTC_Session_Channel_ON(iotcSID, 1);
            res = IOTCAPIs.IOTC_Session_Write(iotcSID, data, data.length, 1);
        }
        if (res < 0) {
            Log.d("IOTC", "writeDataCh1  error");
        }
    }


    @Override
    public void writeData(String dataHex) {
        try {
            // Hex is lowercased before decoding; invalid hex is logged and nothing is sent, and
            // the listener is not notified.
            byte[] data = ParseUtil.hexToByteArray(dataHex.toLowerCase());
            if (sleepMatConnectionInterface != null) {
                sleepMatConnectionInterface.writeData(dataHex);
            }
            int res = -1;
            if (isIOTCReadWrite) {
                res = IOTCAPIs.IOTC_Session_Write(iotcSID, data, data.length, 0);
            } else {
                res = RDTAPIs.RDT_Write(rdtSID, data, data.length);
            }
            // A -26 result opens channel 0 and retries once through the same API; a second failure
            // is only logged.
            if (res == -26) {
                Log.d("IOTC", "ch0 not on");
                IOTCAPIs.IOTC_Session_Channel_ON(iotcSID, 0);
                if (isIOTCReadWrite) {
                    res = IOTCAPIs.IOTC_Session_Write(iotcSID, data, data.length, 0);
                } else {
                    res = RDTAPIs.RDT_Write(rdtSID, data, data.length);
                }
            }
            if (res < 0) {
                Log.d("IOTC", "writeDataCh0  error");
            }
        } catch (DecoderException e) {
            Log.d("IOTC", "data exception: " + dataHex);
        }
    }

    /**
     * Returning true means the connect thread was started, not that the mat is connected; the
     * outcome comes later through the listener, and the state stays CONNECTING until then.
     */
    @Override
    public boolean startConnection() {
        if (matConnectionState == MatConnectionState.CONNECTED ) {
            return true;
        }
        matConnectionState = MatConnectionState.CONNECTING;
        boolean success = initIOTC();
        if (success) {
            // The UID is read from SleepMat.breUID at the moment of the call.
            new ThreadConnect(SleepMat.breUID).start();
            return true;
        }
        return false;

    }

    private void sendIotcRdtNotify(boolean useRDT) {
        String requestIotcRdtNotify = CommandCreator.createRequestConnectionIndication(useRDT);
        writeData(requestIotcRdtNotify);
    }

    class ThreadConnect extends Thread {

        String uid;

        public ThreadConnect(String uid) {
            this.uid = uid;
        }

        @Override
        public void run() {
            startIOTC(uid);
        }
    }

    /**
     * Always returns true; it does not check whether the teardown calls succeeded.
     */
    @Override
    public boolean closeConnection() {
        stopIOTC();
        return true;
    }

}
