/*
 * One type serves both brand list rows and a user's saved car. Brand rows use letter, brand and
 * logo. Saved cars use the ids, state, series and model. Fields a caller does not set stay 0 or
 * null.
 */
package com.prilerix.maibei.entity;

import java.io.Serializable;

/**
 * 车辆：品牌列表的一项，或用户的一辆车（car_usercar）
 */
public class Car implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * BrandAdapter hides the letter header for a row whose bId is -1.
	 */
	private int bId;
	private int sId;
	private int mId;
	private int state;
	/**
	 * Must equal a MySidebar.LETTERS entry, ignoring case; otherwise BrandAdapter files the brand
	 * under section 0.
	 */
	private String letter;
	private String brand;
	private String series;
	private String model;
	private String logo;
	private String trademark;

	public int getbId() {
		return bId;
	}

	public void setbId(int bId) {
		this.bId = bId;
	}

	public int getsId() {
		return sId;
	}

	public void setsId(int sId) {
		this.sId = sId;
	}

	public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setTrademark(String trademark) {
		this.trademark = trademark;
	}
}
