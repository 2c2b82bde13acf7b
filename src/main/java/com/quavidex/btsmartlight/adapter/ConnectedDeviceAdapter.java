/*
 * Shows one list row per connected device, with the name resolved through SqlUtil by MAC so that a
 * stored name replaces the scanned one. The fragment supplies the application context used to
 * inflate rows. setDeviceList replaces the row data, and getView reuses rows through a ViewHolder
 * kept in each row's tag.
 */
package com.quavidex.btsmartlight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.ArrayList;

public class ConnectedDeviceAdapter extends BaseAdapter {

	private Context mContext;
	private DeviceConnectFragment mDeviceConnectFragment;
	private ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();

	/**
	 * The fragment must already be attached to an activity, because getActivity() is dereferenced
	 * here.
	 */
	public ConnectedDeviceAdapter(DeviceConnectFragment deviceConnectFragment) {
		this.mDeviceConnectFragment = deviceConnectFragment;
		mContext = mDeviceConnectFragment.getActivity().getApplicationContext();
	}

	@Override
	public int getCount() {
		if (deviceList == null)
			return 0;
		return deviceList.size();
	}

	@Override
	public Object getItem(int i) {
		return deviceList.get(i);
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
			view = inflater.inflate(R.layout.item_listview_connect, viewGroup,
					false);

			viewHolder.tvDeviceName = (TextView) view
					.findViewById(R.id.tv_device_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		DeviceInfo deviceInfo = deviceList.get(i);
		viewHolder.tvDeviceName.setText(getName(deviceInfo));
		return view;
	}

	/**
	 * Copies the given entries into the adapter's own list, so later changes to the caller's list
	 * do not show. It does not call notifyDataSetChanged, so the caller must do that to redraw.
	 */
	public void setDeviceList(ArrayList<DeviceInfo> deviceList) {
		this.deviceList.clear();
		this.deviceList.addAll(deviceList);
	}

	// Prefers the name stored in the database over the scanned one
	private String getName(DeviceInfo info) {
		// Runs a database lookup each time a row is bound, which includes every time scrolling
		// brings a row back into view.
		DeviceInfo ext = SqlUtil.queryDevice(info.getMac());
		if (null != ext)
			return ext.getName();

		return info.getName();
	}

	private static class ViewHolder {
		TextView tvDeviceName;
	}

}
