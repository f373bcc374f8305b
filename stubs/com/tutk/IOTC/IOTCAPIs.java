/*
 * Stand-in for the TUTK IOTC SDK's IOTCAPIs (the mat's native P2P library, used by MatBre, which
 * nothing starts). No native library is loaded: every call answers IOTC_ER_NOT_INITIALIZED, so a
 * BRE connection fails at once.
 */
package com.tutk.IOTC;

public class IOTCAPIs {

    public static final int IOTC_ER_NOT_INITIALIZED = -12;

    public static int IOTC_Initialize2(int udpPort) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static int IOTC_DeInitialize() {
        return IOTC_ER_NOT_INITIALIZED;
    }

    /** Finds nothing: num[0] is set to 0. */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] num, int waitTimeMs) {
        num[0] = 0;
        return new st_LanSearchInfo[0];
    }

    public static int IOTC_Connect_ByUID(String uid) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static void IOTC_Connect_Stop() {
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static void IOTC_Session_Close(int sid) {
    }

    public static int IOTC_Session_Read(int sid, byte[] buf, int maxSize, int timeoutMs, int channel) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static int IOTC_Session_Write(int sid, byte[] buf, int size, int channel) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static int IOTC_Session_Channel_ON(int sid, int channel) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        return IOTC_ER_NOT_INITIALIZED;
    }

    public static int IOTC_Get_Nat_Type() {
        return IOTC_ER_NOT_INITIALIZED;
    }
}
