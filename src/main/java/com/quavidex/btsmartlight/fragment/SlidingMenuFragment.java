/*
 * Builds the side menu. Its entries either swap the main content by handing a new fragment to
 * MainActivity or open the exit dialog or the user agreement. A list picks the shake type, which
 * is kept in a static field on BTLightAplication and saved to preferences. A receiver, registered
 * only while the view exists, listens for device updates and switches the connection-state text.
 * The view is inflated once and reused across onCreateView calls.
 */
package com.quavidex.btsmartlight.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.activity.ExitDialogActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.activity.SkillsActivity;
import com.quavidex.btsmartlight.adapter.SlideAdapter;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.utils.AppUtils;
import com.quavidex.btsmartlight.utils.DebugLog;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑菜单
 */
public class SlidingMenuFragment extends Fragment implements View.OnClickListener {

    // 点击颜色选择
    private TextView tvMenuColor;
    // 点击profile
    private TextView tvMenuProfile;
    // 点击自动开灯
    private TextView tvMenuOpen;
    // 点击自动关灯
    private TextView tvMenuClose;
    // 点击Smart Clock
    private TextView tvMenuClock;
    private TextView tvVersion;
    // 连接页面
    private RelativeLayout tvMenuConnect;
    // 退出选择
    private TextView tvMenuExit;
    // 设备连接状态
    private TextView slideState;
    private ListView listviewShark;

    private SlideAdapter slideAdapter;
    private MainActivity mContext;
    private View view = null;
    private DeviceController mController;
    /**
     * Shake-type titles; they are filled only once because initData runs only on the first
     * onCreateView.
     */
    private ArrayList<String> sharkTypeTitle = new ArrayList<String>();

    private BTLightReceiver receiver;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, or the cast fails. The controller is fetched here
        // because the receiver queries it.
        mContext = (MainActivity) activity;
        mController = BTLightAplication.getInstance().getController();
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused. Inflation and menu data happen only on the first call,
        // and later calls return the cached view; the receiver is registered on every call, as
        // onDestroyView unregisters it each time.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_menu, container, false);
            DebugLog.error("onCreateView");
            initUI(view);
            receiver = new BTLightReceiver();
            initData();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavidex.btsmartlight.action.update.device");
        getActivity().registerReceiver(receiver, intentFilter);
        return view;
    }

    private void initData() {
        // The three titles are added in the order the item listener expects: none, random and
        // seven at positions 0, 1 and 2.
        sharkTypeTitle.add(getString(R.string.slide_menu_shark_null));
        sharkTypeTitle.add(getString(R.string.slide_menu_shark_random));
        sharkTypeTitle.add(getString(R.string.slide_menu_shark_seven));
        slideAdapter.setData(sharkTypeTitle);
    }

    private void initUI(View view) {
        tvMenuColor = (TextView) view.findViewById(R.id.slide_menu_color);
        tvMenuColor.setOnClickListener(this);
        tvMenuProfile = (TextView) view.findViewById(R.id.slide_menu_profile);
        tvMenuProfile.setOnClickListener(this);
        tvMenuOpen = (TextView) view.findViewById(R.id.slide_menu_open);
        tvMenuOpen.setOnClickListener(this);
        tvMenuClose = (TextView) view.findViewById(R.id.slide_menu_close);
        tvMenuClose.setOnClickListener(this);
        tvMenuClock = (TextView) view.findViewById(R.id.slide_menu_clock);
        tvVersion = (TextView) view.findViewById(R.id.tv_version);
        // Fills the version label with the app's version name.
        tvVersion.setText(getActivity().getString(R.string.slide_menu_version, AppUtils.getVerName(getActivity())));
        tvMenuClock.setOnClickListener(this);
        tvMenuConnect = (RelativeLayout) view.findViewById(R.id.slide_menu_connect);
        tvMenuConnect.setOnClickListener(this);

        slideState = (TextView) view.findViewById(R.id.slide_menu_state);

        TextView tvAgree = (TextView) view.findViewById(R.id.user_agreement);
        tvAgree.setOnClickListener(this);

        tvMenuExit = (TextView) view.findViewById(R.id.slide_menu_exit);
        tvMenuExit.setOnClickListener(this);

        listviewShark = (ListView) view.findViewById(R.id.listview_shark);
        slideAdapter = new SlideAdapter(mContext);
        listviewShark.setAdapter(slideAdapter);
        listviewShark.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {
                // The id is used as the position. It selects the highlight and the shake-type
                // constant. Whatever value shakeType then holds is saved, even for a position that
                // matches no case.
                int position = (int) id;
                slideAdapter.setChose(position);
                switch (position) {
                    case 0:
                        BTLightAplication.shakeType = "com.quavidex.btsmartlight.shake.none";
                        break;

                    case 1:
                        BTLightAplication.shakeType = "com.quavidex.btsmartlight.shake.random";
                        break;

                    case 2:
                        BTLightAplication.shakeType = "com.quavidex.btsmartlight.shake.seven";
                        break;

                    default:
                        break;
                }
                SharePreferecnceUtil.setShakeType(BTLightAplication.shakeType);
            }
        });
    }

    /**
     * 页面切换
     */
    private void switchFragment(Fragment fragment) {
        // Does nothing when the fragment is not attached to a host.
        if (mContext == null) {
            return;
        }
        // 通过MainActivity的switchContent方法切换Fragment
        mContext.switchContent(fragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.error("onDestroyView");
        // Pairs with the registration in onCreateView, so the receiver is dropped on each view
        // teardown and added again with the next view.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        // Navigation items create a new fragment on every click. Exit and agreement start
        // activities instead and leave fragment null, so no switch happens for them.
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.slide_menu_color:
                fragment = new ColorFragment();
                break;
            case R.id.slide_menu_profile:
                fragment = new ProfileFragment();
                break;
            case R.id.slide_menu_open:
                fragment = new LightAutoOnConnectedFragment();
                break;
            case R.id.slide_menu_close:
                fragment = new LightAutoOffDisConnectedFragment();
                break;
            case R.id.slide_menu_clock:
                fragment = new ClockFragment();
                break;
            case R.id.slide_menu_connect:
                fragment = new DeviceConnectFragment();
                break;
            case R.id.slide_menu_exit:
                startActivity(new Intent(getActivity(), ExitDialogActivity.class));
                break;
            case R.id.user_agreement:
                SkillsActivity.startActivity(getActivity(), getString(R.string.user_agree));
                break;

            default:
                break;
        }
        if (fragment != null) {
            switchFragment(fragment);
        }
    }

    /**
     * Receiver for device updates; it writes to slideState, so it relies on initUI having run
     * before it is registered.
     */
    class BTLightReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.quavidex.btsmartlight.action.update.device")) {
                DebugLog.error("Device.size:" + BTLightAplication.getInstance().getAllDeviceInfo().size());
                // The menu shows the connected state when at least one standalone device or mesh
                // device exists, and the not-connected state only when both counts are zero.
                List<Device> meshDevices = mController.getDevices(20);
                // 判断是否有设备连接，更改slide menu的值
                if (BTLightAplication.getInstance().getAllDeviceInfo().size() == 0 && meshDevices.size() == 0) {
                    slideState.setText(R.string.slide_menu_state_no);
                } else {
                    slideState.setText(R.string.slide_menu_state_yes);
                }
            }
        }
    }
}
