/*
 * Id and name pair; when it serves as a sort option in the store popup, only the name is shown.
 */
package com.prilerix.maibei.entity;

/**
 * 城市（car_city 表或 4002 的城市；也用作门店列表的排序选项）
 */
public class City {

	private int id;
	private String cityName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
