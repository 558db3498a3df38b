// Stand-in for the device SDK's ApnSettings: one access point's settings as public fields.
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    public long id = -1;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String type;
    public String protocol;
    public String roamingProtocol;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public String server;
    public String proxy;
    public int port = -1;
    public String user;
    public String password;
    public int authType = -1;
    public String mvno_type;
    public String mvno_value;
}
