/*
 * Feeds a grid of profile names and draws each cell with an icon from the profile_selector_icon
 * array, chosen by position, marking one chosen cell as selected. setDate supplies the names and
 * setChose the chosen index, and both call notifyDataSetChanged so the grid redraws. The last name
 * in the list is treated as an add entry. It gets the add drawable when no array icon covers its
 * position, and it is never shown as selected.
 */
package com.quavidex.btsmartlight.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;

import java.util.ArrayList;

@SuppressWarnings({"unused"})
public class ProfileAdapter extends BaseAdapter {

    private Context mContext;
    private int[] mIcons;
    // Index of the chosen cell. -1 matches no position, so nothing is selected until setChose is
    // called.
    private int pos = -1;
    private ArrayList<String> profileName;

    public ProfileAdapter(Context mContext) {

        this.mContext = mContext;
        Resources res = mContext.getResources();
        // Resolves the typed array once into plain resource ids so getView only indexes an int
        // array. The recycle below releases the TypedArray, so it has to come after the loop has
        // read every id.
        TypedArray ar = res.obtainTypedArray(R.array.profile_selector_icon);
        int len = ar.length();
        mIcons = new int[len];
        for (int i = 0; i < len; i++) {
            mIcons[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();
    }

    public void setDate(ArrayList<String> profileName) {
        this.profileName = profileName;
        notifyDataSetChanged();
    }

    public void setChose(int pos) {
        this.pos = pos;
        notifyDataSetChanged();
    }

    public int getChose() {
        return pos;
    }

    @Override
    public int getCount() {
        return profileName == null ? 0 : profileName.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so item data is only reachable through the list given
        // to setDate.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled cell carries its holder as its tag, so the findViewById lookups run only when
        // a new cell is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gridview_profile, null);
            viewHolder = new ViewHolder();
            viewHolder.profileName = (TextView) convertView.findViewById(R.id.profile_name);
            viewHolder.profileIcon = (ImageView) convertView.findViewById(R.id.profile_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // the last item is the "add" entry and is never shown as selected
        if (position == pos && position != profileName.size() - 1) {
            viewHolder.profileName.setSelected(true);
            viewHolder.profileIcon.setSelected(true);
        } else {
            viewHolder.profileName.setSelected(false);
            viewHolder.profileIcon.setSelected(false);
        }
        // Icons come from the array while it covers the position, then the add drawable for the
        // last name, then the normal drawable. With 3 array icons and 5 names, positions 0 to 2
        // use the array, position 3 gets profile_selector_normal and position 4 gets
        // profile_selector_add.
        if (position < mIcons.length) {
            int res = mIcons[position];
            viewHolder.profileIcon.setImageResource(res);
        } else if (position == profileName.size() - 1) {
            viewHolder.profileIcon.setImageResource(R.drawable.profile_selector_add);
        } else {
            viewHolder.profileIcon.setImageResource(R.drawable.profile_selector_normal);
        }

        viewHolder.profileName.setText(profileName.get(position));
        return convertView;
    }

    static class ViewHolder {
        TextView profileName;
        ImageView profileIcon;
    }
}
