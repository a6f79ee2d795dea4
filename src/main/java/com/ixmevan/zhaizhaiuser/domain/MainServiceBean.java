/*
 * Hot service on the home page: its image address and id.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 首页热门服务
 */
public class MainServiceBean {
	public String HotImg;
	public int Id;

	public MainServiceBean(String hotImg, int id) {
		this.HotImg = hotImg;
		this.Id = id;
	}
}
