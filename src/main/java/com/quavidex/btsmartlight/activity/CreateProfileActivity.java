/*
 * Builds a new colour profile for one light while previewing it live. The colour disk, eight
 * preset swatches and a brightness bar all change the picked colour, and setColor sends it, scaled
 * by brightness, either as a mesh call through LightModelApi or through the BLE service protocol,
 * as the intent extra decides. Disk moves are throttled by a counter, and brightness is applied
 * when the bar is released. The save button checks the name against built-in and stored profiles,
 * stores the scaled colour with SqlUtil, then calls updateProfile with the light name and chosen
 * index.
 */
package com.quavidex.btsmartlight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavidex.btsmartlight.BTLightAplication;
import com.quavidex.btsmartlight.R;
import com.quavidex.btsmartlight.base.ProfileInfo;
import com.quavidex.btsmartlight.ui.ColorPickerView;
import com.quavidex.btsmartlight.ui.ToastUI;
import com.quavidex.btsmartlight.utils.SqlUtil;
import com.quavidex.btsmartlight.utils.TextUtil;
import com.calterex.mesh.LightModelApi;

public class CreateProfileActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText etCreateProfile;
	private ColorPickerView colorDisk;

	private TextView tvWhite;
	private TextView tvYellow;
	private TextView tvOrange;
	private TextView tvRed;
	private TextView tvPurple;
	private TextView tvBlue;
	private TextView tvCyan;
	private TextView tvGreen;
	private TextView tvPro;

	private SeekBar sbBright;

	private String profileName;
	/**
	 * profileRgb keeps the picked colour at full brightness as six hex digits. color holds the
	 * value last derived from it, and both start at white.
	 */
	private String profileRgb = "FFFFFF";
	private int brightProgress = 100;
	private String color = "FFFFFF";
	/**
	 * Counts non-final colour callbacks since the last send, so that disk drags don't write to the
	 * light on every move.
	 */
	private int count = 0;
	private String lightName;
	private int lightChosed;
	private String[] mNameArray;
	private boolean isMesh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNameArray = getResources().getStringArray(R.array.profile_selector_text_other);

		initTitle();
		initColor();
		initUI();

		lightName = getIntent().getStringExtra(
				"com.quavidex.btsmartlight.intent.profile.light.name");
		lightChosed = getIntent().getIntExtra(
				"com.quavidex.btsmartlight.intent.profile.light.chosed", 0);
		// Mesh mode is the default when the extra is absent. In that mode lightName must hold a
		// decimal number, because setColor parses it with Integer.valueOf.
		isMesh = getIntent().getBooleanExtra(
				"com.quavidex.btsmartlight.intent.profile.light.ismesh", true);

	}

	private void initUI() {
		etCreateProfile = (EditText) findViewById(R.id.et_create_profile);
		colorDisk = (ColorPickerView) findViewById(R.id.colorPickerDisk);
		tvPro = (TextView) findViewById(R.id.tv_pro);
		colorDisk.setOnColorChangedListenner(new ColorPickerView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int color, String rgb, float x, float y,
					boolean isEnd) {
				CreateProfileActivity.this.profileRgb = rgb;
				CreateProfileActivity.this.color = profileRgb;
				// A drag end always sends. During a drag, count climbs from 0 to 10 over ten
				// callbacks, and the eleventh sends and resets, so only every eleventh move
				// reaches the light.
				if (isEnd) {
					setColor();
					count = 0;
				} else {
					if (count == 10) {
						setColor();
						count = 0;
					} else {
						count++;
					}
				}
			}
		});

		sbBright = (SeekBar) findViewById(R.id.sb_bright);
		// Starts at 100 to match brightProgress, so the first colour sent is unscaled.
		sbBright.setProgress(100);
		sbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Brightness is applied only when the thumb is released. onProgressChanged just
				// records it and updates the percent label.
				if (brightProgress == 0) {
					setColor();
				} else {
					String r = color(profileRgb.substring(0, 2),brightProgress);
					String g= color(profileRgb.substring(2, 4),brightProgress);
					String b= color(profileRgb.substring(4, 6),brightProgress);
					
					color =r+g+b;
					setColor();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvPro.setText(progress + "%");
				brightProgress = progress;
			}
		});

	}

	private void setColor() {
		// color is always profileRgb scaled by the brightness, whatever set it before.
		color = color(profileRgb.substring(0, 2), brightProgress)
				+ color(profileRgb.substring(2, 4), brightProgress)
				+ color(profileRgb.substring(4, 6), brightProgress);
		// The scaled value is split into red, green and blue pairs of two hex digits for the light
		// call.
		String r = color.substring(0, 2);
		String g = color.substring(2, 4);
		String b = color.substring(4, 6);
		if (isMesh) {
			LightModelApi.setRgb(Integer.valueOf(lightName),
					TextUtil.stringToByte(r), TextUtil.stringToByte(g),
					TextUtil.stringToByte(b), (byte) 255, 0, false);
		} else {
			BTLightAplication.getInstance().mBleService.mProtocol.setColor(
					lightName, TextUtil.stringToByte(r),
					TextUtil.stringToByte(g),
					TextUtil.stringToByte(b),
					TextUtil.stringToByte("00"));
		}
	}

	/**
	 * Parses one two-digit hex channel, scales it by pro percent and truncates. For example, "FF"
	 * at 50 gives 255 × 0.5 = 127.5, cut to 127 and returned as "7f", and at 0 every channel
	 * becomes "00". Output is lower-case and, for pro up to 100, always two digits.
	 */
	private String color(String color, int pro) {
		int brightValue = Integer.parseInt(color, 16);
		float newColor = brightValue * (pro / 100.0f);
		int result = (int) newColor;
		return String.format("%02x", result);
		
	}

	private void initTitle() {
		RelativeLayout layBaseLeft = (RelativeLayout) findViewById(R.id.lay_base_left);
		layBaseLeft.setOnClickListener(this);
		RelativeLayout layBaseRight = (RelativeLayout) findViewById(R.id.lay_base_right);
		layBaseRight.setOnClickListener(this);
	}

	private void initColor() {
		tvWhite = (TextView) findViewById(R.id.tv_white);
		tvWhite.setOnClickListener(this);
		tvYellow = (TextView) findViewById(R.id.tv_yellow);
		tvYellow.setOnClickListener(this);
		tvRed = (TextView) findViewById(R.id.tv_red);
		tvRed.setOnClickListener(this);
		tvBlue = (TextView) findViewById(R.id.tv_blue);
		tvBlue.setOnClickListener(this);
		tvGreen = (TextView) findViewById(R.id.tv_green);
		tvGreen.setOnClickListener(this);
		tvCyan = (TextView) findViewById(R.id.tv_cyan);
		tvCyan.setOnClickListener(this);
		tvPurple = (TextView) findViewById(R.id.tv_purple);
		tvPurple.setOnClickListener(this);
		tvOrange = (TextView) findViewById(R.id.tv_orange);
		tvOrange.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every case that ends in break reaches the setColor call after the switch, including a
		// refused save. Only the back button returns before it, so nothing is sent on leaving.
		switch (v.getId()) {
		case R.id.lay_base_left:
			finish();
			return;
		case R.id.lay_base_right:

			profileName = etCreateProfile.getText().toString();
			if (profileName.equals("")) {
				ToastUI.showLong(getString(R.string.toast_create_null));
				break;
			}else{
				String r= profileRgb.substring(0, 2);
				String g= profileRgb.substring(2, 4);
				String b= profileRgb.substring(4, 6);
				color = color(r,brightProgress)+color(g,brightProgress)+color(b,brightProgress);
				// Besides the database check, names from the built-in profile_selector_text_other
				// list are refused as already existing.
				if(mNameArray != null && mNameArray.length > 0 && TextUtil.indexOf(mNameArray, profileName) >= 0){
					ToastUI.showLong(getString(R.string.toast_create_exist));
					break;
				}
			}
			// insertProfile returning false is also reported as an existing name. The stored
			// colour is the brightness-scaled value, not the full-strength pick.
			if(!SqlUtil.insertProfile(new ProfileInfo(profileName, color))){
				ToastUI.showLong(getString(R.string.toast_create_exist));
			}else{
				SqlUtil.updateProfile(lightName, lightChosed);
				finish();
			}
			break;
		// Each preset sets both colour strings and moves the disk marker to a fixed "x,y" point,
		// converted with dpToPx.
		case R.id.tv_white:
			profileRgb = "FFFFFF";
			color = "FFFFFF";
			colorDisk.setPoint(TextUtil.dpToPx(103) + ","
					+ TextUtil.dpToPx(103));
			colorDisk.invalidate();
			break;
		case R.id.tv_yellow:
			profileRgb = "FFFF00";
			color = "FFFF00";
			colorDisk.setPoint(TextUtil.dpToPx(33) + ","
					+ TextUtil.dpToPx(57));
			colorDisk.invalidate();
			break;
		case R.id.tv_red:
			profileRgb = "FE0100";
			color = "FE0100";
			colorDisk.setPoint(TextUtil.dpToPx(100) + ","
					+ TextUtil.dpToPx(23));
			colorDisk.invalidate();
			break;
		case R.id.tv_purple:
			profileRgb = "FF01FD";
			color = "FF01FD";
			colorDisk.setPoint(TextUtil.dpToPx(160) + ","
					+ TextUtil.dpToPx(52));
			colorDisk.invalidate();
			break;
		case R.id.tv_orange:
			profileRgb = "FF6700";
			color = "FF6700";
			colorDisk.setPoint(TextUtil.dpToPx(77) + ","
					+ TextUtil.dpToPx(27));
			colorDisk.invalidate();
			break;
		case R.id.tv_blue:
			profileRgb = "0001FE";
			color = "0001FE";
			colorDisk.setPoint(TextUtil.dpToPx(190) + ","
					+ TextUtil.dpToPx(135));
			colorDisk.invalidate();
			break;
		case R.id.tv_green:
			profileRgb = "00FF01";
			color = "00FF01";
			colorDisk.setPoint(TextUtil.dpToPx(27) + ","
					+ TextUtil.dpToPx(143));
			colorDisk.invalidate();
			break;
		case R.id.tv_cyan:
			profileRgb = "00FFFF";
			color = "00FFFF";
			colorDisk.setPoint(TextUtil.dpToPx(113) + ","
					+ TextUtil.dpToPx(180));
			colorDisk.invalidate();
			break;
		default:
			break;
		}
		setColor();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_create_profile;
	}

}
