/*
 * An AdapterView that creates a child for every adapter item at once, lays them out side by side
 * at their natural widths, and scrolls horizontally with the finger. fillChildren rebuilds the
 * children whenever the adapter is set or reports a change, reusing old views by index as convert
 * views. onMeasure and onLayout place the children, and scrollBy keeps the scroll position between
 * 0 and the content width minus the view width. Touch handling shares onDrag between intercept and
 * touch events, so once a drag starts the row takes the gesture away from the children.
 */
package com.quavidex.btsmartlight.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out one child per adapter item in a row, left to right, and scrolls sideways by dragging.
 * Every item is a real child (the lists are short), so child index = position; tapping a child
 * calls performItemClick with adapter.getItemId(position) as the id.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    /**
     * Touch state: mDownX is where the finger went down, used to detect the drag; mLastX is the
     * previous move, used for scroll deltas; mDragging stays set until the next down event.
     */
    private ListAdapter mAdapter;
    private int mTouchSlop;
    private float mDownX, mLastX;
    private boolean mDragging;

    /**
     * Any adapter change rebuilds all children, because there is no recycling by position.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    /**
     * A child's index equals its adapter position, since fillChildren adds the children in order.
     */
    private OnClickListener mChildClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = indexOfChild(v);
            performItemClick(v, position, mAdapter.getItemId(position));
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sideways movement up to this distance is still a tap, not a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops notifying this view before the new one is registered.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillChildren();
    }

    private void fillChildren() {
        // A null adapter counts as zero items, so every child is removed.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Existing children are handed back to the adapter as convert views.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        // Removing and adding views "in layout" avoids a layout request for each view; a single
        // requestLayout follows at the end.
        removeAllViewsInLayout();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams params = child.getLayoutParams();
            // The final true stops this add from requesting a layout; the adapter's layout params
            // are kept when present.
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
            child.setOnClickListener(mChildClick);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Selection is not supported: there is never a selected view, and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int available = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Each child is measured at its natural width, with a height of at most the space left
        // after padding, or unbounded if the parent sets no limit.
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST);
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The width is the sum of child widths plus padding, and the height is the tallest child
        // plus padding, both fitted to the specs by resolveSize. For example children 100 and 150
        // wide with 10 px padding on each side ask for 270.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are placed one after another from the left padding, all aligned to the top
            // padding.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // A zero scroll re-clamps the current position after a layout, for example when the
        // content became narrower.
        scrollBy(0, 0);
    }

    @Override
    public void scrollBy(int x, int y) {
        // The content width is the padding plus every child's measured width.
        int contentWidth = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getMeasuredWidth();
        }
        int max = Math.max(0, contentWidth - getWidth());
        // The result is clamped between 0 and the overflow. For example content 600 wide in a 400
        // wide view allows up to 200, so scrollX 180 plus 50 stops at 200.
        scrollTo(Math.max(0, Math.min(max, getScrollX() + x)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true once dragging, so the touched child receives a cancel and the rest of the
        // gesture comes here.
        return onDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onDrag(ev);
        // Always true, so move events keep arriving after a down that no child handled.
        return true;
    }

    /**
     * Once the finger has moved sideways past the touch slop the row follows it, and the children
     * (which would otherwise take the touch as a tap) are cancelled.
     */
    private boolean onDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    // Stops ancestors, such as a vertical scroller, from taking the gesture once
                    // the drag has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    // Moving the finger left gives a positive delta, which scrolls toward later
                    // children.
                    scrollBy((int) (mLastX - ev.getX()), 0);
                    mLastX = ev.getX();
                }
                break;
            default:
                break;
        }
        return mDragging;
    }
}
