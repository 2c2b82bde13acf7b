/*
 * Receives each LE scan result (the device, its signal strength and its raw advertisement bytes),
 * as BleApiBtLight's scan forwards them.
 */
package com.quavidex.blelib.ble.blesdk.callback;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {
    void onScanCallback(BluetoothDevice device, int rssi, byte[] scanRecord);
}
