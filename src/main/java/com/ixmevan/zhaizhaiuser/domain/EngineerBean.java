/*
 * Serializable engineer record passed between screens in intent extras. The first constructor
 * fills the fields used in the nearby list, including order count and distance. The second fills
 * the order item id instead and leaves OrderCount and Distance at zero. toString lists every field
 * except ImgUrl.
 */
package com.ixmevan.zhaizhaiuser.domain;

import java.io.Serializable;

/**
 * 技师
 */
public class EngineerBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String UserName;
	public int Id;
	public String ImgUrl;
	/** 等级，array_engineer_level 的下标 */
	public int LevelNum;
	public int OrderCount;
	public float Distance;
	public String Phone;
	/** 订单中该技师一项的 id，评论时回传 */
	public int ItemId;

	public EngineerBean(String userName, int id, String imgUrl, int levelNum, int orderCount, float distance, String phone) {
		this.UserName = userName;
		this.Id = id;
		this.ImgUrl = imgUrl;
		this.LevelNum = levelNum;
		this.OrderCount = orderCount;
		this.Distance = distance;
		this.Phone = phone;
	}

	public EngineerBean(String userName, int id, String imgUrl, int levelNum, int itemId, String phone) {
		this.UserName = userName;
		this.Id = id;
		this.ImgUrl = imgUrl;
		this.LevelNum = levelNum;
		this.ItemId = itemId;
		this.Phone = phone;
	}

	@Override
	public String toString() {
		return "EngineerBean [UserName=" + UserName + ", Id=" + Id + ", LevelNum=" + LevelNum + ", OrderCount="
				+ OrderCount + ", Distance=" + Distance + ", Phone=" + Phone + ", ItemId=" + ItemId + "]";
	}
}
