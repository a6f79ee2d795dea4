/*
 * One engineer's line of a home-service order. Every field is a string, so each serialises as a
 * JSON string, with WorkDay and WorkTime in the formats noted below.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 生成上门订单时每位技师的一项（以公有字段序列化为 JSON）
 */
public class ServiceOrderBean {
	public String EngineerId;
	public String OrderPrice;
	public String Traffic;
	/** yyyy-MM-dd */
	public String WorkDay;
	/** 连续四个时间段的编码，以 | 分隔 */
	public String WorkTime;

	public ServiceOrderBean(String engineerId, String orderPrice, String traffic, String workday, String worktime) {
		this.EngineerId = engineerId;
		this.OrderPrice = orderPrice;
		this.Traffic = traffic;
		this.WorkDay = workday;
		this.WorkTime = worktime;
	}
}
