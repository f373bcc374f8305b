/*
 * Stand-in for the TUTK IOTC SDK's st_LanSearchInfo (one device found by
 * IOTCAPIs.IOTC_Lan_Search); the stand-in search finds none.
 */
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID = new byte[21];
    public byte[] IP = new byte[47];
    public int port;
}
