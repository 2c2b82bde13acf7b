/*
 * Lists mesh devices by name, one text row each, inflating rows with the context passed to the
 * constructor. setDate copies the new devices into an internal list and refreshes the view.
 * getView reuses rows through a ViewHolder kept in each row's tag.
 */
package com.quavidex.btsmartlight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.mesh.Device;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends BaseAdapter {

	private Context mContext;
	private List<Device> mDevices = new ArrayList<Device>();

	public GroupsAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	/**
	 * Clearing before adding means the list then shows exactly the given devices. A null argument
	 * throws from addAll.
	 */
	public void setDate(List<Device> devices) {
		mDevices.clear();
		mDevices.addAll(devices);
		notifyDataSetChanged();
	}

	@Override
	public String getItem(int i) {
		// Returns the device's name rather than the Device, and getView uses that string as the
		// row text.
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
			view = inflater.inflate(R.layout.item_listview_groups, viewGroup,
					false);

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
