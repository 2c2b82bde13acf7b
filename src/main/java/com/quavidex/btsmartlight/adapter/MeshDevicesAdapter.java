/*
 * Lists mesh devices by name in rows inflated from the mesh-devices layout, using the application
 * context of the fragment given at construction. setDate copies the devices into an internal list
 * and refreshes the view. getView fills reused rows through a tagged ViewHolder, taking each
 * device's name from getItem.
 */
package com.quavidex.btsmartlight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.mesh.Device;

import java.util.ArrayList;
import java.util.List;

public class MeshDevicesAdapter extends BaseAdapter {

    private Context mContext;
    private DeviceConnectFragment mFragment;
    private List<Device> mDevices = new ArrayList<Device>();

    /**
     * The fragment must be attached to an activity, because getActivity() is dereferenced here.
     */
    public MeshDevicesAdapter(DeviceConnectFragment fragment) {
        mFragment = fragment;
        mContext = mFragment.getActivity().getApplicationContext();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    /**
     * Replaces the contents rather than the list object, so the caller's list is not kept and
     * later edits to it do not show. A null argument throws from addAll.
     */
    public void setDate(List<Device> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public String getItem(int i) {
        // Returns the name rather than the Device, so callers of getItem receive a String.
        return mDevices.get(i).getName();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_listview_mesh_devices, viewGroup, false);

            viewHolder.tvName = (TextView) view
                    .findViewById(R.id.tv_device_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tvName.setText(getItem(i));

        return view;
    }

    private static class ViewHolder {
        TextView tvName;
    }

}
