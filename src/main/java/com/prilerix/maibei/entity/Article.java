/*
 * Plain holder for one article list entry. Counts default to 0 and strings to null until set;
 * author can be set but has no getter.
 */
package com.prilerix.maibei.entity;

/**
 * 资讯文章列表的一条（6002）
 */
public class Article {

	private int id;
	private String title;
	private String author;
	private int commentNum;
	private int praiseNum;
	/**
	 * Kept as the given string; nothing here parses or formats it.
	 */
	private String time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public int getPraiseNum() {
		return praiseNum;
	}

	public void setPraiseNum(int praiseNum) {
		this.praiseNum = praiseNum;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
