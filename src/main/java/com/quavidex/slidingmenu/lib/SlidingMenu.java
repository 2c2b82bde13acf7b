/*
 * Shows either the content view or, behind it, a menu that becomes visible when the content is
 * shifted right. update() applies mMenuShowing by setting the menu's visibility and the content's
 * translationX, and it runs again whenever the views, the offset or the size change. showMenu and
 * showContent change the state and call the matching listener only when the state actually
 * changes. onDrag is shared by intercept and touch events and sets mHandled, which decides whether
 * the children lose the gesture.
 */
package com.quavidex.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a menu view behind a content view. While the menu shows, the content is moved right so
 * that only its last behindOffset pixels stay visible; a tap there closes the menu. A sideways
 * drag opens it: from the left edge (touch mode 0, margin) or from anywhere (TOUCHMODE_FULLSCREEN);
 * a drag to the left closes it. No animation; mode, fade and scroll scale are only kept.
 */
public class SlidingMenu extends FrameLayout {
    /**
     * LEFT is the only mode constant and the default; the mode is stored but nothing here reads
     * it.
     */
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private View mContent;
    private View mMenu;
    private boolean mMenuShowing;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private float mFadeDegree;
    private boolean mFadeEnabled;
    private float mBehindScrollScale;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;
    private int mTouchSlop;
    private int mMargin;
    private float mDownX, mDownY;
    private boolean mHandled;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The edge zone for opening in margin mode is 48 dp, converted to pixels.
        mMargin = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content);
        update();
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        // Index 0 draws the menu underneath the content.
        addView(menu, 0);
        update();
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int resId) {
        // Pixels of content left visible while the menu shows.
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        update();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        if (!mMenuShowing) {
            mMenuShowing = true;
            update();
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        }
    }

    public void showContent() {
        if (mMenuShowing) {
            mMenuShowing = false;
            update();
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
        }
    }

    /**
     * The amount the content moves; for example a width of 1080 with a 200 offset moves it by 880.
     * It is 0 before the first layout, when getWidth() is 0.
     */
    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void update() {
        if (mMenu != null) {
            mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        }
        if (mContent != null) {
            mContent.setTranslationX(mMenuShowing ? getMenuWidth() : 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The menu width depends on the view width, so an open menu must be shifted again once the
        // size is known or changes.
        update();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onDrag(ev);
        return true;
    }

    private boolean onDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // While the menu shows, the visible strip of the content takes no touches.
                mHandled = mMenuShowing && mDownX >= getMenuWidth();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Only a move past the touch slop that is more horizontal than vertical counts as
                // a swipe.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    // A left swipe closes an open menu; a right swipe opens a closed one, from
                    // anywhere in fullscreen mode or otherwise only when it started within the
                    // left margin.
                    if (mMenuShowing && dx < 0) {
                        mHandled = true;
                        showContent();
                    } else if (!mMenuShowing && dx > 0
                            && (mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= mMargin)) {
                        mHandled = true;
                        showMenu();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A touch that went down on the visible strip of content closes the menu when the
                // finger lifts.
                if (mHandled && mMenuShowing && mDownX >= getMenuWidth()) {
                    showContent();
                }
                break;
            default:
                break;
        }
        // True steals the gesture from the children, which then receive a cancel.
        return mHandled;
    }
}
