// Stands in for com.gridscrollview.library.GridScrollView, which is not served here: a small replacement
// written from its caller in this project (ProfileFragment). A GridView that takes the height of all its
// rows, so it shows them all inside a scrolling page; adapter and item clicks are GridView's own.
package com.gridscrollview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridScrollView extends GridView {

    public GridScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
