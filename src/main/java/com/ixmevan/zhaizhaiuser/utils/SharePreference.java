/*
 * Saves and reads strings in one private SharedPreferences file named by NAME, which every caller
 * and every key share.
 */
package com.ixmevan.zhaizhaiuser.utils;

import android.content.Context;

/**
 * 保存用户信息等字符串
 */
public class SharePreference {
	private static final String NAME = "zhaizhai";

	public static void save(Context context, String key, String value) {
		// commit() writes synchronously on the calling thread, so a getString that follows sees
		// the value.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** 没有保存过的 key 返回 "" */
	public static String getString(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
