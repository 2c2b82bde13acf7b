package com.quavidex.btsmartlight.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;

import java.util.ArrayList;

/**
 * Lists light names, where the first "meshCount" rows get the mesh icon and the rest the BLE icon,
 * and the row at "pos" is drawn selected.
 */
public class LightAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> lightName;
    private int meshCount;
    private int pos;

    public LightAdapter(Context context) {
        super();
        this.mContext = context;
    }

    public void setData(ArrayList<String> lightName) {
        // Keeps the caller's list itself, so edits to it show on the next redraw.
        this.lightName = lightName;
        notifyDataSetChanged();
    }

    public void setCount(int meshCount) {
        // Boundary index into the names, e.g. meshCount 2 with 5 names gives rows 0–1 the mesh
        // icon and rows 2–4 the BLE icon.
        this.meshCount = meshCount;
        notifyDataSetChanged();
    }

    public void setChose(int pos) {
        // Starts at 0, so the first row is selected until this is called; a value outside the list
        // selects no row.
        this.pos = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lightName == null ? 0 : lightName.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the row root's layout attributes are dropped; the lint
            // warning for this is suppressed above.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_light, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.light_name);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // The first "meshCount" entries are mesh lights, the rest are BLE lights
        if (position < meshCount) {
            Drawable d = mContext.getResources().getDrawable(R.drawable.light_selector_mesh);
            // setCompoundDrawables draws using the bounds already set, so without this the icon
            // would not appear.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            holder.tvTitle.setCompoundDrawables(null, d, null, null);
        } else {
            Drawable d = mContext.getResources().getDrawable(R.drawable.light_selector_ble);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            holder.tvTitle.setCompoundDrawables(null, d, null, null);
        }
        // 注意这里，不是判定第一个视图，而是判定选中的视图
        if (position == pos) {
            // 设置为选中状态
            holder.tvTitle.setSelected(true);
        } else {
            // 其他的设为非选中状态
            holder.tvTitle.setSelected(false);
        }
        holder.tvTitle.setText(lightName.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView tvTitle;
    }
}
