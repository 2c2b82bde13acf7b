/*
 * Reports whether removing the device with the given id succeeded.
 */
package com.quavidex.btsmartlight.listener;

public interface RemovedListener {
    void onDeviceRemoved(int deviceId, boolean success);
}
