/*
 * Plain mutable holder for device and location values, each kept as a string and null until set.
 */
package com.telrolin.core.privacy;

public final class WbtDeviceInfo {
    public String oaid;
    public String androidId;
    public String oaidMd5;
    public String androidIdMd5;
    public String latitude;
    public String longitude;
    public String locationRadius;
    public String ip;
    public String wifiState;
    public String phoneState;
}
