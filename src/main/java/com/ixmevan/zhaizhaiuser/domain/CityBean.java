/*
 * Plain holder for one city, with public fields matching the server's names; CitySelectAdapter
 * shows Name.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 城市
 */
public class CityBean {
	public String Name;
	public int Id;
	public String Province;
	public int IsActive;
	public String Code;
	public String CreateTime;

	public CityBean(String name, int id, String province, int isActive, String code, String createTime) {
		this.Name = name;
		this.Id = id;
		this.Province = province;
		this.IsActive = isActive;
		this.Code = code;
		this.CreateTime = createTime;
	}
}
