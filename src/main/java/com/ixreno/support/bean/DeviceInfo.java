/*
 * Plain carrier for one scan result passed to ScanListener.onDeviceFound.
 */
package com.ixreno.support.bean;

public class DeviceInfo {
    public String name;
    public String address;
    public int rssi;
    public byte[] scanRecord;
}
