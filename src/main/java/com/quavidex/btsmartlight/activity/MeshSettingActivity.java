/*
 * Runs the settings screen for one mesh light, where the user can rename it, add it to a group or
 * remove it from the mesh. Each onResume reloads the intent extras, the group list and the
 * matching device from DeviceController. A rename on the keyboard's Done action goes to both the
 * controller and SqlUtil. A group tap or the disconnect button shows a blocking spinner and sends
 * an asynchronous request with this activity as the listener. groupsUpdated or onDeviceRemoved
 * then hides the spinner and usually closes the screen.
 */
package com.quavidex.btsmartlight.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.adapter.GroupsAdapter;
import com.quavidex.btsmartlight.base.GroupList;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.listener.GroupListener;
import com.quavidex.btsmartlight.listener.RemovedListener;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.List;

/**
 * @Description Mesh灯的设置界面
 */
public class MeshSettingActivity extends BaseActivity implements View.OnClickListener, RemovedListener, GroupListener {

    private TextView tvTitle;
    private EditText etDeviceName;
    private BTLightAplication lightAplication;
    private DeviceController mController;
    private LinearLayout layCreate;
    private ListView lvGroups;
    private GroupsAdapter mGroupsAdapter;
    private List<Device> groups;
    private Device mDevice;
    /**
     * uuid is the key for the stored name in SqlUtil, as a string, while deviceId addresses the
     * light through the controller; both fall back to -1 when the intent lacks them.
     */
    private int uuid, deviceId;
    private String deviceName;
    private ProgressDialog mProgress;
    /**
     * Holds the membership list last sent to the controller, so that groupsUpdated writes back
     * exactly what was requested.
     */
    private GroupList mEditGroupList = null;
    private TextView tvDisconnect;
    /**
     * Pending group membership keyed by device id; entries are put only under deviceId.
     */
    private SparseArray<GroupList> mModifiedGroups = new SparseArray<>();

    @Override
    protected int getContentView() {
        return R.layout.activity_mesh_setting;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightAplication = BTLightAplication.getInstance();
        mController = lightAplication.getController();

        mProgress = new ProgressDialog(this);
        initTitle();
        initUI();
    }

    private void initUI() {
        tvDisconnect = findViewById(R.id.tv_disconnect);
        tvDisconnect.setOnClickListener(this);
        etDeviceName = findViewById(R.id.et_device_name);
        layCreate = findViewById(R.id.lay_create_group);
        layCreate.setOnClickListener(this);
        lvGroups = findViewById(R.id.lv_groups);
        mGroupsAdapter = new GroupsAdapter(this);
        lvGroups.setAdapter(mGroupsAdapter);
        lvGroups.setOnItemClickListener(onItemClickListener);
        lvGroups.setFocusable(false);

        etDeviceName.setOnClickListener(onClickListener);
        etDeviceName.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Called from every onResume, so a group made in CreateGroupActivity shows up when the user
     * returns here.
     */
    private void initData() {
        uuid = getIntent().getIntExtra("KEY_MESH_UUID", -1);
        deviceId = getIntent().getIntExtra("KEY_MESH_DEVICEID", -1);
        // The intent's name is taken only once, so a rename made here survives a return.
        if (deviceName == null) {
            deviceName = getIntent().getStringExtra("KEY_MESH_NAME");
        }
        tvTitle.setText(deviceName);
        etDeviceName.setText(deviceName);
        groups = mController.getGroups();
        mGroupsAdapter.setDate(groups);
        List<Device> devices = mController.getDevices(1);
        // The loop never breaks, so if several devices share the id the last one wins; if none
        // matches, mDevice keeps its earlier value.
        for (Device device : devices) {
            if (device.getDeviceId() == deviceId) {
                mDevice = device;
            }
        }
    }

    private void initTitle() {
        RelativeLayout layLeft = findViewById(R.id.lay_base_left);
        layLeft.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_base_title);
        ImageView imgLeft = findViewById(R.id.img_base_left);
        imgLeft.setImageResource(R.drawable.icon_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_base_left:
                finish();
                break;
            case R.id.lay_create_group:
                startActivity(new Intent(this, CreateGroupActivity.class));
                break;
            case R.id.tv_disconnect:
                // The spinner cannot be cancelled and stays up until onDeviceRemoved hides it.
                showProgress(getString(R.string.dialog_waiting));
                // removeDevice and setDeviceGroups take no device id, so the selected id is set
                // just before each call.
                mController.setSelectedDeviceId(deviceId);
                mController.removeDevice(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void showProgress(String msg) {
        mProgress.setMessage(msg);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                etDeviceName.setCursorVisible(false);
                // The text is trimmed first, so a name made only of spaces counts as empty and is
                // refused with a toast.
                String name = etDeviceName.getText().toString().trim();
                if (!("").equals(name)){
                    mController.setDeviceName(deviceId, name);
                    deviceName = name;
                    tvTitle.setText(deviceName);
                    SqlUtil.updateName(uuid + "", name);
                }else{
                    ToastUI.showLong(getString(R.string.devicename_null));
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default handling for
            // Done still runs.
            return false;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            etDeviceName.setCursorVisible(true);
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showProgress(getString(R.string.dialog_waiting));
            int selectedGroupId = groups.get(position).getDeviceId();
            final List<Integer> groupIds = ((SingleDevice) mDevice).getGroupMembership();
            // Reusing the cached list carries additions from earlier taps that are still pending
            // into this request, instead of starting again from the device's stored membership.
            GroupList currentGroup = mModifiedGroups.get(deviceId);
            if (currentGroup == null) {
                currentGroup = new GroupList(deviceId);
                currentGroup.groupMembership.addAll(groupIds);
                mModifiedGroups.put(deviceId, currentGroup);
            }

            // A tap only ever adds: with membership [3, 5], tapping group 7 sends [3, 5, 7], while
            // tapping group 5 sends [3, 5] unchanged.
            if (!currentGroup.groupMembership.contains(selectedGroupId)) {
                currentGroup.groupMembership.add(selectedGroupId);
            }
            // Since entries are put only under deviceId, index 0 is this device's list.
            mEditGroupList = mModifiedGroups.valueAt(0);
            mController.setSelectedDeviceId(deviceId);
            mController.setDeviceGroups(mEditGroupList.groupMembership, MeshSettingActivity.this);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDeviceRemoved(int deviceId, boolean success) {
        hideProgress();
        if (success) {
            finish();
        } else {
            mController.setSelectedDeviceId(deviceId);
            mController.removeDeviceLocally(this);
            finish();
        }
    }

    @Override
    public void groupsUpdated(int deviceId, boolean success, String message) {
        if (success) {
            ((SingleDevice) mDevice).setGroupIds(mEditGroupList.groupMembership);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            hideProgress();
            finish();
        } else {
            // On failure the spinner is hidden and the screen stays open so another group can be
            // tapped; a null message shows no toast.
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            hideProgress();
        }
    }
}
