/*
 * Stand-in for the TUTK SDK's RDTAPIs (reliable data transfer over an IOTC session, used by MatBre
 * and RDTClient). No native library is loaded: every call answers RDT_ER_NOT_INITIALIZED.
 */
package com.tutk.IOTC;

public class RDTAPIs {

    public static final int RDT_ER_NOT_INITIALIZED = -10000;

    public static int RDT_Initialize() {
        return RDT_ER_NOT_INITIALIZED;
    }

    public static int RDT_DeInitialize() {
        return RDT_ER_NOT_INITIALIZED;
    }

    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        return RDT_ER_NOT_INITIALIZED;
    }

    public static int RDT_Destroy(int rdtId) {
        return RDT_ER_NOT_INITIALIZED;
    }

    public static int RDT_Abort(int rdtId) {
        return RDT_ER_NOT_INITIALIZED;
    }

    public static int RDT_Read(int rdtId, byte[] buf, int maxSize, int timeoutMs) {
        return RDT_ER_NOT_INITIALIZED;
    }

    public static int RDT_Write(int rdtId, byte[] buf, int size) {
        return RDT_ER_NOT_INITIALIZED;
    }
}
