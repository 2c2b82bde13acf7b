/*
 * Lets the user name a new light group. The title's right button reads the text field and passes a
 * non-empty name to the shared DeviceController's addLightGroup. The left button and the back key
 * close the screen. The keyboard is hidden explicitly on both title-button paths before finishing.
 */
package com.quavidex.btsmartlight.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.ui.ToastUI;

public class CreateGroupActivity extends BaseActivity implements
		View.OnClickListener {

	EditText etGroupName;
	Button btnDisconnect;
	private BTLightAplication lightAplication;
	private String groupName;
	private DeviceController mController;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lightAplication = BTLightAplication.getInstance();
		etGroupName = (EditText) findViewById(R.id.et_group_name);
		mController = lightAplication.getController();
		// Looked up by the literal service name "input_method", the value of
		// Context.INPUT_METHOD_SERVICE. hideSoftInputFromWindow with flags 0 then closes the
		// keyboard for the name field's window.
		imm = 
			    (InputMethodManager) getSystemService("input_method");
		initTitle();
	}

	private void initTitle() {
		RelativeLayout layBaseLeft = (RelativeLayout) findViewById(R.id.lay_base_left);
		layBaseLeft.setOnClickListener(this);
		RelativeLayout layBaseRight = (RelativeLayout) findViewById(R.id.lay_base_right);
		layBaseRight.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_base_title);
		title.setText(getString(R.string.create_group));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware back key closes the screen directly, without hiding the keyboard or adding
		// a group.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_base_left:
			imm.hideSoftInputFromWindow(etGroupName.getWindowToken(), 0); //强制隐藏键盘
			finish();
			break;
		case R.id.lay_base_right:
			// The name is trimmed, so input of only spaces counts as empty and is refused with a
			// toast. Otherwise the group is added before the keyboard is hidden and the screen
			// closes.
			groupName = etGroupName.getText().toString().trim();
			if(!groupName.equals("")){
				mController.addLightGroup(groupName);
				imm.hideSoftInputFromWindow(etGroupName.getWindowToken(), 0); //强制隐藏键盘
				finish();
			}else{
				ToastUI.showShort(getString(R.string.devicename_null));
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_create_group;
	}

}
