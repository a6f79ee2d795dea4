/*
 * Static helpers for location, login state, logout, server date strings and a Chinese-character
 * check. Login state is only the saved User_ID. Logout blanks it along with the other profile
 * fields, so checkHasLogin returns false right after.
 */
package com.ixmevan.zhaizhaiuser.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

import com.amap.api.location.LocationManagerProxy;
import com.ixmevan.zhaizhaiuser.all.Const;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class CheckUtils {

	/**
	 * 定位，得到位置后把纬度、经度保存到 Const.lat、Const.lng
	 */
	public static void checkLocation(final Context context, final LocationManagerProxy proxy) {
		// Uses network location with zero interval and distance. The listener unregisters itself
		// after the first fix, so each call stores only one position.
		proxy.requestLocationData(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				SharePreference.save(context, Const.lat, location.getLatitude() + "");
				SharePreference.save(context, Const.lng, location.getLongitude() + "");
				proxy.removeUpdates(this);
			}
		});
	}

	/** 是否已登录 */
	public static boolean checkHasLogin(Context context) {
		return !TextUtils.isEmpty(SharePreference.getString(context, Const.User_ID));
	}

	/** 退出登录：清除用户信息，手机号留给下次登录 */
	public static void Logout(Context context) {
		String[] keys = { Const.User_ID, Const.User_Photo, Const.User_Name, Const.User_RealName, Const.User_Balance,
				Const.User_Address };
		for (String key : keys) {
			SharePreference.save(context, key, "");
		}
	}

	/** 服务器日期 "/Date(毫秒)/" 转为 yyyy-MM-dd HH:mm */
	public static String transferDate(String date) {
		return format(date, "yyyy-MM-dd HH:mm");
	}

	/** 服务器日期 "/Date(毫秒)/" 转为 yyyy-MM-dd */
	public static String transferDateWithoutHour(String date) {
		return format(date, "yyyy-MM-dd");
	}

	private static String format(String date, String pattern) {
		try {
			// Takes the digits between the first '(' and the first ')', so "/Date(1500)/" gives
			// 1500 ms. A null, bracketless or non-numeric input throws a RuntimeException, and the
			// method returns an empty string.
			long mills = Long.parseLong(date.substring(date.indexOf('(') + 1, date.indexOf(')')));
			// Formatting uses the device's default time zone and locale.
			return new SimpleDateFormat(pattern).format(new Date(mills));
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** 是否含有汉字 */
	public static boolean checkNameChese(String name) {
		// True if any character falls in U+4E00–U+9FA5, so "ab明" passes, while a non-empty name
		// with no such character fails.
		return Pattern.compile("[\u4e00-\u9fa5]").matcher(name).find();
	}
}
