/*
 * Application-wide controller that runs two light paths side by side: a bound BLE service that
 * sets per-device colours by MAC, and a mesh service reached through a bridge connection, which
 * this class drives as the DeviceController. Mesh service events arrive on one Handler. It moves
 * the association, group assignment, removal and connect-retry flows forward through shared fields
 * such as the selected device id, pending listeners and ack counters, and each flow has a delayed
 * timeout Runnable. Connected and stored devices are mirrored into an in-memory map, an SQL table
 * and shared preferences, and each map change is announced by broadcast and EventBus. A shake
 * gesture recolours the lights over both paths. The mesh path needs setRefresh before bindService,
 * because the bridge list comes from the refresh interface.
 */
package com.quavidex.btsmartlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.listener.AssociationListener;
import com.quavidex.btsmartlight.listener.AssociationStartedListener;
import com.quavidex.btsmartlight.listener.DataListener;
import com.quavidex.btsmartlight.listener.GroupListener;
import com.quavidex.btsmartlight.listener.InfoListener;
import com.quavidex.btsmartlight.listener.RemovedListener;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.DeviceStore;
import com.quavidex.btsmartlight.mesh.GroupDevice;
import com.quavidex.btsmartlight.mesh.LightState;
import com.quavidex.btsmartlight.mesh.PowState;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.DebugLog;
import com.quavidex.btsmartlight.utils.ShakeListener;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;
import com.quavidex.btsmartlight.utils.SqlUtil;
import com.quavidex.btsmartlight.utils.TextUtil;
import com.calterex.mesh.AttentionModelApi;
import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.FirmwareModelApi;
import com.calterex.mesh.GroupModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PowerModelApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Also serves as its own DeviceController: onCreate sets mController to this, and getController
 * hands it out.
 */
public class BTLightAplication extends Application implements DeviceController {
    private static final String TAG = BTLightAplication.class.getSimpleName();
    /**
     * Waits are 10 s for a removal ack and 10 s per connect attempt with up to 3 attempts; group
     * acks get 20 s, and a drop within 500 ms of connecting triggers a reconnect.
     */
    private static final int REMOVE_ACK_WAIT_TIME_MS = 10 * 1000;
    private static final long DISCONNECT_WATCH_TIME_MS = 500;
    private static final int CONNECT_WAIT_TIME_MS = 10 * 1000;
    private static final int CONNECT_RETRIES = 3;
    private static final int GROUP_ACK_WAIT_TIME_MS = 20 * 1000;
    public static boolean isAllOn=true;
    /**
     * Keyed by the MAC string from the connection broadcast; every mutator below is synchronized
     * and announces the change after it.
     */
    private HashMap<String, DeviceInfo> mDeviceInfoMap = new HashMap<String, DeviceInfo>();
    private static BTLightAplication mInstance;
    private ShakeListener mShakeListener=null;
    /**
     * Compared against the three shake type strings in onShake; it is read from preferences once
     * in onCreate, so a later change takes effect only by assigning this field.
     */
    public static String shakeType;
    /**
     * Each entry is six hex digits split as two-digit red, green and blue parts; the index picked
     * by setSevenColor is also passed to the mesh handler.
     */
    private String [] sevenColor =new String [] {"FFFF00","FE0100","0001FE","00FF01","00FFFF","FF01FD", "FF6700"};
    /**
     * Holds the previous pick as red+green+blue, which rebuilds the same entry string, so the next
     * pick can be compared with sevenColor entries directly; it is null before the first shake, so
     * any index passes then.
     */
    private String lastSevenColor;


    /**
     * Must be set before bindService, which reads the bridge list from it; onConnected also calls
     * onRefresh on it.
     */
    public void setRefresh(RefreshInterface refreshInterface) {
        this.mRefreshInterface = refreshInterface;
    }

    RefreshInterface mRefreshInterface;

    public interface RefreshInterface {
        ArrayList<BluetoothDevice> getScanDevices();

        void onRefresh();
    }


    /**
     * Activities registered through addActivity, kept in registration order so FinishActivity can
     * close them all.
     */
    private List<Activity> activities;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A locale change closes every tracked activity and unbinds the BLE service.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                FinishActivity();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.error(TAG + ":onCreate");

        // Stored first so getInstance returns this application to any code that runs after
        // onCreate.
        mInstance = this;
        activities = new ArrayList<Activity>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(mReceiver, intentFilter);

        regService();

        mController = this;

        // The store must exist before restoreSettings or mesh messages use it; mMeshHandler
        // already exists from its field initializer.
        mDeviceStore = new DeviceStore();
        registerConnectStateReceiver();
        mShakeListener = new ShakeListener(this);
        shakeType= SharePreferecnceUtil.getShakeType();
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
                @Override
                public void onShake() {

                    // Shakes count only while the top task belongs to this package.
                    if(isForeground(getApplicationContext())){
                        if(shakeType.equals("com.quavidex.btsmartlight.shake.none")) {
                            return;
                        }
                        if(shakeType.equals("com.quavidex.btsmartlight.shake.random")) {
                            setRandom();
                        }
                        if(shakeType.equals("com.quavidex.btsmartlight.shake.seven")) {
                            setSevenColor();
                        }



                        // Stops the listener so one shake cannot fire again while the sound plays;
                        // it restarts 1500 ms later unless the type has since been set to none.
                        mShakeListener.stop();


                        startVibrato();


                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                if(!shakeType.equals("com.quavidex.btsmartlight.shake.none")) {
                                    mShakeListener.start();
                                }
                            }
                        }, 1500);
                    }


                }
        });


    }
    public void regService(){
        initBleService();
    }

    private boolean isForeground(Context context) {
        // Only the single top running task is checked, and its top activity's package decides the
        // result.
        ActivityManager.RunningTaskInfo info = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
        String topPackage = info.topActivity.getPackageName();
        if (!TextUtils.isEmpty(topPackage) && topPackage.equals(getPackageName())) {
            return true;
        }
        return false;
    }


    /**
     * Builds one random colour from pairs of hex digits (picks "3" then "c" give red "3c") and
     * sends it with a fourth byte "00" to every device in the map over the BLE protocol. The mesh
     * path receives only the digit table and draws its own digits in the handler, so its colour is
     * picked independently.
     */
    private void setRandom(){
        ArrayList<DeviceInfo> deviceInfos = getAllDeviceInfo();
        final String[] color = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
        Random random=new Random();
        String red=color[random.nextInt(16)]+color[random.nextInt(16)];
        String green=color[random.nextInt(16)]+color[random.nextInt(16)];
        String blue=color[random.nextInt(16)]+color[random.nextInt(16)];

        for(int i = 0;i < deviceInfos.size();i++){
            String mac = deviceInfos.get(i).getMac();
            // Requires mBleService to be bound; it stays null until onServiceConnected runs.
            mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(red),TextUtil.stringToByte(green),TextUtil.stringToByte(blue),TextUtil.stringToByte("00"));


        }

        // Sent from a worker thread; MeshHandler was built with the looper of the thread that
        // constructed the application, so handleMessage runs there, not on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg=new Message();
                msg.what=MSG_MESH_RANDOM;
                msg.obj=color;
                mMeshHandler.sendMessage(msg);



            }
        }).start();

    }

    /**
     * Chooses an index whose colour differs from the previous shake: if the last pick was index 2,
     * draws of 2 are rejected until another index comes up. The index goes to the mesh handler,
     * and the same colour goes to each BLE device in the map.
     */
    private void setSevenColor(){

        int pick;
        do {
            pick = new Random().nextInt(7);
        } while (sevenColor[pick].equals(lastSevenColor));
        final int i= pick;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg=new Message();
                msg.what=MSG_MESH_SEVEN;
                msg.obj=i;
                mMeshHandler.sendMessage(msg);
            }
        }).start();
        ArrayList<DeviceInfo> deviceInfos = getAllDeviceInfo();
        // Example: index 6, "FF6700", splits into red "FF", green "67" and blue "00".
        String red=sevenColor[i].substring(0,2);
        String green=sevenColor[i].substring(2,4);
        String blue=sevenColor[i].substring(4,6);
        lastSevenColor=red+green+blue;
        for(int j = 0;j < deviceInfos.size();j++){
            String mac = deviceInfos.get(j).getMac();
            mBleService.mProtocol.setColor(mac, TextUtil.stringToByte(red),TextUtil.stringToByte(green),TextUtil.stringToByte(blue),TextUtil.stringToByte("00"));


        }








    }
    /**
     * Binds the BLE service, and the connection callback fills the static mBleService; a false
     * return from bindService only shows a toast here.
     */
    private void initBleService() {
        Intent gattServiceIntent = new Intent(this, BleApiBtLight.class);
        boolean bindService = bindService(gattServiceIntent, onServicecon, BIND_AUTO_CREATE);
        if (!bindService) {
            Toast.makeText(this, getString(R.string.bindservice_error), Toast.LENGTH_LONG).show();
        }
    }

    public static BleApiBtLight mBleService;
    /**
     * Static so that the same connection object can be passed to unbindService in FinishActivity.
     */
    public static ServiceConnection onServicecon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBleService = ((BleApiBtLight.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    public synchronized static BTLightAplication getInstance() {
        return mInstance;
    }

    /**
     * Removing first and adding again moves an activity that is already present to the end, so the
     * list holds each activity once.
     */
    public void addActivity(Activity activity) {
        if (activities != null) {
            if (activities.contains(activity)) {
                activities.remove(activity);
            }
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activities != null && activities.contains(activity))
            activities.remove(activity);
    }

    /**
     * Finishes each tracked activity without clearing the list itself, then drops the BLE binding
     * if one exists.
     */
    public void FinishActivity() {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i);
            activity.finish();
        }
        if (mBleService != null) {
            unbindService(onServicecon);
            mBleService = null;
        }
    }

    private BroadcastReceiver connectStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The state extra defaults to 4, and any state other than 2 counts as a disconnect, so
            // a missing extra removes the device.
            if (action.equals("ACTION_DEVICE_CONNECT_STATUS")) {
                String mac = intent.getStringExtra("EXTRA_DEVICE_CONNECT_STATUS_ADDRESS");
                int connectState = intent.getIntExtra("EXTRA_DEVICE_CONNECT_STATUS", 4);
                if (connectState == 2) {
                    addConnectedDeviceToApplication(mac);
                } else {
                    removeDisConnectedDeviceFromApplication(mac);
                }

                sendBroadcast(new Intent("com.quavidex.btsmartlight.action.update.device"));
                EventBus.getDefault().post(new EventBusMessage("com.quavidex.btsmartlight.action.update.device"));
            } else if (action.equals(ACTION_UPDATE_MESH)) {
                saveSettings();
            }else if("ACTION_BLUETHOOTH_STATE_CHANGE".equals(action)){ //处理网关蓝牙断开开关的情况，清空设备列表
                // Only state 1 clears the device map; other values leave it as it is.
                int state=intent.getIntExtra("EXTRA_BLUETHOOTH_STATE_CHANGE",0);
                if(state== 1){
                    clearDevices();
                }
            }
        }
    };


    private void registerConnectStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DEVICE_CONNECT_STATUS");
        intentFilter.addAction("ACTION_BLUETHOOTH_STATE_CHANGE");
        intentFilter.addAction(ACTION_UPDATE_MESH);
        registerReceiver(connectStateReceiver, intentFilter);
    }

    /**
     * The first connection creates a row named "BLE_LED", white, sized dpToPx(103) on both sides
     * as a comma-joined pair. Every connection forces the switch on and brightness to 255.
     */
    private void addConnectedDeviceToApplication(String mac) {
        DeviceInfo db = SqlUtil.queryDevice(mac);
        if (db == null) {
            String x = TextUtil.dpToPx(103) + "";
            String y = TextUtil.dpToPx(103) + "";
            db = new DeviceInfo(mac, 0, "BLE_LED", 0, 0, Color.WHITE, x + "," + y, "FF", "FFFFFF");
            SqlUtil.insertDevice(db);
        }
        SharePreferecnceUtil.setLightSwitch(db.getMac(), true);
        SqlUtil.updateBright(db.getMac(), 255);
        addDeviceInfo(db.getMac(), db);
    }

    /**
     * Writes the same SQL defaults, switch and brightness as the connected-device path but never
     * touches mDeviceInfoMap, so mesh devices and groups do not appear in getAllDeviceInfo and
     * shakes reach them only through the mesh command.
     */
    private void addMeshToApplication(String mac) {

        DeviceInfo db = SqlUtil.queryDevice(mac);
        if (db == null) {
            String x = TextUtil.dpToPx(103) + "";
            String y = TextUtil.dpToPx(103) + "";
            db = new DeviceInfo(mac, 0, "BLE_LED", 0, 0, Color.WHITE, x + "," + y, "FF", "FFFFFF");
            SqlUtil.insertDevice(db);
        }
        SharePreferecnceUtil.setLightSwitch(db.getMac(), true);
        SqlUtil.updateBright(db.getMac(), 255);
    }

    private void removeDisConnectedDeviceFromApplication(String mac) {
        removeDeviceInfo(mac);
    }

    /**
     * Each mutator changes the map under the lock, then sends the update broadcast and EventBus
     * post while still holding it.
     */
    public synchronized void addDeviceInfo(String address, DeviceInfo deviceInfo) {
        mDeviceInfoMap.put(address, deviceInfo);
        sendBroadcast(new Intent("com.quavidex.btsmartlight.action.update.device"));
        EventBus.getDefault().post(new EventBusMessage("com.quavidex.btsmartlight.action.update.device"));
    }

    public synchronized void removeDeviceInfo(String address) {
        mDeviceInfoMap.remove(address);
        sendBroadcast(new Intent("com.quavidex.btsmartlight.action.update.device"));
        EventBus.getDefault().post(new EventBusMessage("com.quavidex.btsmartlight.action.update.device"));
    }

    public synchronized void updateDeviceInfo(String address,DeviceInfo deviceInfo) {
        mDeviceInfoMap.put(address, deviceInfo);
        sendBroadcast(new Intent("com.quavidex.btsmartlight.action.update.device"));
        EventBus.getDefault().post(new EventBusMessage("com.quavidex.btsmartlight.action.update.device"));
    }

    public synchronized DeviceInfo getDeviceInfo(String address) {
        return mDeviceInfoMap.get(address);
    }

    /**
     * Returns a new list of the values, so callers can iterate while the map changes; the order
     * follows HashMap iteration, not insertion.
     */
    public synchronized ArrayList<DeviceInfo> getAllDeviceInfo() {
        ArrayList<DeviceInfo> values = new ArrayList<DeviceInfo>();
        for (Map.Entry<String, DeviceInfo> entry : mDeviceInfoMap.entrySet()) {
            values.add(entry.getValue());
        }
        return values;
    }

    /**
     * Empties only the MAC map; the mesh DeviceStore is not touched.
     */
    public synchronized void clearDevices() {
        mDeviceInfoMap.clear();
        sendBroadcast(new Intent("com.quavidex.btsmartlight.action.update.device"));
        EventBus.getDefault().post(new EventBusMessage("com.quavidex.btsmartlight.action.update.device"));
    }

    //Mesh

    private static final String ACTION_UPDATE_MESH = "ACTION_UPDATE_MESH";
    private WeakReference<BTLightAplication> mWeakReference;

    @SuppressLint("HandlerLeak")
    private class MeshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            mWeakReference = new WeakReference<BTLightAplication>(BTLightAplication.this);
            BTLightAplication application = mWeakReference.get();
            switch (msg.what) {
                // For an id not yet in the store, this records id to hash for the later info
                // reply. It adds the device at once without a toast when the hash is nonzero, then
                // asks for MODEL_LOW info, whose answer comes back as case 210.
                case 101:
                    DebugLog.error("MESSAGE_DEVICE_ASSOCIATED");
                    int deviceId = msg.getData().getInt("DEVICEID");
                    int uuidHash = msg.getData().getInt("UUIDHASH31");
                    Device currentDevice = mDeviceStore.getDevice(deviceId);
                    if (currentDevice == null) {
                        mDeviceIdtoUuidHash.put(deviceId, uuidHash);
                        if (uuidHash != 0)
                            addDevice(deviceId, uuidHash, 0, false);
                        ConfigModelApi.getInfo(deviceId, ConfigModelApi.DeviceInfo.MODEL_LOW);
                    }
                    break;
                case 210:
                    DebugLog.error("MESSAGE_CONFIG_DEVICE_INFO");
                    deviceId = msg.getData().getInt("DEVICEID");

                    // SparseIntArray.get returns 0 for an unknown id, so an info reply for a
                    // device that is not pending association skips the MODEL_LOW branch below.
                    uuidHash = mDeviceIdtoUuidHash.get(deviceId);

                    // The byte in the bundle is used as an ordinal into DeviceInfo.values().
                    ConfigModelApi.DeviceInfo deviceInfo = ConfigModelApi.DeviceInfo.values()[msg.getData().getByte("DEVICEINFO")];
                    if (deviceInfo == ConfigModelApi.DeviceInfo.MODEL_LOW) {
                        long info = msg.getData().getLong("DEVICEINFORMATION");

                        // Removes the mapping, then re-adds the device with the reported model
                        // information and a success toast; once removed, the 210 timeout path
                        // cannot report it again.
                        if (uuidHash != 0) {
                            DebugLog.error("uuidHash" + uuidHash);
                            int index = mDeviceIdtoUuidHash.indexOfKey(deviceId);
                            mDeviceIdtoUuidHash.removeAt(index);
                            addDevice(deviceId, uuidHash, info, true);
                            if (mAssListener != null) {
                                mAssListener.deviceAssociated(true);
                            }
                        }
                    } else if (deviceInfo == ConfigModelApi.DeviceInfo.VID_PID_VERSION) {
                        byte[] vid = msg.getData().getByteArray("VIDINFORMATION");
                        byte[] pid = msg.getData().getByteArray("PIDINFORMATION");
                        byte[] version = msg.getData().getByteArray("VERSIONINFORMATION");
                        if (mInfoListener != null) {
                            mInfoListener.onVID_PID_VERSION_Received(vid, pid, version, deviceId, true);
                        }
                    }
                    // Runs for both info kinds; the broadcast makes connectStateReceiver save the
                    // mesh store.
                    sendMeshUpdate();

                    break;
                case 0:
                    DebugLog.error("MESSAGE_LE_CONNECTED");
                    application.onConnected();
                    break;
                case 1:
                    // Reconnect when the link drops shortly after connecting.
                    if (SystemClock.elapsedRealtime() - application.mConnectTime < DISCONNECT_WATCH_TIME_MS) {
                        // Example: connected at 1000 ms elapsed and dropped at 1300 ms gives 300 <
                        // 500, so connect() tries the next bridge in the list; a drop at 1600 ms
                        // is ignored.
                        application.connect();
                    }
                    break;
                case 100:
                    DebugLog.error("MESSAGE_DEVICE_DISCOVERED");
                    ParcelUuid pUuid = msg.getData().getParcelable("UUID");
                    uuidHash = msg.getData().getInt("UUIDHASH31");
                    int rssi = msg.getData().getInt("RSSI");
                    // A discovery whose hash matches a pending removal shows the reset device
                    // advertising again, so removal completes. The store entry goes, the listener
                    // gets success, the pending state clears, discovery filtering stops and the
                    // removal timeout is cancelled. Other discoveries go to the association
                    // listener.
                    if (mRemovedListener != null && mRemovedUuidHash == uuidHash) {
                        mDeviceStore.removeDevice(mRemovedDeviceId);
                        mRemovedListener.onDeviceRemoved(mRemovedDeviceId, true);
                        mRemovedListener = null;
                        mRemovedUuidHash = 0;
                        mRemovedDeviceId = 0;
                        mService.setDeviceDiscoveryFilterEnabled(false);
                        removeCallbacks(removeDeviceTimeout);
                    } else {
                        if (mAssListener != null) {
                            mAssListener.newUuid(pUuid.getUuid(), uuidHash, rssi);
                        }
                    }
                    break;

                case 204:
                    DebugLog.error("MESSAGE_GROUP_NUM_GROUPIDS");
                    // Answer to the getNumModelGroupIds query from setDeviceGroups: stores the
                    // slot count on the selected device so later calls skip the query, then
                    // resumes assignment.
                    if (mGroupAckListener != null) {
                        byte num = msg.getData().getByte("NUMGROUPIDS");
                        SingleDevice device = mDeviceStore.getSingleDevice(mSendDeviceId);
                        device.setNumGroupIndices(num);
                        mDeviceStore.addSingleDevice(device);
                        // Assign the devices into the groups.
                        assignGroups(num);
                    }
                    break;
                case 205:
                    DebugLog.error("MESSAGE_GROUP_MODEL_GROUPID");
                    if (mGroupAckListener != null) {
                        // Each ack records the group id in its slot on the selected device; the
                        // last expected ack reports success and cancels groupAckTimeout, and acks
                        // that arrive after the count reaches 0 are ignored.
                        if (mGroupAcksWaiting > 0) {
                            mGroupAcksWaiting--;
                            byte gIndex = msg.getData().getByte("GROUPINDEX");
                            int gid = msg.getData().getInt("GROUPID");
                            SingleDevice device = mDeviceStore.getSingleDevice(mSendDeviceId);
                            device.setGroupId(gIndex, gid);
                            mDeviceStore.addSingleDevice(device);
                            if (mGroupAcksWaiting == 0) {
                                mGroupAckListener.groupsUpdated(mSendDeviceId, true, getString(R.string.group_update_ok));
                                removeCallbacks(groupAckTimeout);
                            }
                        }
                    }
                    break;

                case 201:
                    DebugLog.error("MESSAGE_TIMEOUT");
                    int expectedMessage = msg.getData().getInt("EXPECTEDMESSAGE");
                    onMessageTimeout(expectedMessage);
                    break;

                case 217:
                    DebugLog.error("MESSAGE_ASSOCIATING_DEVICE");
                    break;
                case 207:
                    DebugLog.error("MESSAGE_FIRMWARE_VERSION");
                    if (mInfoListener != null) {
                        mInfoListener.onFirmwareVersion(msg.getData().getInt("DEVICEID"), msg.getData().getInt("FWVERMAJ"), msg.getData().getInt("FWVERMIN"), true);
                    }
                    break;
                case 214:
                    DebugLog.error("MESSAGE_RECEIVE_STREAM_DATA");

                    break;
                case 216:
                    DebugLog.error("MESSAGE_RECEIVE_STREAM_DATA_END");
                    break;
                // Draws fresh digits from the table in msg.obj and sends one RGB command to
                // destination 0, but only when at least one device supporting model 1 or any group
                // is known.
                case MSG_MESH_RANDOM:
                    Random random = new Random();

                    String[] color1 = (String[]) msg.obj;
                    String red1 = color1[random.nextInt(16)]+color1[random.nextInt(16)];
                    String green1 = color1[random.nextInt(16)]+color1[random.nextInt(16)];;
                    String blue1 = color1[random.nextInt(16)]+color1[random.nextInt(16)];;
                    List<Device> deivces = mController.getDevices(1);
                    List<Device> meshGroups = mController.getGroups();
                    Log.e(TAG, "deivces size: "+deivces.size() );
                    Log.e(TAG, "meshGroups size: "+meshGroups.size() );
                    if (deivces.size() > 0 || meshGroups.size() > 0) {
                        LightModelApi.setRgb(0,TextUtil.stringToByte(red1),TextUtil.stringToByte(green1),
                                TextUtil.stringToByte(blue1),(byte)255,0,false);

                    }

                    break;

                case MSG_MESH_SEVEN:


                    // msg.obj is the boxed Integer index from setSevenColor; the guard and the
                    // send match the random case.
                    int colorIndex = (int) msg.obj;
                    String red2=sevenColor[colorIndex].substring(0,2);
                    String green2=sevenColor[colorIndex].substring(2,4);
                    String blue2=sevenColor[colorIndex].substring(4,6);
                    List<Device> ds = mController.getDevices(1);
                    List<Device> gs = mController.getGroups();
                    Log.e(TAG, "ds size: "+ds.size() );
                    Log.e(TAG, "gs size: "+gs.size() );
                    if (ds.size() > 0 || gs.size() > 0) {
                        LightModelApi.setRgb(0,TextUtil.stringToByte(red2),TextUtil.stringToByte(green2),
                                TextUtil.stringToByte(blue2),(byte)255,0,false);

                    }
                    break;



            }
        }
    }

    /**
     * Cancels the pending connect retry and stamps mConnectTime, which case 1 uses to spot a quick
     * drop.
     */
    public void onConnected() {
        mMeshHandler.removeCallbacks(connectTimeout);
        if (mRefreshInterface != null) {
            mRefreshInterface.onRefresh();
        }
        mConnectTime = SystemClock.elapsedRealtime();
    }

    /**
     * Called from case 201 with the message the service was waiting for; 101 has no break, so it
     * shares 203's failure report. For 210 the smallest pending id (SparseIntArray keys are
     * sorted) is dropped and still reported as added, since case 101 already stored it; VID/PID
     * listeners get empty arrays and failure.
     */
    private void onMessageTimeout(int expectedMessage) {
        switch (expectedMessage) {
            case 101:
                DebugLog.error("MESSAGE_DEVICE_ASSOCIATED");
            case 203:
                DebugLog.error("MESSAGE_CONFIG_MODELS");
                if (mAssListener != null) {
                    mAssListener.deviceAssociated(false);
                }
                break;
            case 204:
                DebugLog.error("MESSAGE_GROUP_NUM_GROUPIDS");
                if (mGroupAckListener != null) {
                    mGroupAckListener.groupsUpdated(mSendDeviceId, false, getString(R.string.timeout));
                }
                break;
            case 207:
                DebugLog.error("MESSAGE_FIRMWARE_VERSION");
                if (mInfoListener != null) {
                    mInfoListener.onFirmwareVersion(0, 0, 0, false);
                }
                break;
            case 210:
                DebugLog.error("MESSAGE_CONFIG_DEVICE_INFO");
                if (mDeviceIdtoUuidHash.size() > 0) {
                    Device dev = mDeviceStore.getDevice(mDeviceIdtoUuidHash.keyAt(0));
                    mDeviceIdtoUuidHash.removeAt(0);
                    if (dev != null) {
                        ToastUI.showShort(dev.getName() + " " + getString(R.string.added));
                    }
                    if (mAssListener != null) {
                        mAssListener.deviceAssociated(true);
                    }
                }
                if (mInfoListener != null) {
                    mInfoListener.onVID_PID_VERSION_Received(new byte[0], new byte[0], new byte[0], 0, false);
                }
        }
    }


    @Override
    public void setLocalLightPower(PowerModelApi.PowerState state) {

    }


    /**
     * mRefreshInterface must already be set. Its scan list becomes the bridge list that connect()
     * indexes, from its first entry.
     */
    public void bindService() {
        mDevices = mRefreshInterface.getScanDevices();
        mDeviceIndex = 0;
        DebugLog.error("mDevices.size:" + mDevices.size());
        Intent gattServiceIntent = new Intent(this, MeshService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private DeviceController mController;

    public DeviceController getController() {
        return mController;
    }
    private MeshService mService = null;
    /**
     * Device ids waiting for their MODEL_LOW info reply, mapped to the uuid hash seen at
     * association.
     */
    private SparseIntArray mDeviceIdtoUuidHash = new SparseIntArray();
    private final Handler mMeshHandler = new MeshHandler();
    private DeviceStore mDeviceStore;
    private AssociationListener mAssListener;
    private GroupListener mGroupAckListener;
    private RemovedListener mRemovedListener;
    private InfoListener mInfoListener;
    /**
     * Pending removal state is set by removeDevice and cleared by the matching discovery or by
     * removeDeviceTimeout.
     */
    private int mRemovedUuidHash;
    private int mRemovedDeviceId;
    private boolean mFirstRun;
    /**
     * Id for the next addLightGroup: 1 on a first run, otherwise one past the highest restored
     * group id.
     */
    private int mNextGroupId;
    /**
     * Counts every connect() call; connectTimeout stops retrying once it reaches CONNECT_RETRIES.
     */
    private int mNumConnectAttempts = 0;
    private int mDeviceIndex = 0;
    private long mConnectTime = 0;
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Restores stored devices before connecting, because restoreSettings decides mFirstRun
            // and hands the service its next device id; the timeout is posted before the first
            // connect, so a bridge that never answers is retried.
            mService = ((MeshService.LocalBinder) iBinder).getService();
            if (mService != null) {
                restoreSettings();
                if (mFirstRun) {
                    mNextGroupId = 1;
                }
                mMeshHandler.postDelayed(connectTimeout, CONNECT_WAIT_TIME_MS);
                connect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Trace: the first connect from onServiceConnected makes the count 1, and timeouts at
            // 10 s and 20 s make it 2 and 3. At 30 s the count equals 3, so a toast is shown
            // instead; onConnected cancels the chain.
            if (mNumConnectAttempts < CONNECT_RETRIES) {
                mMeshHandler.postDelayed(connectTimeout, CONNECT_WAIT_TIME_MS);
                connect();
            } else {
                ToastUI.showLong(getString(R.string.connect_error));
            }
        }
    };


    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mScanCallBack =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {

                    // Every advertisement seen in the scan is handed raw, with its RSSI, to the
                    // mesh service.
                    mService.processMeshAdvert(record, rssi);

                }


            };

    /**
     * Round-robin over the bridge list: with three bridges, calls use index 0, 1, 2, then 0 again.
     * The list must not be empty, and the handler and scan callback are set again on each attempt
     * before connectBridge.
     */
    private void connect() {
        BluetoothDevice device = mDevices.get(mDeviceIndex);

        if (mDeviceIndex < mDevices.size() - 1) {
            mDeviceIndex++;
        } else {
            mDeviceIndex = 0;
        }
        mNumConnectAttempts++;
        mService.setHandler(mMeshHandler);
        mService.setLeScanCallback(mScanCallBack);

        mService.connectBridge(device);
    }
    public void disConnect(){
        // Requires the mesh service to be bound.
        mService.disconnectBridge();
    }



    /**
     * Fires 20 s after group commands go out; if acks are still missing, it reports failure and
     * zeroes the counter, so case 205 ignores late acks.
     */
    private Runnable groupAckTimeout = new Runnable() {
        @Override
        public void run() {
            if (mGroupAcksWaiting > 0) {
                if (mGroupAckListener != null) {
                    mGroupAckListener.groupsUpdated(mSendDeviceId, false, getString(R.string.group_timeout));
                }
                mGroupAcksWaiting = 0;
            }
        }
    };

    /**
     * Wraps the raw values in a SingleDevice with a blank name; showSuc adds a success toast,
     * which only the info-reply path asks for.
     */
    private void addDevice(int deviceId, int uuidHash, long information, boolean showSuc) {
        SingleDevice device = new SingleDevice(deviceId, " ", uuidHash, information, 0);
        addDevice(device);
        if (showSuc) {
            ToastUI.showShort(getString(R.string.toast_connect_suc));
        }

    }
    /**
     * Called with the uuid hash as a decimal string; a missing SQL row yields "MeshLight".
     */
    private String getName(String mac){
        DeviceInfo db=SqlUtil.queryDevice(mac);
        if(null!=db){
            return db.getName();
        }
        return "MeshLight";
    }

    /**
     * Model support picks the state and a label: 20 gives LightState, 21 is checked only when 20
     * is absent, and 19 replaces the state with PowState even for a device that supports 20. A
     * device supporting neither 20 nor 21 goes into the store but gets no SQL row, and the shown
     * name comes from SQL by uuid hash.
     */
    private void addDevice(SingleDevice device) {
        String name = null;
        if (device.isModelSupported(20)) {
            name = "Light ";
            device.setState(new LightState());
        }

        if (device.isModelSupported(21) && name == null) {

            name = "Switch ";
        }

        if (device.isModelSupported(19)) {
            device.setState(new PowState());
        }


        if (name == null) name = "Device ";
        String deviceName = getName(device.getUuidHash()+"");
        device.setName(deviceName);
        mDeviceStore.addSingleDevice(device);
        if (name.equals("Device ")) {
            return;
        } else {
            // Can create two rows: insertSql keys one by uuid hash and addMeshToApplication one by
            // device id, and the latter forces switch on and brightness 255 on every call,
            // restoreSettings included.
            insertSql(device, deviceName);
            addMeshToApplication(device.getDeviceId()+"");
        }
    }

    private void insertSql(SingleDevice device, String name) {
        DeviceInfo db = SqlUtil.queryDevice("" + device.getUuidHash());
        if (db == null) {
            String x = TextUtil.dpToPx(103) + "";
            String y = TextUtil.dpToPx(103) + "";
            db = new DeviceInfo("" + device.getUuidHash(), 0, name, 0, 0, 0, x + "," + y, "FF", "FFFFFF");
            SqlUtil.insertDevice(db);
        }
    }

    private final int MSG_MESH_RANDOM=10010;
    private final int MSG_MESH_SEVEN=10011;

    /**
     * Only integer-looking keys hold devices, so "first_run" is skipped. Groups raise mNextGroupId
     * to their largest id, and single devices raise a floor of 32768, so the service's next id is
     * at least 32769. Example: devices 32770 and 32775 with groups 1 and 3 give next device id
     * 32776 and next group id 4.
     */
    private void restoreSettings() {
        DebugLog.error("restoreSettings");
        //restore devices and last used device id
        SharedPreferences sharedPref = getSharedPreferences("share_btlight", Context.MODE_PRIVATE);
        mFirstRun = sharedPref.getBoolean("first_run", true);
        DebugLog.error("mFirstRun:"+mFirstRun);
        if (!mFirstRun) {
            DebugLog.error("mFirstRun");
            mFirstRun = false;
            //read the entire map to get the next assigned device id.
            Map<String, ?> settingsMap = sharedPref.getAll();
            int maxDeviceId = 32768;
            Iterator<?> iterator = settingsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) iterator.next();
                if (pairs.getKey().matches("[-+]?\\d+")) {
                    Device newDevice = Device.fromJson((String) pairs.getValue());
                    if (newDevice != null) {
                        DebugLog.error("newDevice");
                        if (newDevice instanceof GroupDevice) {
                            DebugLog.error("Restore group");
                            if (newDevice.getDeviceId() > mNextGroupId) {
                                mNextGroupId = newDevice.getDeviceId();
                            }
                            mDeviceStore.addGroupDevice((GroupDevice) newDevice);
                        } else {

                            if (newDevice.getDeviceId() > maxDeviceId) {
                                maxDeviceId = newDevice.getDeviceId();
                            }

                            // Goes through addDevice, so each restored single device is renamed
                            // from SQL and written again to SQL and preferences.
                            addDevice((SingleDevice) newDevice);

                        }
                    } else {
                        DebugLog.error("Failed to load device from JSON : " + pairs.getValue());
                    }
                }
            }
            if (maxDeviceId > 0) {
                mService.setNextDeviceId(maxDeviceId + 1);
            }
            mNextGroupId++;
        } else {
            mFirstRun = true;
        }

    }

    /**
     * Clears and commits first, then writes each stored device as JSON under its id and sets
     * first_run false, so the next restoreSettings takes the restore branch and devices no longer
     * in the store vanish from preferences.
     */
    public void saveSettings() {
        Log.e("lumen","saveSettings");
        SharedPreferences.Editor editor = getSharedPreferences("share_btlight", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        List<Device> devices = mDeviceStore.getAllDevices();
        DebugLog.error("saveSettings_devices+"+devices);
        for (Device device : devices) {
            editor.putString(String.valueOf(device.getDeviceId()), device.toJson());
        }
        editor.putBoolean("first_run", false);
        editor.commit();
    }

    /**
     * Target of every per-device command. 65536 is the initial value, which setDeviceGroups and
     * assignGroups refuse, and removals set it to 0.
     */
    private int mSendDeviceId = 65536;
    private ArrayList<Integer> mNewGroups = new ArrayList<Integer>();
    /**
     * Outstanding group acks: raised in sendGroupCommands, lowered by case 205 and zeroed by
     * groupAckTimeout.
     */
    private int mGroupAcksWaiting = 0;
    private List<Integer> mGroupsToSend;

    @Override
    public Device getDevice(int deviceId) {
        return mDeviceStore.getDevice(deviceId);
    }

    /*
     * Device Controller interface functions
     * */

    @Override
    public boolean isAuthRequired() {
        return false;
    }

    @Override
    public void discoverDevices(boolean discover, AssociationListener listener) {
        DebugLog.error("discoverDevices");
        if (discover) {
            mAssListener = listener;
        } else {
            mAssListener = null;
        }

        if (null != mService) {
            mService.setDeviceDiscoveryFilterEnabled(discover);
        }
    }

    @Override
    public void associateDevice(int uuidHash) {
        mService.associateDevice(uuidHash, 0L);
    }

    @Override
    public boolean associateDevice(int uuidHash, String shortCode) {
        return false;
    }

    @Override
    public List<Device> getDevices(int... modelIds) {
        List<Device> devices = mDeviceStore.getAllSingleDevices();
        List<Device> filteredDevices = new ArrayList<Device>();

        for (Device device : devices) {
            SingleDevice singleDevice = (SingleDevice) device;
            if (singleDevice.isAnyModelSupported(modelIds))
                filteredDevices.add(singleDevice);
        }
        return filteredDevices;
    }

    @Override
    public List<Device> getGroups() {
        return mDeviceStore.getAllGroups();
    }

    @Override
    public void setDeviceName(int deviceId, String deviceName) {
        mDeviceStore.updateDeviceName(deviceId, deviceName);
    }

    @Override
    public void startUITimeOut() {

    }

    @Override
    public void stopUITimeOut() {

    }

    @Override
    public void getDeviceData(DataListener listener) {

    }

    @Override
    public int getSelectedDeviceId() {
        DebugLog.error("getSelectedDeviceId");
        return mSendDeviceId;
    }

    @Override
    public void setDeviceGroups(List<Integer> groupIds, GroupListener listener) {
        if (mSendDeviceId == 65536) {
            return;
        }
        mNewGroups.clear();
        mGroupAckListener = listener;
        for (int groupId : groupIds) {
            mNewGroups.add(groupId);
        }
        // Get the number of groups supported by the device.
        SingleDevice device = mDeviceStore.getSingleDevice(mSendDeviceId);

        int num = device.getNumGroupIndices();
        if (num == 0) {
            if (device.isModelSupported(20)) {
                GroupModelApi.getNumModelGroupIds(mSendDeviceId, 20);
            } else if (device.isModelSupported(21)) {
                GroupModelApi.getNumModelGroupIds(mSendDeviceId, 21);
            }
        } else {
            assignGroups(num);
        }
    }

    /**
     * Fails with a message when num is smaller than the wanted set. Example: slots [5, 0, 7],
     * wanted [7, 9]. 5 is unwanted, so slot 0 becomes -1; 7 is kept and dropped from the wanted
     * list, leaving [9]. The second pass gives 9 to slot 0 and skips empty slot 1, then starts the
     * ack timeout. Unchanged sets report success without sending.
     */
    private void assignGroups(int num) {
        if (mSendDeviceId == 65536) {
            return;
        }
        if (num >= mNewGroups.size()) {
            mGroupAcksWaiting = 0;
            mGroupsToSend = mDeviceStore.getSingleDevice(mSendDeviceId).getGroupMembershipValues();
            // Check the new groups against the existing set.
            for (int index = 0; index < mGroupsToSend.size(); ++index) {
                int groupId = mGroupsToSend.get(index);
                if (groupId != 0) {
                    int preIndex = mNewGroups.indexOf(groupId);
                    if (preIndex > -1) {
                        // Already in the set so remove from the new list.
                        mNewGroups.remove(preIndex);
                    } else {
                        // The groupId is not in the new set so remove it.
                        mGroupsToSend.set(index, -1);
                    }
                }
            }
            boolean groupsChanged = false;
            for (int index = 0; index < mGroupsToSend.size(); ++index) {
                int groupId = mGroupsToSend.get(index);
                // Free (0) and released (-1) slots take wanted groups first; a released slot left
                // over is cleared by sending group 0.
                if (groupId == -1 || groupId == 0) {
                    if (mNewGroups.size() > 0) {
                        // Take the new group and assign it.
                        int newGroup = mNewGroups.get(0);
                        mNewGroups.remove(0);
                        sendGroupCommands(mSendDeviceId, index, newGroup);
                    } else {
                        // Remove the group if the index is not set.
                        if (groupId == -1)
                            sendGroupCommands(mSendDeviceId, index, 0);
                        else {
                            continue;
                        }
                    }
                    groupsChanged = true;
                }
            }
            if (!groupsChanged) {
                if (mGroupAckListener != null) {
                    mGroupAckListener.groupsUpdated(mSendDeviceId, true, getString(R.string.group_no_changes));
                }
            } else {
                mMeshHandler.postDelayed(groupAckTimeout, GROUP_ACK_WAIT_TIME_MS);
            }
        } else {
            if (mGroupAckListener != null) {
                mGroupAckListener.groupsUpdated(mSendDeviceId, false, getString(R.string.group_max_fail) + " " + num + " " + getString(R.string.groups));
            }
        }
    }

    /**
     * Model-20 devices get the same slot set for models 19 and 20, expecting two acks, while
     * model-21 devices get one; case 205 counts each down.
     */
    private void sendGroupCommands(int deviceId, int index, int group) {
        if (mDeviceStore.getSingleDevice(deviceId).isModelSupported(20)) {
            mGroupAcksWaiting++;
            GroupModelApi.setModelGroupId(deviceId, 19, index, 0, group);
            mGroupAcksWaiting++;
            GroupModelApi.setModelGroupId(deviceId, 20, index, 0, group);
        } else if (mDeviceStore.getSingleDevice(deviceId).isModelSupported(21)) {
            mGroupAcksWaiting++;
            GroupModelApi.setModelGroupId(deviceId, 21, index, 0, group);
        }
    }

    @Override
    public void setLightPower(PowerModelApi.PowerState state) {
        // Sends to the selected device with the third argument false; the local hook does nothing
        // here.
        PowerModelApi.setState(mSendDeviceId, state, false);
        setLocalLightPower(state);
    }

    @Override
    public void setLightColor(int red, int green) {

    }

    @Override
    public void setSecurity(String networkKey, boolean reset) {

    }

    @Override
    public void removeDevice(RemovedListener listener) {
        // The SQL row keyed by the selected id is deleted in both branches. Ids below 32768 leave
        // the store at once and are reported removed. Other ids are reset over the mesh and
        // confirmed only when case 100 sees the same uuid hash again, or failed by
        // removeDeviceTimeout after 10 s.
        SqlUtil.deleteDevice("" + mSendDeviceId);
        if((mSendDeviceId>=0) && (mSendDeviceId<32768)){
            DebugLog.error("removeDevice:1");
            mDeviceStore.removeDevice(mSendDeviceId);
            listener.onDeviceRemoved(mSendDeviceId, true);
            mSendDeviceId = 0;
        }else {
            DebugLog.error("removeDevice:2");
            mRemovedUuidHash = mDeviceStore.getSingleDevice(mSendDeviceId).getUuidHash();
            mRemovedDeviceId = mSendDeviceId;
            mRemovedListener = listener;
            mService.setDeviceDiscoveryFilterEnabled(true);
            ConfigModelApi.resetDevice(mSendDeviceId);
            mSendDeviceId = 0;
            mMeshHandler.postDelayed(removeDeviceTimeout, REMOVE_ACK_WAIT_TIME_MS);
        }
    }

    @Override
    public Device addLightGroup(String name) {
        // Uses the current id and then advances it, so group ids count up from where
        // restoreSettings or the first run left them; a default SQL row is created under the group
        // id.
        addMeshToApplication(mNextGroupId+"");
        GroupDevice newGroup = new GroupDevice(mNextGroupId++, name);
        mDeviceStore.addGroupDevice(newGroup);
        return newGroup;

    }

    @Override
    public void removeDeviceLocally(RemovedListener listener) {
        Log.e("lumen","removeDeviceLocally");
        // Removes only the local record and SQL row; nothing is sent to the device.
        mDeviceStore.removeDevice(mSendDeviceId);
        listener.onDeviceRemoved(mSendDeviceId, true);
        SqlUtil.deleteDevice("" + mSendDeviceId);
        mSendDeviceId = 0;
    }

    @Override
    public void setSelectedDeviceId(int deviceId) {
        // Selection used by every per-device call here, removal and group assignment included.
        mSendDeviceId = deviceId;
    }

    @Override
    public void associateWithQrCode(AssociationStartedListener listener) {

    }

    @Override
    public ArrayList<String> getModelsLabelSupported(int gattAddr) {
        return null;
    }

    @Override
    public void getFwVersion(InfoListener listener) {
        mInfoListener = listener;
        // The answer arrives as case 207; a timeout reports failure with zeros.
        FirmwareModelApi.getVersionInfo(mSendDeviceId);
    }

    @Override
    public void setAttentionEnabled(boolean enabled) {
        AttentionModelApi.setState(mSendDeviceId, enabled, 65535);
    }

    @Override
    public void getVID_PID_VERSION(InfoListener listener) {
        mInfoListener = listener;
        // The reply reaches the listener through the VID_PID_VERSION branch of case 210.
        ConfigModelApi.getInfo(mSendDeviceId, ConfigModelApi.DeviceInfo.VID_PID_VERSION);
    }

    @Override
    public String getBridgeAddress() {
        return null;
    }

    @Override
    public String getNetworkKeyPhrase() {
        return null;
    }

    /**
     * After 10 s without the reset device reappearing, this reports failure and clears the pending
     * state; if case 100 already matched, the listener is null and nothing happens.
     */
    private Runnable removeDeviceTimeout = new Runnable() {
        @Override
        public void run() {
            DebugLog.error("removeDeviceTimeout:1");
            if (mRemovedListener != null) {
                DebugLog.error("removeDeviceTimeout:2");
                mRemovedListener.onDeviceRemoved(mRemovedDeviceId, false);
                mRemovedListener = null;
                mRemovedUuidHash = 0;
                mRemovedDeviceId = 0;
                mService.setDeviceDiscoveryFilterEnabled(false);
            }
        }
    };

    /**
     * Received by connectStateReceiver, which calls saveSettings.
     */
    private void sendMeshUpdate() {
        Intent intent = new Intent(ACTION_UPDATE_MESH);
        sendBroadcast(intent);
    }


    /**
     * Plays the raw shake sound once; MediaPlayer.create returns null when it cannot build the
     * player, and the player releases itself on completion.
     */
    public void startVibrato(){
        MediaPlayer player=MediaPlayer.create(BTLightAplication.this, R.raw.shake);
        if(player==null){
            DebugLog.error("plryer == null");
            return;
        }
        player.setLooping(false);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.release();
            }
        });

    }

}
