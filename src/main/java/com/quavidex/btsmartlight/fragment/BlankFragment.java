/*
 * Base fragment that inflates the layout id from getContentView and then hands the finished view
 * to initAllMembersData. It registers itself with the default EventBus in onCreateView and
 * unregisters in onDestroyView, so each created view is subscribed exactly once while it exists.
 */
package com.quavidex.btsmartlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavidex.btsmartlight.bean.EventBusMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 空的Fragment，扩展后在initAllMembersData中进行初始化。
 */
public abstract class BlankFragment extends Fragment {

    protected View rootView;

    public BlankFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // rootView is set before initAllMembersData runs, so subclasses can find their views
        // through it.
        this.rootView = inflater.inflate(getContentView(), container, false);
        initAllMembersData(savedInstanceState);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    protected abstract int getContentView();

    /**
     * 在这里实现Fragment数据的载入.
     */
    protected abstract void initAllMembersData(Bundle savedInstanceState);

    /**
     * Empty default subscriber; subclasses override it and receive events on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventBusMessage event) {
    }
}
