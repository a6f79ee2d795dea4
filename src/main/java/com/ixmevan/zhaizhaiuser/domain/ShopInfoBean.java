/*
 * Serializable shop record that can travel in an intent; unlike EngineerBean, its Id is a string.
 */
package com.ixmevan.zhaizhaiuser.domain;

import java.io.Serializable;

/**
 * 商家
 */
public class ShopInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Id;
	public String Introduction;
	public String ImgUrl;
	public int OrderCount;
	public float Distance;
	public String Title;

	public ShopInfoBean(String id, String introduction, String imgUrl, int orderCount, float distance, String title) {
		this.Id = id;
		this.Introduction = introduction;
		this.ImgUrl = imgUrl;
		this.OrderCount = orderCount;
		this.Distance = distance;
		this.Title = title;
	}
}
