/*
 * Sits between the device-connect fragment and its model. Bluetooth switch, scan and connect
 * requests go to the model, and the model's results come back through the public callbacks here,
 * which update the fragment. Two lists are kept: devices seen in the current scan, and connected
 * devices, which are seeded at construction from the application's stored device info. Scan
 * results are filtered by advertised name and deduplicated by MAC address, and a newly seen device
 * already stored in the database is connected on a background thread. On connect a device moves
 * from the scan list to the connected list, and on disconnect it leaves the connected list.
 */
package com.quavidex.btsmartlight.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.bean.DeviceScanBean;
import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.model.DeviceConnectModel;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class DeviceConnectPresenter {

    private static final String TAG = "DeviceConnectPresenter";

    Context mContext;
    DeviceConnectFragment mDeviceConnectFragment;
    DeviceConnectModel mDeviceConnectModel;

    /**
     * Devices found by the current scan. Each read or write locks the list itself, because several
     * methods here run on worker threads.
     */
    private ArrayList<DeviceScanBean> deviceScanList = new ArrayList<DeviceScanBean>();
    /**
     * Connected devices, one entry per MAC address in practice: deviceConnected adds an address
     * only if it is absent, and deviceDisConnected removes every entry with that address.
     */
    private ArrayList<DeviceScanBean> deviceConnectList = new ArrayList<DeviceScanBean>();

    public DeviceConnectPresenter(DeviceConnectFragment mDeviceConnectFragment, BleApiBtLight mBleApiBtLight) {
        this.mDeviceConnectFragment = mDeviceConnectFragment;
        // getActivity() is dereferenced here, so the presenter must be built while the fragment is
        // attached.
        mContext = mDeviceConnectFragment.getActivity().getApplicationContext();
        // The model gets this presenter so it can call the success and failure methods below.
        mDeviceConnectModel = new DeviceConnectModel(mContext, mBleApiBtLight, this);
        initDeviceConnectList();
    }

    private void initDeviceConnectList() {
        ArrayList<DeviceInfo> mDeviceList = BTLightAplication.getInstance().getAllDeviceInfo();
        // A null list from the application leaves the connected list empty rather than failing.
        if (mDeviceList != null) {
            for (DeviceInfo device : mDeviceList) {
                DeviceScanBean dsb = new DeviceScanBean(device.getMac(), device.getName());
                deviceConnectList.add(dsb);
            }
        }
    }

    public void unRegistBroadCastReceive() {
        mDeviceConnectModel.unRegistBroadCastReceive();
    }

    public void closeBle() {
        // Only an immediate false from the model is reported here. A successful switch is reported
        // separately through closeBleSuccess.
        boolean state = mDeviceConnectModel.closeBle();
        if (!state)
            mDeviceConnectFragment.closeBleSwitchFail();
    }

    public void openBle() {
        boolean state = mDeviceConnectModel.openBle();
        if (!state)
            mDeviceConnectFragment.openBleSwitchFail();
    }

    public void openBleSuccess() {
        mDeviceConnectFragment.openBleSwitchSuccess();
    }

    public void closeBleSuccess() {
        mDeviceConnectFragment.closeBleSwitchSuccess();
        // Turning Bluetooth off empties the connected list, and both adapters are refreshed with
        // that empty list.
        deviceConnectList.clear();
        mDeviceConnectFragment.notifyConnectAdapterDataChange(deviceConnectList);
        mDeviceConnectFragment.notifyScanAdapterDataChange(deviceConnectList);
    }

    public boolean isDeviceConnected(String mac) {
        return mDeviceConnectModel.isDeviceConnected(mac);
    }

    public boolean isDeviceConnecting(String mac) {
        return mDeviceConnectModel.isDeviceConnecting(mac);
    }

    public void startScan() {
        // The list is cleared before the model is asked to scan, so the adapter shows an empty
        // list while the new scan starts.
        synchronized (deviceScanList) {
            deviceScanList.clear();
        }
        mDeviceConnectFragment.notifyScanAdapterDataChange(deviceScanList);
        // The model's startScan runs on a worker thread, and its result is then posted to the UI
        // thread for the fragment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "startScan");
                final boolean state = mDeviceConnectModel.startScan();
                Log.i(TAG, "startScan:state : " + state);
                // The fragment may have been detached while the model started the scan. In that
                // case nothing is reported.
                Activity activity = mDeviceConnectFragment.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state)
                            mDeviceConnectFragment.startScanSuccess();
                        else
                            mDeviceConnectFragment.startScanFail();
                    }
                });
            }
        }).start();
    }

    public void stopScan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "stopScan");
                boolean state = mDeviceConnectModel.stopScan();
                Log.i(TAG, "stopScan : " + state);
                // Unlike startScan, the result callbacks here are invoked directly from this
                // worker thread.
                if (mDeviceConnectFragment.getActivity() == null) {
                    Log.i(TAG, "mDeviceConnectFragment : null");
                    return;
                }

                if (state)
                    mDeviceConnectFragment.stopScanSuccess();
                else {
                    // A failed stop while Bluetooth is off is still reported as success, since no
                    // scan is left running.
                    if (mDeviceConnectModel.isBleOpen())
                        mDeviceConnectFragment.stopScanFail();
                    else
                        mDeviceConnectFragment.stopScanSuccess();
                }
            }
        }).start();
    }

    public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only devices advertising one of these two names are listed. A null name never matches,
        // because equals is called on the literal.
        if ("FEIT".equals(device.getName()) || "BLE-LED".equals(device.getName())) {
            boolean rSet = false;
            synchronized (deviceScanList) {
                // A device already listed only has its RSSI updated. For example, the same address
                // reported at -70 and then at -60 leaves one entry holding -60.
                for (DeviceScanBean dsb : deviceScanList) {
                    if (dsb.getMacAddress().equals(device.getAddress())) {
                        rSet = true;
                        dsb.setRssi(rssi);
                        break;
                    }
                }
            }
            if (!rSet) {
                Log.e(TAG, device.getAddress() + "  " + device.getName());
                final DeviceScanBean dsb = new DeviceScanBean(device, rssi, scanRecord);
                synchronized (deviceScanList) {
                    deviceScanList.add(dsb);
                }
                // 更新列表
                mDeviceConnectFragment.notifyScanAdapterDataChange(deviceScanList);
                // A device already saved in the database is reconnected automatically.
                // connectDevice runs on its own thread, so this scan callback does not wait for
                // it.
                if (SqlUtil.queryDeviceExist(dsb.getMacAddress())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice(dsb.getMacAddress());
                        }
                    }).start();
                }
            }
        }
    }

    public void connectDevice(String mac) {
        mDeviceConnectModel.connectDevice(mac);
    }

    public void connectAllDevice() {
        // Each connect request is issued while the scan list is locked, so the list cannot change
        // mid-loop.
        synchronized (deviceScanList) {
            for (DeviceScanBean dsb : deviceScanList) {
                connectDevice(dsb.getMacAddress());
            }
        }
    }

    public void connectDeviceSuccess(String mac) {
        // The address is not used. Only the scan list is refreshed; the move into the connected
        // list happens in deviceConnected.
        mDeviceConnectFragment.notifyScanAdapterDataChange(deviceScanList);
    }

    public void connectDeviceFail(String mac) {
        mDeviceConnectFragment.connectDeviceFail();
    }

    public void connectDeviceFailMaxSize(String mac) {
        mDeviceConnectFragment.connectDeviceFailMaxSize();
    }

    public void deviceConnected(String mac) {
        DeviceScanBean dsb = null;
        synchronized (deviceScanList) {
            for (DeviceScanBean item : deviceScanList) {
                if (item.getMacAddress().equals(mac)) {
                    dsb = item;
                    break;
                }
            }
        }

        // A device found in the scan list is removed from it. A device that was not scanned gets a
        // placeholder entry named "BTLIGHT".
        if (dsb != null) {
            synchronized (deviceScanList) {
                deviceScanList.remove(dsb);
            }
            mDeviceConnectFragment.notifyScanAdapterDataChange(deviceScanList);
        } else {
            dsb = new DeviceScanBean(mac, "BTLIGHT");
        }

        // An address already in the connected list is not added again, and the connected adapter
        // is not refreshed in that case.
        synchronized (deviceConnectList) {
            for (DeviceScanBean item : deviceConnectList) {
                if (item.getMacAddress().equals(mac)) {
                    return;
                }
            }
        }
        synchronized (deviceConnectList) {
            deviceConnectList.add(dsb);
        }
        mDeviceConnectFragment.notifyConnectAdapterDataChange(deviceConnectList);
    }

    public void deviceDisConnected(String mac) {
        synchronized (deviceConnectList) {
            // Removing through the iterator drops every matching entry without a
            // ConcurrentModificationException.
            Iterator<DeviceScanBean> iterator = deviceConnectList.iterator();
            while (iterator.hasNext()) {
                DeviceScanBean dsb = iterator.next();
                if (dsb.getMacAddress().equals(mac)) {
                    iterator.remove();
                }
            }
        }

        mDeviceConnectFragment.notifyConnectAdapterDataChange(deviceConnectList);
        // The scan list is refreshed too, although this method does not change it.
        mDeviceConnectFragment.notifyScanAdapterDataChange(deviceScanList);
    }

    public void updateDeviceConnected() {
        synchronized (deviceConnectList) {
            // Rebuilds the connected list entirely from the application's current device info,
            // discarding entries that were added by deviceConnected.
            deviceConnectList.clear();
            ArrayList<DeviceInfo> mDeviceList = BTLightAplication.getInstance().getAllDeviceInfo();
            for (DeviceInfo di : mDeviceList) {
                DeviceScanBean dsb = new DeviceScanBean(di.getMac(), di.getName());
                deviceConnectList.add(dsb);
            }
        }
        mDeviceConnectFragment.notifyConnectAdapterDataChange(deviceConnectList);
    }

}
