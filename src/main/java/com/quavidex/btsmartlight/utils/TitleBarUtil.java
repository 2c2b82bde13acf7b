/*
 * Makes the status bar transparent over the activity and chooses dark or light status-bar icons.
 * On Android M and later it uses the platform flag; from KitKat on it also tries vendor-specific
 * window extensions reached by reflection. setTranslucentTitleBar runs the steps in order: layout
 * flags, transparent colour, icon style, then vendor hooks. setTitleBar instead adds a coloured
 * view as tall as the status bar to the decor view and pads the content below it. The height comes
 * from the framework dimen status_bar_height.
 */
package com.quavidex.btsmartlight.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TitleBarUtil {

	/** 设置透明的titlebar以及状态栏颜色，并设置标题栏字体的风格 **/
	public static void setTranslucentTitleBar(Activity act, boolean alphaTitle) {
		// On M and later the icon colour is set through the platform flag. Older versions rely
		// only on the vendor hooks.
		if (hasM()) {
			View decorView;
			Window window;
			window = act.getWindow();
			// 支持5.0 以上版本状态栏背景色的设置 以及沉浸式布局的实现
			// Android5.0 需要把statusBar 设置成透明
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			// 表示系统的状态栏不会挡住activity的界面
			// 但是这行设置后 需设置状态栏的颜色时 又会被换成父容器的颜色
			decorView = window.getDecorView();
			// Lets content draw under the status and navigation bars, so the layout shows through
			// the transparent status bar.
			int option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(option);

			// 设置为透明
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			// **必须在设置完颜色后** 再设置字体的样式 否则无效**
			setDarkStatusIcon(alphaTitle, act);
			// StatusBarLightMode asks the vendor hooks for the same icon colour as alphaTitle. It
			// returns -1 when neither vendor hook applied.
			if (StatusBarLightMode(act, alphaTitle) != -1) {
				if (hasKitKat()) {
					// 需要继续添加全屏的标志 否则在布局中设置的android:fitsSystemWindows="true"
					// 这句无效
					act.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				}
			}
		} else {
			if (StatusBarLightMode(act, alphaTitle) != -1) {
				if (hasKitKat()) {
					act.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				}
			}
		}
	}

	private static boolean hasM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	private static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** 设置状态栏的风格 即字体的颜色 */
	private static void setDarkStatusIcon(boolean bDark, Activity act) {
		int currentUiVis;
		int newUiVis;
		View decorView;
		if (hasKitKat()) {
			Window window;
			window = act.getWindow();
			decorView = window.getDecorView();
			if (decorView == null) {
				return;
			}
			// Read-modify-write keeps the layout flags set earlier and changes only the
			// light-status-bar bit; when that bit is set, the icons are dark.
			currentUiVis = decorView.getSystemUiVisibility();
			if (bDark) {
				newUiVis = currentUiVis
						| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				newUiVis = currentUiVis
						& (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			decorView.setSystemUiVisibility(newUiVis);
		}
	}

	/**
	 * 判断当前手机状态栏颜色是否可更改适配。当手机android SDK >=19且为MIUI或魅族系统时，宣告设备状态栏颜色可修改
	 * 
	 * @param activity
	 * @return 1：MIUI；2：魅族；-1：不支持
	 */
	private static int StatusBarLightMode(Activity activity, boolean dark) {
		int result = -1;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The MIUI hook is tried first, and the Flyme hook runs only if it fails, so at most
			// one of them is applied.
			if (MIUISetStatusBarLightMode(activity.getWindow(), dark)) {
				result = 1;
			} else if (FlymeSetStatusBarLightMode(activity.getWindow(), dark)) {
				result = 2;
			}
		}
		return result;
	}

	/**
	 * 魅族系统设置状态栏
	 * 
	 * @param window
	 * @param dark
	 * @return
	 */
	public static boolean FlymeSetStatusBarLightMode(Window window,
			boolean dark) {
		boolean result = false;
		if (window != null) {
			try {
				WindowManager.LayoutParams lp = window.getAttributes();
				Field darkFlag = WindowManager.LayoutParams.class
						.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
				Field meizuFlags = WindowManager.LayoutParams.class
						.getDeclaredField("meizuFlags");
				darkFlag.setAccessible(true);
				meizuFlags.setAccessible(true);
				// The dark-icon bit is a static constant, hence getInt(null). The flags word
				// belongs to the current attributes, which must be written back with setAttributes
				// to take effect.
				int bit = darkFlag.getInt(null);
				int value = meizuFlags.getInt(lp);
				if (dark) {
					value |= bit;
				} else {
					value &= ~bit;
				}
				meizuFlags.setInt(lp, value);
				window.setAttributes(lp);
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * 小米MIUI系统设置状态栏
	 * 
	 * @param window
	 * @param darkmode
	 * @return
	 */
	public static boolean MIUISetStatusBarLightMode(Window window,
			boolean darkmode) {
		boolean result = false;
		if (window != null) {
			Class clazz = window.getClass();
			try {
				int darkModeFlag = 0;
				Class layoutParams = Class
						.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams
						.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
				darkModeFlag = field.getInt(layoutParams);
				Method setExtraFlags = clazz.getMethod("setExtraFlags",
						int.class, int.class);
				if (darkmode) {
					// setExtraFlags takes a value and a mask. A value equal to the mask sets the
					// dark-mode bit, a value of 0 clears it, and other extra flags are left alone.
					setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);// 状态栏透明且黑色字体
				} else {
					setExtraFlags.invoke(window, 0, darkModeFlag);// 清除黑色字体
				}
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}

	public static int createStatusView(Activity activity) {
		// Ignores the activity and returns the status-bar height in pixels.
		return TitleBarUtil.getStatusBarHeight();
	}

	public static int getStatusBarHeight() {
		return getInternalDimensionSize(Resources.getSystem(),
				"status_bar_height");
	}

	private static int getInternalDimensionSize(Resources res, String key) {
		int result = 0;
		int resourceId = res.getIdentifier(key, "dimen", "android");
		// getIdentifier returns 0 when the dimen is absent, so the height falls back to 0.
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static void setTitleBar(Activity activity) {
		View view = createStatusBarView(activity);
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		// The added view sits in the decor view at the status bar's height. fitsSystemWindows on
		// the first content child then pads the layout so it starts below that view.
		decorView.addView(view);
		ViewGroup rootView = (ViewGroup) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		rootView.setFitsSystemWindows(true);
		rootView.setClipToPadding(true);
		// 输入法处理adjustPan
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}


	private static View createStatusBarView(Activity activity) {
		int resourceId = activity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		View statusBarView = new View(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
		statusBarView.setLayoutParams(lp);
		// This fixed colour fills the area behind the status-bar icons.
		statusBarView.setBackgroundColor(Color.parseColor("#373747"));
		return statusBarView;
	}
}
