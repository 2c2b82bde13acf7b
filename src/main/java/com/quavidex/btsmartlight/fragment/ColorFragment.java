/*
 * Lets the user pick one light from a horizontal list and set its colour, brightness and on/off
 * state. initData builds one name list with mesh groups first, then mesh lights that belong to no
 * group, then plain Bluetooth lights. initMac turns the chosen index into the shared field mac (a
 * mesh device id as decimal text, or a plain light's MAC) and sets isMesh, which decides the
 * target of every command: LightModelApi and PowerModelApi for mesh, the activity's BLE protocol
 * setColor for plain lights. Colour, brightness and picker position are kept per light through
 * SqlUtil, and the per-light switch through SharePreferecnceUtil. The application-wide isAllOn
 * flag gates every send. initAllMembersData finds the views before anything reads them.
 */
package com.quavidex.btsmartlight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.adapter.LightAdapter;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.base.GroupList;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.ui.ColorPickerView;
import com.quavidex.btsmartlight.ui.HorizontalListView;
import com.quavidex.btsmartlight.utils.DebugLog;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;
import com.quavidex.btsmartlight.utils.TextUtil;
import com.quavidex.slidingmenu.lib.SlidingMenu;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ClassName: ColorFragment
 * @Description: 颜色页面
 */
public class ColorFragment extends BlankFragment implements View.OnClickListener {
    private Context mContext;
    private MainActivity mActivity;
    private DeviceController mController;
    private SlidingMenu slidingMenu;   //侧边menu

    private RelativeLayout layBaseLeft;      //返回
    private RelativeLayout layBaseRight;     //总开关
    private ImageView imgRight;              //总开关图标
    private TextView tvTitle;                //标题

    private HorizontalListView listViewLight;//灯泡   ListView
    private LightAdapter lightAdapter;       //灯泡      Adapter
    /**
     * Names in list order, mesh entries first; each index here is the value that lightChosed
     * takes.
     */
    private ArrayList<String> lightName = new ArrayList<String>();

    private ColorPickerView colorDisk;//调色盘
    private int brightProgress;       //亮度值
    private TextView tvWhite;//白
    private TextView tvYellow;//黄
    private TextView tvRed;//红
    private TextView tvBlue;//蓝
    private TextView tvGreen;//绿
    private TextView tvCyan;//青
    private TextView tvPurple;//紫
    private TextView tvOrange;//橙
    private TextView tvLightOn;      //灯泡开关
    private TextView tvPro;          //灯泡亮度百分比
    private SeekBar sbBright;        //灯泡亮度进度条

    /**
     * Index into lightName; below meshCount it indexes mMeshs, otherwise deviceInfos at
     * lightChosed - meshCount.
     */
    private int lightChosed;         //选择灯泡 第几个
    private ArrayList<DeviceInfo> deviceInfos; //普通灯泡列表
    /**
     * For mesh entries this holds the device id as text and is parsed back with Integer.valueOf
     * before each mesh call; it stays empty until a light is resolved, and the senders return
     * early on empty.
     */
    private String mac = "";                   //选择灯泡MAC地址
    private boolean isOn = true;               //灯泡开关状态
    /**
     * r, g and b are two-digit hex channel strings; w is brightness on a 0 to 255 scale as decimal
     * text, e.g. progress 50 gives (int)(50 * 2.55) = "127".
     */
    private String r = "FF", g = "FF", b = "FF", w = "255";//颜色RGB###红 绿 蓝
    /**
     * Counts colour-picker drag callbacks between sends.
     */
    private int count = 0;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so onProgressChanged sends
     * only while the bar is dragged.
     */
    private boolean isTouch = false;

    /**
     * Split point of lightName: entries below it are mesh, the rest are plain lights.
     */
    private int meshCount = 0;                  //mesh灯泡的数量
    private boolean isMesh = true;              //区分mesh灯泡和普通灯泡

    private List<Device> mMeshDevices = new ArrayList<Device>();
    private List<Device> mMeshGroups = new ArrayList<Device>();
    /**
     * Groups followed by ungrouped mesh lights; rebuilt from scratch on every initData.
     */
    private List<Device> mMeshs = new ArrayList<Device>();

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage event) {
        // A device update rebuilds the list, while a colour-change message only re-resolves mac
        // and the switch state of the current selection, leaving the picker as it is.
        if ("com.quavidex.btsmartlight.action.update.device".equals(event.message)) {
            initData();
        } else if ("EVENT_MSG_CHANGE_COLOR".equals(event.message)) {
            initMac();
        }
    }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        mActivity = (MainActivity) getActivity();
        mContext = getActivity();
        // The controller supplies the mesh groups and devices read by getGroups and getDevices.
        mController = BTLightAplication.getInstance().getController();
        //获取menu实列
        slidingMenu = mActivity.getSlidingMenu();
        // The touch mode set here is restored to TOUCHMODE_FULLSCREEN in onDestroyView; the two
        // calls must stay paired.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        // Registered here and unregistered in onDestroyView; mReceiver only logs what arrives.
        IntentFilter filter = new IntentFilter("ACTION_COLOR");
        getActivity().registerReceiver(mReceiver, filter);

        // Order matters: initUI and initColor find the views that initData and initDetail then
        // fill, and initDetail needs the list that initData builds.
        initUI();
        initColor();
        initData();  //List
        initDetail();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt each time the page returns, so lights added elsewhere appear; the
        // selection is not re-resolved here.
        initData();
    }

    private void initData() {
        // Cleared first because the names are re-appended below; getMeshDevices clears the mesh
        // lists the same way.
        lightName.clear();
        tvTitle.setText(R.string.slide_menu_color);
        if (BTLightAplication.isAllOn) {//当前软件大开关为ON
            // The master-switch icon mirrors the shared flag, which other screens can change.
            imgRight.setImageResource(R.drawable.ic_color_open);//确保页面的一致性
        } else {
            imgRight.setImageResource(R.drawable.ic_color_close);
        }
        //mesh灯泡数量
        getMeshDevices();
        // Groups go in before single lights, so for 2 groups and 1 ungrouped light, indexes 0 and
        // 1 are groups and 2 is the light.
        for (Device device : mMeshGroups) {
            mMeshs.add(device);
        }
        for (Device device : mMeshDevices) {
            mMeshs.add(device);
        }
        // E.g. 2 groups plus 1 ungrouped light make meshCount 3, so plain lights start at name
        // index 3.
        meshCount = mMeshs.size();
        //mesh名称
        for (Device device : mMeshs) {
            lightName.add(device.getName());
        }
        //普通灯泡
        deviceInfos = BTLightAplication.getInstance().getAllDeviceInfo();
        for (int i = 0; i < deviceInfos.size(); i++) {
            lightName.add(deviceInfos.get(i).getName());
        }
        // The adapter gets the mesh split point as well as the names.
        lightAdapter.setCount(meshCount);
        lightAdapter.setData(lightName);
    }

    /**
     * 获取mesh设备和mesh组的集合
     */
    private void getMeshDevices() {
        // All three lists are emptied before refilling, so repeated reloads do not duplicate
        // entries.
        mMeshDevices.clear();
        mMeshGroups.clear();
        mMeshs.clear();
        getGroups();
        getDevices();
    }

    /**
     * 得到已经配置的mesh组集合
     */
    private void getGroups() {
        // Every configured group is copied as it stands.
        List<Device> groups = mController.getGroups();
        for (Device device : groups) {
            mMeshGroups.add(device);
        }
    }

    /**
     * 得到不属于任何组的mesh灯泡
     */
    private void getDevices() {
        // Each returned device is cast to SingleDevice below, so only that type may come back from
        // this call.
        List<Device> devices = mController.getDevices(new int[]{1});
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);

            GroupList groupList = new GroupList(device.getDeviceId());
            groupList.groupMembership.addAll(((SingleDevice) device).getGroupMembership());

            // Only lights with no group membership are kept; a grouped light is reached through
            // its group entry instead.
            if (groupList.groupMembership.size() == 0) {
                mMeshDevices.add(devices.get(i));
            }
        }
    }

    AdapterView.OnItemClickListener lightChosedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row id, not the position, is taken as the list index.
            lightChosed = (int) id;
            lightAdapter.setChose(lightChosed);
            initDetail();
        }
    };

    /**
     * 灯控制详情页面
     */
    private void initDetail() {
        // initMac must run first because initDisk reads mac and isMesh.
        initMac();
        initDisk();
    }

    private void initMac() {
        // A reload can shrink the list under the chosen light; the first light is chosen then.
        if (lightChosed >= lightName.size()) {
            lightChosed = 0;
            lightAdapter.setChose(lightChosed);
        }
        // E.g. meshCount 3 and lightChosed 4 select deviceInfos.get(1), a plain light.
        if (lightChosed < meshCount) {
            // With an empty list mac and isMesh keep their previous values.
            if (mMeshs.size() != 0) {
                mac = mMeshs.get(lightChosed).getDeviceId() + "";
                isMesh = true;
            }
        } else {
            if (deviceInfos.size() != 0) {
                mac = deviceInfos.get(lightChosed - meshCount).getMac();
                isMesh = false;
            }
        }
        // The saved switch for this id or MAC becomes the page's on/off state.
        isOn = SharePreferecnceUtil.getLightSwitch(mac);
        if (BTLightAplication.isAllOn) {//当前软件大开关为ON
            if (isOn) {
                sbBright.setEnabled(true);
                tvLightOn.setSelected(true);
                tvLightOn.setText("ON");
            } else {
                sbBright.setEnabled(false);
                tvLightOn.setSelected(false);
                tvLightOn.setText("OFF");
            }
        } else {
            // With the master switch off, the light shows OFF and the bar is locked whatever its
            // own saved switch says.
            sbBright.setEnabled(false);
            tvLightOn.setSelected(false);
            tvLightOn.setText("OFF");
        }
    }

    /**
     * 初始化调色盘
     */
    private void initDisk() {
        colorDisk = (ColorPickerView) rootView.findViewById(R.id.colorPickerDisk);
        // Asks the plain-light protocol for the light's colour; the picker below is set from the
        // stored copy, not from a reply.
        mActivity.mBleService.mProtocol.readColor(mac);
        String rgb = SqlUtil.queryDeviceRgb(mac);
        // Six hex digits are expected; a light with nothing stored is treated as white.
        if (rgb == null || rgb.equals("")) {
            rgb = "FFFFFF";
        }
        r = rgb.substring(0, 2);
        g = rgb.substring(2, 4);
        b = rgb.substring(4, 6);
        // Stored brightness is on a 0 to 255 scale; 255 / 2.55 gives 100, and 128 / 2.55 = 50.2
        // gives 50.
        brightProgress = (int) (SqlUtil.queryDeviceBright(mac) / 2.55);
        if (BTLightAplication.isAllOn && SharePreferecnceUtil.getLightSwitch(mac)) {//大开关和灯泡开关都为ON
            // A programmatic setProgress reaches onProgressChanged with fromUser false, which only
            // refreshes brightProgress and the label.
            sbBright.setProgress(brightProgress);
            tvPro.setText(brightProgress + "%");
        } else {//大开关或灯泡开关为OFF
            // When the master switch or this light is off, a plain light is sent black instead of
            // its stored brightness and a mesh light is powered off (mac is empty with no light).
            if (!isMesh) {
                closeLight(mac);
            } else if (!TextUtils.isEmpty(mac)) {
                PowerModelApi.setState(Integer.valueOf(mac), PowerModelApi.PowerState.OFF, false);
            }
        }
        String xy = SqlUtil.queryXY(mac);
        // "0,0" means no position was saved, so the picker falls back to its default point.
        if (xy.equals("0,0")) {
            colorDisk.setPoint();
        } else {
            colorDisk.setPoint(xy);
        }
        colorDisk.invalidate();
        colorDisk.setOnColorChangedListenner(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, String hexColor, float x, float y, boolean isUp) {
                DebugLog.error(hexColor);
                // Picker moves still repaint the disk but send nothing while the master switch or
                // this light is off.
                if (!BTLightAplication.isAllOn) {
                    return;
                }
                if (!isOn) {
                    return;
                }
                // Releasing the finger always sends the final colour and restarts the drag count.
                if (isUp) {
                    choseColor(hexColor, x, y);
                    count = 0;
                } else {
                    // 拖动时每11次回调才发送一次颜色
                    if (count == 10) {
                        choseColor(hexColor, x, y);
                        count = 0;
                    } else {
                        count++;
                    }
                }
            }
        });
    }

    /**
     * Mesh lights get the raw colour, while plain lights get each channel scaled by
     * brightProgress, e.g. "FF" at 50 becomes "7f".
     */
    private void choseColor(String hexColor, float x, float y) {
        DebugLog.error("Mac:" + mac);
        // Returns before touching r, g and b, so with no light resolved the held colour is
        // unchanged and nothing is stored.
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        r = hexColor.substring(0, 2);
        g = hexColor.substring(2, 4);
        b = hexColor.substring(4, 6);
        if (isMesh) {
            LightModelApi.setRgb(Integer.valueOf(mac), TextUtil.stringToByte(r), TextUtil.stringToByte(g), TextUtil.stringToByte(b), (byte) 0xFF, 0, false);
        } else {
            mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(color(r, brightProgress)), TextUtil.stringToByte(color(g, brightProgress)), TextUtil.stringToByte(color(b, brightProgress)), TextUtil.stringToByte("00"));
        }
        // Position and colour are stored after the send, so initDisk and the switch handlers can
        // restore them later.
        SqlUtil.updateXY(mac, x + "," + y);
        SqlUtil.updateRGB(mac, hexColor);
    }

    /**
     * 初始化颜色
     */
    private void initColor() {
        // All eight preset swatches share the fragment's onClick, which tells them apart by view
        // id.
        tvWhite = (TextView) rootView.findViewById(R.id.tv_white);
        tvWhite.setOnClickListener(this);
        tvYellow = (TextView) rootView.findViewById(R.id.tv_yellow);
        tvYellow.setOnClickListener(this);
        tvRed = (TextView) rootView.findViewById(R.id.tv_red);
        tvRed.setOnClickListener(this);
        tvBlue = (TextView) rootView.findViewById(R.id.tv_blue);
        tvBlue.setOnClickListener(this);
        tvGreen = (TextView) rootView.findViewById(R.id.tv_green);
        tvGreen.setOnClickListener(this);
        tvCyan = (TextView) rootView.findViewById(R.id.tv_cyan);
        tvCyan.setOnClickListener(this);
        tvPurple = (TextView) rootView.findViewById(R.id.tv_purple);
        tvPurple.setOnClickListener(this);
        tvOrange = (TextView) rootView.findViewById(R.id.tv_orange);
        tvOrange.setOnClickListener(this);
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        layBaseLeft = (RelativeLayout) rootView.findViewById(R.id.lay_base_left);
        layBaseLeft.setOnClickListener(this);
        layBaseRight = (RelativeLayout) rootView.findViewById(R.id.lay_base_right);
        layBaseRight.setOnClickListener(this);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_base_title);
        imgRight = (ImageView) rootView.findViewById(R.id.img_base_right);
        listViewLight = (HorizontalListView) rootView.findViewById(R.id.listView_light);
        lightAdapter = new LightAdapter(mContext);
        listViewLight.setAdapter(lightAdapter);
        // Selecting a row re-resolves the light through initDetail.
        listViewLight.setOnItemClickListener(lightChosedListener);
        tvLightOn = (TextView) rootView.findViewById(R.id.tv_light_on);
        tvLightOn.setOnClickListener(this);
        tvPro = (TextView) rootView.findViewById(R.id.tv_sb_pro);
        sbBright = (SeekBar) rootView.findViewById(R.id.sb_bright);
        sbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (TextUtils.isEmpty(mac)) {
                    return;
                }
                // The bar's final value is stored on release, whether or not it is a multiple of
                // 5.
                isTouch = false;
                brightProgress = sbBright.getProgress();
                w = (int) (brightProgress * 2.55) + "";
                // Stores w + 1, which makes the percent round trip land back: progress 50 gives w
                // 127, stored 128, and 128 / 2.55 reads back as 50, where 127 would read back as
                // 49.
                SqlUtil.updateBright(mac, Integer.valueOf(w) + 1);
                if (isMesh) {
                    // Zero brightness powers a mesh light off instead of sending black; a plain
                    // light is sent scaled channels, which at 0 are all "0".
                    if (brightProgress == 0) {
                        PowerModelApi.setState(Integer.valueOf(mac), PowerModelApi.PowerState.OFF, false);
                    } else {
                        // Unlike choseColor, the release path sends mesh lights the channels
                        // scaled by brightness.
                        LightModelApi.setRgb(Integer.valueOf(mac), TextUtil.stringToByte(color(r, brightProgress)), TextUtil.stringToByte(color(g, brightProgress)), TextUtil.stringToByte(color(b, brightProgress)), (byte) 0xFF, 0, false);
                    }
                } else {
                    mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(color(r, brightProgress)), TextUtil.stringToByte(color(g, brightProgress)), TextUtil.stringToByte(color(b, brightProgress)), TextUtil.stringToByte("00"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouch = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The percentage label follows every change, including programmatic ones from the
                // switch handlers.
                brightProgress = progress;
                tvPro.setText(progress + "%");
                // Programmatic changes stop here, so the switch handlers' setProgress calls send
                // nothing.
                if (!fromUser) {
                    return;
                }
                // When every channel is "00" and w is "0", the colour resets to white, so raising
                // brightness does not scale black.
                if (r.equals("00") && g.equals("00") && b.equals("00") && w.equals("0")) {
                    r = "FF";
                    g = "FF";
                    b = "FF";
                }
                if (!BTLightAplication.isAllOn) {
                    return;
                }
                if (!isOn) {
                    return;
                }
                // Taps or key changes outside a drag send nothing from here; the release handler
                // still sends the final value.
                if (!isTouch) {
                    return;
                }
                if (TextUtils.isEmpty(mac)) {
                    return;
                }
                // w follows the live value so a later switch-on can restore it.
                w = (int) (progress * 2.55) + "";
                // Zero always sends, before the multiple-of-5 filter below, so the light goes dark
                // even between steps.
                if (progress == 0) {
                    if (isMesh) {
                        PowerModelApi.setState(Integer.valueOf(mac), PowerModelApi.PowerState.OFF, false);
                    } else {
                        mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte("00"), TextUtil.stringToByte("00"), TextUtil.stringToByte("00"), TextUtil.stringToByte("00"));
                    }
                    return;
                }
                // 只在5的倍数时发送亮度
                if (progress % 5 != 0) {
                    return;
                }
                // At full brightness the stored channels go out unscaled.
                if (progress == 100) {
                    if (isMesh) {
                        LightModelApi.setRgb(Integer.valueOf(mac), TextUtil.stringToByte(r), TextUtil.stringToByte(g), TextUtil.stringToByte(b), (byte) 0xFF, 0, false);
                    } else {
                        mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(r), TextUtil.stringToByte(g), TextUtil.stringToByte(b), TextUtil.stringToByte("00"));
                    }
                } else {
                    if (isMesh) {
                        LightModelApi.setRgb(Integer.valueOf(mac), TextUtil.stringToByte(color(r, progress)), TextUtil.stringToByte(color(g, progress)), TextUtil.stringToByte(color(b, progress)), (byte) 0xFF, 0, false);
                    } else {
                        mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(color(r, progress)), TextUtil.stringToByte(color(g, progress)), TextUtil.stringToByte(color(b, progress)), TextUtil.stringToByte("00"));
                    }
                }
            }
        });
    }

    /**
     * 按亮度百分比缩放一个十六进制颜色分量
     */
    private String color(String color, int progress) {
        // Scales one channel by progress / 100, e.g. "FF" at 50 gives (int)(255 * 0.5) = 127, i.e.
        // "7f"; the result is lowercase and may be one digit, e.g. "10" at 5 gives 0, i.e. "0".
        return Integer.toHexString((int) (Integer.parseInt(color, 16) * (progress / 100.0f)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Pairs with the registration in initAllMembersData.
        getActivity().unregisterReceiver(mReceiver);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_COLOR is handled; the reply is just logged and not applied to the picker
            // or stored.
            String action = intent.getAction();
            if (action.equals("ACTION_COLOR")) {
                byte[] mRes = intent.getByteArrayExtra("EXTRAC_COLOR");
                if (mRes != null) {
                    // Logs bytes 2, 1, 0 and 3 as red, green, blue and white, so the array must
                    // hold at least four bytes.
                    DebugLog.error("onReceiver:R:" + Integer.toHexString((mRes[2] & 0xFF)) + ";G:" + Integer.toHexString((mRes[1] & 0xFF)) + ";B:" + Integer.toHexString((mRes[0] & 0xFF)) + ";W:" + Integer.toHexString((mRes[3] & 0xFF)));
                }
            }
        }
    };

    /**
     * A plain light is switched off by sending all four channels as zero, not by a power command.
     */
    private void closeLight(String macAddress) {
        mActivity.mBleService.mProtocol.setColor(macAddress, TextUtil.stringToByte("00"), TextUtil.stringToByte("00"), TextUtil.stringToByte("00"), TextUtil.stringToByte("00"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_base_left://打开menu
                mActivity.showMenu();
                break;
            case R.id.lay_base_right://灯总开关
                // Master switch currently on: every light on the page is turned off.
                if (BTLightAplication.isAllOn) {
                    isOn = false;
                    // Every mesh entry is powered off; only the selected one also updates the
                    // controls, zeroes its stored brightness and saves its switch as off.
                    for (Device device : mMeshs) {
                        PowerModelApi.setState(device.getDeviceId(), PowerModelApi.PowerState.OFF, false);
                        if (mac.equals(device.getDeviceId() + "")) {
                            tvLightOn.setText("OFF");
                            tvLightOn.setSelected(false);
                            // setProgress(0) also sets brightProgress to 0 through
                            // onProgressChanged, while w keeps the last brightness.
                            sbBright.setProgress(0);//0
                            SqlUtil.updateBright(mac, 0);
                            sbBright.setEnabled(false);
                            SharePreferecnceUtil.setLightSwitch(mac, false);
                        }
                    }
                    for (int i = 0; i < deviceInfos.size(); i++) {
                        // This local mac shadows the field; this.mac is still the selected light.
                        String mac = deviceInfos.get(i).getMac();
                        closeLight(mac);
                        if (this.mac.equals(mac)) {//如果重关闭的mac和选择的mac相同
                            tvLightOn.setText("OFF");
                            tvLightOn.setSelected(false);
                            sbBright.setProgress(0);//0
                            SqlUtil.updateBright(this.mac, 0);
                            sbBright.setEnabled(false);
                            SharePreferecnceUtil.setLightSwitch(this.mac, false);
                        }
                    }
                    imgRight.setImageResource(R.drawable.ic_color_close);
                    // The flag is cleared only after all lights have been sent their off commands.
                    BTLightAplication.isAllOn = false;
                } else {
                    isOn = true;
                    // The flag is set before the loops so state read during them sees the master
                    // switch as on.
                    BTLightAplication.isAllOn = true;
                    for (Device device : mMeshs) {
                        // Only the selected mesh entry has its controls restored; the others are
                        // just powered on.
                        if (mac.equals(device.getDeviceId() + "")) {
                            // Switching off zeroed brightProgress; w still holds the brightness
                            // from before, on the 0 to 255 scale.
                            brightProgress = (int) (float) (Integer.valueOf(w) / 2.55);
                            tvLightOn.setText("ON");
                            tvLightOn.setSelected(true);
                            sbBright.setProgress(brightProgress + 1);
                            // Stores (int)(49 * 2.55) = 124 on the 0 to 255 scale.
                            SqlUtil.updateBright(mac, (int) (brightProgress * 2.55));
                            sbBright.setEnabled(true);
                            SharePreferecnceUtil.setLightSwitch(mac, true);
                        }
                        PowerModelApi.setState(device.getDeviceId(), PowerModelApi.PowerState.ON, false);
                    }

                    // Each plain light is turned back on by sending colour scaled by brightness;
                    // the selected one uses the page's r, g, b and w, the others their stored
                    // values.
                    for (int i = 0; i < deviceInfos.size(); i++) {
                        String mac = deviceInfos.get(i).getMac();
                        int progress = 0;
                        String R = null;
                        String G = null;
                        String B = null;
                        if (!this.mac.equals(mac)) {//关闭之前保存的值
                            // A light with stored brightness 0 is sent black and so stays dark.
                            progress = (int) (SqlUtil.queryDeviceBright(mac) / 2.55);
                            String rgb = SqlUtil.queryDeviceRgb(mac);
                            if (rgb == null || rgb.equals("")) {
                                rgb = "FFFFFF";
                            }
                            R = rgb.substring(0, 2);
                            G = rgb.substring(2, 4);
                            B = rgb.substring(4, 6);
                        } else {//关闭之前的值
                            // Same restore as the mesh branch: w "127" gives progress 49.
                            progress = (int) (float) (Integer.valueOf(w) / 2.55);
                            brightProgress = progress;
                            tvLightOn.setText("ON");
                            tvLightOn.setSelected(true);
                            sbBright.setProgress(brightProgress + 1);
                            SqlUtil.updateBright(this.mac, (int) (brightProgress * 2.55));
                            sbBright.setEnabled(true);
                            SharePreferecnceUtil.setLightSwitch(this.mac, true);
                            R = this.r;
                            G = this.g;
                            B = this.b;
                        }
                        mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(color(R, progress)), TextUtil.stringToByte(color(G, progress)), TextUtil.stringToByte(color(B, progress)), TextUtil.stringToByte("00"));
                    }

                    imgRight.setImageResource(R.drawable.ic_color_open);
                }
                break;

            // Toggles only the selected light, and only while the master switch is on.
            case R.id.tv_light_on://灯的开关
                if (!BTLightAplication.isAllOn) {
                    return;
                }
                if (TextUtils.isEmpty(mac)) {
                    return;
                }
                if (isOn) {
                    if (isMesh) {
                        PowerModelApi.setState(Integer.valueOf(mac), PowerModelApi.PowerState.OFF, false);
                    } else {
                        closeLight(mac);
                    }
                    tvLightOn.setText("OFF");
                    tvLightOn.setSelected(false);
                    // The bar goes to 0 while w keeps the old brightness for switching back on.
                    sbBright.setProgress(0);//0
                    SqlUtil.updateBright(mac, 0);
                    sbBright.setEnabled(false);
                    isOn = false;
                    SharePreferecnceUtil.setLightSwitch(mac, isOn);
                } else {
                    // Brightness is restored from w, e.g. "127" gives 49 and the bar shows 50.
                    int progress = (int) (float) (Integer.valueOf(w) / 2.55);

                    // Channels are reloaded from storage, replacing whatever r, g and b held; a
                    // light with none stored is treated as white.
                    String rgb = SqlUtil.queryDeviceRgb(mac);
                    if (rgb == null || rgb.equals("")) {
                        rgb = "FFFFFF";
                    }
                    r = rgb.substring(0, 2);
                    g = rgb.substring(2, 4);
                    b = rgb.substring(4, 6);
                    // A mesh light is just powered on; no colour or brightness is sent with it.
                    if (isMesh) {
                        PowerModelApi.setState(Integer.valueOf(mac), PowerModelApi.PowerState.ON, false);
                    } else {
                        mActivity.mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(color(r, progress)), TextUtil.stringToByte(color(g, progress)), TextUtil.stringToByte(color(b, progress)), TextUtil.stringToByte("00"));
                    }
                    tvLightOn.setText("ON");
                    tvLightOn.setSelected(true);
                    sbBright.setProgress(progress + 1);
                    SqlUtil.updateBright(mac, (int) (progress * 2.55));
                    sbBright.setEnabled(true);
                    isOn = true;
                    SharePreferecnceUtil.setLightSwitch(mac, isOn);
                }
                break;

            // Each preset sends a fixed colour through choseColor, which also stores a fixed
            // picker position in dp converted to pixels; initDisk then reads that position back to
            // move the picker marker.
            case R.id.tv_white:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("FFFFFF", TextUtil.dpToPx(103f), TextUtil.dpToPx(103f));
                // initDisk re-reads the stored colour and position, so the disk shows the preset
                // just chosen.
                initDisk();
                break;

            case R.id.tv_yellow:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("FFFF00", TextUtil.dpToPx(33f), TextUtil.dpToPx(57f));
                initDisk();
                break;

            case R.id.tv_red:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("FE0100", TextUtil.dpToPx(100f), TextUtil.dpToPx(23f));
                initDisk();
                break;

            case R.id.tv_blue:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("0001FE", TextUtil.dpToPx(190f), TextUtil.dpToPx(135f));
                initDisk();
                break;

            case R.id.tv_green:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("00FF01", TextUtil.dpToPx(27f), TextUtil.dpToPx(143f));
                initDisk();
                break;

            case R.id.tv_cyan:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("00FFFF", TextUtil.dpToPx(113f), TextUtil.dpToPx(180f));
                initDisk();
                break;

            case R.id.tv_purple:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("FF01FD", TextUtil.dpToPx(160f), TextUtil.dpToPx(52f));
                initDisk();
                break;

            case R.id.tv_orange:
                if (!BTLightAplication.isAllOn) {
                    return;
                } else {
                    if (!isOn) {
                        return;
                    }
                }
                choseColor("FF6700", TextUtil.dpToPx(77f), TextUtil.dpToPx(27f));
                initDisk();
                break;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_color;
    }
}
