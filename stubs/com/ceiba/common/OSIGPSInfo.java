// Stand-in for the GPS vendor's client SDK: one GPS fix of a device.
package com.ceiba.common;

public class OSIGPSInfo {
    public String DeviceId;
    public int course;
    public int high;
    public double logitude;
    public int speed;
    public long timeInfo;
    public int locationState;
    public double latitude;

    public OSIGPSInfo() {
    }
}
