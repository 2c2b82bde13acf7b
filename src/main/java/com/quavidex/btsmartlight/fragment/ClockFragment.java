/*
 * Screen for setting a per-light on-alarm or off-alarm: the user picks a light from a horizontal
 * list, picks open or close with two radio buttons, toggles the alarm with a switch and sets the
 * time on 12-hour number pickers. The switch and save button send set or cancel commands through
 * the activity's BLE protocol and store the on/off state per mac in shared preferences. Alarm
 * readbacks arrive as an ACTION_ALARM broadcast, which fills the pickers and shows how long
 * remains until the alarm. A progress dialog covers each request and is closed by the broadcast or
 * by an 8-second timeout on mHandler. The light list is reloaded on resume and on the
 * device-update EventBus message, and the chosen index is clamped on each reload.
 */
package com.quavidex.btsmartlight.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.activity.MainActivity;
import com.quavidex.btsmartlight.adapter.LightAdapter;
import com.quavidex.btsmartlight.base.ClockInfo;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.btlight.AlarmBean;
import com.quavidex.btsmartlight.btlight.ProtocolBtLight;
import com.quavidex.btsmartlight.btlight.TimeUtil;
import com.quavidex.btsmartlight.ui.CheckBoxButton;
import com.quavidex.btsmartlight.ui.HorizontalListView;
import com.quavidex.btsmartlight.utils.DateUtils;
import com.quavidex.btsmartlight.utils.DebugLog;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.TextUtil;
import com.quavidex.slidingmenu.lib.SlidingMenu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("SimpleDateFormat")
public class ClockFragment extends BlankFragment implements View.OnClickListener {

    /**
     * mHandler message that closes the progress dialog; it is sent 8000 ms after showDialog as a
     * timeout.
     */
    private final static int MSG_CLOSE_DIALOG = 10001;
    /**
     * mHandler message sent 5000 ms after a save; it stops the loading animation and shows the
     * time text again.
     */
    private final static int MSG_UPDATE_UI = 10002;
    private NumberPicker npHour;
    private NumberPicker npAmpm;
    private NumberPicker npMinute;
    private HorizontalListView listViewLight;
    private ArrayList<DeviceInfo> deviceInfos;
    private ArrayList<String> lightName = new ArrayList<String>();
    private LightAdapter lightAdapter;
    private String mac;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private MainActivity activity;
    private LinearLayout layTime;
    private RelativeLayout layBaseLeft;
    private CheckBoxButton cbbClock;
    private RadioButton btnOpen, btnClose;
    private TextView tvTime;
    private ImageView imgLoadimg;
    /**
     * Index into deviceInfos of the selected light; initMac turns it into mac.
     */
    private int lightChosed;
    /**
     * Boxed flag mirroring the switch; initSwitch fills it from preferences for the selected alarm
     * slot.
     */
    private Boolean clockSwitch;
    private ProtocolBtLight mProtocol;
    private Animation animation;
    /**
     * Alarm time as hour, minute and "00" seconds, parsed with the "HHmmss" pattern in initTime.
     */
    private String clockTime;
    private String curTime;
    /**
     * Only checked for null: non-null means an alarm was read back, so initTime shows clockTime
     * instead of the current time.
     */
    private ClockInfo mClockInfo;
    private SlidingMenu slidingMenu;

    @Override
    protected int getContentView() {
        return R.layout.fragment_clock;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_DIALOG:
                    dismissDialog();
                    break;
                case MSG_UPDATE_UI:
                    if (null != animation) {
                        imgLoadimg.clearAnimation(); // 停止动画
                    }
                    tvTime.setVisibility(View.VISIBLE);
                    imgLoadimg.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles the ACTION_ALARM broadcast whose "EXTRAC_ALARM" extra carries the alarm read from
     * the light.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ALARM")) {
                AlarmBean alarm = (AlarmBean) intent.getSerializableExtra("EXTRAC_ALARM");
                // With no alarm the time text is hidden and the switch unchecked; if it was on,
                // that runs the listener from initSwitch, which sends a cancel and stores the slot
                // as off.
                if (alarm == null || alarm.equals("")) {
                    tvTime.setVisibility(View.INVISIBLE);
                    imgLoadimg.setVisibility(View.GONE);
                    cbbClock.setChecked(false);
                } else {
                    // A non-null mClockInfo makes the initTime call below load the pickers from
                    // clockTime.
                    mClockInfo = new ClockInfo();
                    if (null != animation) {
                        imgLoadimg.clearAnimation(); // 停止动画
                    }
                    imgLoadimg.setVisibility(View.GONE);
                    tvTime.setVisibility(View.VISIBLE);
                    String hour = TextUtil.byteToString(alarm.getHour());
                    String minute = TextUtil.byteToString(alarm.getMinute());
                    clockTime = hour + minute + "00";
                    initTime();

                    SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
                    Date curDate = new Date(System.currentTimeMillis());
                    curTime = formatter.format(curDate);

                    // The first two comma-separated fields of the result are shown as hours and
                    // minutes, worded for the on or off alarm by whichever radio button is
                    // checked.
                    String betTime = DateUtils.betTime(curTime, clockTime);
                    String[] bet = betTime.split(",");
                    if (btnOpen.isChecked()) {
                        tvTime.setText(getString(R.string.clock_time_open, bet[0] + getString(R.string.clock_time_hour) + bet[1] + getString(R.string.clock_time_min)));
                    } else if (btnClose.isChecked()) {
                        tvTime.setText(getString(R.string.clock_time_close, bet[0] + getString(R.string.clock_time_hour) + bet[1] + getString(R.string.clock_time_min)));
                    }
                }
                // Closes the dialog and cancels its pending timeout whether or not an alarm came
                // back.
                dismissDialog();
            }
        }
    };

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventBusMessage event) {
        super.onEvent(event);

        // Any device-list change reloads the light names and reselects mac.
        if ("com.quavidex.btsmartlight.action.update.device".equals(event.message)) {
            initData();
        } }

    @Override
    protected void initAllMembersData(Bundle savedInstanceState) {
        DebugLog.error("initAllMembersData");
        IntentFilter filter = new IntentFilter("ACTION_ALARM");
        // Registered for the life of this view; onDestroyView unregisters it.
        getActivity().registerReceiver(mReceiver, filter);
        activity = (MainActivity) getActivity();
        mContext = getActivity();
        // Takes the protocol from the activity's BLE service, so that service must already exist
        // when this view is built.
        mProtocol = activity.mBleService.mProtocol;
        slidingMenu = activity.getSlidingMenu();
        // Changed while this view exists; onDestroyView sets it back to TOUCHMODE_FULLSCREEN.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // initUI comes first because initData fills lightAdapter, and initDetail comes last
        // because it needs deviceInfos and mac.
        initUI();
        initData();
        initDetail();
    }

    /**
     * 初始化受到影响的view
     */
    private void initDetail() {
        // Order matters: the switch state decides whether initClock asks the light for its alarm.
        initSwitch();
        initClock();
        initTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initClock() {
        // The alarm is only read from the light when the selected slot is stored as on for this
        // mac: slot 1 for open, slot 0 for close.
        if (btnOpen.isChecked() && SharePreferecnceUtil.getClockOpen(mac)) {
            readAlarm(1);
        } else if (btnClose.isChecked() && SharePreferecnceUtil.getClockClose(mac)) {
            readAlarm(0);
        }
    }

    private void readAlarm(int index) {
        // An empty mac, set by initMac when there are no devices, skips both the dialog and the
        // request.
        if (!mac.equals("")) {
            // The dialog stays up until the ACTION_ALARM broadcast or the 8-second timeout closes
            // it.
            showDialog();
            mProtocol.readAlarm(mac, (byte) index);
        }
    }

    private void initData() {
        // Cleared first, so repeated reloads do not append duplicate names.
        lightName.clear();
        deviceInfos = BTLightAplication.getInstance().getAllDeviceInfo();

        for (int i = 0; i < deviceInfos.size(); i++) {
            lightName.add(deviceInfos.get(i).getName());
        }
        lightAdapter.setData(lightName);

        initMac();
    }

    private void initMac() {
        // A reload can shrink the list under the chosen light; the first light is chosen then.
        if (lightChosed >= deviceInfos.size()) {
            lightChosed = 0;
            lightAdapter.setChose(lightChosed);
        }
        // With an empty list mac becomes "", which readAlarm treats as nothing to read.
        if (deviceInfos.size() != 0) {
            mac = deviceInfos.get(lightChosed).getMac();
        }else {
            mac="";
        }
    }

    /**
     * 控件显示，与本地存储状态同步
     */
    private void initSwitch() {
        // With no devices the switch is forced off and disabled; a device enables it again.
        if (deviceInfos.size() == 0) {
            clockSwitch = false;
            cbbClock.setEnabled(false);
        } else {
            cbbClock.setEnabled(true);
            // Both radio buttons are checked in turn; when exactly one is on, the switch follows
            // the stored flag for that slot, otherwise clockSwitch keeps its previous value.
            if (btnOpen.isChecked() && !btnClose.isChecked()) {
                clockSwitch = SharePreferecnceUtil.getClockOpen(mac);
            } else if (btnClose.isChecked() && !btnOpen.isChecked()) {
                clockSwitch = SharePreferecnceUtil.getClockClose(mac);
            }
        }

        // Callers remove the switch listener before this call, so setting the stored state here
        // sends no command; the listener is attached again below.
        cbbClock.setChecked(clockSwitch);

        if (clockSwitch) {
            layTime.setVisibility(View.VISIBLE);
        } else {
            layTime.setVisibility(View.INVISIBLE);
        }
        cbbClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clockSwitch = isChecked;
                // Four cases from switch state and radio button: off with open cancels slot 1, on
                // with open sets it, on with close sets slot 0, off with close cancels slot 0,
                // each also storing the new flag for mac.
                if (!isChecked && btnOpen.isChecked()) {
                    boolean sent = mProtocol.cancelAlarm(mac, (byte) 1);
                    DebugLog.error("cancelOn：" + sent);
                    mClockInfo = null;
                    layTime.setVisibility(View.INVISIBLE);
                    SharePreferecnceUtil.setClockOpen(mac, false);
                } else if (isChecked && btnOpen.isChecked()) {
                    layTime.setVisibility(View.VISIBLE);
                    imgLoadimg.setVisibility(View.GONE);
                    tvTime.setVisibility(View.VISIBLE);
                    SharePreferecnceUtil.setClockOpen(mac, true);
                    setClock();
                } else if (isChecked && btnClose.isChecked()) {
                    SharePreferecnceUtil.setClockClose(mac, true);
                    setClock();
                    layTime.setVisibility(View.VISIBLE);
                    imgLoadimg.setVisibility(View.GONE);
                    tvTime.setVisibility(View.VISIBLE);
                } else if (!isChecked && btnClose.isChecked()) {
                    boolean sent = mProtocol.cancelAlarm(mac, (byte) 0);
                    DebugLog.error("cancelOff：" + sent);
                    mClockInfo = null;
                    SharePreferecnceUtil.setClockClose(mac, false);
                    layTime.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 初始化时间控件
     */
    private void initTime() {

        // Called again on each radio change and each readback, so the pickers and save listener
        // are looked up and configured every time.
        npHour = (NumberPicker) rootView.findViewById(R.id.numberPicker_hour);//1-12
        npHour.setMaxValue(12);
        npHour.setMinValue(1);
        npHour.setOnScrollListener(onScrollListener);


        npMinute = (NumberPicker) rootView.findViewById(R.id.numberPicker_minute);
        npMinute.setMaxValue(59);
        npMinute.setMinValue(0);
        npMinute.setOnScrollListener(onScrollListener);


        npAmpm = (NumberPicker) rootView
                .findViewById(R.id.numberPicker_am_pm);
        rootView.findViewById(R.id.save).setOnClickListener(this);
        npAmpm.setMaxValue(1);
        npAmpm.setMinValue(0);
        npAmpm.setOnScrollListener(onScrollListener);
        // AM/PM picker values 0 and 1 are shown as the localized AM and PM strings.
        npAmpm.setDisplayedValues(new String[]{getActivity().getResources().getString(R.string.clock_am), getActivity().getResources().getString(R.string.clock_pm)});

        // With no alarm read, the pickers start at the current time from Calendar's 12-hour
        // fields.
        if (null == mClockInfo) {
            npAmpm.setValue(Calendar.getInstance().get(Calendar.AM_PM));
            npHour.setValue(Calendar.getInstance().get(Calendar.HOUR));
            npMinute.setValue(Calendar.getInstance().get(Calendar.MINUTE));
        } else {
            SimpleDateFormat fm = new SimpleDateFormat("HHmmss");
            try {
                Date alarmDate = fm.parse(clockTime);
                // Converts the 24-hour alarm hour to the 12-hour pickers, e.g. 0 gives 12 AM, 9
                // gives 9 AM, 12 gives 12 PM and 15 gives 3 PM.
                if (alarmDate.getHours() == 0) {
                    npAmpm.setValue(0);
                    npHour.setValue(12);
                } else if (alarmDate.getHours() < 12) {
                    npAmpm.setValue(0);
                    npHour.setValue(alarmDate.getHours());
                } else if (alarmDate.getHours() == 12) {
                    npAmpm.setValue(1);
                    npHour.setValue(alarmDate.getHours());
                } else {
                    npAmpm.setValue(1);
                    npHour.setValue(alarmDate.getHours() - 12);
                }
                npMinute.setValue(alarmDate.getMinutes());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    private void initUI() {
        layBaseLeft = (RelativeLayout) rootView.findViewById(R.id.lay_base_left);
        layBaseLeft.setOnClickListener(this);

        listViewLight = (HorizontalListView) rootView.findViewById(R.id.listView_light);
        lightAdapter = new LightAdapter(mContext);
        listViewLight.setAdapter(lightAdapter);
        listViewLight.setOnItemClickListener(onItemClickListener);

        btnOpen = (RadioButton) rootView.findViewById(R.id.btn_open);
        btnClose = (RadioButton) rootView.findViewById(R.id.btn_close);
        // Checked before the listeners are attached, so onOpenListener does not run initSwitch
        // before initData has loaded deviceInfos.
        btnOpen.setChecked(true);
        btnOpen.setOnCheckedChangeListener(onOpenListener);
        btnClose.setOnCheckedChangeListener(onCloseListener);

        tvTime = (TextView) rootView.findViewById(R.id.tv_time);
        imgLoadimg = (ImageView) rootView.findViewById(R.id.img_loading);
        imgLoadimg.setVisibility(View.GONE);
        layTime = (LinearLayout) rootView.findViewById(R.id.lay_time);
        layTime.setVisibility(View.VISIBLE);
        cbbClock = (CheckBoxButton) rootView.findViewById(R.id.chk_clock);
    }

    /**
     * Selecting close unchecks open and rebuilds the switch for slot 0; the switch listener is
     * removed first so the rebuild sends no command, and if the stored state is on, the slot 0
     * alarm is read back.
     */
    CompoundButton.OnCheckedChangeListener onCloseListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                initTime();
                btnOpen.setChecked(false);
                cbbClock.setOnCheckedChangeListener(null);
                initSwitch();
                if (cbbClock.isChecked()) {
                    readAlarm(0);
                }
            }
        }
    };

    /**
     * Mirror of onCloseListener for the open alarm, slot 1.
     */
    CompoundButton.OnCheckedChangeListener onOpenListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                initTime();
                btnClose.setChecked(false);
                cbbClock.setOnCheckedChangeListener(null);
                initSwitch();
                if (cbbClock.isChecked()) {
                    readAlarm(1);
                }
            }
        }
    };

    /**
     * 设置闹钟
     */
    private void setClock() {
        // The dialog is shown even when the send is skipped below; then the timeout or a broadcast
        // closes it.
        showDialog();
        // getHour converts the 12-hour pickers to 0–23 for the device.
        byte hour = (byte) getHour();
        byte minute = (byte) npMinute.getValue();

        if (activity.mBleService == null || deviceInfos.size() == 0) {
            DebugLog.error("no device or service error");
        } else {
            // The open alarm goes to slot 1 with a final byte "FF"; the close alarm goes to slot 0
            // with "00"; both pass all seven weekdays from getWeekDay.
            if (btnOpen.isChecked()) {
                boolean sent = mProtocol.setAlarmOn(mac, (byte) 1, hour,
                        minute, (byte) 00, getWeekDay(),
                        TextUtil.stringToByte("00"),
                        TextUtil.stringToByte("00"),
                        TextUtil.stringToByte("00"),
                        TextUtil.stringToByte("FF"));
                DebugLog.error("setClockOn：" + sent);
                // One second after sending, the same slot is read back, so the ACTION_ALARM
                // broadcast refreshes the shown time.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mProtocol.readAlarm(mac, (byte) 1);
                    }
                }, 1000);
            } else if (btnClose.isChecked()) {
                boolean sent = mProtocol.setAlarmOff(mac, (byte) 0, hour,
                        minute, (byte) 00, getWeekDay(),
                        TextUtil.stringToByte("00"),
                        TextUtil.stringToByte("00"),
                        TextUtil.stringToByte("00"),
                        TextUtil.stringToByte("00"));
                DebugLog.error("setClockOff：" + sent);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mProtocol.readAlarm(mac, (byte) 0);
                    }
                }, 1000);
            }
        }
    }

    private TimeUtil.DayOfWeek[] getWeekDay() {
        return new TimeUtil.DayOfWeek[]{TimeUtil.DayOfWeek.SUNDAY, TimeUtil.DayOfWeek.MONDAY, TimeUtil.DayOfWeek.TUESDAY, TimeUtil.DayOfWeek.WEDNESDAY, TimeUtil.DayOfWeek.THURSDAY,
                TimeUtil.DayOfWeek.FRIDAY, TimeUtil.DayOfWeek.SATURDAY};
    }

    /**
     * Converts AM/PM and hour 1–12 to 24-hour time, e.g. AM 12 gives 0, AM 7 gives 7, PM 12 gives
     * 12 and PM 3 gives 15.
     */
    private int getHour() {
        int ampm = npAmpm.getValue();
        int hour = npHour.getValue();
        if (ampm == 0) {
            hour = (hour == 12) ? 0 : hour;
        } else {
            hour = (hour == 12) ? 12 : hour + 12;
        }
        return hour;
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row's id is used as the index into deviceInfos.
            lightChosed = (int) id;
            lightAdapter.setChose(lightChosed);
            initMac();
            // The listener is removed so the switch refresh inside initDetail does not send set or
            // cancel commands for the newly chosen light.
            cbbClock.setOnCheckedChangeListener(null);
            initDetail();
        }
    };

    NumberPicker.OnScrollListener onScrollListener = new NumberPicker.OnScrollListener() {

        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the full-screen touch mode changed in initAllMembersData and drops the
        // receiver; the base class unregisters from EventBus.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getActivity().unregisterReceiver(mReceiver);
    }

    private void showDialog() {
        // Only one dialog at a time; a second request while one is shown neither opens another nor
        // restarts the timeout.
        if (null == mProgressDialog) {
            mProgressDialog = ProgressDialog.show(mContext, "", getResources().getString(R.string.dialog_waiting), true);
            mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DIALOG, 8000);
        }
    }

    private void dismissDialog() {
        // Removing the pending timeout first keeps a later MSG_CLOSE_DIALOG from closing a dialog
        // opened after this one.
        mHandler.removeMessages(MSG_CLOSE_DIALOG);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_base_left:
                activity.showMenu();
                break;
            case R.id.save:
                setClock();
                // Five seconds after saving, MSG_UPDATE_UI shows the time text again even if no
                // readback arrives.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, 5000);
                break;
            default:
                break;
        }
    }
}
