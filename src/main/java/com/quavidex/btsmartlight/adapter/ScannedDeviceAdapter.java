/*
 * Binds scanned Bluetooth devices to list rows, each showing the device's name and either a
 * spinning connecting indicator or a disconnected label. The device list comes from setDeviceList.
 * On every bind, the owning DeviceConnectFragment is asked by MAC address whether that device is
 * connecting. Names come from the local database through SqlUtil.queryDevice when a record exists,
 * and otherwise from the scan result.
 */
package com.quavidex.btsmartlight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.bean.DeviceScanBean;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.ArrayList;

public class ScannedDeviceAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<DeviceScanBean> deviceList;
    private DeviceConnectFragment mDeviceConnectFragment;

    /**
     * Takes the application context from the fragment's activity, so the fragment must already be
     * attached when this runs or getActivity returns null.
     */
    public ScannedDeviceAdapter(DeviceConnectFragment fragment) {
        mDeviceConnectFragment = fragment;
        mContext = mDeviceConnectFragment.getActivity().getApplicationContext();
    }

    @Override
    public int getCount() {
        return deviceList == null ? 0 : deviceList.size();
    }

    @Override
    public Object getItem(int i) {
        // Unlike getCount, this has no null check, so it works only after setDeviceList has
        // supplied a list.
        return deviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_listview_scan, viewGroup, false);
            viewHolder.tvDeviceName = (TextView) view.findViewById(R.id.tv_device_name);
            viewHolder.tvDisconnected = (TextView) view.findViewById(R.id.tv_disconnect);
            viewHolder.ivConnecting = (ImageView) view.findViewById(R.id.iv_connecting);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvDeviceName.setText(getName(deviceList.get(i)));
        // A connecting row reloads and restarts the animation each time it is bound, and a row
        // bound as not connecting clears it. Because of this, a recycled view never keeps spinning
        // for a device that is not connecting.
        if (mDeviceConnectFragment.isDeviceConnecting(deviceList.get(i).getMacAddress())) {
            viewHolder.ivConnecting.setVisibility(View.VISIBLE);
            viewHolder.tvDisconnected.setVisibility(View.INVISIBLE);
            startAnimation(viewHolder.ivConnecting);
        } else {
            viewHolder.ivConnecting.setVisibility(View.INVISIBLE);
            viewHolder.tvDisconnected.setVisibility(View.VISIBLE);
            stopAnimation(viewHolder.ivConnecting);
        }
        return view;
    }

    private static class ViewHolder {
        TextView tvDeviceName;
        TextView tvDisconnected;
        ImageView ivConnecting;
    }

    private void startAnimation(ImageView imageView) {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scan_ble_progress_anim);
        imageView.startAnimation(animation);
    }

    private void stopAnimation(ImageView imageView) {
        imageView.clearAnimation();
    }

    /**
     * Only swaps the reference and does not call notifyDataSetChanged, so rows change only after
     * that is called separately.
     */
    public void setDeviceList(ArrayList<DeviceScanBean> deviceList) {
        this.deviceList = deviceList;
    }

    // prefers the name stored in the local database over the advertised one
    private String getName(DeviceScanBean device) {
        // Runs one database query per bound row, since getView calls this on every bind.
        DeviceInfo deviceInfo = SqlUtil.queryDevice(device.getMacAddress());
        if (deviceInfo != null) {
            return deviceInfo.getName();
        } else {
            return device.getDeviceName();
        }
    }
}
