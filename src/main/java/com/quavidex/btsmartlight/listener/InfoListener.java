/*
 * Receives a device's firmware version, or its vid, pid and version bytes, each with a success
 * flag.
 */
package com.quavidex.btsmartlight.listener;

public interface InfoListener {
    void onFirmwareVersion(int deviceId, int major, int minor, boolean success);

    void onVID_PID_VERSION_Received(byte[] vid, byte[] pid, byte[] version, int deviceId, boolean success);
}
