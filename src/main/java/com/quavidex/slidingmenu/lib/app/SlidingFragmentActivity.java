/*
 * Makes the whole window of a FragmentActivity one SlidingMenu, built in onCreate. The content and
 * menu setters inflate layouts against that menu and pass the views to it, so each setter needs
 * onCreate to have run first; before that mSlidingMenu is null.
 */
package com.quavidex.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quavidex.slidingmenu.lib.SlidingMenu;

/**
 * The window content is a SlidingMenu: setContentView fills its content (above), and
 * setBehindContentView its menu (behind). Views of both are found by findViewById.
 */
public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        // Calls the superclass directly, because this class's own setContentView(View) would pass
        // the menu to itself as its content.
        super.setContentView(mSlidingMenu);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with the menu as parent but not attached, so the root's layout parameters are
        // resolved; setContent then places the view.
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }
}
