/*
 * Public-field comment record. The longer constructor adds the order item id for submitting a
 * comment, while the shorter one leaves ItemId at 0.
 */
package com.ixmevan.zhaizhaiuser.domain;

/**
 * 评论：列表中显示的评论，或提交订单评论时每位技师的评论（以公有字段序列化为 JSON）
 */
public class CommentBean {
	public int ItemId;
	public String Comment;
	public String CommentTime;
	/**
	 * Number of filled stars drawn out of five.
	 */
	public int StarLevel;
	public String UserName;

	public CommentBean(String comment, String commentTime, int starLevel, String userName) {
		this.Comment = comment;
		this.CommentTime = commentTime;
		this.StarLevel = starLevel;
		this.UserName = userName;
	}

	public CommentBean(int itemId, String comment, String date, int star, String userName) {
		this(comment, date, star, userName);
		this.ItemId = itemId;
	}
}
