/*
 * One row of the order list. State and orderType are codes whose meanings are noted on the fields,
 * and TotalPrice is a whole number.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 订单列表中的一项
 */
public class OrderListBean {
	public String CreateTime;
	public String OrderId;
	public String OrderNo;
	public String ImgUrl;
	public String Title;
	/** 0 未支付，30 已完成，40 已取消，其他为已支付或进行中 */
	public int State;
	public int TotalPrice;
	/** 0 上门服务，1 到店服务 */
	public int orderType;

	public OrderListBean(String createTime, String orderId, String orderNo, String imgUrl, String title, int state,
			int totalPrice, int orderType) {
		this.CreateTime = createTime;
		this.OrderId = orderId;
		this.OrderNo = orderNo;
		this.ImgUrl = imgUrl;
		this.Title = title;
		this.State = state;
		this.TotalPrice = totalPrice;
		this.orderType = orderType;
	}
}
