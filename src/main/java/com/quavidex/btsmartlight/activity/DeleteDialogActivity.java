/*
 * Asks the user to confirm deleting a saved profile whose name arrives as an intent extra and is
 * shown inside the prompt text. The dialog has no title and is not closed by a touch outside.
 * Cancel just closes it; done deletes the profile by that name through SqlUtil and then closes it.
 */
package com.quavidex.btsmartlight.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.utils.SqlUtil;

public class DeleteDialogActivity extends FragmentActivity implements
		View.OnClickListener {

	private String profileName;
	private TextView tvDetail;
	private TextView tvCancel;
	private TextView tvDone;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android accepts window features only before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setFinishOnTouchOutside(false); // 设置空白处不可点击
		setContentView(R.layout.activity_delete_dialog);
		// initUI runs first because initData writes into tvDetail.
		initUI();
		initData();
	}

	private void initData() {
		profileName = this.getIntent().getStringExtra("com.quavidex.btsmartlight.intent.profile.name");
		tvDetail.setText(getString(R.string.delete_profile_detail, profileName));
	}

	private void initUI() {
		tvDetail = (TextView) findViewById(R.id.tv_detail);
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(this);
		tvDone = (TextView) findViewById(R.id.tv_done);
		tvDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;

		case R.id.tv_done:
			SqlUtil.deleteProfile(profileName);
			finish();
			break;
		}
	}
}
