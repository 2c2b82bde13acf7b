/*
 * Shows a short or long toast through the application context, so callers need no Context of their
 * own.
 */
package com.quavidex.btsmartlight.ui;

import android.widget.Toast;

import com.quavidex.btsmartlight.BTLightAplication;

/**
 * 该类是一个UI类 用户提供toast消息的提示
 * 
 */
public class ToastUI
{

	public static void showShort(String strShow)
	{
		Toast.makeText(BTLightAplication.getInstance().getApplicationContext(), strShow, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(String strShow)
	{
		Toast.makeText(BTLightAplication.getInstance().getApplicationContext(), strShow, Toast.LENGTH_LONG).show();
	}
}
