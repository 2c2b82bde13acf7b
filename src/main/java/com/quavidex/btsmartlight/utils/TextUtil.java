/*
 * Small static helpers for hex text to byte, dp to pixels, byte to text, and a linear array
 * search.
 */
package com.quavidex.btsmartlight.utils;

import android.annotation.SuppressLint;

import com.quavidex.btsmartlight.BTLightAplication;

public class TextUtil {
	
	public static byte stringToByte(String s){
		// Parses in base 16 and keeps the low 8 bits, so "ff" gives -1 and "7f" gives 127. Non-hex
		// text throws NumberFormatException.
		int ix = Integer.valueOf(s,16);  
		return (byte)ix;
	}
	public static float dpToPx(float dpValue) {
        final float scale =BTLightAplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        return dpValue * scale;
        
    }
	
	@SuppressLint("DefaultLocale")
	public static String byteToString(byte data){
		return String.format("%02d",data);
	}
	
	public static String hexString(byte[] array) {
		if (array == null) {
			return "null";
		}
		String strRet = "";
		for (byte item : array) {
			strRet += String.format("%02x", item);
		}
		return strRet;
	}
	/**
	 * @param array
	 * @param searchValue
	 * @return searchValue在array中的下标，未找到返回-1
	 */
	public static int indexOf(Object[] array, Object searchValue) {
		if (array == null) {
			return -1;
		}
		// 线性查找
		for (int i = 0; i < array.length; i++) {
			// Compares with each element's equals and returns the first matching index.
			if (array[i].equals(searchValue)) {
				return i;
			}
		}

		return -1;
	}

}
