/*
 * Shows devices as checkbox rows and passes each user action to the host activity through
 * ItemListener instead of acting on it. Rows are Item objects in mItems, filled by addItems and
 * emptied by clearItems; each change calls notifyDataSetChanged so the ListView rebinds rows
 * through ItemAdapter. A context menu action runs in two steps: onContextItemSelected reports the
 * choice, then the listener calls handleContextMenu, which reads the row saved in mMenuPosition.
 * Check state lives in Item.mChecked and changes through checkbox taps, setDeviceCheckBoxState or
 * setAllCheckboxes.
 */
package com.quavidex.btsmartlight.mesh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.ui.ToastUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists devices with a checkbox and a name. The host activity is the ItemListener. Checkbox
 * callbacks carry device ids, row taps list positions. The row menu (argument "MENURESOURCE")
 * acts on the long-pressed row.
 */
public class CheckedListFragment extends Fragment {

    /**
     * The host activity must implement this, because onAttach casts the activity to it.
     */
    public interface ItemListener {
        /**
         * itemIdx: list position of the row, menuItem: the item's order in the menu,
         * menuItemId: its id. The listener hands the last two back to handleContextMenu.
         */
        void onItemContextMenuClick(int itemIdx, int menuItem, int menuItemId);

        /**
         * deviceId: device id.
         */
        void onItemCheckStatusChanged(String fragmentTag, int deviceId, boolean checked);

        void itemRemove(String fragmentTag, int deviceId);

        void itemInfo(String fragmentTag, int deviceId);

        void itemRename(String fragmentTag, int deviceId, String newName);

        void itemGetData(String fragmentTag, int deviceId);

        void itemModelsSupported(String fragmentTag, int deviceId);

        /**
         * itemIdx: list position.
         */
        void onItemSelected(int itemIdx);
    }

    /**
     * Pairs a device with its row's check state; mChecked starts as false.
     */
    public class Item {
        private Device mDevice;
        private boolean mChecked;

        Item(Device device) {
            mDevice = device;
        }

        public Device getDevice() {
            return mDevice;
        }
    }

    private ItemListener mListener;
    private List<Item> mItems = new ArrayList<Item>();
    private ItemAdapter mAdapter = new ItemAdapter();
    /**
     * List position of the row last long-pressed, set in onCreateContextMenu and read later by
     * handleContextMenu; each new menu overwrites it.
     */
    private int mMenuPosition;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement ItemListener makes this cast throw
        // ClassCastException.
        mListener = (ItemListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener gets the list position, not a device id.
                mListener.onItemSelected(position);
            }
        });
        // Lets a long press open a menu through onCreateContextMenu, which also records the row.
        registerForContextMenu(listView);
        return listView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // The fragment's arguments must carry a "MENURESOURCE" menu resource id, and the same menu
        // is inflated for every row.
        getActivity().getMenuInflater().inflate(getArguments().getInt("MENURESOURCE"), menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The fragment takes no action here; the listener decides, then calls handleContextMenu
        // with the order and id it was given. Returning true marks the selection as consumed.
        mListener.onItemContextMenuClick(mMenuPosition, item.getOrder(), item.getItemId());
        return true;
    }

    /**
     * Runs the chosen menu item on the device of the long-pressed row.
     */
    public void handleContextMenu(int menuItem, int menuItemId) {
        // mMenuPosition must still index a row; clearing the list after the menu opened would make
        // this get throw IndexOutOfBoundsException.
        final Device device = mItems.get(mMenuPosition).getDevice();
        switch (menuItemId) {
            case R.id.menu_remove:
                mListener.itemRemove(getTag(), device.getDeviceId());
                break;
            case R.id.menu_info:
                mListener.itemInfo(getTag(), device.getDeviceId());
                break;
            case R.id.menu_models:
                mListener.itemModelsSupported(getTag(), device.getDeviceId());
                break;
            case R.id.menu_rename:
                // The edit field starts with the current name so it can be changed in place.
                final EditText input = new EditText(getActivity());
                input.setText(device.getName());
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_rename)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString().trim();
                                // After trimming, an empty or all-space name only shows a toast,
                                // and the device is not renamed.
                                if ("".equals(name)) {
                                    ToastUI.showLong(getString(R.string.devicename_null));
                                    return;
                                }
                                mListener.itemRename(getTag(), device.getDeviceId(), name);
                                // Rows display Device.getName(), so the new name appears only if
                                // the listener updated the Device object.
                                mAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            default:
                break;
        }
    }

    public void clearItems() {
        mItems.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends rows without checking for duplicates; a device added twice gets two rows, and
     * getItem finds only the first.
     */
    public void addItems(List<Device> devices) {
        for (Device device : devices) {
            mItems.add(new Item(device));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A fresh list in row order holding the same Device objects.
     */
    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        for (Item item : mItems) {
            devices.add(item.mDevice);
        }
        return devices;
    }

    /**
     * Null when no row holds the device.
     */
    public Item getItem(int deviceId) {
        for (Item item : mItems) {
            if (item.mDevice.getDeviceId() == deviceId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Ids not found in the list are ignored. Rebinding does not call onItemCheckStatusChanged, so
     * notify alone decides whether the listener hears about this change.
     */
    public void setDeviceCheckBoxState(int deviceId, boolean checked, boolean notify) {
        Item item = getItem(deviceId);
        if (item == null) {
            return;
        }
        item.mChecked = checked;
        mAdapter.notifyDataSetChanged();
        if (notify) {
            mListener.onItemCheckStatusChanged(getTag(), deviceId, checked);
        }
    }

    /**
     * Changes every row without telling the listener.
     */
    public void setAllCheckboxes(boolean checked) {
        for (Item item : mItems) {
            item.mChecked = checked;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Takes a list position, not a device id.
     */
    public boolean getCheckBoxState(int position) {
        return mItems.get(position).mChecked;
    }

    /**
     * Binds Item rows to the item_checked_device layout and receives every checkbox change.
     */
    private class ItemAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when rows are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checked_device, parent, false);
                // A focusable checkbox would keep the row from being tapped.
                convertView.findViewById(R.id.cb_device).setFocusable(false);
            }
            Item item = mItems.get(position);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_device);
            // setChecked calls any attached listener, so the listener is removed first; otherwise
            // rebinding a recycled row would report the new item's state as if the user had tapped
            // it.
            checkBox.setOnCheckedChangeListener(null);
            // The tag links the checkbox to the Item it currently shows, which onCheckedChanged
            // reads back.
            checkBox.setTag(item);
            checkBox.setChecked(item.mChecked);
            checkBox.setOnCheckedChangeListener(this);
            ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(item.mDevice.getName());
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only user taps reach this point, because getView detaches the listener while it
            // binds a row.
            Item item = (Item) buttonView.getTag();
            item.mChecked = isChecked;
            // Reports the device id, not the position, using this fragment's tag.
            mListener.onItemCheckStatusChanged(getTag(), item.mDevice.getDeviceId(), isChecked);
        }
    }
}
