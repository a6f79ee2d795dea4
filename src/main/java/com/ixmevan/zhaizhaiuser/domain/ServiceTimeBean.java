/*
 * One cell of the booking grid: a day, a time slot and the engineer it belongs to. It also holds
 * either the user's selection state or, for existing orders, the taxi cost and order time. Each
 * constructor sets only its own group of fields, so the rest keep their defaults: checkable false,
 * checkTime -1, taxiCost 0 and orderTime null. Both this class and the engineer it holds are
 * Serializable, so a cell can travel in an intent.
 */
package com.ixmevan.zhaizhaiuser.domain;

import java.io.Serializable;

/**
 * 预约的一个时间段：第几天、第几个时间段、哪位技师
 */
public class ServiceTimeBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 1-4，对应 Const.day01-day04 */
	public int day;
	/** arr_engineer_time 的下标 */
	public int hour;
	public EngineerBean bean;
	/** true 为用户自己选的，false 为已被占用 */
	public boolean checkable;
	/** 用户所选的连续四个时间段的第一个；-1 表示不是用户所选 */
	public int checkTime = -1;
	/**
	 * Set only through the two taxiCost constructors; otherwise it stays 0.
	 */
	public int taxiCost;
	/** 订单中的服务时间，已有订单才有 */
	public String orderTime;

	public ServiceTimeBean(int day, int hour, EngineerBean bean, boolean checkable, int checkTime) {
		this(day, hour, bean, checkable);
		this.checkTime = checkTime;
	}

	public ServiceTimeBean(int day, int hour, EngineerBean bean, int taxiCost) {
		this.day = day;
		this.hour = hour;
		this.bean = bean;
		this.taxiCost = taxiCost;
	}

	public ServiceTimeBean(int day, int hour, EngineerBean bean, boolean checkable) {
		this.day = day;
		this.hour = hour;
		this.bean = bean;
		this.checkable = checkable;
	}

	public ServiceTimeBean(int day, int hour, EngineerBean bean, int taxiCost, String orderTime) {
		this(day, hour, bean, taxiCost);
		this.orderTime = orderTime;
	}

	@Override
	public String toString() {
		return "ServiceTimeBean [day=" + day + ", hour=" + hour + ", bean=" + bean + ", checkable=" + checkable
				+ ", checkTime=" + checkTime + ", taxiCost=" + taxiCost + ", orderTime=" + orderTime + "]";
	}
}
