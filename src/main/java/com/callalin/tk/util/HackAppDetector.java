/*
 * Checks the device's running processes against names in two ways. bIsDetected compares each
 * lowercased process name with a fixed set of names held as keys of a static map.
 * bIsDetectedFacebookApp compares each uppercased name with one constant. Both stop at the first
 * match and report it as true, and neither keeps any state between calls.
 */
package com.callalin.tk.util;

import android.app.ActivityManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class HackAppDetector {
	/**
	 * Only the keys matter; every value is "1", and a repeated put adds nothing. Keys are written
	 * in lowercase because lookups lowercase the process name first.
	 */
	private static HashMap<String, String>	mHackAppMap	= new HashMap<String, String> () {
															{
																put("com.ggoogle.android.gg","1");
																put("co.kr.bulldog","1");
																put("co.kr.fuckingdetect","1");
																put("org.aqua.gg","1");
																put("com.bluestacks.home","1");
																put("cn.mc.sq","1");
																put("com.android.ggjb","1");
																put("com.android.xxx","1");
																put("mon.blue.warcat340","1");
																put("mon.blue.warcat521","1");
																put("mon.blue.warcat520","1");
																put("mon.blue.warcat510","1");
																put("mon.blue.warcat500","1");
																put("mon.blue.warcat400","1");
																put("mon.blue.warcat331","1");
																put("mon.blue.warcat310;","1");
																put("mon.blue.warcat203","1");
																put("mon.blue.warcat332","1");
																put("com.google.android.xyz","1");
																put("idv.aqua.bulldog","1");
																put("com.google.android.kkk","1");
																put("com.cih.game_cih","1");
																put("com.cih.gamecih","1");
																put("cn.maocai.gamekiller","1");
																put("cn.luomao.gamekiller","1");
																put("com.cih.gamecih2","1");
																put("org.aqua.gg","1");
																put("com.bluestacks.home","1");
																put("cn.mc.sq","1");
																put("com.android.ggjb","1");
																put("com.android.xxx","1");
																put("mon.blue.warcat340","1");
																put("mon.blue.warcat521","1");
																put("mon.blue.warcat520","1");
																put("mon.blue.warcat510","1");
																put("mon.blue.warcat500","1");
																put("mon.blue.warcat400","1");
																put("mon.blue.warcat331","1");
																put("mon.blue.warcat310","1");
																put("mon.blue.warcat203","1");
																put("mon.blue.warcat332","1");
																put("com.google.android.xyz","1");
																put("com.google.android.kkk","1");
																put("com.cih.game_cih","1");
																put("cn.maocai.gamekiller","1");
																put("cn.luomao.gamekiller","1");
															}
														};

	public HackAppDetector()
	{
	}

	/**
	 * Returns true on the first running process whose lowercased name is a key of mHackAppMap and
	 * logs that name in uppercase. It logs and returns false when no process matches.
	 */
	public static boolean bIsDetected(ActivityManager activityManager)
	{
		List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo ai : processList)
		{
			// containsKey needs an exact match, so a process whose name only starts with a listed
			// name, or carries a suffix such as ":service", is not detected.
			if (mHackAppMap.containsKey(ai.processName.toLowerCase()))
			{
				Log.e("HackAppDetector",  "( RunningAppProcessName:" + ai.processName.toUpperCase() + " )");
				return true;
			}
		}
		Log.e("HackAppDetector",  "( NO HackApp )");
		return false;
	}

	/**
	 * Both sides are uppercase, so the comparison ignores case. compareTo returning 0 means an
	 * exact match; a process named "com.facebook.katana:remote" does not count.
	 */
	public static boolean bIsDetectedFacebookApp(ActivityManager activityManager)
	{
		List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
		String facebookpackagename = "COM.FACEBOOK.KATANA";

		for (ActivityManager.RunningAppProcessInfo ai : processList)
		{
			if (facebookpackagename.compareTo(ai.processName.toUpperCase()) == 0)
			{
				return true;
			}
		}
		return false;
	}
	
}
