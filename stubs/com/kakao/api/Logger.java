/*
 * Stand-in for the Kakao SDK's logger (the Kakao service is not part of this project).
 */
package com.kakao.api;

import android.util.Log;

public class Logger {

	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
