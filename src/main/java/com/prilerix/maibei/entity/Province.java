/*
 * Id and name pair matching car_province's id and name columns; the name field is called province.
 */
package com.prilerix.maibei.entity;

/**
 * 省份（car_province 表）
 */
public class Province {

	private int id;
	private String province;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}
}
