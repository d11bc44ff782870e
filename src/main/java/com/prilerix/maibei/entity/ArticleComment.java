/*
 * Plain holder for one article comment. The id and commenter id are strings, and the portrait is
 * kept as a string reference without loading anything.
 */
package com.prilerix.maibei.entity;

/**
 * 文章评论
 */
public class ArticleComment {

	private String id;
	private String commentatorsId;
	private String commentatorsNick;
	private String commentatorsPhone;
	/**
	 * Returned exactly as set; nothing here trims or checks length.
	 */
	private String commentatorsContent;
	private String portrait;

	public void setId(String id) {
		this.id = id;
	}

	public void setCommentatorsId(String commentatorsId) {
		this.commentatorsId = commentatorsId;
	}

	public String getCommentatorsNick() {
		return commentatorsNick;
	}

	public void setCommentatorsNick(String commentatorsNick) {
		this.commentatorsNick = commentatorsNick;
	}

	public String getCommentatorsPhone() {
		return commentatorsPhone;
	}

	public String getCommentatorsContent() {
		return commentatorsContent;
	}

	public void setCommentatorsContent(String commentatorsContent) {
		this.commentatorsContent = commentatorsContent;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}
}
