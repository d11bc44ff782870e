/*
 * Holds one store review. Shop and user ids are ints here, unlike ArticleComment's string ids.
 * commentTime stays a string, and environStar can be set but not read back.
 */
package com.prilerix.maibei.entity;

/**
 * 门店评价
 */
public class StoreComment {

	private int shopId;
	private int userId;
	private String commentTime;
	/**
	 * Stored without any range check.
	 */
	private int environStar;
	private String comment;
	private String userName;
	private String portrait;
	private String phone;

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public void setEnvironStar(int environStar) {
		this.environStar = environStar;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the portrait string as set, with no loading or checks.
	 */
	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
