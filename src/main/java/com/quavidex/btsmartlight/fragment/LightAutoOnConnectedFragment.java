/*
 * Settings screen for how each light behaves when it connects, built like the disconnect screen
 * but driven by the open field of each DeviceInfo. A master switch is saved in shared preferences
 * and controls whether list rows can be selected; a label toggles all devices at once. Requests go
 * to the presenter per device. The Success methods then write the new open value into the list
 * entry and the database and refresh the adapter and the label, while the Fail methods only show a
 * toast. The list is reloaded from the application object on an update-device EventBus message.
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
import com.quavidex.btsmartlight.adapter.LightAutoOnConnectedAdapter;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.presenter.LightAutoOnConnectedPresenter;
import com.quavidex.btsmartlight.ui.CheckBoxButton;
import com.quavidex.btsmartlight.utils.Constants;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 指示灯部分连接设置改变页面
 */

public class LightAutoOnConnectedFragment extends BlankFragment {

    private static final boolean DEBUG = true;
    private static final String TAG = "LightAutoOnConnectedFragment";

    CheckBoxButton cbbAutoOnSwitch;
    ListView lvLightOnOff;
    MainActivity mainActivity;
    ArrayList<DeviceInfo> mDeviceInfoList;
    TextView tvSelectAll;
    LightAutoOnConnectedPresenter mLightAutoOnConnectedPresenter;
    LightAutoOnConnectedAdapter mLightAutoOnConnectedAdapter;

    /**
     * Saves the master switch, hides the select-all label while it is off, and passes the same
     * flag to the adapter. It depends on the adapter built in initListView.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharePreferecnceUtil.setLedAutoOnConnnected(mainActivity, true);
                tvSelectAll.setVisibility(View.VISIBLE);
            } else {
                SharePreferecnceUtil.setLedAutoOnConnnected(mainActivity, false);
                tvSelectAll.setVisibility(View.INVISIBLE);
            }
            mLightAutoOnConnectedAdapter.setCanSelect(isChecked);
            mLightAutoOnConnectedAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A tap on the select-all label clears every device when all are selected and otherwise
     * selects the remaining ones; the title's left area opens the activity menu.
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
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage message) {

        // Only the update-device message is handled. tvSelectAll is set in initView together with
        // the adapter, so the adapter check also keeps setSelectAllText from running before the
        // view exists.
        if ("com.quavidex.btsmartlight.action.update.device".equals(message.message)) {
            mDeviceInfoList = BTLightAplication.getInstance().getAllDeviceInfo();
            if (mLightAutoOnConnectedAdapter != null) {
                mLightAutoOnConnectedAdapter.setDeviceList(mDeviceInfoList);
                mLightAutoOnConnectedAdapter.notifyDataSetChanged();
                setSelectAllText();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any host other than MainActivity; every later
        // method uses this field.
        this.mainActivity = (MainActivity) activity;
        if (DEBUG)
            log("onAttach");
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_light_auto_on_connected;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG)
            log("onCreate");
        // If the BLE service is not bound yet, the presenter stays null until isPlayformOk creates
        // it.
        if (mainActivity.mBleService != null) {
            mLightAutoOnConnectedPresenter = new LightAutoOnConnectedPresenter(this, mainActivity.mBleService);
        }
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {

        if (DEBUG)
            log("onCreateView");
        // The list must exist before initView, because the label and the adapter are both built
        // from it.
        mDeviceInfoList = BTLightAplication.getInstance().getAllDeviceInfo();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
    }

    private void initView() {
        cbbAutoOnSwitch = rootView.findViewById(R.id.cbb_light_on);
        tvSelectAll = rootView.findViewById(R.id.tv_select_all);
        lvLightOnOff = rootView.findViewById(R.id.lv_light_onoff);

        // The switch is restored before the list, since initListView reads its checked state.
        initTitle();
        initAutoOnSwitch();
        initSelectAll();
        initListView();
    }

    private void initTitle() {
        RelativeLayout relBaseLeft = rootView.findViewById(R.id.lay_base_left);
        relBaseLeft.setOnClickListener(mOnClickListener);
        TextView tvBaseTitle = rootView.findViewById(R.id.tv_base_title);
        tvBaseTitle.setText(getString(R.string.light_auto_on_fragment_title));
    }

    private void initAutoOnSwitch() {
        if (SharePreferecnceUtil.getLedAutoOnConnnected(mainActivity)) {
            cbbAutoOnSwitch.setChecked(true);
        } else {
            cbbAutoOnSwitch.setChecked(false);
            tvSelectAll.setVisibility(View.INVISIBLE);
        }

        // The listener is attached only after the saved state is applied, so restoring does not
        // rewrite the preference or reach the adapter before initListView has created it.
        cbbAutoOnSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private void initSelectAll() {
        setSelectAllText();
        tvSelectAll.setOnClickListener(mOnClickListener);
    }

    private void initListView() {
        mLightAutoOnConnectedAdapter = new LightAutoOnConnectedAdapter(this);
        if (cbbAutoOnSwitch.isChecked()) {
            mLightAutoOnConnectedAdapter.setCanSelect(true);
        } else {
            mLightAutoOnConnectedAdapter.setCanSelect(false);
        }
        mLightAutoOnConnectedAdapter.setDeviceList(mDeviceInfoList);
        lvLightOnOff.setAdapter(mLightAutoOnConnectedAdapter);
    }


    /**
     * 将部分连接状态值指定到设备
     *
     * @param mac  设备mac
     * @param open 是否打开
     */

    public void setLightAutoOnConnectedToDevice(String mac, boolean open) {
        // Without a presenter or a bound service, the request is dropped after a long toast, once
        // per device when called from selectAll.
        if (!isPlayformOk()) {
            Toast.makeText(mainActivity, getString(R.string.bindservice_error), Toast.LENGTH_LONG).show();
            return;
        }
        mLightAutoOnConnectedPresenter.setLightAutoOnConnected(mac, open);
    }


    /**
     * Marks mac as enabled in both the list entry and the database. An unknown mac stores nothing,
     * but the list and label still refresh.
     */
    public void setLightAutoOnConnectedToDeviceSuccess(String mac) {
        DeviceInfo deviceInfo = getDeviceInfo(mac);
        if (deviceInfo != null) {
            deviceInfo.setOpen(Constants.LIGHGT_AUTO_ON_CONNECTED_YES);
            SqlUtil.updateOpen(mac, Constants.LIGHGT_AUTO_ON_CONNECTED_YES);
        }
        mLightAutoOnConnectedAdapter.notifyDataSetChanged();
        setSelectAllText();
    }

    /**
     * No state changes and mac is unused, so the row keeps its previous value.
     */
    public void setLightAutoOnConnectedToDeviceFail(String mac) {
        Toast.makeText(mainActivity, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
    }


    /**
     * 将取消部分连接状态值指定到设备
     *
     * @param mac  设备mac
     * @param open 是否打开
     */

    public void setLightAutoOffConnectedToDevice(String mac, boolean open) {
        if (!isPlayformOk()) {
            Toast.makeText(mainActivity, getString(R.string.bindservice_error), Toast.LENGTH_LONG).show();
            return;
        }
        mLightAutoOnConnectedPresenter.setLightAutoOffConnected(mac, open);
    }

    /**
     * Stores the NO constant for mac in memory and in the database, then refreshes the list and
     * the label.
     */
    public void setLightAutoOffConnectedToDeviceSuccess(String mac) {
        DeviceInfo deviceInfo = getDeviceInfo(mac);
        if (deviceInfo != null) {
            deviceInfo.setOpen(Constants.LIGHGT_AUTO_ON_CONNECTED_NO);
            SqlUtil.updateOpen(mac, Constants.LIGHGT_AUTO_ON_CONNECTED_NO);
        }
        mLightAutoOnConnectedAdapter.notifyDataSetChanged();
        setSelectAllText();
    }

    public void setLightAutoOffConnectedToDeviceFail(String mac) {
        Toast.makeText(mainActivity, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
    }

    //判断服务是否可用，必要时创建 presenter
    private boolean isPlayformOk() {
        // True once a presenter exists, creating it lazily from the activity's BLE service; false
        // while the service is unbound.
        if (mLightAutoOnConnectedPresenter != null) {
            return true;
        }
        if (mainActivity.mBleService != null) {
            mLightAutoOnConnectedPresenter = new LightAutoOnConnectedPresenter(this, mainActivity.mBleService);
            return true;
        }
        return false;
    }

    /**
     * Returns the first entry whose MAC equals mac exactly, or null if the list is null or has no
     * match.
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


    private void selectAll() {
        if (mDeviceInfoList == null) {
            return;
        }
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            // Only devices whose open value is the NO constant are sent a request. The second
            // argument is the device's disconnect setting: false only when its close value equals
            // LIGHGT_AUTO_OFF_DISCONNECTED_NO.
            if (deviceInfo.getOpen() == Constants.LIGHGT_AUTO_ON_CONNECTED_NO) {
                setLightAutoOnConnectedToDevice(deviceInfo.getMac(), deviceInfo.getClose() != Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO);
            }
        }
    }


    //取消全部选择
    private void selectNone() {
        if (mDeviceInfoList == null) {
            return;
        }
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            // Sends a cancel request only to devices whose open value is YES, passing the same
            // disconnect setting as selectAll.
            if (deviceInfo.getOpen() == Constants.LIGHGT_AUTO_ON_CONNECTED_YES) {
                setLightAutoOffConnectedToDevice(deviceInfo.getMac(), deviceInfo.getClose() != Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO);
            }
        }
    }

    //设置全选按钮变换
    private void setSelectAllText() {
        // The label shows the action of the next tap: select_none when everything is selected,
        // select_all otherwise.
        if (isSelectAll()) {
            tvSelectAll.setText(getString(R.string.select_none));
        } else {
            tvSelectAll.setText(getString(R.string.select_all));
        }
    }

    //判断是否全选
    private boolean isSelectAll() {
        // A null or empty list returns false, so the label reads select_all and a tap does
        // nothing. Only an open value equal to the NO constant makes a device unselected; with
        // four devices all YES, this returns true.
        if (mDeviceInfoList == null) {
            return false;

        }
        if (mDeviceInfoList.size() == 0) {
            return false;
        }
        for (DeviceInfo deviceInfo : mDeviceInfoList) {
            if (deviceInfo.getOpen() == Constants.LIGHGT_AUTO_ON_CONNECTED_NO) {
                return false;
            }
        }
        return true;
    }

    private void log(String msg) {
        // Messages are written at error level whenever DEBUG is true.
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
