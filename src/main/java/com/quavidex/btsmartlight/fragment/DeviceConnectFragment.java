/*
 * Runs the Bluetooth screen of the app. It has a switch that turns Bluetooth on or off, a list of
 * scanned BLE lights, a list of connected lights, and mesh lists of unassociated scanned devices,
 * ungrouped devices and groups. Switch, scan and connect requests go through
 * DeviceConnectPresenter, which answers through the public success, fail and notify methods here.
 * Mesh discovery and association go through the application's DeviceController, which reports back
 * through newUuid and deviceAssociated. A separate platform LE scan collects advertisers whose
 * record matches two fixed bytes and gives the application the first three after sorting. The
 * presenter is created lazily once MainActivity's BLE service exists, and each presenter request
 * first passes through isPlayformOk.
 */
package com.quavidex.btsmartlight.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.blelib.ble.bleapi.BleUtils;
import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.activity.DeviceSettingActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.MeshGroupsActivity;
import com.quavidex.btsmartlight.activity.MeshSettingActivity;
import com.quavidex.btsmartlight.adapter.ConnectedDeviceAdapter;
import com.quavidex.btsmartlight.adapter.MeshDevicesAdapter;
import com.quavidex.btsmartlight.adapter.MeshGroupsAdapter;
import com.quavidex.btsmartlight.adapter.MeshScanAdapter;
import com.quavidex.btsmartlight.adapter.ScannedDeviceAdapter;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.base.GroupList;
import com.quavidex.btsmartlight.base.ScanConInfo;
import com.quavidex.btsmartlight.base.ScanInfo;
import com.quavidex.btsmartlight.bean.DeviceScanBean;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.listener.AssociationListener;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.presenter.DeviceConnectPresenter;
import com.quavidex.btsmartlight.ui.CheckBoxButton;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.Constants;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by MainActivity, because onAttach casts the host and later code reads its
 * mBleService and showMenu. It registers itself with the application as the refresh target while
 * its view exists.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class DeviceConnectFragment extends BlankFragment implements AssociationListener,
        BTLightAplication.RefreshInterface {

    private static final String TAG = "DeviceConnectFragment";

    // Message codes for mHandler. openBleSwitchFail and closeBleSwitchFail post them instead of
    // touching views, so the switch is reverted on the looper of the thread that created the
    // fragment.
    private static final int MESSAGE_WHAT_OPEN_BLE_ERROR = 1000;
    private static final int MESSAGE_WHAT_CLOSE_BLE_ERROR = 1001;

    MainActivity mainActivity;

    CheckBoxButton cbbBleSwitch;
    LinearLayout llOpenBleContainer;
    TextView tvBleSwitchHint;
    ListView lvBleScan;
    ListView lvMeshScan;
    ListView lvBleConnected;
    ListView lvMeshDevices;
    ListView lvMeshGroups;
    Button btnOneKeyAdd;
    ImageView ivScanProcessBar;
    ImageView ivRefresh;

    private BluetoothAdapter mBluetoothAdapter = null;
    // Byte offsets into the raw advertising record checked in mLeScanCallback. A new device is
    // listed only when the byte at INDEX_UUID_1 equals UUID_1 and the byte at INDEX_UUID_2 equals
    // UUID_2.
    private static final int INDEX_UUID_1 = 5;
    private static final int INDEX_UUID_2 = 6;
    private static final byte UUID_1 = (byte) 0xF1;
    private static final byte UUID_2 = (byte) 0xFE;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WHAT_OPEN_BLE_ERROR:
                    Log.i(TAG, "openBleSwitchFail");
                    dismissDialog();
                    stopDialogDismissTimer();
                    cbbBleSwitch.setOnCheckedChangeListener(null);
                    cbbBleSwitch.setChecked(false);
                    cbbBleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    break;
                case MESSAGE_WHAT_CLOSE_BLE_ERROR:
                    Log.i(TAG, "closeBleSwitchFail");
                    dismissDialog();
                    stopDialogDismissTimer();
                    cbbBleSwitch.setOnCheckedChangeListener(null);
                    cbbBleSwitch.setChecked(true);
                    cbbBleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private BTLightAplication lightAplication;
    // Set in onDestroyView. Presenter callbacks check it and return, so they do not reach views or
    // getActivity() after the view is gone.
    private boolean isDestroy;
    DeviceConnectPresenter mDeviceConnectPresenter;

    private final int SCANMILLIS = 10 * 1000;
    // Addresses already present in mScanResults. They let the LE callback update an existing
    // entry's rssi instead of adding a duplicate. clearScanResults clears both together.
    private HashSet<String> mScanAddreses = new HashSet<String>();
    private ArrayList<ScanInfo> mScanResults = new ArrayList<ScanInfo>();
    // Reusable buffer that getScanDevices refills and returns on each call.
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    ScannedDeviceAdapter mBleScanAdapter;
    // The same list instance is given to MeshScanAdapter. Clearing or removing entries here
    // changes the shown rows once notifyDataSetChanged is called.
    private ArrayList<ScanConInfo> mScanDevices = new ArrayList<ScanConInfo>();// MeshScan
    // Queue for one-key add. Each association removes the head, and deviceAssociated starts the
    // next one on success.
    private ArrayList<ScanConInfo> mOneKeyDevices = new ArrayList<ScanConInfo>();
    // Receives each scan entry that deviceAssociated removes after a successful association.
    private ArrayList<ScanConInfo> mRemoveDevices = new ArrayList<ScanConInfo>();
    MeshScanAdapter mMeshScanAdapter;
    ConnectedDeviceAdapter mConnectedDeviceAdapter;
    MeshDevicesAdapter mMeshDevicesAdapter;
    MeshGroupsAdapter mMeshGroupsAdapter;
    // Ungrouped devices and groups from the controller. getMeshDevices rebuilds both, and the mesh
    // list click listeners index into them by row position.
    private List<Device> mMeshDevices = new ArrayList<Device>();
    private List<Device> mMeshGroups = new ArrayList<Device>();

    private ProgressDialog mProgressDialog;
    private DeviceController mController;
    // Index in mScanDevices to remove on a successful association. A row tap sets it to that row.
    // One-key add sets it to 0, because each removal shifts the next queued device to the front.
    // For example, with A, B and C: A is removed and B becomes index 0, then B is removed and C
    // becomes index 0.
    private int mRemovePosition;
    // Timeout that reverts the switch if the presenter never answers an open or close.
    Timer dialogDismissTimer;
    // Stops the presenter scan 20 s after it starts successfully. Access to this field is
    // synchronized on the fragment.
    Timer stopScanTimer;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not MainActivity.
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here only if the service is already bound. Otherwise
        // isPlayformOk creates it on a later call.
        if (mainActivity.mBleService != null) {
            mDeviceConnectPresenter = new DeviceConnectPresenter(this, mainActivity.mBleService);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage message) {
        if ("com.quavidex.btsmartlight.action.update.device".equals(message.message)) {
            ArrayList<DeviceInfo> allDeviceInfo = BTLightAplication.getInstance()
                    .getAllDeviceInfo();
            mConnectedDeviceAdapter.setDeviceList(allDeviceInfo);
            mConnectedDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_device_connect;
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        isDestroy = false;
        lightAplication = BTLightAplication.getInstance();
        mController = lightAplication.getController();
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(
                Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        initView(rootView);
        initSync();
        regMeshReceiver();
        lightAplication.setRefresh(this);
        getMeshDevices();

        ArrayList<DeviceInfo> allDeviceInfo = BTLightAplication.getInstance().getAllDeviceInfo();
        mConnectedDeviceAdapter.setDeviceList(allDeviceInfo);
        mConnectedDeviceAdapter.notifyDataSetChanged();
    }

    // Clears both lists before refilling, so repeated calls do not add duplicates.
    private void getMeshDevices() {
        mMeshDevices.clear();
        mMeshGroups.clear();
        getGroups();
        getDevices();
    }

    private void getGroups() {
        // Copies every group from the controller and hands the list to the groups adapter.
        for (Device device : mController.getGroups()) {
            mMeshGroups.add(device);
        }
        mMeshGroupsAdapter.setDate(mMeshGroups);
    }

    private void getDevices() {
        // Keeps only devices whose group membership is empty. Each returned device is cast to
        // SingleDevice, so any other Device type would throw ClassCastException. The GroupList is
        // built only to count the membership.
        List<Device> devices = mController.getDevices(new int[]{1});
        for (int j = 0; j < devices.size(); j++) {
            Device device = devices.get(j);
            GroupList groupList = new GroupList(device.getDeviceId());
            groupList.groupMembership.addAll(((SingleDevice) device).getGroupMembership());
            if (groupList.groupMembership.size() == 0) { // 未加入任何组则添加到异步机列表中
                mMeshDevices.add(devices.get(j));
            }
        }
        mMeshDevicesAdapter.setDate(mMeshDevices);
    }

    @Override
    public void onResume() {
        super.onResume();
        clearItem(); // 清除扫描设备
        getMeshDevices(); // 更新异步机列表
        disCoverDevice(); // 异步机扫描
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroy = true;

        scanLeDevice(false);
        getActivity().unregisterReceiver(meshReceiver);
        BTLightAplication.getInstance().setRefresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScanStopTimer();
        stopDialogDismissTimer();
        stopScan();
        if (mDeviceConnectPresenter != null) {
            mDeviceConnectPresenter.unRegistBroadCastReceive();
        }

        rootView = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUESTCODE_DEVICESETTING_ACTIVITY) {
            updateDeviceConnected();
        }
    }

    private void clearItem() {
        mScanDevices.clear();
        mMeshScanAdapter.notifyDataSetChanged();
    }

    // Used by the refresh button. It drops old mesh rows, restarts discovery and rebuilds the
    // ungrouped and group lists.
    private void scanMesh() {
        clearItem();
        disCoverDevice();
        getMeshDevices();
    }

    /**
     * 动态视图
     */
    private void initView(View view) {
        ivScanProcessBar = view.findViewById(R.id.iv_scan_progressbar);
        cbbBleSwitch = view.findViewById(R.id.cbb_ble_switch);
        tvBleSwitchHint = view.findViewById(R.id.tv_ble_switch_hint);
        llOpenBleContainer = view.findViewById(R.id.ll_ble_open);
        lvBleScan = view.findViewById(R.id.lv_ble_scan);
        lvMeshScan = view.findViewById(R.id.lv_mesh_scan);
        lvBleConnected = view.findViewById(R.id.lv_ble_connect);
        lvMeshDevices = view.findViewById(R.id.lv_mesh_devices);
        lvMeshGroups = view.findViewById(R.id.lv_mesh_groups);
        btnOneKeyAdd = view.findViewById(R.id.btn_onekeyadd);
        btnOneKeyAdd.setOnClickListener(mOnClickListener);

        initTitle();
        initBleSwitch();
        initTvBleSwitchHint();
        initLlOpenBleContainer();
        initLvScan();
        initLvConnect();
    }

    /**
     * 初始化Title
     */
    private void initTitle() {
        RelativeLayout rlLeft = rootView.findViewById(R.id.lay_base_left);
        RelativeLayout rlRight = rootView.findViewById(R.id.lay_base_right);
        rlLeft.setOnClickListener(mOnClickListener);
        rlRight.setOnClickListener(mOnClickListener);
        TextView headTitle = rootView.findViewById(R.id.tv_base_title);
        headTitle.setText(getString(R.string.device_connect_fragment_title));

        ivRefresh = rootView.findViewById(R.id.img_base_right);
        ivRefresh.setImageResource(R.drawable.icon_refresh);
    }

    /**
     * 初始化Bluetooth开关
     */
    private void initBleSwitch() {
        // The switch is set before the listener is attached, so the initial state does not trigger
        // openBle or closeBle.
        if (BleUtils.isBluetoothOpen(mainActivity))
            cbbBleSwitch.setChecked(true);
        else cbbBleSwitch.setChecked(false);
        cbbBleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * 初始化控制蓝牙提示状态信息
     */
    private void initTvBleSwitchHint() {
        if (cbbBleSwitch.isChecked()) tvBleSwitchHint.setText(getString(R.string.ble_open_hint));
        else tvBleSwitchHint.setText(getString(R.string.ble_close_hint));
    }

    /**
     * 初始化LlOpenBleContainer
     */
    private void initLlOpenBleContainer() {
        if (cbbBleSwitch.isChecked()) llOpenBleContainer.setVisibility(View.VISIBLE);
        else llOpenBleContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化Bluetooth扫描列表
     */
    private void initLvScan() {
        // ScannedDeviceAdapter is filled later by notifyScanAdapterDataChange. MeshScanAdapter
        // shares mScanDevices directly.
        mBleScanAdapter = new ScannedDeviceAdapter(this);
        lvBleScan.setAdapter(mBleScanAdapter);
        lvBleScan.setOnItemClickListener(mBleScanListener);

        mMeshScanAdapter = new MeshScanAdapter(this, mScanDevices);
        lvMeshScan.setAdapter(mMeshScanAdapter);
        lvMeshScan.setOnItemClickListener(mMeshScanListener);
    }

    // 初始化连接设备列表
    private void initLvConnect() {
        mConnectedDeviceAdapter = new ConnectedDeviceAdapter(this);
        lvBleConnected.setAdapter(mConnectedDeviceAdapter);
        lvBleConnected.setOnItemClickListener(mConnectedListItemClickListener);

        // These adapters start empty. getGroups and getDevices hand them their lists through
        // setDate.
        mMeshDevicesAdapter = new MeshDevicesAdapter(this);
        mMeshGroupsAdapter = new MeshGroupsAdapter(this);
        lvMeshDevices.setAdapter(mMeshDevicesAdapter);
        lvMeshGroups.setAdapter(mMeshGroupsAdapter);
        lvMeshDevices.setOnItemClickListener(mMeshDevicesListener);
        lvMeshGroups.setOnItemClickListener(mMeshGroupsListener);
    }

    /**
     * 打开蓝牙
     */
    private void openBle() {
        // Without a presenter, the failure path reverts the switch to off. Otherwise a wait dialog
        // and a 20 s revert timeout (checkState true) are set up before the request. The result
        // arrives through openBleSwitchSuccess or openBleSwitchFail.
        if (!isPlayformOk()) {
            ToastUI.showShort(getString(R.string.bindservice_error));
            openBleSwitchFail();
            return;
        }
        showDialog();
        startDialogDismissTimer(true);
        mDeviceConnectPresenter.openBle();
    }

    /**
     * 关闭蓝牙
     */
    private void closeBle() {
        // Mirrors openBle with checkState false. The presenter scan is stopped before Bluetooth is
        // turned off.
        if (!isPlayformOk()) {
            ToastUI.showShort(getString(R.string.bindservice_error));
            closeBleSwitchFail();
            return;
        }
        stopScan();
        showDialog();
        startDialogDismissTimer(false);
        mDeviceConnectPresenter.closeBle();
    }

    // Touches views directly instead of posting to mHandler as the fail path does. It cancels the
    // revert timeout so the switch stays on. initSync restarts scanning now that Bluetooth is on.
    public void openBleSwitchSuccess() {
        dismissDialog();
        stopDialogDismissTimer();
        cbbBleSwitch.setOnCheckedChangeListener(null);
        cbbBleSwitch.setChecked(true);
        cbbBleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        tvBleSwitchHint.setText(getString(R.string.ble_open_hint));
        llOpenBleContainer.setVisibility(View.VISIBLE);
        initSync();
    }

    // Can be called from a non-UI thread. The switch is reverted in mHandler.handleMessage.
    public void openBleSwitchFail() {
        mHandler.sendEmptyMessage(MESSAGE_WHAT_OPEN_BLE_ERROR);
    }

    // Like openBleSwitchSuccess, but it hides the device container and starts no scan.
    public void closeBleSwitchSuccess() {
        dismissDialog();
        stopDialogDismissTimer();
        cbbBleSwitch.setOnCheckedChangeListener(null);
        cbbBleSwitch.setChecked(false);
        cbbBleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        tvBleSwitchHint.setText(getString(R.string.ble_close_hint));
        llOpenBleContainer.setVisibility(View.INVISIBLE);
    }

    public void closeBleSwitchFail() {
        mHandler.sendEmptyMessage(MESSAGE_WHAT_CLOSE_BLE_ERROR);
    }

    // Reverts the switch if neither a success nor a failure callback arrives within 20000 ms (20
    // s). checkState is true when opening, so a timed-out open sets the switch back to off, and a
    // timed-out close sets it back to on. The listener is detached at that point, so the revert
    // does not trigger another open or close; it is put back right after.
    private void startDialogDismissTimer(final boolean checkState) {
        if (dialogDismissTimer != null) {
            dialogDismissTimer.cancel();
        }
        dialogDismissTimer = new Timer();
        dialogDismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismissDialog();
                dialogDismissTimer = null;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (checkState) {
                            cbbBleSwitch.setChecked(false);
                        } else {
                            cbbBleSwitch.setChecked(true);
                        }
                        cbbBleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
                    }
                });
            }
        }, 20000);
    }

    // Called on success and on failure, so the timeout cannot later flip a switch that has already
    // reached its state.
    private void stopDialogDismissTimer() {
        if (dialogDismissTimer != null) {
            dialogDismissTimer.cancel();
            dialogDismissTimer = null;
        }
    }

    /**
     * 设备是否正在连接
     */
    public boolean isDeviceConnecting(String mac) {
        if (!isPlayformOk()) {
            Toast.makeText(mainActivity, getString(R.string.bindservice_error), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return mDeviceConnectPresenter.isDeviceConnecting(mac);
    }

    /**
     * 设备是否已经连接
     */
    public boolean isDeviceConnected(String mac) {
        if (!isPlayformOk()) {
            Toast.makeText(mainActivity, getString(R.string.bindservice_error), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return mDeviceConnectPresenter.isDeviceConnected(mac);
    }

    // Requires the switch to be on and a presenter to exist. The outcome arrives through
    // startScanSuccess or startScanFail.
    private void startScan() {
        if (!cbbBleSwitch.isChecked()) {
            ToastUI.showShort(getString(R.string.ble_not_open));
            return;
        }
        if (!isPlayformOk()) {
            ToastUI.showShort(getString(R.string.bindservice_error));
            return;
        }
        mDeviceConnectPresenter.startScan();
    }

    // Spins the progress bar and the refresh icon, and arms the 20 s automatic stop.
    public void startScanSuccess() {
        if (isDestroy)
            return;
        ivScanProcessBar.setVisibility(View.VISIBLE);
        startAnimation(ivScanProcessBar);
        startAnimation(ivRefresh);
        startScanStopTimer();
    }

    public void startScanFail() {
        showToast(R.string.startscan_error);
    }

    private void stopScan() {
        if (!isPlayformOk()) {
            showToast(R.string.bindservice_error);
            return;
        }
        mDeviceConnectPresenter.stopScan();
    }

    // Posts to the UI thread because stopScan can run on the stop timer's own thread.
    public void stopScanSuccess() {
        if (isDestroy)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivScanProcessBar.setVisibility(View.INVISIBLE);
                stopAnimation(ivScanProcessBar);
                stopAnimation(ivRefresh);
            }
        });
    }

    public void stopScanFail() {
        if (isDestroy)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivScanProcessBar.setVisibility(View.INVISIBLE);
                stopAnimation(ivScanProcessBar);
                stopAnimation(ivRefresh);
            }
        });
        showToast(R.string.stopscan_error);
    }

    public void notifyConnectAdapterDataChange(final ArrayList<DeviceScanBean> list) {

    }

    // The adapter gets a shallow copy from ArrayList.clone. Later adds or removes on the caller's
    // list do not change the adapter's list, though the DeviceScanBean objects are shared.
    public void notifyScanAdapterDataChange(final ArrayList<DeviceScanBean> list) {
        if (isDestroy)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBleScanAdapter.setDeviceList((ArrayList<DeviceScanBean>) list.clone());
                mBleScanAdapter.notifyDataSetChanged();
            }
        });
    }

    // Cancels any earlier stop timer first, so only the latest successful start decides when the
    // scan ends.
    private synchronized void startScanStopTimer() {
        if (stopScanTimer != null) {
            stopScanTimer.cancel();
        }
        final Timer timer = new Timer();
        stopScanTimer = timer;
        stopScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopScan();
                // Clears only its own timer, so a newer one set meanwhile can still be cancelled.
                synchronized (DeviceConnectFragment.this) {
                    if (stopScanTimer == timer)
                        stopScanTimer = null;
                }
            }
        }, 20000);
    }

    private synchronized void stopScanStopTimer() {
        if (stopScanTimer != null) {
            stopScanTimer.cancel();
            stopScanTimer = null;
        }
    }

    // Called from a tap on a scanned BLE row. The outcome arrives through connectDeviceFail or
    // connectDeviceFailMaxSize.
    public void connectDevice(String mac) {
        if (!isPlayformOk()) {
            showToast(R.string.bindservice_error);
            return;
        }
        mDeviceConnectPresenter.connectDevice(mac);
    }

    public void connectDeviceFail() {
        showToast(R.string.connect_error);
    }

    public void connectDeviceFailMaxSize() {
        showToast(R.string.connect_maxsize_error);
    }

    private void updateDeviceConnected() {
        if (!isPlayformOk()) {
            showToast(R.string.bindservice_error);
            return;
        }
        mDeviceConnectPresenter.updateDeviceConnected();
    }

    // Unlike the other presenter gates, this does nothing and shows no toast when the service is
    // not ready.
    public void initSync() {
        if (isPlayformOk()) {
            sync();
        }
    }

    /**
     * 刷新已连接设备并重新开始扫描
     */
    private void sync() {
        // Runs in this order: clear the LE results, refresh the connected list, request
        // permissions, start the presenter scan, then start the LE scan only if the adapter is
        // enabled. Each granted permission also calls startScan. With all three granted, startScan
        // can run four times, and each success restarts the 20 s stop timer.
        clearScanResults();
        updateDeviceConnected();
        getPermissions();// 权限模块
        startScan();
        if (mBluetoothAdapter.isEnabled()) {
            scanLeDevice(true);
        }
    }

    // 一键添加
    private void onekeyAdd() {
        // Asks the presenter to connect all BLE devices, then associates mesh devices one at a
        // time. For example, with scanned A, B and C, the queue becomes B and C after A starts.
        // Each success in deviceAssociated removes index 0 from mScanDevices and starts the next
        // queued device until the queue is empty.
        if (!isPlayformOk()) {
            showToast(R.string.bindservice_error);
            return;
        }
        mDeviceConnectPresenter.connectAllDevice();
        if (mScanDevices.size() > 0) {
            mOneKeyDevices.clear();
            mOneKeyDevices.addAll(mScanDevices);
            mRemovePosition = 0;
            showDialog();
            mController.associateDevice(mOneKeyDevices.get(0).uuidHash);
            mOneKeyDevices.remove(0);
        }
    }

    private void startDeviceSettingActivity(DeviceInfo deviceInfo) {
        // Started for a result so that onActivityResult can refresh the connected list when the
        // settings screen returns OK.
        Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
        intent.putExtra("INTENT_TYPE", "TYPE_BLE");
        intent.putExtra("KEY_DEVICESCANBEAN", deviceInfo);
        startActivityForResult(intent, Constants.REQUESTCODE_DEVICESETTING_ACTIVITY);
    }

    private void startMeshGroups(int deviceId) {
        Intent intent = new Intent(getActivity(), MeshGroupsActivity.class);
        intent.putExtra("KEY_MESH_GROUPID", deviceId);
        startActivity(intent);
    }

    private void startMeshDevices(Device device) {
        // The cast to SingleDevice matches getDevices, which fills mMeshDevices only after making
        // the same cast.
        Intent intent = new Intent(getActivity(), MeshSettingActivity.class);
        intent.putExtra("INTENT_TYPE", "TYPE_MESH");
        intent.putExtra("KEY_MESH_DEVICEID", device.getDeviceId());
        intent.putExtra("KEY_MESH_UUID", ((SingleDevice) device).getUuidHash());
        intent.putExtra("KEY_MESH_NAME", device.getName());
        startActivity(intent);
    }

    /**
     * 判断服务是否启动成功
     *
     * @return true:启动成功，false:启动失败
     */
    private boolean isPlayformOk() {
        // Creates the presenter the first time the activity's service is non-null. After that it
        // returns true without checking the service again.
        if (mDeviceConnectPresenter != null)
            return true;
        if (mainActivity.mBleService != null) {
            mDeviceConnectPresenter = new DeviceConnectPresenter(this, mainActivity.mBleService);
            return true;
        }
        return false;
    }

    /**
     * 开始动画
     */
    private void startAnimation(ImageView imageView) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.scan_ble_progress_anim);
        imageView.startAnimation(animation);
    }

    /**
     * 停止动画
     */
    private void stopAnimation(ImageView imageView) {
        imageView.clearAnimation();
    }

    /**
     * 显示加载进度框
     */
    private void showDialog() {
        // Shows an indeterminate dialog with an empty title. This overload makes it not cancelable
        // with the back key.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(
                R.string.pleasewait), true);
    }

    /**
     * 关闭加载进度框
     */
    private void dismissDialog() {
        // Safe to call when no dialog is showing. It nulls the field so a second call does
        // nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * 在主线程弹出Toast提示, 方便在其他线程调用
     */
    private void showToast(final int resID) {
        // Posts to the UI thread so the presenter and timer callbacks can call it from other
        // threads. It does nothing once the view is destroyed.
        if (isDestroy)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUI.showShort(getString(resID));
            }
        });
    }

    private void clearScanResults() {
        // The set and the list are always cleared together, so an address is never in one without
        // the other.
        mScanResults.clear();
        mScanAddreses.clear();
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The timeout is posted before the scan starts. After SCANMILLIS (10 * 1000 = 10 s),
            // scanTimeout stops this platform LE scan. That is a different limit from the 20 s
            // stop on the presenter scan. A timeout left from an earlier scan is removed first.
            mHandler.removeCallbacks(scanTimeout);
            mHandler.postDelayed(scanTimeout, SCANMILLIS);
            clearScanResults();
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            // Removing the pending timeout here means a stopped scan cannot later trigger
            // bindService.
            mHandler.removeCallbacks(scanTimeout);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    // Posted by scanLeDevice(true) and run on mHandler's looper. It ends the LE scan and asks the
    // application to bind its service only if at least one matching device was collected.
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (!mScanResults.isEmpty()) {
                    // 如果扫描到可以匹配的设备，进行数据初始化
                    BTLightAplication.getInstance().bindService();
                }
            }
        }
    };

    /**
     * 搜索设备
     */
    public void disCoverDevice() {
        // Passes this fragment as the listener, so discoveries come back through newUuid and
        // association results through deviceAssociated.
        mController.discoverDevices(true, this);
    }

    /**
     * 检查选中的设备是否支持该模型
     */
    protected void selectSpinnerDevice() {
        int deviceId = mController.getSelectedDeviceId();
        if (deviceId != 65536) {
            Device device = mController.getDevice(deviceId);
            if (device instanceof SingleDevice) {
                ((SingleDevice) device).isModelSupported(20);
            }
        }
    }

    @Override
    public void associationProgress(int progress, String str) {
    }

    /**
     * 发现新设备
     */
    @Override
    public void newUuid(UUID uuid, int uuidHash, int rssi) {
        Log.e("jiang", "newUuid");
        boolean found = false;
        for (ScanConInfo device : mScanDevices) {
            if (device.uuid.equalsIgnoreCase(uuid.toString())) {// 判断设备是否是新的
                device.rssi = rssi;
                device.updated();
                found = true;
                break;
            }
        }
        if (!found) {
            mScanDevices.add(new ScanConInfo(uuid.toString().toUpperCase(), rssi, uuidHash));
        }
        mMeshScanAdapter.notifyDataSetChanged();
    }

    /**
     * 设备关联结果
     */
    @Override
    public void deviceAssociated(boolean success) {
        // On failure the queue is emptied and no row is removed. On success the row at
        // mRemovePosition is moved to mRemoveDevices, unless the list has shrunk to that index or
        // below, in which case nothing is removed.
        if (!success) {
            mOneKeyDevices.clear();
            this.dismissDialog();
            ToastUI.showLong(this.getResources().getString(R.string.connect_error));
        } else {
            if (mScanDevices.size() > mRemovePosition) {
                mRemoveDevices.add(mScanDevices.get(mRemovePosition));
                mScanDevices.remove(mRemovePosition);
            }
            mMeshScanAdapter.notifyDataSetChanged();
            // Moves on to the next queued device after a success. Once the queue is empty, the
            // wait dialog is closed. A failure closes the dialog and drops the remaining devices,
            // so a later tap on a row associates only that row.
            if (mOneKeyDevices.size() != 0) {
                mController.associateDevice(mOneKeyDevices.get(0).uuidHash);
                mOneKeyDevices.remove(0);
            } else {
                this.dismissDialog();
            }
        }
    }

    /**
     * 返回扫描到的前三个设备
     */
    @Override
    public ArrayList<BluetoothDevice> getScanDevices() {
        // Returns devices for at most the first three entries of mScanResults, in their sorted
        // order. For example, five results give three devices. mDevices is refilled on each call.
        mDevices.clear();
        for (int i = 0; i < mScanResults.size(); i++) {
            if (i < 3) {
                ScanInfo scanInfo = mScanResults.get(i);
                if (mBluetoothAdapter != null) {
                    mDevices.add(mBluetoothAdapter.getRemoteDevice(scanInfo.address));
                }
            } else {
                break;
            }
        }
        return mDevices;
    }

    private MeshReceiver meshReceiver;

    /**
     * 注册Mesh更新广播
     */
    private void regMeshReceiver() {
        meshReceiver = new MeshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_MESH");
        getActivity().registerReceiver(meshReceiver, filter);
    }

    class MeshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the ungrouped and group lists when another component announces a mesh
            // change.
            if (intent.getAction().equals("ACTION_UPDATE_MESH")) {
                getMeshDevices();
            }
        }
    }

    @Override
    public void onRefresh() {
        mController.discoverDevices(true, this);
    }

    /**
     * 点击事件统一处理
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The right title button does a full refresh: mesh discovery and list rebuild through
            // scanMesh, then the presenter scan and LE scan through sync.
            switch (v.getId()) {
                case R.id.lay_base_left:
                    mainActivity.showMenu();
                    break;
                case R.id.lay_base_right:
                    scanMesh();
                    sync();
                    break;
                case R.id.btn_onekeyadd:
                    onekeyAdd();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 蓝牙开关监听器
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {

            // The listener removes itself so that a second tap cannot start another open or close
            // while one is running. The success and failure handlers, and the 20 s timeout in
            // startDialogDismissTimer, put it back.
            cbbBleSwitch.setOnCheckedChangeListener(null);

            if (ischecked)
                openBle();
            else closeBle();
        }
    };

    /**
     * Adapter对应 List项点击监听器
     */
    AdapterView.OnItemClickListener mBleScanListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Rows come from ScannedDeviceAdapter as DeviceScanBean objects, and the connection is
            // made by MAC address.
            DeviceScanBean scanBean = (DeviceScanBean) parent.getItemAtPosition(position);
            connectDevice(scanBean.getMacAddress());
        }
    };

    /**
     * Mesh扫描列表监听器
     */
    AdapterView.OnItemClickListener mMeshScanListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row position indexes mScanDevices directly, which is the same list the adapter
            // shows. mRemovePosition is set so that a successful association removes this row.
            ScanConInfo item = mScanDevices.get(position);
            int uuidHash = item.uuidHash;
            mController.associateDevice(uuidHash); // Mesh连接
            mRemovePosition = position;
            showDialog();
        }
    };

    /**
     * Mesh设备列表监听器
     */
    AdapterView.OnItemClickListener mMeshDevicesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position matches mMeshDevices because the same list was handed to
            // MeshDevicesAdapter through setDate.
            startMeshDevices(mMeshDevices.get(position));
        }
    };

    /**
     * Mesh组列表监听器
     */
    AdapterView.OnItemClickListener mMeshGroupsListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the group screen with the group's device id. Positions match mMeshGroups for
            // the same reason as the device list.
            int deviceId = mMeshGroups.get(position).getDeviceId();
            startMeshGroups(deviceId);
        }
    };

    /**
     * 已连接设备监听器
     */
    AdapterView.OnItemClickListener mConnectedListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows come from ConnectedDeviceAdapter as DeviceInfo objects, which are passed whole
            // to the settings screen.
            DeviceInfo deviceInfo = (DeviceInfo) parent.getItemAtPosition(position);
            startDeviceSettingActivity(deviceInfo);
        }
    };

    // Callback shape for removing a row, identified by its MAC address and list position.
    public interface ItemListener {
        void itemRemove(String mac, int position);
    }

    /**
     * 申请定位和存储权限
     */
    public void getPermissions() {
        RxPermissions rxPermissions = new RxPermissions(getActivity());
        // requestEach emits one Permission per name, in order. Each granted one calls startScan
        // again. A denial, whether or not a rationale should be shown, sets isDeniy and shows the
        // denied toast.
        rxPermissions.requestEach("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE")
                .subscribe(new Consumer<Permission>() {
                    boolean isDeniy = false;

                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            startScan();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            isDeniy = true;
                        } else {
                            isDeniy = true;
                        }
                        if (isDeniy) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.permissions_deniy),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * 扫描回调监听器，开启扫描后执行
     * <p>
     * {@link #sync()} #scanLeDevice(boolean)
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        /**
         * 在主线程处理扫描结果
         */
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[]
                scanRecord) {

            // Moves handling to the UI thread, so this callback reads and writes mScanAddreses and
            // mScanResults only there.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //过滤不需要的广播
                    if (bluetoothDevice.getName() == null)
                        return;
                    // A device already listed only has its rssi updated, and the list is sorted
                    // again. A new device must be LE-only and match both record bytes. For
                    // example, a named LE device whose record has UUID_1 at index 5 and UUID_2 at
                    // index 6 is added once, and its later adverts only refresh rssi. Devices
                    // without a name are never listed.
                    if ((mScanAddreses.contains(bluetoothDevice.getAddress()))) {
                        for (ScanInfo scanInfo : mScanResults) {
                            if (scanInfo.address.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                                scanInfo.rssi = rssi;
                                Collections.sort(mScanResults);
                                break;
                            }
                        }
                    } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
                            scanRecord[INDEX_UUID_1] == UUID_1 && scanRecord[INDEX_UUID_2] ==
                            UUID_2) {
                        // The address goes into both collections together, keeping them in step
                        // for the duplicate check.
                        ScanInfo scanInfo = new ScanInfo(bluetoothDevice.getName(),
                                bluetoothDevice.getAddress(), rssi);
                        mScanAddreses.add(bluetoothDevice.getAddress());
                        mScanResults.add(scanInfo);
                        Collections.sort(mScanResults);
                    }
                }
            });
        }
    };

}
