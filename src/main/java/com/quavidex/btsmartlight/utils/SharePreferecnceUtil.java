/*
 * Reads and writes app settings in one private SharedPreferences file named
 * SHARE_PREFERENCE_BTSMART. Methods taking a Context open it from that context; the rest reach it
 * through BTLightAplication.getInstance(), which must exist before they run. Per-device switches
 * append the mac argument to a fixed key prefix, and every setter saves with commit(), ignoring
 * its boolean result.
 */
package com.quavidex.btsmartlight.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavidex.btsmartlight.BTLightAplication;

public class SharePreferecnceUtil
{
	private static final String SHARE_PERMISSION_CONFIRM = "share.permission.confirm";
	private static final String SHARE_PREFERENCE_BTSMART = "SHARE_PREFERENCE_BTSMART";
	private static final String PROFILE_RGB_BRIGHT = "PROFILE_RGB_BRIGHT";

	private static final String SHARE_SHAKE_TYPE = "SHARE_SHAKE_TYPE";

	private static final String PREFERENCE_LED_AUTO_ON_CONNECTED = "PREFERENCE_LED_AUTO_ON_CONNECTED";
	
	private static final String PREFERENCE_LED_AUTO_OFF_DISCONNECTED = "PREFERENCE_LED_AUTO_OFF_DISCONNECTED";
	/**
	 * 连接时开灯
	 */
	public static boolean getLedAutoOnConnnected(Context context)
	{
		// Unset reads as true, so turning the light on when connected starts enabled.
		SharedPreferences mPrefs = context.getSharedPreferences(SHARE_PREFERENCE_BTSMART, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(PREFERENCE_LED_AUTO_ON_CONNECTED, true);

	}

	public static void setLedAutoOnConnnected(Context context, boolean v)
	{
		SharedPreferences.Editor mEditor = context.getSharedPreferences(SHARE_PREFERENCE_BTSMART, Context.MODE_PRIVATE).edit();
		mEditor.putBoolean(PREFERENCE_LED_AUTO_ON_CONNECTED, v);
		// commit writes synchronously, blocking the calling thread until the file is saved.
		mEditor.commit();
	}
	
	/**
	 * 断开关灯
	 */
	public static boolean getLedAutoOffDisConnnected(Context context)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(SHARE_PREFERENCE_BTSMART, Context.MODE_PRIVATE);
		// Unset reads as true, so turning the light off on disconnect starts enabled.
		return mPrefs.getBoolean(PREFERENCE_LED_AUTO_OFF_DISCONNECTED, true);

	}

	public static void setLedAutoOffDisConnnected(Context context, boolean v)
	{
		SharedPreferences.Editor mEditor = context.getSharedPreferences(SHARE_PREFERENCE_BTSMART, Context.MODE_PRIVATE).edit();
		mEditor.putBoolean(PREFERENCE_LED_AUTO_OFF_DISCONNECTED, v);
		mEditor.commit();
	}

	public static String getRGBBright()
	{
		// Returns an empty string when nothing has been stored.
		return getSharedPreferences().getString(PROFILE_RGB_BRIGHT, "");
	}

	public static void setRGBBright(String v)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putString(PROFILE_RGB_BRIGHT, v);
		mEditor.commit();
	}

	public static Boolean getLightSwitch(String mac)
	{
		// The key is the prefix plus mac, e.g. mac "3" gives "LIGHT3". An unset value reads as
		// true, returned boxed. The clock getters follow the same pattern.
		return getSharedPreferences().getBoolean("LIGHT" + mac, true);
	}

	public static void setLightSwitch(String mac, boolean v)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putBoolean("LIGHT" + mac, v);
		mEditor.commit();
	}

	public static Boolean getClockOpen(String mac)
	{
		return getSharedPreferences().getBoolean("CLOCKOPEN" + mac, true);
	}

	public static void setClockOpen(String mac, boolean v)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putBoolean("CLOCKOPEN" + mac, v);
		mEditor.commit();
	}

	public static Boolean getClockClose(String mac)
	{
		return getSharedPreferences().getBoolean("CLOCKCLOSE" + mac, true);
	}

	public static void setClockClose(String mac, boolean v)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putBoolean("CLOCKCLOSE" + mac, v);
		mEditor.commit();
	}

	public static String getShakeType()
	{
		return getSharedPreferences().getString(SHARE_SHAKE_TYPE, Constants.SHAKE_NONE);
	}

	/**
	 * Opens the same file name as the Context-based methods, so both groups read and write the
	 * same data.
	 */
	private static SharedPreferences getSharedPreferences()
	{
		return BTLightAplication.getInstance().getApplicationContext()
				.getSharedPreferences(SHARE_PREFERENCE_BTSMART, Context.MODE_PRIVATE);
	}

	public static void setShakeType(String shakeType)
	{
		SharedPreferences.Editor mEditor = getEditor();
		mEditor.putString(SHARE_SHAKE_TYPE, shakeType);
		mEditor.commit();
	}

	private static SharedPreferences.Editor getEditor()
	{
		return getSharedPreferences().edit();
	}

	public static void setPermissionConfirm()
	{
		// Only ever stores true; no method in this class clears the flag.
		getEditor().putBoolean(SHARE_PERMISSION_CONFIRM, true).commit();
	}

	public static boolean getPermissionConfirm()
	{
		SharedPreferences preferences = getSharedPreferences();
		// Reads false until setPermissionConfirm has run.
		return preferences.getBoolean(SHARE_PERMISSION_CONFIRM, false);
	}

}
