/*
 * Receives changes in a light's connection, keyed by the light's MAC address string.
 */
package com.quavidex.blelib.ble.blesdk.callback;

public interface ConnectStateCallback {
    /** state: 2 connected, 4 disconnected */
    void onConnectStateCallback(String address, int state);
}
