/*
 * Formats dates and the time of day as strings from the device clock and default time zone.
 * getDays fills the shared Const.day01 to day04 fields for today and the next three days. The
 * other two methods return today's date or the current time without touching shared state.
 */
package com.ixmevan.zhaizhaiuser.utils;

import com.ixmevan.zhaizhaiuser.all.Const;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 预约日期和当前时间
 */
public class OrderUtils {

	/** 从今天起的四天写入 Const.day01-day04，格式 yyyy-MM-dd */
	public static void getDays() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		Const.day01 = format.format(calendar.getTime());
		// Adding to DAY_OF_MONTH rolls over month and year, so the last day of a month is followed
		// by the first of the next.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Const.day02 = format.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Const.day03 = format.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Const.day04 = format.format(calendar.getTime());
	}

	public static String getCurrentDay() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getCurrentHour() {
		// Uses 24-hour time with zero-padded fields, so five past two in the afternoon reads
		// 14:05.
		return new SimpleDateFormat("HH:mm").format(new Date());
	}
}
