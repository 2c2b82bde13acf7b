/*
 * Runs the user-agreement consent screen, which SplashActivity opens when no consent is stored.
 * Ticking the checkbox toggles the confirm button. Confirming stores the consent flag and moves on
 * to MainActivity, while declining only closes the screen. Tapping the agreement text opens
 * SkillsActivity with the agreement title.
 */
package com.quavidex.btsmartlight.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.utils.SharePreferecnceUtil;

public class PermissionsActivity extends BaseActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    private Button mConfirm;

    @Override
    protected int getContentView() {
        return R.layout.activity_permissions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        CheckBox cbUserAgreement = findViewById(R.id.cb_user_agreement);
        TextView tvUserAgreement = findViewById(R.id.user_agreement);
        mConfirm = findViewById(R.id.btn_confirm);
        View noConfirm = findViewById(R.id.btn_unconfirm);

        noConfirm.setOnClickListener(this);
        tvUserAgreement.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        cbUserAgreement.setOnCheckedChangeListener(this);
    }


    /**
     * Requests nothing itself: it opens MainActivity and finishes, so pressing back does not
     * return to this screen.
     */
    @SuppressLint("CheckResult")
    private void initPermission() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_agreement:
                SkillsActivity.startActivity(this, getString(R.string.user_agree));
                break;
            case R.id.btn_unconfirm:
                finish();
                break;
            case R.id.btn_confirm:
                // The flag is stored before leaving, so SplashActivity sends later launches
                // straight to MainActivity.
                SharePreferecnceUtil.setPermissionConfirm();
                initPermission();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The confirm button follows the checkbox, so consent can be given only while the box is
        // ticked.
        mConfirm.setEnabled(isChecked);
    }
}
