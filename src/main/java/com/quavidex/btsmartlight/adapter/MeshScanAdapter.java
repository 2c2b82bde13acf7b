/*
 * Shows scan results as rows, each naming a found mesh light and always displaying it as
 * disconnected. The list given to the constructor is kept by reference, so its owner adds results
 * to that list and then refreshes the adapter. getView reuses rows through a tagged ViewHolder and
 * resolves each name through SqlUtil.
 */
package com.quavidex.btsmartlight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.base.ScanConInfo;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.utils.SqlUtil;

import java.util.ArrayList;

public class MeshScanAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ScanConInfo>mScanResult;

	private DeviceConnectFragment mFragment;

	public MeshScanAdapter(DeviceConnectFragment fragment,
			ArrayList<ScanConInfo>scanResult) {
        mFragment = fragment;
		// Not copied: the adapter reads whatever the list holds at each refresh, and a null list
		// gives zero rows.
		mScanResult = scanResult;
        // The fragment must be attached to an activity, because getActivity() is dereferenced
        // here.
        mContext = mFragment.getActivity().getApplicationContext();
	}

	@Override
	public int getCount() {
		if (mScanResult == null)
			return 0;
		return mScanResult.size();
	}

	@Override
	public Object getItem(int i) {
		return mScanResult.get(i);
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
			view = inflater.inflate(R.layout.item_listview_scan, viewGroup,
					false);

			viewHolder.tvDeviceName = (TextView) view
					.findViewById(R.id.tv_device_name);
			viewHolder.tvDisconnected = (TextView) view
					.findViewById(R.id.tv_disconnect);
			viewHolder.ivConnecting = (ImageView) view
					.findViewById(R.id.iv_connecting);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

        viewHolder.tvDeviceName.setText(getName(mScanResult.get(i)));
		// Every bind resets both indicators, so a recycled row never keeps a connecting icon from
		// an earlier position.
		viewHolder.ivConnecting.setVisibility(View.INVISIBLE);
		viewHolder.tvDisconnected.setVisibility(View.VISIBLE);

		return view;
	}

	// Stored name looked up by the mesh uuid hash, with a default fallback
	private String getName(ScanConInfo info){
		// The lookup key is the hash in string form; for example, a uuidHash of 12345 looks up
		// "12345". If nothing is stored under that key, the default name below is used.
		DeviceInfo ext = SqlUtil.queryDevice("" +info.uuidHash);
		if(null!=ext) return ext.getName();

		return "MeshLight";
	}

	private static class ViewHolder {
		TextView tvDeviceName;
		TextView tvDisconnected;
		ImageView ivConnecting;
	}

}
