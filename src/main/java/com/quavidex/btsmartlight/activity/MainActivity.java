/*
 * Hosts the app's main screen: a content frame that starts with DeviceConnectFragment and can be
 * swapped through switchContent, plus a left sliding menu filled with SlidingMenuFragment.
 * onCreate registers the activity with the application, sets up the menu and its overlay, binds
 * BleApiBtLight and then prompts for GPS if it is off. Once the binding connects, mBleService
 * holds the local service and the connect fragment is asked to initSync; the field is cleared
 * again on disconnect. Opening the menu shows a transparent overlay and announces a device-list
 * refresh, and closing the menu hides the overlay.
 */
package com.quavidex.btsmartlight.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.bean.EventBusMessage;
import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.fragment.DeviceConnectFragment;
import com.quavidex.btsmartlight.fragment.SlidingMenuFragment;
import com.quavidex.slidingmenu.lib.SlidingMenu;
import com.quavidex.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    private Fragment mContent;

    private SlidingMenu slidingMenu;

    private FrameLayout layRoot;

    private ImageView imgTransparent;

    private BTLightAplication lightAplication;

    /**
     * Set only by onServiceConnected and reset to null on disconnect, so callers must expect null
     * until the binding has completed.
     */
    public BleApiBtLight mBleService;   // bt smart light service

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        setContentView(R.layout.activity_main);
        lightAplication = BTLightAplication.getInstance();
        lightAplication.addActivity(this);
        // The application-level registration runs only while the application's static service
        // reference is still empty, so recreating this activity does not repeat it.
        if(BTLightAplication.mBleService == null) {
            lightAplication.regService();
        }
        layRoot = (FrameLayout) findViewById(R.id.content_frame);
        // set the Behind View
        initLeftRightSlidingMenu();
        initUI();

        // Paired with unbindService in onDestroy, which releases the same onServicecon object.
        initBleService();   // bind service
        //如果gps没有打开，提示打开
        openGPSSettings();
    }
    /**
     *  check GPS state and open GPS settings
     */
    private void openGPSSettings() {
        LocationManager alm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // If GPS is already on there is nothing to do; otherwise the user gets a toast and the
        // system location settings screen, opened with request code 0.
        if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            return;
        }
        Toast.makeText(this, R.string.open_gps, Toast.LENGTH_LONG).show();

        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    private void initUI() {
        imgTransparent = (ImageView) findViewById(R.id.img_transparent);
        imgTransparent.setVisibility(View.GONE);
    }

    /**
     * get the Sliding Menu instance
     */
    @SuppressWarnings("deprecation")
    private void initLeftRightSlidingMenu() {
        // set the initial Fragment
        mContent = new DeviceConnectFragment();
        // mContent keeps a reference to the first content fragment so onServiceConnected can tell
        // whether the connect screen is still showing.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, mContent)
                .commit();

        // set the left view
        setBehindContentView(R.layout.main_left_layout);
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.main_fragment, new SlidingMenuFragment());
        t.commit();

        // set the sliding menu
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        // The offset comes from a dimension resource, and the fade degree of 0.7 together with
        // setFadeEnabled controls how strongly the menu fades during the slide. Full-screen touch
        // mode lets a swipe anywhere on the content open the menu.
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.7f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setBehindScrollScale(1.0f);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                // The overlay stays visible while the menu is open. The same action string is sent
                // twice, once as a system broadcast and once as an EventBus message, so both kinds
                // of subscriber can refresh.
                imgTransparent.setVisibility(View.VISIBLE);
                // ask listeners to refresh the device list

                sendBroadcast(new Intent("com.quavidex.btsmartlight.action.update.device"));
                EventBus.getDefault().post(new EventBusMessage("com.quavidex.btsmartlight.action.update.device"));
            }
        });

        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {
                imgTransparent.setVisibility(View.GONE);
            }
        });
    }

    /**
     * switch the triggered fragment content
     *
     * @param fragment
     */
    public void switchContent(Fragment fragment) {
        // commitAllowingStateLoss lets the swap go through even after the activity state has been
        // saved, at the cost of that transaction not being restored. The menu is then closed to
        // reveal the new content.
        mContent = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, mContent)
                .commitAllowingStateLoss();
        getSlidingMenu().showContent();
    }

    @Override
    public void showMenu() {
        slidingMenu.showMenu();
    }


    @Override
    public void onClick(View v) {
        // Only the base-left header area is handled here; it opens the menu, and any other view is
        // ignored.
        switch (v.getId()) {
            case R.id.lay_base_left:    // left menu
                slidingMenu.showMenu();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // Removes this activity from the application's list, then unbinds the connection bound in
        // onCreate.
        lightAplication.removeActivity(this);
        super.onDestroy();
        unbindService();
    }

    /**
     * one to one connection service
     */
    private ServiceConnection onServicecon = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            Log.i(TAG, "ServiceConnection success");
            mBleService = ((BleApiBtLight.LocalBinder)rawBinder).getService();
            // initSync runs only when the current content is still DeviceConnectFragment; if
            // another fragment was switched in first, no sync is triggered here.
            if(mContent instanceof DeviceConnectFragment){
                ((DeviceConnectFragment) mContent).initSync();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mBleService = null;
            Log.e(TAG, "ServiceConnection fail");
        }
    };

    private void initBleService() {
        // BIND_AUTO_CREATE creates the service if it is not already running. A false return means
        // the system could not bind, and the user is told through a toast.
        if (bindService(new Intent(this, BleApiBtLight.class),
                onServicecon, Context.BIND_AUTO_CREATE)) {
            Log.i(TAG, "bind service success");
        } else {
            Log.e(TAG, "bind service error");
            Toast.makeText(this, getString(R.string.bindservice_error), Toast.LENGTH_LONG).show();
        }
    }

    private void unbindService() {
        this.unbindService(onServicecon);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics tracks sessions by pairing this onResume call with the onPause call.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
