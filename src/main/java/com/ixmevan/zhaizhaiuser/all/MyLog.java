/*
 * Thin wrappers over Log that print only in debug builds; String.valueOf turns a null message into
 * "null" instead of passing null to Log.
 */
package com.ixmevan.zhaizhaiuser.all;

import android.util.Log;

import com.ixmevan.zhaizhaiuser.BuildConfig;

/**
 * 日志，只在调试版输出
 */
public class MyLog {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
