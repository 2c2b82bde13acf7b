/*
 * Reports whether Bluetooth can be used now: false when the device has no default adapter,
 * otherwise whether that adapter is switched on.
 */
package com.quavidex.blelib.ble.bleapi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BleUtils {

    public static boolean isBluetoothOpen(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
