/*
 * Shows a full-screen splash for 1500 ms, then opens MainActivity if consent is stored or
 * PermissionsActivity if not, and finishes. The delay is a Handler message posted in onStart and
 * cancelled in onStop, so leaving early opens nothing; the back key is ignored meanwhile.
 */
package com.quavidex.btsmartlight.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;

public class SplashActivity extends BaseActivity {

    private final int MSG_START_MAIN = 101;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_START_MAIN:
                    if (SharePreferecnceUtil.getPermissionConfirm()){
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }else {
                        startActivity(new Intent(SplashActivity.this, PermissionsActivity.class));
                    }
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing first keeps repeated onStart calls from queuing two launches.
        mHandler.removeMessages(MSG_START_MAIN);
        mHandler.sendEmptyMessageDelayed(MSG_START_MAIN, 1500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here means a splash sent to the background before 1500 ms opens no next
        // screen; the next onStart schedules it afresh.
        mHandler.removeMessages(MSG_START_MAIN);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the launch only brought an existing task forward, the splash closes at once so the
        // task's current screen shows.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
