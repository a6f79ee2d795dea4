/*
 * Static constants and process-wide mutable state shared between screens: the server base address,
 * the app folder, the verification-code state, the four booking days and the preference keys. The
 * mutable fields live only as long as the process. Anything that must survive a restart is stored
 * through SharePreference under the keys below.
 */
package com.ixmevan.zhaizhaiuser.all;

import android.content.Context;
import android.os.Environment;

/**
 * 全局常量与共享状态
 */
public class Const {
	/** 服务器地址；系统属性 zhaizhai.host 可把它指向别的机器，如 http://127.0.0.1:8080/ */
	public static String HOST = System.getProperty("zhaizhai.host", "http://203.0.113.10/");
	/** 应用在存储卡上的目录，以分隔符结尾 */
	public static final String APP_FOLD = Environment.getExternalStorageDirectory() + "/zhaizhai/";

	/** 获取验证码按钮所在的页面，用于提示 */
	public static Context CONTEXT;
	/** 要获取验证码的手机号 */
	public static String PHONE = "";
	/** 获取验证码的时间，0 表示还没有获取 */
	public static long Check_Mills = 0;

	/** 预约的四天，yyyy-MM-dd，day01 为今天，由 OrderUtils.getDays() 填写 */
	public static String day01 = "";
	public static String day02 = "";
	public static String day03 = "";
	public static String day04 = "";

	// SharePreference 的 key
	public static final String CheckCode = "CheckCode";
	/**
	 * Keys are used as literal strings, so renaming one orphans the values saved under the old
	 * name.
	 */
	public static final String User_ID = "User_ID";
	public static final String User_Photo = "User_Photo";
	public static final String User_Name = "User_Name";
	public static final String User_RealName = "User_RealName";
	public static final String User_Balance = "User_Balance";
	public static final String User_Address = "User_Address";
	public static final String User_Phone = "User_Phone";
	public static final String city_code = "city_code";
	public static final String city_name = "city_name";
	public static final String lat = "lat";
	public static final String lng = "lng";
}
