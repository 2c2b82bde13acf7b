/*
 * Holds a scanned device's MAC address, name and signal strength. The second constructor takes
 * these directly from a scan callback's arguments.
 */
package com.quavidex.btsmartlight.bean;

import android.bluetooth.BluetoothDevice;

public class DeviceScanBean {
    private String macAddress;
    private String deviceName;
    private int rssi;

    public DeviceScanBean(String mac, String name) {
        this.macAddress = mac;
        this.deviceName = name;
    }

    /**
     * The scan record is not stored. With the two-string constructor, rssi stays 0 until setRssi
     * is called.
     */
    public DeviceScanBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this(device.getAddress(), device.getName());
        this.rssi = rssi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
