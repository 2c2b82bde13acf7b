/*
 * Confirms leaving the app in a small untitled dialog that a touch outside does not dismiss.
 * Cancel only closes the dialog. Exit first calls FinishActivity on the BTLightAplication instance
 * and then closes this dialog as well.
 */
package com.quavidex.btsmartlight.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;

public class ExitDialogActivity extends FragmentActivity implements
		View.OnClickListener {

	private TextView tvCancel;
	private TextView tvDone;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires window features to be set before
		// content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setFinishOnTouchOutside(false); // 设置空白处不可点击
		setContentView(R.layout.activity_exit_dialog);
		initUI();
	}

	private void initUI() {
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		tvCancel.setOnClickListener(this);
		tvDone = (TextView) findViewById(R.id.tv_exit);
		tvDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;

		case R.id.tv_exit:
			BTLightAplication.getInstance().FinishActivity();
			finish();
			break;
		}
	}

}
