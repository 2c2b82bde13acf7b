/*
 * Shows one light's settings, for renaming or removing it, in one of two modes picked by the
 * INTENT_TYPE extra, which must be present. With "TYPE_BLE", the device arrives as a parcelled
 * DeviceInfo, the BleApiBtLight service is bound for disconnecting, and renames go to the database
 * and the application's device cache by MAC. Otherwise the device is a mesh node given by id, uuid
 * and name extras. Removal then goes through the shared DeviceController, which reports back
 * through onDeviceRemoved while a spinner blocks the screen.
 */
package com.quavidex.btsmartlight.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.DeviceInfo;
import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.controller.DeviceController;
import com.quavidex.btsmartlight.listener.RemovedListener;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.SqlUtil;

public class DeviceSettingActivity extends BaseActivity implements
		RemovedListener {
	EditText etDeviceName;
	Button btnDisconnect;
	DeviceInfo mDeviceScanBean;
	private BTLightAplication lightAplication;
	private String deviceName;
	private DeviceController mController;
	public BleApiBtLight mBleService;
	private String type;
	private static final String TAG = "DeviceSettingActivity";
	private ProgressDialog mProgress;
	private int deviceId;
	private DeviceSettingActivity mActivity;
	private int uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mProgress = new ProgressDialog(this);
		lightAplication = BTLightAplication.getInstance();
		btnDisconnect = (Button) findViewById(R.id.btn_disconnect);
		etDeviceName = (EditText) findViewById(R.id.et_device_name);
		mController = lightAplication.getController();
		initTitle();
		setDeviceNameListener();
		type = getIntent().getStringExtra("INTENT_TYPE");
		if (type.equals("TYPE_BLE")) {
			mDeviceScanBean = getIntent().getParcelableExtra(
					"KEY_DEVICESCANBEAN");
			initDeviceName();
			initBleService();
		} else {
			initData();
			etDeviceName.setText(deviceName);
		}

		btnDisconnect.setOnClickListener(disConListener);
	}

	private void initData() {
		deviceId = getIntent().getIntExtra("KEY_MESH_DEVICEID", 0);
		// uuid defaults to -1 when absent and is later used, as text, as the database key for
		// renames.
		uuid = getIntent().getIntExtra("KEY_MESH_UUID", -1);
		deviceName = getIntent().getStringExtra("KEY_MESH_NAME");

	}

	View.OnClickListener disConListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In BLE mode the click acts only once onServiceConnected has set mBleService. Before
			// that, or after the service drops, it shows an error toast instead.
			if (type.equals("TYPE_BLE")) {
				if (null != mBleService) {
					mBleService.disconnect(mDeviceScanBean.getMac());
					SqlUtil.deleteDevice(mDeviceScanBean.getMac());
					finishActivity();
				} else {
					ToastUI.showLong(getString(R.string.bindservice_error));
				}

			} else {
				// The spinner cannot be cancelled and stays up until onDeviceRemoved hides it.
				// removeDevice is given only the listener, so the device is picked by setting it
				// as selected first.
				showProgress(getString(R.string.dialog_waiting));
				mController.setSelectedDeviceId(deviceId);
				mController.removeDevice(mActivity);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding only in BLE mode matches onCreate, which binds only in that mode.
		if (type.equals("TYPE_BLE")) {
			unbindService();
		}
	}

	private void initTitle() {
		RelativeLayout layBaseLeft = (RelativeLayout) findViewById(R.id.lay_base_left);
		layBaseLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishActivity();
			}
		});
		TextView title = (TextView) findViewById(R.id.tv_base_title);
		title.setText(getString(R.string.device_setting_activity_title));
		ImageView ivLeft = (ImageView) findViewById(R.id.img_base_left);
		ivLeft.setImageResource(R.drawable.icon_back);
	}

	private void initDeviceName() {
		if (null != mDeviceScanBean) {
			etDeviceName.setText(getName(mDeviceScanBean));
		}
	}

	private void setDeviceNameListener() {
		etDeviceName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				etDeviceName.setCursorVisible(true);
			}
		});
		etDeviceName
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// Only the keyboard's done action saves, and the trimmed name must not be
						// empty.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							etDeviceName.setCursorVisible(false);
							String name = etDeviceName.getText().toString()
									.trim();
							if ("".equals(name)) {// 给Device设置名字
								ToastUI.showLong(getString(R.string.devicename_null));
							} else {
								if (type.equals("TYPE_BLE")) {
									String mac = mDeviceScanBean.getMac();
									SqlUtil.updateName(mac, name);
									// The application's cached DeviceInfo is updated only if one
									// exists for this MAC. The database row is changed in any
									// case.
									DeviceInfo deviceInfo = lightAplication
											.getDeviceInfo(mac);
									if (null != deviceInfo) {
										deviceInfo.setName(name);
										lightAplication.updateDeviceInfo(mac,
												deviceInfo);
									}
								} else {
									// In mesh mode the name is sent through the controller, kept
									// in deviceName, and stored under the uuid string, for example
									// "-1" when no uuid was passed.
									mController.setDeviceName(deviceId, name);
									deviceName = name;
									SqlUtil.updateName(uuid + "", name);
								}

							}
						}
						// Returning false leaves the editor action unconsumed, so the default
						// handling for it still runs.
						return false;
					}
				});
	}

	private void finishActivity() {
		// In BLE mode the caller receives RESULT_OK, while mesh mode closes without setting a
		// result. The back key, the title's left button and a BLE disconnect all end here.
		if (type.equals("TYPE_BLE")) {
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initBleService() {
		Intent bindIntent = new Intent(DeviceSettingActivity.this,
				BleApiBtLight.class);
		// bindService returning false means no binding was made. The toast is then the only
		// signal, and mBleService stays null.
		if (bindService(bindIntent, onServicecon, Context.BIND_AUTO_CREATE)) {
			Log.i(TAG, "bind service success");
		} else {
			Log.e(TAG, "bind service error");
			Toast.makeText(DeviceSettingActivity.this,
					getString(R.string.bindservice_error), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void unbindService() {
		unbindService(onServicecon);
	}

	private ServiceConnection onServicecon = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder rawBinder) {
			Log.i(TAG, "ServiceConnection success");
			mBleService = ((BleApiBtLight.LocalBinder) rawBinder).getService();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mBleService = null;
			Log.e(TAG, "ServiceConnection fail");
		}
	};

	/**
	 * A name saved in the database for this MAC takes precedence over the one in the scan data.
	 */
	private String getName(DeviceInfo deviceInfo) {
		String name = deviceInfo.getName();
		DeviceInfo dbDevice = SqlUtil.queryDevice(deviceInfo.getMac());
		if (null != dbDevice) {
			name = dbDevice.getName();
		}
		return name;
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_device_setting;
	}

	private void showProgress(String message) {
		mProgress.setMessage(message);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setIndeterminate(true);
		mProgress.setCancelable(false);
		mProgress.show();
	}

	private void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
	}

	/**
	 * When success is false, the local record for addr is also removed before closing. In both
	 * cases the spinner is hidden first.
	 */
	@Override
	public void onDeviceRemoved(int addr, boolean success) {
		
		hideProgress();
		if (success) {
			finish();
		} else {
			// removeDeviceLocally takes no address, so addr is made the selected device first.
			mController.setSelectedDeviceId(addr);
			mController.removeDeviceLocally(this);
			finish();
		}
	}
}
