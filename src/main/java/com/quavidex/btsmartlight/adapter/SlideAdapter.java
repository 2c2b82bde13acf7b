/*
 * Lists shake-mode titles and highlights the chosen one with a blue title and a visible check
 * image, while the others get a grey title with the image hidden. The constructor derives the
 * initial choice from the stored shake type. setData and setChose replace the titles or the choice
 * and trigger a redraw.
 */
package com.quavidex.btsmartlight.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;

import java.util.ArrayList;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class SlideAdapter extends BaseAdapter {

    private ArrayList<String> sharkType;
    private Context mContext;
    private int pos;
    private ViewHolder mHolder;

    public SlideAdapter(Context mContext) {
        this.mContext = mContext;
        // Maps the stored shake type to a row: none to 0, random to 1, seven to 2. Any other value
        // leaves pos at its default of 0, the same row as none.
        String shakeType = SharePreferecnceUtil.getShakeType();
        if (shakeType.equals("com.quavidex.btsmartlight.shake.none")) {
            pos = 0;
        } else if (shakeType.equals("com.quavidex.btsmartlight.shake.random")) {
            pos = 1;
        } else if (shakeType.equals("com.quavidex.btsmartlight.shake.seven")) {
            pos = 2;
        }
    }

    public void setData(ArrayList<String> sharkType) {
        this.sharkType = sharkType;
        notifyDataSetChanged();
    }

    public void setChose(int pos) {
        this.pos = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sharkType == null ? 0 : sharkType.size();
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The holder is kept in a field but is reassigned from the view or a new inflate on every
        // call, so it only ever refers to the row being bound.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_slide, null);
            mHolder = new ViewHolder();
            mHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
            mHolder.imgChose = (ImageView) view.findViewById(R.id.img_chose);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        // Both branches set the colour and the visibility, because a recycled row may still carry
        // the chosen state of another position.
        if (i == pos) {
            mHolder.tvTitle.setTextColor(Color.parseColor("#00B8F0"));
            mHolder.imgChose.setVisibility(View.VISIBLE);
        } else {
            mHolder.tvTitle.setTextColor(Color.parseColor("#444444"));
            mHolder.imgChose.setVisibility(View.INVISIBLE);
        }
        mHolder.tvTitle.setText(sharkType.get(i));
        return view;
    }

    class ViewHolder {
        TextView tvTitle;
        ImageView imgChose;
    }
}
