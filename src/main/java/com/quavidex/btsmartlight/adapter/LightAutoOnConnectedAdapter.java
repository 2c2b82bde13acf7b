/*
 * Lists devices for the auto-on-connect setting. Each row shows a name, a light icon and, when
 * selection is enabled, a selector whose image follows the device's open value. Tapping the
 * selector passes the device's MAC and its current close flag to the fragment, and the open value
 * decides which fragment setter is called. setDeviceList and setCanSelect only store values, so
 * the caller must call notifyDataSetChanged afterwards.
 */
package com.quavidex.btsmartlight.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.fragment.LightAutoOnConnectedFragment;
import com.quavidex.btsmartlight.utils.Constants;

import java.util.ArrayList;

public class LightAutoOnConnectedAdapter extends BaseAdapter {
    private static final String TAG = "LightAutoOnConnectedAdapter";

    /**
     * When false, every row shows the plain light icon and a grey name, and the selector is
     * hidden.
     */
    private boolean canSelect = false;
    private Context mContext;
    private LightAutoOnConnectedFragment mLightAutoOnConnectedFragment;

    /**
     * Holds the caller's list itself, not a copy, so changes to it appear after the next refresh.
     * A null list gives zero rows.
     */
    private ArrayList<DeviceInfo> deviceList;

    public LightAutoOnConnectedAdapter(LightAutoOnConnectedFragment fragment) {
        this.mLightAutoOnConnectedFragment = fragment;
        // The fragment must already be attached to an activity, because getActivity() is
        // dereferenced here.
        this.mContext = this.mLightAutoOnConnectedFragment.getActivity()
                .getApplicationContext();
    }

    @Override
    public int getCount() {

        return deviceList == null ? 0 : deviceList.size();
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_listview_light_on_off, viewGroup, false);

            viewHolder.tvDeviceName = (TextView) view
                    .findViewById(R.id.tv_lihgt_name);
            viewHolder.ivLightOnOff = (ImageView) view
                    .findViewById(R.id.iv_lihgt);
            viewHolder.ivLightSelector = (ImageView) view
                    .findViewById(R.id.iv_selector);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Declared final so that the click listener built below acts on this row's device.
        final DeviceInfo deviceInfo = deviceList.get(position);
        viewHolder.tvDeviceName.setText(deviceInfo.getName());

        if (canSelect) {
            viewHolder.ivLightSelector.setVisibility(View.VISIBLE);

            // open state: 0 shows as unselected, 1 as selected
            if (deviceInfo.getOpen() == Constants.LIGHGT_AUTO_ON_CONNECTED_NO) {
                viewHolder.ivLightOnOff.setImageResource(R.drawable.ic_color_light_normal);
                viewHolder.tvDeviceName.setTextColor(mContext.getResources().
                        getColor(R.color.gray_666666));
                viewHolder.ivLightSelector.setImageResource(R.drawable.icon_unselect_light_auto_onoff);
            } else if (deviceInfo.getOpen() == Constants.LIGHGT_AUTO_ON_CONNECTED_YES) {
                viewHolder.ivLightOnOff.setImageResource(R.drawable.ic_color_light_chosed);
                viewHolder.tvDeviceName.setTextColor(mContext.getResources().
                        getColor(R.color.blue_00b8f0));
                viewHolder.ivLightSelector.setImageResource(R.drawable.icon_select_light_auto_onoff);
            } else {
                // Any other open value is only logged. Because rows are recycled, the images and
                // colour left by the previously bound device stay as they were.
                Log.e(TAG, "unknow open");
            }
        } else {
            // INVISIBLE keeps the selector's space, so the row layout does not shift when
            // selection is switched on or off.
            viewHolder.ivLightSelector.setVisibility(View.INVISIBLE);
            viewHolder.ivLightOnOff.setImageResource(R.drawable.ic_color_light_normal);
            viewHolder.tvDeviceName.setTextColor(mContext.getResources().
                    getColor(R.color.gray_666666));
        }

        // A new listener replaces the old one on every bind, so a recycled row never acts on the
        // device it showed before.
        viewHolder.ivLightSelector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An open value equal to NO calls the auto-on setter, and any other value calls
                // the auto-off setter. The second argument is true unless close equals the NO
                // constant; for example, a close of YES passes true, and so does an unrecognised
                // close value.
                if (deviceInfo.getOpen() == Constants.LIGHGT_AUTO_ON_CONNECTED_NO) {
                    mLightAutoOnConnectedFragment.setLightAutoOnConnectedToDevice(deviceInfo.getMac(),
                            deviceInfo.getClose() == Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO ? false : true);
                } else {
                    mLightAutoOnConnectedFragment.setLightAutoOffConnectedToDevice(deviceInfo.getMac(),
                            deviceInfo.getClose() == Constants.LIGHGT_AUTO_OFF_DISCONNECTED_NO ? false : true);
                }

            }
        });

        return view;
    }

    public void setDeviceList(ArrayList<DeviceInfo> deviceList) {
        this.deviceList = deviceList;
    }

    public void setCanSelect(boolean can) {
        canSelect = can;
    }

    private static class ViewHolder {
        TextView tvDeviceName;
        ImageView ivLightOnOff;
        ImageView ivLightSelector;
    }

}
