/*
 * Stand-in for the TUTK IOTC SDK's St_SInfo (session information filled by
 * IOTCAPIs.IOTC_Session_Check); the stand-in IOTCAPIs never fills it.
 */
package com.tutk.IOTC;

public class St_SInfo {
    public byte Mode;
    public byte NatType;
    public byte[] RemoteIP = new byte[47];
    public int RemotePort;
    public byte[] UID = new byte[21];
}
