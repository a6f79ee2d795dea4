/*
 * Coupon record that keeps every field as a string, including Money, so callers parse it before
 * doing arithmetic.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 优惠券
 */
public class CouponBean {
	public String Id;
	public String Money;
	public String StartTime;
	public String Title;
	public String ValidDay;

	public CouponBean(String id, String money, String startTime, String title, String validDay) {
		this.Id = id;
		this.Money = money;
		this.StartTime = startTime;
		this.Title = title;
		this.ValidDay = validDay;
	}
}
