/*
 * Service item holding price, duration and count as whole numbers, plus its image and title.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 服务项目
 */
public class ServiceBean {
	public int Id;
	public int Count;
	public String ImgUrl;
	public int Price;
	/** 服务时长，分钟 */
	public int Time;
	public String Title;

	public ServiceBean(int id, int count, String imgUrl, int price, int time, String title) {
		this.Id = id;
		this.Count = count;
		this.ImgUrl = imgUrl;
		this.Price = price;
		this.Time = time;
		this.Title = title;
	}
}
