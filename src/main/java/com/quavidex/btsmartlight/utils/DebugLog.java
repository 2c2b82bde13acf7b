/*
 * Logs at error level under tag "jiang" only while Constants.DEBUG_JIANG is true.
 */
package com.quavidex.btsmartlight.utils;

import android.util.Log;

public class DebugLog
{
	public static void error(String str)
	{
		if (Constants.DEBUG_JIANG)
			Log.e("jiang", str);
	}
}
