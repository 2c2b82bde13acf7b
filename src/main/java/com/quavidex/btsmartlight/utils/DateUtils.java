/*
 * Computes the time from a start to an end clock time, both "HHmm", returned as "hours,minutes";
 * an end earlier than the start wraps past midnight.
 */
package com.quavidex.btsmartlight.utils;

public class DateUtils
{
	public static String betTime(String startTime, String endtime)
	{
		int sshours = Integer.valueOf(startTime.substring(0, 2));
		int ssminutes = Integer.valueOf(startTime.substring(2, 4));
		int eehours = Integer.valueOf(endtime.substring(0, 2));
		int eeminutes = Integer.valueOf(endtime.substring(2, 4));

		int allminutesstart = sshours * 60 + ssminutes;
		int allminutesend = eehours * 60 + eeminutes;

		if (allminutesstart < allminutesend)
		{
			int timebet = allminutesend - allminutesstart;

			int betHours = timebet / 60;
			int betMin = timebet % 60;
			return betHours + "," + betMin;
		} else if (allminutesstart == allminutesend)
		{
			return "0,0";
		} else
		{
			// Example: "2230" to "0130" gives 90 + 1440 - 1350 = 180 minutes, returned as "3,0".
			int timebet = allminutesend + 24 * 60 - allminutesstart;

			int betHours = timebet / 60;
			int betMin = timebet % 60;
			return betHours + "," + betMin;
		}
	}
}
