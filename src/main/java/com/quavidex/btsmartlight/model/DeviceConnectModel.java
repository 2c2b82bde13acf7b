/*
 * Connects the BLE wrapper to the connection presenter. Adapter-state broadcasts, scan results and
 * connection-state changes become presenter calls, and open, close, scan and connect requests go
 * to the wrapper, with its integer result codes reduced to booleans or presenter calls. The
 * constructor registers the broadcast receiver and installs the connection callback, and
 * unRegistBroadCastReceive undoes both. After each connect, a one-shot timer waits 500 ms, then
 * sends the current time plus auto-on and auto-off flags built from shared preferences and the
 * stored device record.
 */
package com.quavidex.btsmartlight.model;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.quavidex.blelib.ble.blesdk.callback.BleScanCallback;
import com.quavidex.blelib.ble.blesdk.callback.ConnectStateCallback;
import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.btlight.ScanRecordUtil;
import com.quavidex.btsmartlight.presenter.DeviceConnectPresenter;
import com.quavidex.btsmartlight.utils.Constants;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceConnectModel {
    private static final String TAG = "DeviceConnectModel";
    Context mContext;
    BleApiBtLight mBleApiBtLight;
    DeviceConnectPresenter mDeviceConnectPresenter;


    public DeviceConnectModel(Context context, BleApiBtLight bleApiBtLight, DeviceConnectPresenter deviceConnectPresenter) {
        mContext = context;
        mBleApiBtLight = bleApiBtLight;
        mDeviceConnectPresenter = deviceConnectPresenter;
        registBroadCastReceive();
        mBleApiBtLight.setConnectCallbackToUI(mConnectStateCallback);
    }

    /**
     * Reacts only to the custom action added in registBroadCastReceive. If the state extra is
     * missing it defaults to 1, which takes the closeBleSuccess branch.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int BluetoothAdapter_state;
            if (action.equals("ACTION_BLUETHOOTH_STATE_CHANGE")) {
                // 0 means the adapter is on
                BluetoothAdapter_state = intent.getIntExtra("EXTRA_BLUETHOOTH_STATE_CHANGE", 1);
                if (BluetoothAdapter_state == 0) {
                    mDeviceConnectPresenter.openBleSuccess();
                } else {
                    mDeviceConnectPresenter.closeBleSuccess();
                }
            }
        }
    };
    /**
     * Drops a null device or one with an empty name. Otherwise the raw scan record and rssi go to
     * the presenter unchanged.
     */
    BleScanCallback mBleScanCallback = new BleScanCallback() {
        @Override
        public void onScanCallback(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null || TextUtils.isEmpty(device.getName())) {
                return;
            }
            ScanRecordUtil.parseFromBytes(scanRecord);
            mDeviceConnectPresenter.addDevice(device, rssi, scanRecord);
        }
    };
    /**
     * Installed both as the UI connect callback and as the callback for autoConnect, so both paths
     * share this handler. States other than the two handled ones are ignored.
     */
    ConnectStateCallback mConnectStateCallback = new ConnectStateCallback() {
        @Override
        public void onConnectStateCallback(String address, int state) {
            // 2: connected, 4: disconnected
            if (state == 2) {
                mDeviceConnectPresenter.deviceConnected(address);
                sendCmdAfterConnected(address);
            } else if (state == 4) {
                mDeviceConnectPresenter.deviceDisConnected(address);
            }
        }

        // A new Timer is made for each connection, and the task runs once, 500 ms later, off the
        // callback thread; the task then cancels the timer, which ends its thread.
        private void sendCmdAfterConnected(final String address) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DeviceInfo deviceInfo = SqlUtil.queryDevice(address);
                    if (deviceInfo != null) {
                        //开关灯断开连接自动关灯
                        boolean deviceOffAutoFlag = SharePreferecnceUtil.getLedAutoOffDisConnnected(BTLightAplication.getInstance().getApplicationContext());
                        // Auto-off is sent only if the preference is on and the stored close value
                        // differs from the "no" constant. For example, a true preference with
                        // getClose equal to LIGHGT_AUTO_OFF_DISCONNECTED_NO gives false.
                        deviceOffAutoFlag = deviceOffAutoFlag && deviceInfo.getClose() != Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO;
                        //开关灯连接自动开灯
                        boolean deviceOnAutoFlag = SharePreferecnceUtil.getLedAutoOnConnnected(BTLightAplication.getInstance().getApplicationContext());
                        // Built the same way from the auto-on preference and the stored open
                        // value.
                        deviceOnAutoFlag = deviceOnAutoFlag && deviceInfo.getOpen() != Constants.LIGHGT_AUTO_ON_CONNECTED_NO;
                        mBleApiBtLight.mProtocol.setCurrentTime(address, Calendar.getInstance(), deviceOffAutoFlag, deviceOnAutoFlag);
                    } else {
                        // A device with no database record still gets the time sync, with both
                        // auto flags off.
                        mBleApiBtLight.mProtocol.setCurrentTime(address, Calendar.getInstance(), false, false);
                    }
                    timer.cancel();
                }
            }, 500);
        }
    };

    private String byteArrayToString(byte[] scanRecord) {
        String str = "";
        for (int i = 0; i < scanRecord.length; i++) {
            str += Integer.toHexString(scanRecord[i] & 0xFF) + "  ";

        }
        return str;
    }

    /**
     * Registered on the constructor's context, so unregistering must go through the same context
     * and receiver instance.
     */
    private void registBroadCastReceive() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_BLUETHOOTH_STATE_CHANGE");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException if the receiver is not
     * registered, so this should run once per constructed model.
     */
    public void unRegistBroadCastReceive() {
        mBleApiBtLight.setConnectCallbackToUI(null);
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public boolean openBle() {
        return mBleApiBtLight.openBle();
    }

    public boolean closeBle() {
        return mBleApiBtLight.closeBle();
    }

    public boolean isBleOpen() {
        // Uses the same meaning of state 0 as the broadcast receiver.
        return mBleApiBtLight.getBleAdapterState() == 0;
    }

    public boolean isDeviceConnected(String deviceAddr) {
        // Only state 2 counts as connected, matching the connection callback.
        return mBleApiBtLight.getDeviceConnectState(deviceAddr) == 2;
    }

    public boolean isDeviceConnecting(String deviceAddr) {
        int connectState = mBleApiBtLight.getDeviceConnectState(deviceAddr);
        if (connectState == 1) {
            return true;
        }
        // a disconnected device still counts as connecting while it waits for auto reconnect
        if (connectState == 0) {
            return mBleApiBtLight.isInAutoReconnectSet(deviceAddr);
        }
        return false;
    }

    public boolean startScan() {
        // Results 0 and 4 both count as a started scan; any other code gives false.
        int result = mBleApiBtLight.startScan(mBleScanCallback);
        return result == 0 || result == 4;
    }

    public boolean stopScan() {
        // Stops with a null callback. Results 0 and 5 count as stopped.
        int result = mBleApiBtLight.stopScan(null);
        return result == 0 || result == 5;
    }

    public void connectDevice(String deviceAddr) {
        // Result 0 reports success, 6 reports nothing, 8 goes to connectDeviceFailMaxSize and any
        // other code goes to connectDeviceFail. Later state changes arrive through
        // mConnectStateCallback.
        int result = mBleApiBtLight.autoConnect(deviceAddr, mConnectStateCallback);
        if (result == 0 || result == 6) {
            if (result == 0) {
                mDeviceConnectPresenter.connectDeviceSuccess(deviceAddr);
            }
        } else if(result == 8) {
            mDeviceConnectPresenter.connectDeviceFailMaxSize(deviceAddr);
        } else {
            mDeviceConnectPresenter.connectDeviceFail(deviceAddr);
        }
    }

}
