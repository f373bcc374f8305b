/*
 * Manages one connection to a remote device over the TUTK IOTC library, optionally with an RDT
 * channel on top, and turns received bytes into hex strings for the caller. initIOTC must run
 * first, and startSession only starts work when the stored init result is 0 or -3. startSession
 * then starts a ThreadSession, which connects by UID, sends a fixed hello message and loops
 * reading into a shared queue. It also starts a ThreadCheckDevStatus, which checks the session
 * each second. Both threads and the caller share nSID and m_bStoped, and setting m_bStoped (by
 * stopSession or a failed check) ends the read loop.
 */
package com.solnolix.sleepmat.matConnection;

import android.os.Handler;
import android.util.Log;

import com.solnolix.sleepmat.util.ParseUtil;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.codec.DecoderException;

public class RDTClient {
    public static final String TAG = "RDTClient";
    public static final boolean logDisable = true;

    /**
     * Holds the last IOTC_Initialize2 result and is static, so every instance sees it. disconnect
     * and unInitIOTC reset it to -13, which startSession does not accept, so a new session needs
     * initIOTC again.
     */
    public static int ms_nIOTCInit = -13;
    public static final int MAXSIZE_RECVBUF = 1024;

    public static final int COMMAPIS_INVALID_PARA = -1000;
    public static final int COMMAPIS_STOPPED = COMMAPIS_INVALID_PARA - 1;
    public int mRDT_ID = -1;
    /**
     * Session id written by the connect thread and the status thread and read by the caller's
     * writes, hence volatile; a negative value means there is no session.
     */
    public volatile int nSID = -1;
    /**
     * Shared stop flag: true ends the read loops in ThreadSession and makes a connect that
     * finishes late close its session.
     */
    volatile boolean m_bStoped = true;

    private ThreadCheckDevStatus m_threadCheckDevStatus;

    String m_strUID;

    protected St_SInfo m_stSInfo = new St_SInfo();

    /**
     * When true, data goes through RDT_Write and RDT_Read on the RDT channel; when false, it goes
     * through raw channel-0 session I/O. doClient sets it false if RDT_Create fails.
     */
    public boolean isRDT = true;

    public static final int STATUS_INIT_SEARCH_DEV = 10;
    int m_nSearchDev = STATUS_INIT_SEARCH_DEV;

    /**
     * Static queue shared across instances; addResponse pushes at the head and readResponse takes
     * from the tail, so strings come out oldest first.
     */
    public static LinkedList<String> receivedResponse = new LinkedList<String>();

    Handler breHandler;

    public int getSID(){
        return nSID;
    }

    public void setSID(int sid)
    {
        nSID = sid;
    }

    public RDTClient(Handler handler)
    {
        breHandler = handler;
    }

    public int initIOTC() {
        mLanSearch();

        // The seed is the current millis modulo 10000 plus 10000, so it always falls in
        // 10000..19999; for example, millis ending in 4321 give 14321.
        ms_nIOTCInit = IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000L + 10000L));

        // RDT is initialized only when IOTC returns a non-negative result or -3.
        if (ms_nIOTCInit >= 0 || ms_nIOTCInit == -3) {
            RDTAPIs.RDT_Initialize();
        }
        return ms_nIOTCInit;
    }

    private void mLanSearch() {
        st_LanSearchInfo[] arrayLanSearchInfo = null;
        int[] temp = new int[1];

        // Blocks for up to the 2000 ms timeout; temp[0] receives how many entries are valid, and
        // the results are only logged.
        arrayLanSearchInfo = IOTCAPIs.IOTC_Lan_Search(temp, 2000);
        for (int i = 0; i < temp[0]; i++) {
            try {
                Log.e(TAG,"UID = " + i + " = " + new String(arrayLanSearchInfo[i].UID, 0, arrayLanSearchInfo[i].UID.length, "utf-8"));
                Log.e(TAG,"IP " + i + " = " + new String(arrayLanSearchInfo[i].IP, 0, arrayLanSearchInfo[i].IP.length, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e(TAG,"Port "+ i + " = " + arrayLanSearchInfo[i].port);
            Log.e(TAG,"****************************");
        }
    }

    public void disconnect()
    {
        if (mRDT_ID >= 0) {
            RDTAPIs.RDT_Abort(mRDT_ID);
        }
        if (nSID >= 0) {
            IOTCAPIs.IOTC_Session_Close(nSID);
        }
        ms_nIOTCInit = -13;
    }

    public void unInitIOTC() {
        // Aborts the RDT channel and closes the session before the library deinit calls run.
        disconnect();

        RDTAPIs.RDT_DeInitialize();

        //Deinitialize IOTC
        IOTCAPIs.IOTC_DeInitialize();

        ms_nIOTCInit = -13;
    }

    public void setUID(String strUID)
    {
        m_strUID = strUID;
    }

    public void startSession(String strUID)
    {
        m_strUID = strUID;

        m_bStoped = false;

        // Only the exact results 0 and -3 start the threads; any other value, including a positive
        // one, leaves the session unstarted.
        if (ms_nIOTCInit == 0 || ms_nIOTCInit == -3) {
            new ThreadSession().start();
            m_threadCheckDevStatus = new ThreadCheckDevStatus();
            m_threadCheckDevStatus.start();
        }
    }

    public void stopSession()
    {
        // Set first so the reader loop stops after its next 200 ms read timeout.
        m_bStoped = true;

        if (m_threadCheckDevStatus != null) {
            // Clears the run flag and notifies the wait object, so the status thread exits without
            // waiting out its 1 s pause.
            m_threadCheckDevStatus.stopThread();
            m_threadCheckDevStatus = null;
        }

        if (nSID > -1) {
            IOTCAPIs.IOTC_Session_Close(nSID);
            nSID = -1;
        }

       if (mRDT_ID > -1) {
           RDTAPIs.RDT_Destroy(mRDT_ID);

           mRDT_ID = -1;
       }

        IOTCAPIs.IOTC_Connect_Stop();
    }

    public static String verN2Str(long n)
    {
        return (String.format("%d.%d.%d.%d",
                (n >> 24) & 0xFF, (n >> 16) & 0xFF, (n >>  8) & 0xFF, (n >>  0) & 0xFF));
    }

    public void write(String writeData) throws DecoderException {
        // Input is a hex string with two characters per byte; any DecoderException from ParseUtil
        // propagates before anything is sent.
        byte[] bytesToSend = ParseUtil.hexToByteArray(writeData);
        if (isRDT)
            RDTAPIs.RDT_Write(mRDT_ID, bytesToSend, bytesToSend.length);
        else
            IOTCAPIs.IOTC_Session_Write(nSID, bytesToSend, bytesToSend.length, 0);
    }

    public void write1(byte[] eData) throws DecoderException {
        // Writes raw bytes, with no hex conversion, on session channel 1, the channel that
        // openChannel1 and closeChannel1 switch on and off.
        IOTCAPIs.IOTC_Session_Write(nSID, eData, eData.length,1);
    }

    public void openChannel1()
    {
        IOTCAPIs.IOTC_Session_Channel_ON(nSID, 1);
    }

    public void closeChannel1()
    {
        IOTCAPIs.IOTC_Session_Channel_OFF(nSID, 1);
    }

    class ThreadSession extends Thread {
        byte[] mRecvBuf = new byte[MAXSIZE_RECVBUF];

        /**
         * Makes a single connect-and-read pass; when doClient returns, the thread sleeps 5 s and
         * ends without retrying.
         */
        public void run() {

                doClient();


                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }

        private int clientConnectDev() {

            Log.d(TAG,"Connecting IOTC with UID " + m_strUID);
            Log.e("CONNECT","CREATE IOTC_Connect_ByUID: " + m_strUID);
            // This local nSID shadows the field; doClient stores the returned value in the field.
            int nSID = IOTCAPIs.IOTC_Connect_ByUID(m_strUID);

            String strResult = "nSID:" + nSID;
            // -3 takes the success branch here; other negative codes are only mapped to a log
            // message and then returned.
            if (nSID < 0 && nSID != -3) {
                switch (nSID) {
                    case -24:
                        strResult = String.format("BRE device is not listening (%d)", nSID);
                        break;
                    case -20:
                        strResult = String.format("IOTC_Connect_ByXX() is calling when c  onnecting.(%d)", nSID);
                        break;
                    case -19:
                        strResult = String.format("BRE is not connected (%d)", nSID);
                        break;
                    case -18:
                        strResult = String.format("Exceed the max session number when connecting.(%d)", nSID);
                        break;
                    case -16:
                        strResult = String.format("Can't Get local IP when connecting.(%d)", nSID);
                        break;
                    case -15:
                        strResult = String.format("Wrong UID when connecting.(%d)", nSID);
                        break;
                    case -13:
                        strResult = String.format("Timeout when connecting.(%d)", nSID);
                        break;
                    case -12:
                        strResult = String.format("Don't call IOTC_Initialize() when connecting.(%d)", nSID);
                        break;
                    case -10:
                        strResult = String.format("UID is not registered when connecting.(%d)", nSID);
                        break;
                    case -2:
                        strResult = String.format("Can't resolved server's Domain name when connecting.(%d)", nSID);
                        break;
                    case -1:
                        strResult = String.format("Server not response when connecting.(%d)", nSID);
                        break;
                    default:
                        strResult = String.format("Failed to connect device when connecting.(%d)", nSID);
                        break;
                }
                Log.d(TAG, "ERROR===" +  strResult);
            } else {
                // Fills m_stSInfo so the connection mode and remote NAT type can be logged.
                IOTCAPIs.IOTC_Session_Check(nSID,m_stSInfo);
                String mode = "";
                if (m_stSInfo.Mode == 0)
                    mode = "P2P";
                else if (m_stSInfo.Mode == 1)
                    mode = "Relay";
                else if (m_stSInfo.Mode == 2)
                    mode = "LAN";
                Log.d(TAG, "Connection Mode:" + mode + " NAT(L:" + IOTCAPIs.IOTC_Get_Nat_Type() + ", R:" + (int) m_stSInfo.NatType +")");
            }

            // If stopSession ran while the connect was blocking, the new session is closed and
            // COMMAPIS_STOPPED is returned; doClient treats that as failure because it is
            // negative.
            if (m_bStoped) {
                if (nSID >= 0)
                    IOTCAPIs.IOTC_Session_Close(nSID);
                return COMMAPIS_STOPPED;
            }

            return nSID;
        }

        private void doClient() {

            nSID = -1;
            nSID = clientConnectDev();

            // Any negative result, including COMMAPIS_STOPPED, ends this pass, and the field keeps
            // that negative value.
            if (nSID < 0) {

                return;
            }

            if (isRDT) {
                try {
                    // The RDT path and the plain path each send their own fixed hello message on
                    // channel 0; the RDT path then pauses 1 s before calling RDT_Create.
                    byte[] bHelloAckRdt = ParseUtil.hexToByteArray("B10A01FF");
                    IOTCAPIs.IOTC_Session_Write(nSID, bHelloAckRdt, bHelloAckRdt.length, 0);
                } catch (DecoderException e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    byte[] bHelloAck = ParseUtil.hexToByteArray("B10A00FF");
                    IOTCAPIs.IOTC_Session_Write(nSID, bHelloAck, bHelloAck.length, 0);
                } catch (DecoderException e) {
                    e.printStackTrace();
                }
            }

            if (isRDT) {
                // RDT_Create
                mRDT_ID = RDTAPIs.RDT_Create(nSID, 5000, 0);
                // When RDT_Create fails, the session is closed and isRDT is switched off, so this
                // pass reads nothing and later write calls go through IOTC_Session_Write.
                if (mRDT_ID < 0) {
                    IOTCAPIs.IOTC_Session_Close(nSID);
                    nSID = -1;
                    isRDT = false;
                } else {
                    isRDT = true;
                    Log.d(TAG,"connected");
                    do {
                        // The 200 ms timeout lets the loop recheck m_bStoped about five times a
                        // second; only the nRet bytes actually read are copied and hex-encoded.
                        int nRet = RDTAPIs.RDT_Read(mRDT_ID,
                                mRecvBuf, mRecvBuf.length, 200);
                        if (nRet > 0) {
                            byte[] recALl = Arrays.copyOfRange(mRecvBuf, 0, nRet);
                            String responseStr = ParseUtil.byteArrayToHex(recALl);
                            addResponse(responseStr);
                        }
                    } while (!m_bStoped);
                }
            } else {
                Log.d(TAG,"connected");

                do {
                    // Same loop as the RDT path, reading raw session channel 0 with a 200 ms
                    // timeout.
                    int nRet = IOTCAPIs.IOTC_Session_Read(nSID, mRecvBuf, MAXSIZE_RECVBUF, 200, 0);
                    if (nRet > 0) {
                        byte[] recALl = Arrays.copyOfRange(mRecvBuf, 0, nRet);
                        String responseStr = ParseUtil.byteArrayToHex(recALl);
                        addResponse(responseStr);
                    }
                } while (!m_bStoped);
            }
        }

    }

    public void addResponse(String data)
    {
        // Both queue methods lock this instance around the shared static list.
        synchronized (this) {
            receivedResponse.push(data);
        }
    }

    public String readResponse()
    {
        synchronized (this) {
            // Returns null when nothing is queued.
            return receivedResponse.pollLast();
        }
    }

    /**
     * Checks the current session once per second and, when a check fails, closes the session and
     * stops the reader.
     */
    private class ThreadCheckDevStatus extends Thread {

        private Object						m_waitObjForCheckDevStatus	= new Object();

        private boolean 					m_bIsRunning		= false;

        public void stopThread() {
            m_bIsRunning = false;
            synchronized (m_waitObjForCheckDevStatus) {
                m_waitObjForCheckDevStatus.notify();
            }
        }

        public void run() {
            super.run();
            m_bIsRunning = true;

            St_SInfo stSInfo = new St_SInfo();

            while (m_bIsRunning) {

                // nSID is checked on each pass, so the thread idles until ThreadSession has a
                // session.
                if (nSID >= 0) {
                        int ret = IOTCAPIs.IOTC_Session_Check(nSID, stSInfo);
                        if (ret >= 0) {
                            String status = ret + "  " + (stSInfo.Mode == 0 ? "P2P" : "Relay") + ", localNAT=type" + IOTCAPIs.IOTC_Get_Nat_Type() + ",remoteNAT=" + stSInfo.NatType;
                        } else {
                            Log.e(TAG, "IOTC_Session_Check(" + nSID + ")" + ret);
                            if (nSID >= 0) {
                                Log.e("CONNECT","CLOSE CONNECT");
                                IOTCAPIs.IOTC_Session_Close(nSID);
                            }
                            // Stores the negative error code in nSID so writes and later checks
                            // see no session, and sets m_bStoped so the read loop in ThreadSession
                            // ends.
                            nSID = ret;
                            m_bIsRunning = false;
                            m_bStoped = true;
                            Log.d(TAG,"disconnected..");
                        }
                    }

                synchronized (m_waitObjForCheckDevStatus) {
                    try {
                        // Uses a timed wait rather than a sleep so that the notify in stopThread
                        // can end the wait early.
                        m_waitObjForCheckDevStatus.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("IOTCamera", "===ThreadCheckDevStatus exit===");
        }
    }
}
