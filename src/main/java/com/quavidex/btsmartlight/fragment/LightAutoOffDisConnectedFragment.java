/*
 * Settings screen for how each light behaves when it disconnects: a master switch kept in shared
 * preferences, a list of devices, and a label that selects or clears every device at once. Each
 * device's state is the close field of its DeviceInfo in mDeviceInfoList. The list is loaded from
 * the application object during view setup and reloaded on an update-device EventBus message.
 * Changes go out through the presenter one device at a time. The matching Success method writes
 * the new close value into the list entry and the database, then refreshes the adapter and the
 * label; the Fail methods only show a toast.
 */
package com.quavidex.btsmartlight.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.adapter.LightAutoOffDisConnectedAdapter;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.presenter.LightAutoOffDisConnectedPresenter;
import com.quavidex.btsmartlight.ui.CheckBoxButton;
import com.quavidex.btsmartlight.utils.Constants;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 指示灯部分断开连接设置页面
 */
public class LightAutoOffDisConnectedFragment extends BlankFragment {

    private static final boolean DEBUG = true;
    private static final String TAG = "LightAutoOnConnectedFragment";

    CheckBoxButton cbbAutoOffSwitch;
    ListView lvLightOnOff;
    MainActivity mainActivity;
    ArrayList<DeviceInfo> mDeviceInfoList;
    TextView tvSelectAll;
    LightAutoOffDisConnectedPresenter mLightAutoOffDisConnectedPresenter;
    LightAutoOffDisConnectedAdapter mLightAutoOffDisConnectedAdapter;

    /**
     * Saves the master switch, shows the select-all label only while the switch is on, and tells
     * the adapter whether rows can be selected. It uses the adapter that initListView creates, so
     * it must not fire before initView has finished.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharePreferecnceUtil.setLedAutoOffDisConnnected(mainActivity, true);
                tvSelectAll.setVisibility(View.VISIBLE);
            } else {
                SharePreferecnceUtil.setLedAutoOffDisConnnected(mainActivity, false);
                tvSelectAll.setVisibility(View.INVISIBLE);
            }
            mLightAutoOffDisConnectedAdapter.setCanSelect(isChecked);
            mLightAutoOffDisConnectedAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The select-all label works as a toggle: if every device is already selected, a tap clears
     * them all; otherwise it selects the rest.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lay_base_left:
                    mainActivity.showMenu();
                    break;
                case R.id.tv_select_all:
                    if (isSelectAll()) {
                        selectNone();
                    } else {
                        selectAll();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Other methods rely on mainActivity for preferences, toasts and the BLE service, so a
        // host that is not a MainActivity throws ClassCastException here.
        this.mainActivity = (MainActivity) activity;
        if (DEBUG)
            log("onAttach");
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_light_auto_off_disconnected;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage message) {
        // Only the update-device message is handled. The adapter check also guards tvSelectAll,
        // because initView sets both; an event that arrives before view setup only replaces
        // mDeviceInfoList.
        if ("com.quavidex.btsmartlight.action.update.device".equals(message.message)) {
            mDeviceInfoList = BTLightAplication.getInstance().getAllDeviceInfo();
            if (mLightAutoOffDisConnectedAdapter != null) {
                mLightAutoOffDisConnectedAdapter.setDeviceList(mDeviceInfoList);
                mLightAutoOffDisConnectedAdapter.notifyDataSetChanged();
                setSelectAllText();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG)
            log("onCreate");
        // mainActivity is already set here because onAttach runs first. If the service is not
        // bound yet, the presenter stays null and isPlayformOk creates it on first use.
        if (mainActivity.mBleService != null) {
            mLightAutoOffDisConnectedPresenter = new LightAutoOffDisConnectedPresenter(this, mainActivity.mBleService);
        }
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {

        if (DEBUG)
            log("onCreateView");
        // The list is loaded before initView because initSelectAll builds the label from it and
        // initListView hands it to the adapter.
        mDeviceInfoList = BTLightAplication.getInstance().getAllDeviceInfo();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
    }

    private void initView() {
        cbbAutoOffSwitch = rootView.findViewById(R.id.cbb_light_on);
        tvSelectAll = rootView.findViewById(R.id.tv_select_all);
        lvLightOnOff = rootView.findViewById(R.id.lv_light_onoff);

        // initAutoOnSwitch must run before initListView, which reads the switch state to set the
        // adapter's selectability.
        initTitle();
        initAutoOnSwitch();
        initSelectAll();
        initListView();
    }

    private void initTitle() {
        RelativeLayout relBaseLeft = rootView.findViewById(R.id.lay_base_left);
        relBaseLeft.setOnClickListener(mOnClickListener);
        TextView tvBaseTitle = rootView.findViewById(R.id.tv_base_title);
        tvBaseTitle.setText(getString(R.string.light_auto_off_fragment_title));
    }

    private void initAutoOnSwitch() {
        if (SharePreferecnceUtil.getLedAutoOffDisConnnected(mainActivity)) {
            cbbAutoOffSwitch.setChecked(true);
        } else {
            cbbAutoOffSwitch.setChecked(false);
            tvSelectAll.setVisibility(View.INVISIBLE);
        }

        // The listener is registered after setChecked so that restoring the saved state does not
        // fire it. Firing would rewrite the preference and touch an adapter that does not exist
        // yet.
        cbbAutoOffSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private void initSelectAll() {
        setSelectAllText();
        tvSelectAll.setOnClickListener(mOnClickListener);
    }

    private void initListView() {
        mLightAutoOffDisConnectedAdapter = new LightAutoOffDisConnectedAdapter(this);
        if (cbbAutoOffSwitch.isChecked()) {
            mLightAutoOffDisConnectedAdapter.setCanSelect(true);
        } else {
            mLightAutoOffDisConnectedAdapter.setCanSelect(false);
        }
        mLightAutoOffDisConnectedAdapter.setDeviceList(mDeviceInfoList);
        lvLightOnOff.setAdapter(mLightAutoOffDisConnectedAdapter);
    }


    /**
     * 将部分断开连接状态指定到设备
     *
     * @param open 是否打开
     */
    public void setLightAutoOffDisConnectedToDevice(String mac, boolean open) {
        // With no presenter and no bound service, the request is dropped after a long toast.
        // selectAll reaches this once per unselected device, so three such devices give three
        // toasts.
        if (!isPlayformOk()) {
            Toast.makeText(mainActivity, getString(R.string.bindservice_error), Toast.LENGTH_LONG).show();
            return;
        }
        mLightAutoOffDisConnectedPresenter.setLightAutoOffDisConnected(mac, open);
    }

    /**
     * Marks mac as enabled in its list entry and in the database. If mac is not in the list,
     * nothing is stored, but the list and label are still refreshed.
     */
    public void setLightAutoOffDisConnectedToDeviceSuccess(String mac) {
        DeviceInfo deviceInfo = getDeviceInfo(mac);
        if (deviceInfo != null) {
            deviceInfo.setClose(Constants.LIGHGT_AUTO_OFF_DISCONNECTED_YES);
            SqlUtil.updateClose(mac, Constants.LIGHGT_AUTO_OFF_DISCONNECTED_YES);
        }
        mLightAutoOffDisConnectedAdapter.notifyDataSetChanged();
        setSelectAllText();
    }

    public void setLightAutoOffDisConnectedToDeviceFail(String mac) {
        Toast.makeText(mainActivity, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * 将取消部分断开连接状态指定到设备
     *
     * @param mac  设备mac
     * @param open 是否打开
     */
    public void setLightAutoOnDisConnectedToDevice(String mac, boolean open) {
        if (!isPlayformOk()) {
            Toast.makeText(mainActivity, getString(R.string.bindservice_error), Toast.LENGTH_LONG).show();
            return;
        }
        mLightAutoOffDisConnectedPresenter.setLightAutoOnDisConnected(mac, open);
    }

    /**
     * Reverse of the enable success: stores the NO constant in the list entry and the database,
     * then refreshes.
     */
    public void setLightAutoOnDisConnectedToDeviceSuccess(String mac) {
        DeviceInfo deviceInfo = getDeviceInfo(mac);
        if (deviceInfo != null) {
            deviceInfo.setClose(Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO);
            SqlUtil.updateClose(mac, Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO);
        }
        mLightAutoOffDisConnectedAdapter.notifyDataSetChanged();
        setSelectAllText();
    }

    public void setLightAutoOnDisConnectedToDeviceFail(String mac) {
        Toast.makeText(mainActivity, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
    }

    //判断服务是否可用，必要时创建 presenter
    private boolean isPlayformOk() {
        // Returns true once a presenter exists, creating it from the BLE service if onCreate could
        // not. False means the service is still unbound.
        if (mLightAutoOffDisConnectedPresenter != null) {
            return true;
        }
        if (mainActivity.mBleService != null) {
            mLightAutoOffDisConnectedPresenter = new LightAutoOffDisConnectedPresenter(this, mainActivity.mBleService);
            return true;
        }
        return false;
    }

    /**
     * Linear search by exact MAC. Returns the first match, or null when the list is null or does
     * not hold that MAC.
     */
    private DeviceInfo getDeviceInfo(String mac) {
        if (mDeviceInfoList == null) {
            return null;
        }
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getMac().equals(mac)) {
                return mDeviceInfoList.get(i);
            }
        }
        return null;
    }


    //全部选择
    private void selectAll() {
        if (mDeviceInfoList == null) {
            return;
        }
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            // Only devices whose close value is the NO constant get a request. The second argument
            // passes on the device's connected setting: it is false only when its open value
            // equals LIGHGT_AUTO_ON_CONNECTED_NO. The list itself changes later, in the Success
            // methods.
            if (deviceInfo.getClose() == Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO) {
                setLightAutoOffDisConnectedToDevice(deviceInfo.getMac(), deviceInfo.getOpen() != Constants.LIGHGT_AUTO_ON_CONNECTED_NO);
            }
        }
    }

    //全部不选择
    private void selectNone() {
        if (mDeviceInfoList == null) {
            return;
        }
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            // Mirror of selectAll: only devices whose close value is YES get a cancel request,
            // carrying the same connected setting.
            if (deviceInfo.getClose() == Constants.LIGHGT_AUTO_OFF_DISCONNECTED_YES) {
                setLightAutoOnDisConnectedToDevice(deviceInfo.getMac(), deviceInfo.getOpen() != Constants.LIGHGT_AUTO_ON_CONNECTED_NO);
            }
        }
    }

    //设置全选按钮
    private void setSelectAllText() {
        // The label names what the next tap will do: select_none when all devices are selected,
        // select_all otherwise.
        if (isSelectAll()) {
            tvSelectAll.setText(getString(R.string.select_none));
        } else {
            tvSelectAll.setText(getString(R.string.select_all));
        }
    }

    //判断是否全选
    private boolean isSelectAll() {
        // A null or empty list counts as not all selected, so the label offers select_all and a
        // tap sends nothing. A device counts as unselected only when its close value equals the NO
        // constant. With three devices, one of them NO, this returns false and a tap selects just
        // that one.
        if (mDeviceInfoList == null) {
            return false;

        }
        if (mDeviceInfoList.size() == 0) {
            return false;
        }
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            if (deviceInfo.getClose() == Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO) {
                return false;
            }
        }
        return true;
    }

    private void log(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
