/*
 * Shows a page where the user picks a light, then a lighting profile for it, and sends that
 * profile to the light. initData rebuilds two lists. The profile list comes from the database,
 * with built-in names localized and an add entry last. The light list holds mesh groups, then
 * ungrouped mesh devices, then standalone Bluetooth devices. A light click maps its index to a key
 * through initMac and highlights the profile stored for that key; a profile click stores the
 * index, then sends a gradient by name, sends the profile's RGB value, or opens profile creation.
 * Lists reload on create, on resume and on a device-update EventBus message.
 */
package com.quavidex.btsmartlight.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.activity.CreateProfileActivity;
import com.quavidex.btsmartlight.activity.DeleteDialogActivity;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.adapter.LightAdapter;
import com.quavidex.btsmartlight.adapter.ProfileAdapter;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.base.GroupList;
import com.quavidex.btsmartlight.base.ProfileInfo;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.ui.HorizontalListView;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.DebugLog;
import com.quavidex.btsmartlight.utils.SqlUtil;
import com.quavidex.btsmartlight.utils.TextUtil;
import com.quavidex.slidingmenu.lib.SlidingMenu;
import com.calterex.mesh.LightModelApi;
import com.gridscrollview.library.GridScrollView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * profile页面
 */
public class ProfileFragment extends BlankFragment implements View.OnClickListener {

    private ImageView imgRight;

    private TextView tvTitle;

    private RelativeLayout layBaseLeft;
    private GridScrollView gvProfile;
    private HorizontalListView listViewLight;

    private ProfileAdapter mProfileAdpter;
    private LightAdapter lightAdapter;
    /**
     * Standalone Bluetooth lights; they fill the light positions from meshCount onward, in this
     * order.
     */
    private ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
    private ArrayList<ProfileInfo> profileInfos = new ArrayList<ProfileInfo>();

    /**
     * Profile titles as shown in the grid; a grid position is the profile index stored per light,
     * and after initData the final entry is the add-profile item.
     */
    private ArrayList<String> profileName = new ArrayList<String>();
    /**
     * Light titles: entries below meshCount come from mMeshs, later ones from deviceInfos.
     */
    private ArrayList<String> lightName = new ArrayList<String>();

    // 程序左侧侧滑菜单
    private SlidingMenu slidingMenu;

    private MainActivity mActivity;
    /**
     * Key of the chosen light: the mesh device id as text when isMesh, otherwise the Bluetooth
     * MAC; empty until initMac finds a light.
     */
    private String mac = "";
    private int lightChosed, profileChosed;
    /**
     * Index of the profile last long-clicked for deletion, or -1 when there is none; onResume uses
     * it to clear a highlight the dialog may have made stale.
     */
    private int longClick = -1;
    /**
     * Number of mesh entries at the head of lightName, the boundary between mesh and Bluetooth
     * light indexes.
     */
    private int meshCount = 0;
    private boolean isMesh = true;
    private Context mContext;
    private String[] mNames, mNamesEn;
    private DeviceInfo deviceInfo;
    private DeviceController mController;
    /**
     * Ungrouped mesh devices, mesh groups, and both joined with groups first; all three are
     * rebuilt on each initData.
     */
    private List<Device> mMeshDevices = new ArrayList<>();
    private List<Device> mMeshGroups = new ArrayList<>();
    private List<Device> mMeshs = new ArrayList<>();

    // 灯选择监听
    AdapterView.OnItemClickListener lightListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is used as the light index; initMac turns it into mac and isMesh before the
            // stored profile for that light is read.
            lightChosed = (int) id;
            initMac();
            lightAdapter.setChose(lightChosed);
            // 查询本次的ID所对应的MAC以及其对应的Profile
            queryChosed(mac);
        }
    };

    /**
     * profile点击监听
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.error("Mac:" + mac);
            int chosed = (int) id;
            mProfileAdpter.setChose(chosed);
            // With no light chosen there is nothing to send to, so only the highlight changes.
            if (mac.equals("")) {
                return;
            }
            // The last grid entry is the add item; profile creation receives the light key, the
            // index and the mesh flag.
            if (chosed == profileName.size() - 1) {
                Intent intent = new Intent(mActivity, CreateProfileActivity.class);
                intent.putExtra("com.quavidex.btsmartlight.intent.profile.light.name", mac);
                intent.putExtra("com.quavidex.btsmartlight.intent.profile.light.chosed", chosed);
                intent.putExtra("com.quavidex.btsmartlight.intent.profile.light.ismesh", isMesh);
                startActivity(intent);
            } else if ((chosed > 2 && chosed < mNames.length) || chosed == 0) {
                SqlUtil.updateProfile(mac, chosed);
                mActivity.mBleService.mProtocol.setColorGradient(getActivity(), mac, profileName.get(chosed));
            } else {
                // The profile index is stored for this light before it is applied (in both
                // branches), so queryChosed can reselect it later.
                SqlUtil.updateProfile(mac, chosed);
                // The stored colour is read as six characters, two per channel: "2bfc06" gives
                // "2b", "fc" and "06" for red, green and blue.
                String info = SqlUtil.queryRgb(profileName.get(chosed));

                byte brightbyte = TextUtil.stringToByte("00");

                String colorR = info.substring(0, 2);
                String colorG = info.substring(2, 4);
                String colorB = info.substring(4, 6);

                if (isMesh) {
                    // For mesh lights the key is parsed back into the numeric device id.
                    LightModelApi.setRgb(Integer.valueOf(mac), TextUtil.stringToByte(colorR),
                            TextUtil.stringToByte(colorG), TextUtil.stringToByte(colorB), (byte)0xFF, 0, false);
                } else {
                    if (chosed == 0) {
                        if (deviceInfo != null) {
                            deviceInfo.setProfile(0, mActivity.mBleService.mProtocol);
                        }
                    } else {
                        // deviceInfo is the standalone light last picked by initMac; its profile
                        // is set to -1 before the plain colour is sent with the brightness byte
                        // made from "00".
                        deviceInfo.setProfile(-1, null);
                        mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(colorR),
                                TextUtil.stringToByte(colorG), TextUtil.stringToByte(colorB), brightbyte);
                    }
                }
            }
        }
    };

    /**
     * 长按删除
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Built-in profiles, whose indexes are below the length of mNames, are refused with a
            // toast. Custom ones open a confirmation dialog. The add item returns false, so that
            // long press is not consumed.
            int profileIndex = (int) id;
            String nameString = profileName.get(profileIndex);
            if (profileIndex < mNames.length) {
                ToastUI.showShort(getString(R.string.toast_delete_normal, nameString));
                return true;
            } else if (profileIndex != profileName.size() - 1) {
                // 启动dialog
                Intent intent = new Intent(mContext, DeleteDialogActivity.class);
                intent.putExtra("com.quavidex.btsmartlight.intent.profile.name", nameString);
                startActivity(intent);
                longClick = profileIndex;
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage message) {
        // EventBus delivers this on the main thread, so the lists and adapters can be rebuilt
        // directly.
        if ("com.quavidex.btsmartlight.action.update.device".equals(message.message)) {
            initData();
        }
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        // The string arrays and controller are read first, and initUI runs before initData,
        // because initData uses both arrays and fills the adapters that initUI creates.
        mActivity = (MainActivity) getActivity();
        mContext = getActivity();
        mNamesEn = mContext.getResources().getStringArray(R.array.profile_selector_text_en);
        mNames = mContext.getResources().getStringArray(R.array.profile_selector_text);
        mController = BTLightAplication.getInstance().getController();
        slidingMenu = mActivity.getSlidingMenu();
        // This is paired with setTouchModeAbove(TOUCHMODE_FULLSCREEN) in onDestroyView. Changing
        // one without the other leaves the menu's touch mode altered after this page closes.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        initUI();
        initData();
        // The stored profile is highlighted here only when standalone Bluetooth lights exist, even
        // if mesh lights were found.
        if (deviceInfos.size() != 0) {
            // 查询已设定好的Profile
            queryChosed(mac);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_profile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the delete dialog, the highlight is cleared if it was on the long-clicked
        // profile, since that entry may be gone after the reload below.
        if (mProfileAdpter != null && longClick == mProfileAdpter.getChose()) {
            mProfileAdpter.setChose(-1);
        }
        longClick = -1;
        initData();
    }

    /**
     * Returns s with its first character upper-cased, or s itself when it already starts in upper
     * case; an empty string makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    public static String toUpperCaseFirstOne(String s) {
        if (Character.isUpperCase(s.charAt(0))) {
            return s;
        } else {
            return (new StringBuilder()).append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).toString();
        }
    }

    private void initData() {
        profileName.clear();
        lightName.clear();
        // The built-in profiles are inserted on every reload under their English names: the first
        // three with their own colours, the rest with "FFFFFF".
        SqlUtil.insertProfile(new ProfileInfo(mNamesEn[0], "2bfc06"));
        SqlUtil.insertProfile(new ProfileInfo(mNamesEn[1], "FBDC01"));
        SqlUtil.insertProfile(new ProfileInfo(mNamesEn[2], "FFFFFF"));
        for (int i = 3; i < mNamesEn.length; i++) {
            SqlUtil.insertProfile(new ProfileInfo(mNamesEn[i], "FFFFFF"));
        }

        deviceInfos = BTLightAplication.getInstance().getAllDeviceInfo();
        SqlUtil.queryProfile(profileInfos);
        // 查询所有Profile的名字
        for (int i = 0; i < profileInfos.size(); i++) {
            String nameString = profileInfos.get(i).getName();
            // A built-in name found in mNamesEn is shown localized and is placed at its own index
            // when the list already reaches it, so built-ins keep their positions; any other name
            // is a custom profile and is appended.
            int position = TextUtil.indexOf(mNamesEn, nameString);
            if (position >= 0 && position < mNames.length) {
                if (profileName.size() > position) {
                    profileName.add(position, mNames[position]);
                } else {
                    profileName.add(mNames[position]);
                }
            } else {
                profileName.add(nameString);
            }
        }
        profileName.add(getString(R.string.add_profile));
        // 适配Profile的GridView
        mProfileAdpter.setDate(profileName);
        tvTitle.setText(R.string.slide_menu_profile);
        imgRight.setVisibility(View.INVISIBLE);
        // 获取所有Mesh设备和组
        getMeshDevices();
        // Groups come first and ungrouped devices after, so a light index below meshCount selects
        // the same entry in mMeshs.
        for (Device group : mMeshGroups) {
            mMeshs.add(group);
        }
        for (Device device : mMeshDevices) {
            mMeshs.add(device);
        }
        meshCount = mMeshs.size();
        for (Device device : mMeshs) {
            lightName.add(device.getName());
        }

        deviceInfos = BTLightAplication.getInstance().getAllDeviceInfo();
        for (int i = 0; i < deviceInfos.size(); i++) {
            lightName.add(deviceInfos.get(i).getName());
        }
        lightAdapter.setData(lightName);
        initMac();
    }

    /**
     * 获取所有Mesh组和没有加入组的Mesh设备
     */
    private void getMeshDevices() {
        mMeshDevices.clear();
        mMeshGroups.clear();
        mMeshs.clear();
        // 搜罗所有Mesh组
        getGroups();
        // 搜罗所有Mesh设备
        getDevices();
    }

    private void getGroups() {
        // 搜罗所有Mesh组
        List<Device> groups = mController.getGroups();
        // Copies every group the controller reports into mMeshGroups.
        for (Device group : groups) {
            mMeshGroups.add(group);
        }
    }

    /**
     * 获取所有没有被分组的Mesh设备
     */
    private void getDevices() {
        // 得到所有Mesh设备
        List<Device> devices = this.mController.getDevices(1);
        // 遍历所有Mesh设备，找出那些没有分组的Mesh设备
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            GroupList deviceGroupList = new GroupList(device.getDeviceId());
            // Each device is cast to SingleDevice to read its group membership, and only devices
            // that belong to no group are kept.
            deviceGroupList.groupMembership.addAll(((SingleDevice) device).getGroupMembership());
            // 若Mesh设备没有被分组，则将其加入mMeshDevices
            if (deviceGroupList.groupMembership.size() == 0) {
                mMeshDevices.add(devices.get(i));
            }

        }
    }

    private void initMac() {
        // A reload can shrink the list under the chosen light; the first light is chosen then.
        if (lightChosed >= lightName.size()) {
            lightChosed = 0;
            lightAdapter.setChose(lightChosed);
        }
        // Example: two groups and one ungrouped device give meshCount 3, so index 1 picks the
        // second group and index 4 picks deviceInfos[1]. If the matching list is empty, mac and
        // isMesh keep their previous values.
        if (lightChosed < meshCount) {
            if (mMeshs.size() != 0) {
                mac = mMeshs.get(lightChosed).getDeviceId() + "";
                isMesh = true;
            }
        } else {
            if (deviceInfos.size() != 0) {
                mac = deviceInfos.get(lightChosed - meshCount).getMac();
                deviceInfo = deviceInfos.get(lightChosed - meshCount);
                isMesh = false;
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initUI() {
        layBaseLeft = (RelativeLayout) rootView.findViewById(R.id.lay_base_left);
        layBaseLeft.setOnClickListener(this);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_base_title);
        imgRight = (ImageView) rootView.findViewById(R.id.img_base_right);

        gvProfile = (GridScrollView) rootView.findViewById(R.id.gview_profile);
        mProfileAdpter = new ProfileAdapter(mContext);
        gvProfile.setAdapter(mProfileAdpter);
        gvProfile.setOnItemClickListener(onItemClickListener);
        gvProfile.setOnItemLongClickListener(onItemLongClickListener);

        listViewLight = (HorizontalListView) rootView.findViewById(R.id.listView_light);
        lightAdapter = new LightAdapter(mContext);
        listViewLight.setAdapter(lightAdapter);
        listViewLight.setOnItemClickListener(lightListener);
    }

    /**
     * 查询主Mac和Profile的对应id
     */
    private void queryChosed(String mac) {
        // Reads the profile index stored for this key by updateProfile and highlights it in the
        // grid.
        profileChosed = SqlUtil.queryDeviceProfile(mac);
        mProfileAdpter.setChose(profileChosed);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_base_left:
                mActivity.showMenu();
                break;

            default:
                break;
        }

    }

}
