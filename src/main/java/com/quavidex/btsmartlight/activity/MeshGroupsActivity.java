/*
 * Edits one mesh group, whose id arrives as the KEY_MESH_GROUPID extra, or -1 when the extra is
 * absent. The screen lists the group's members together with ungrouped single devices in a
 * CheckedListFragment, and lets the user tick devices, rename the group or delete it. Each tick is
 * recorded as a pending per-device group list in mModifiedGroups. Pressing Done sends those lists
 * one at a time through DeviceController.setDeviceGroups, and groupsUpdated sends the next until
 * none remain. The fragment's per-item actions go through the same controller, their results come
 * back as listener callbacks that close the progress dialog, and onResume reloads the lists every
 * time the screen becomes visible.
 */
package com.quavidex.btsmartlight.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.GroupList;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.listener.DataListener;
import com.quavidex.btsmartlight.listener.GroupListener;
import com.quavidex.btsmartlight.listener.InfoListener;
import com.quavidex.btsmartlight.listener.RemovedListener;
import com.quavidex.btsmartlight.mesh.CheckedListFragment;
import com.quavidex.btsmartlight.mesh.Device;
import com.quavidex.btsmartlight.mesh.SingleDevice;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.DebugLog;
import com.quavidex.btsmartlight.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class MeshGroupsActivity extends BaseActivity implements CheckedListFragment.ItemListener, GroupListener, InfoListener, RemovedListener, DataListener, View.OnClickListener {

    /**
     * Tag under which the device list fragment is added; onItemCheckStatusChanged only handles
     * changes whose tag matches it.
     */
    protected static final String DEVICE_FRAGMENT_TAG = "lightsfrag";

    /**
     * State normal to start editing bulb.
     */
    private static final int STATE_NORMAL = 0;

    /**
     * State configuring device.
     */
    private static final int STATE_EDIT_DEVICE = 2;

    private MeshGroupsActivity mActivity;

    public TextView tvALL;

    public CompoundButton.OnCheckedChangeListener mlistener;

    /**
     * Device fragment
     */
    private CheckedListFragment mDeviceFragment;

    /**
     * Progress Dialog
     */
    private ProgressDialog mProgress;

    /**
     * Mesh Controller
     */
    private DeviceController mController;

    /**
     * application instance
     */
    private BTLightAplication lightAplication;

    private MeshReceiver meshReceiver;

    /**
     * The group list currently being sent
     */
    private GroupList mEditGroupList = null;

    /**
     * Pending membership keyed by device id. Each entry holds the changed device's full intended
     * list of groups rather than a difference, and entries are removed as they are sent.
     */
    private SparseArray<GroupList> mModifiedGroups = new SparseArray<>();

    /**
     * Chooses the branch taken by Done and by groupsUpdated; resetUI puts it back to STATE_NORMAL.
     */
    private int mState = STATE_NORMAL;

    /**
     * Device whose groups are currently being sent; groupsUpdated writes the confirmed list into
     * it.
     */
    private Device mSelectedDevice = null;

    private int groupId;    // the group belongs to

    private Button btnDone;    // confirm button

    private TextView tvDelete;  // delete group

    /**
     * Group entry matching groupId, found by getGroup; it stays null if no group has that id.
     */
    private Device mGroupInfo = null;

    private EditText etGroupName;

    private ImageView imgLeft;

    private RelativeLayout layBaseLeft;

    private List<Device> mMeshDevices = new ArrayList<>();   // the group device


    private List<Device> mChosedDevices = new ArrayList<Device>();  // the chosed devices in group


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightAplication = BTLightAplication.getInstance();
        mController = lightAplication.getController();
        lightAplication.addActivity(this);
        mActivity = this;

        groupId = getIntent().getIntExtra("KEY_MESH_GROUPID", -1);
        // The receiver is registered in onCreate and unregistered in onDestroy, so it stays active
        // for the whole life of the activity and not only while it is visible.
        regMeshReceiver();
        initTitle();
        initUI();
        initMeshUI();
    }

    private void initMeshUI() {
        mProgress = new ProgressDialog(this);
        // The list fragment is added once, with the popup menu resource passed as the MENURESOURCE
        // argument; its items are filled later by initData.
        FragmentTransaction t = getFragmentManager().beginTransaction();
        mDeviceFragment = new CheckedListFragment();
        Bundle b = new Bundle();
        b.putInt("MENURESOURCE", R.menu.config_popup_device);
        mDeviceFragment.setArguments(b);
        t.add(R.id.lightsFrame, mDeviceFragment, DEVICE_FRAGMENT_TAG);
        t.commit();
    }

    private void initTitle() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_base_title);
        tvTitle.setText(getString(R.string.title_mesh_setting));
        imgLeft = (ImageView) findViewById(R.id.img_base_left);
        imgLeft.setImageResource(R.drawable.icon_back);
        layBaseLeft = (RelativeLayout) findViewById(R.id.lay_base_left);
        layBaseLeft.setOnClickListener(this);
    }


    private void initData() {
        // Rebuilds everything from the controller. The fragment's items are replaced by
        // mMeshDevices, and then only the current members are checked, so the boxes show stored
        // membership. Pending changes in mModifiedGroups are left untouched.
        mMeshDevices.clear();
        mChosedDevices.clear();
        getGroup();
        getDevices();
        mDeviceFragment.clearItems();
        mDeviceFragment.addItems(mMeshDevices);

        for (Device device : mChosedDevices) {
            mDeviceFragment.setDeviceCheckBoxState(device.getDeviceId(), true, false);
        }
        initChosed();
    }

    public void initChosed() {
        // The label becomes "select none" only when every listed device is checked.
        if (getBoxState()) {
            tvALL.setText(R.string.select_none);
        } else {
            tvALL.setText(R.string.select_all);

        }
    }

    /**
     * init the group data
     */
    private void getGroup() {
        List<Device> groups = mController.getGroups();
        // Scans all groups, so the last entry with a matching id wins and fills the name field.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getDeviceId() == groupId) {
                mGroupInfo = groups.get(i);
                etGroupName.setText(mGroupInfo.getName());
            }
        }
    }

    private List<Device> getDevices() {
        List<Device> devices = mController.getDevices(new int[]{1});  // get the single device list
        mChosedDevices.clear();
        mMeshDevices.clear();
        // The first pass collects devices already in groupId into both lists. The second pass
        // appends devices with no groups at all, so devices that belong only to other groups are
        // left out. Example: A in group 7, B in none and C in group 3, with groupId 7, give
        // mMeshDevices [A, B] and mChosedDevices [A].
        for (Device device : devices) {
            SingleDevice tmpDeveice = (SingleDevice) device;
            if (tmpDeveice.getGroupMembershipValues().contains(groupId) && tmpDeveice instanceof SingleDevice) {
                mChosedDevices.add(tmpDeveice); // the chosed group device
                mMeshDevices.add(tmpDeveice);   // the valiable group device
            }
        }
        // all devices
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            // A temporary GroupList copies the device's membership only so its size can be tested.
            GroupList g = new GroupList(d.getDeviceId());
            g.groupMembership.addAll(((SingleDevice) d).getGroupMembership());
            if (g.groupMembership.size() == 0) {
                mMeshDevices.add(devices.get(i));
            }
        }
        return mMeshDevices;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lightAplication.removeActivity(this);
        unregisterReceiver(meshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initUI() {
        tvALL = (TextView) findViewById(R.id.tv_all);
        tvALL.setOnClickListener(this);
        btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);
        tvDelete = (TextView) findViewById(R.id.tv_delete);
        tvDelete.setOnClickListener(this);
        etGroupName = (EditText) findViewById(R.id.et_group_name);
        etGroupName.setOnClickListener(editListener);
        etGroupName.setOnEditorActionListener(editorListener);
    }

    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // On the keyboard's Done action the group is renamed through the controller, using
            // groupId as the device id. A blank or whitespace-only name restores the stored group
            // name and shows a message instead. Returning false leaves the action to the default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                etGroupName.setCursorVisible(false);
                String nName = etGroupName.getText().toString().trim();
                if (!"".equals(nName)) {
                    mController.setDeviceName(groupId, nName);
                } else {
                    etGroupName.setText(mGroupInfo.getName());
                    ToastUI.showLong(getString(R.string.devicename_null));
                }
            }
            return false;
        }
    };

    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cursor is hidden after editing and shown again only when the field is tapped.
            etGroupName.setCursorVisible(true);
        }
    };

    private void startMeshSetting(int position) {
        // position indexes the fragment's device list, which initData filled in mMeshDevices
        // order.
        Device device = mDeviceFragment.getDevices().get(position);
        Intent intent = new Intent(this, DeviceSettingActivity.class);
        intent.putExtra("INTENT_TYPE", "TYPE_MESH");
        intent.putExtra("KEY_MESH_NAME", device.getName());
        intent.putExtra("KEY_MESH_DEVICEID", device.getDeviceId());
        intent.putExtra("KEY_MESH_UUID", ((SingleDevice) device).getUuidHash());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:     // confirm
                // In the normal state the first pending entry is taken out of mModifiedGroups and
                // sent, and groupsUpdated continues with the rest. With nothing pending, a message
                // is shown and no request is made.
                if (mState == STATE_NORMAL) {
                    if (mModifiedGroups.size() > 0) {
                        mEditGroupList = mModifiedGroups.valueAt(0);
                        mSelectedDevice = mDeviceFragment.getItem(mEditGroupList.deviceId).getDevice();
                        mModifiedGroups.removeAt(0);
                        sendGroupUpdate();
                    } else {
                        ToastUI.showLong(getString(R.string.group_no_changes));
                        resetUI();
                        mEditGroupList = null;
                    }
                } else if (mState == STATE_EDIT_DEVICE) {
                    sendGroupUpdate();
                }
                break;
            case R.id.tv_delete:    // delete group
                showProgress(getString(R.string.dialog_waiting));
                // Group membership is first cleared on the local SingleDevice objects, and then
                // the group itself is removed by mGroupInfo's id. onDeviceRemoved closes the
                // progress dialog and the screen.
                for (int i = 0; i < mChosedDevices.size(); i++) {
                    ((SingleDevice)mChosedDevices.get(i)).clearGroups();
                }

                mController.setSelectedDeviceId(mGroupInfo.getDeviceId());
                mController.removeDevice(mActivity);
                break;
            case R.id.lay_base_left:
                finish();
                break;
            case R.id.tv_all:
                // Select-all ticks every box and records a pending add of groupId for each listed
                // device, and select-none does the reverse. Both go through the same bookkeeping
                // as single ticks.
                if (!getBoxState()) {
                    mDeviceFragment.setAllCheckboxes(true);
                    for (Device device : mMeshDevices) {
                        onItemCheckStatusChanged(DEVICE_FRAGMENT_TAG, device.getDeviceId(), true);
                        tvALL.setText(R.string.select_none);
                    }
                } else {
                    mDeviceFragment.setAllCheckboxes(false);
                    for (Device device : mMeshDevices) {
                        onItemCheckStatusChanged(DEVICE_FRAGMENT_TAG, device.getDeviceId(), false);
                        tvALL.setText(R.string.select_all);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks the first mMeshDevices.size() checkboxes and stops at the first unchecked one. It
     * returns true only when all of them are checked, and false for an empty list.
     */
    private boolean getBoxState() {
        boolean isCheck = false;
        for (int i = 0; i < mMeshDevices.size(); i++) {
            isCheck = mDeviceFragment.getCheckBoxState(i);
            if (!isCheck) {
                break;
            }
        }
        return isCheck;
    }

    private void showProgress(String message) {
        mProgress.setMessage(message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        // The dialog cannot be cancelled, so it stays until a listener callback or UITimeout calls
        // hideProgress.
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null) mProgress.dismiss();
    }

    private void regMeshReceiver() {
        meshReceiver = new MeshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_MESH");
        registerReceiver(meshReceiver, filter);
    }

    /*
     * MeshReceiver reloads the devices when the mesh is updated
     */
    class MeshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the device lists are rebuilt here; the fragment's items are refreshed by
            // initData on the next resume.
            if (action.equals("ACTION_UPDATE_MESH")) {
                getDevices();
            }
        }
    }

    //ItemListener implementation

    @Override
    public void onItemContextMenuClick(int itemIdx, int menuItem, int menuItemId) {
        mDeviceFragment.handleContextMenu(menuItem, menuItemId);
    }


    @Override
    public void onItemCheckStatusChanged(String fragmentTag, int deviceId, boolean checked) {
        DebugLog.error("onItemCheckStatusChanged");
        if (fragmentTag.compareTo(DEVICE_FRAGMENT_TAG) == 0) {
            // we changed a device group
            List<Integer> groupIds = ((SingleDevice) mDeviceFragment.getItem(deviceId).getDevice()).getGroupMembership();
            // find out if there were unsent changes
            GroupList pendingGroups = mModifiedGroups.get(deviceId);
            // The first toggle for a device seeds its pending list with the device's current
            // groups, and later toggles edit that same copy. Example: device 5 in groups [3] with
            // groupId 7 becomes [3, 7] when ticked. Unticked again it goes back to [3], which is
            // still sent on Done.
            if (pendingGroups == null) {
                // there were no any changes
                pendingGroups = new GroupList(deviceId);
                // init the list of groups with actual groups
                pendingGroups.groupMembership.addAll(groupIds);
                // add the new pending group list to the list of pending group lists
                mModifiedGroups.put(deviceId, pendingGroups);
            }
            if (checked) {
                if (!pendingGroups.groupMembership.contains(groupId))
                    pendingGroups.groupMembership.add(groupId);
            } else {
                if (pendingGroups.groupMembership.contains(groupId)) {
                    // Removal looks up the position with indexOf, so the element equal to groupId
                    // is removed rather than the element at position groupId.
                    int index = pendingGroups.groupMembership.indexOf(groupId);
                    pendingGroups.groupMembership.remove(index);
                }
            }
        }
    }

    private void sendGroupUpdate() {
        showProgress(getString(R.string.dialog_waiting));
        // The selected device must be set before setDeviceGroups, which reports back through
        // groupsUpdated on this activity.
        mController.setSelectedDeviceId(mEditGroupList.deviceId);
        mController.setDeviceGroups(mEditGroupList.groupMembership, this);
    }

    private void resetUI() {
        mState = STATE_NORMAL;
    }

    private void confirmRemove(final int deviceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_waiting))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_waiting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The result arrives in onDeviceRemoved, which closes this screen whether
                        // or not the removal succeeded.
                        mController.setSelectedDeviceId(deviceId);
                        mController.removeDevice(mActivity);
                        // ids from 32768 up wait for the response
                        if (deviceId >= 32768)
                            showProgress(getString(R.string.dialog_waiting));
                    }
                })
                .setNegativeButton(getString(R.string.dialog_waiting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // GroupListener Implementation

    @Override
    public void groupsUpdated(int deviceId, boolean success, String message) {
        DebugLog.error("groupsUpdated:" + deviceId);
        // On success the confirmed list is stored on the device, and then the next pending entry,
        // if any, is sent. Example: with two devices changed, Done sends the first, this callback
        // sends the second, and the next callback finds mModifiedGroups empty, shows the message
        // and hides the progress. On failure any remaining entries stay queued and the state is
        // reset.
        if (success) {
            ((SingleDevice) mSelectedDevice).setGroupIds(mEditGroupList.groupMembership);
            if (mState != STATE_EDIT_DEVICE && mModifiedGroups.size() != 0) {
                if (mState == STATE_NORMAL) {
                    if (mModifiedGroups.size() > 0) {
                        mEditGroupList = mModifiedGroups.valueAt(0);
                        mSelectedDevice = mDeviceFragment.getItem(mEditGroupList.deviceId).getDevice();
                        mModifiedGroups.removeAt(0);
                        sendGroupUpdate();
                    } else {
                        // there are no more updates to apply
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        resetUI();
                        hideProgress();
                    }
                }
            } else {
                // there are no more updates to apply
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                resetUI();
                hideProgress();
            }
        } else {
            if (message != null)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            resetUI();
            hideProgress();
        }
    }

    //RemovedListener Implementation

    @Override
    public void onDeviceRemoved(int deviceId, boolean success) {

        hideProgress();
        // Either outcome closes the screen. On failure the device is first dropped from the
        // controller's local records.
        if (success) {
            finish();
        } else {
            // removal failed, remove the device locally
            mController.setSelectedDeviceId(deviceId);
            mController.removeDeviceLocally(this);
            finish();
        }
    }


    // InfoListener implementation
    @Override
    public void onFirmwareVersion(int deviceId, int version, int revision, boolean success) {
        hideProgress();
        if (success) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_waiting) + " " + version + "." + revision)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_waiting), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(this, getString(R.string.dialog_waiting), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onVID_PID_VERSION_Received(byte[] vendorId, byte[] productId, byte[] version, int deviceId, boolean success) {
        hideProgress();
        if (success) {
            String msg = "";
            ArrayList<String> models = mController.getModelsLabelSupported(deviceId);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_waiting);

            // Each supported model label becomes its own "- " line; when there are none, a fixed
            // string replaces the list.
            if (models != null && models.size() != 0) {
                for (int i = 0; i < models.size(); i++) {
                    msg = msg + "- " + models.get(i) + System.getProperty("line.separator");
                }
            } else {
                msg = getString(R.string.dialog_waiting);
            }

            msg += System.getProperty("line.separator");
            msg += "Vendor ID: 0x" + TextUtil.hexString(vendorId).toUpperCase();
            msg += System.getProperty("line.separator");
            msg += "Product ID: 0x" + TextUtil.hexString(productId).toUpperCase();
            msg += System.getProperty("line.separator");
            msg += "Version number: " + String.format("%02d", version[0]) + "." + String.format("%02d", version[1]) + "." + String.format("%02d", version[2]) + "." + String.format("%02d", version[3]);

            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_waiting), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else
            Toast.makeText(this, getString(R.string.dialog_waiting), Toast.LENGTH_SHORT).show();
    }

    //DataListener Implementation

    @Override
    public void dataReceived(int responseCode, byte[] data) {
        // Stops the timeout started by itemGetData before showing the payload. The data is decoded
        // with the platform's default charset, and null data only closes the progress dialog.
        cancelUITimeOut();
        hideProgress();
        if (data != null) {
            String msg = new String(data);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_waiting), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Starts the UI timeout
     */
    private void startUITimeOut() {
        mController.startUITimeOut();
    }

    /**
     * Stops the UI timeout
     */
    private void cancelUITimeOut() {
        mController.stopUITimeOut();
    }


    @Override
    public void itemRemove(String fragmentTag, final int deviceId) {
        // Removal asks the user for confirmation first.
        confirmRemove(deviceId);
    }

    @Override
    public void itemInfo(String fragmentTag, final int deviceId) {
        showProgress(getString(R.string.dialog_waiting));
        // The firmware reply goes to onFirmwareVersion, which closes the progress dialog.
        mController.setSelectedDeviceId(deviceId);
        mController.getFwVersion(mActivity);
    }


    @Override
    public void itemRename(String fragmentTag, int deviceId, String newName) {
        // The rename is sent directly, with no progress dialog and no callback handled here.
        mController.setDeviceName(deviceId, newName);
    }

    @Override
    public void itemGetData(String fragmentTag, int deviceId) {
        showProgress(getString(R.string.dialog_waiting));
        // The UI timeout is started only for data requests; either dataReceived or UITimeout then
        // closes the progress dialog.
        startUITimeOut();
        mController.setSelectedDeviceId(deviceId);
        mController.getDeviceData(mActivity);
    }


    @Override
    public void itemModelsSupported(String fragmentTag, int deviceId) {
        showProgress(getString(R.string.dialog_waiting));

        mController.setSelectedDeviceId(deviceId);
        // The reply arrives in onVID_PID_VERSION_Received.
        mController.getVID_PID_VERSION(mActivity);
    }

    @Override
    public void UITimeout() {
        // Called when the controller's UI timeout expires, for example when no data reply follows
        // itemGetData; it closes the progress dialog.
        hideProgress();
        Toast.makeText(this, "The operation coudn't be solved.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemSelected(int itemIdx) {
        startMeshSetting(itemIdx);
    }

    @Override
    protected int getContentView() {
        // Layout resource for this screen, returned to BaseActivity.
        return R.layout.activity_mesh_groups;
    }
}
