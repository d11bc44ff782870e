/*
 * Holds one address with the fields the UI reads from the address table: id, name, phone, address,
 * province and city ids and names, and state. The table also has areaid, zipcode, areaname and
 * addtime, which have no field here. Being Serializable, an instance can be put into an Intent
 * extra or a Bundle.
 */
package com.prilerix.maibei.entity;

import java.io.Serializable;

/**
 * 收货地址（本地 address 表和 1015/1018 的一条记录）
 */
public class Address implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String phone;
	private String address;
	/**
	 * Province and city ids are stored apart from their names, and setting one never updates the
	 * other.
	 */
	private int provinceId;
	private int cityId;
	private String provinceName;
	private String cityName;
	private int state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
