/*
 * Holds an id and a url, both strings that are never parsed or checked here.
 */
package com.prilerix.maibei.entity;

/**
 * 首页轮播图的一项
 */
public class Product {

	private String id;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
