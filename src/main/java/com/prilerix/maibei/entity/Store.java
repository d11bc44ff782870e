/*
 * Holds one store's details. Most fields can be set but have no getter, and it is Serializable so
 * an instance can ride in an Intent. The numeric fields default to 0 and the strings to null until
 * set. The class itself never computes distance or coordinates.
 */
package com.prilerix.maibei.entity;

import java.io.Serializable;

/**
 * 门店
 */
public class Store implements Serializable {

	/**
	 * Changing this value makes stores serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String phone;
	/**
	 * Kept separate from phone; neither is checked or formatted here.
	 */
	private String otherPhone;
	private String shortname;
	private String unicode;
	private String intro;
	private String logo;
	private String verifyimg;
	private String creatime;
	private String verifytime;
	private int shopuid;
	private int shoptype;
	private int cityid;
	private int status;
	/**
	 * Stored as given, with no range check.
	 */
	private int rankstar;
	private int isvertify;
	private String address;
	/**
	 * Defaults to 0 and is only ever what a caller sets; it is never derived from locLat and
	 * loclng.
	 */
	private double distance;
	/**
	 * The latitude and longitude can be set but not read back through this class.
	 */
	private double locLat;
	private double loclng;
	private String cover;
	private int level;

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

	public void setOtherPhone(String otherPhone) {
		this.otherPhone = otherPhone;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public void setUnicode(String unicode) {
		this.unicode = unicode;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setVerifyimg(String verifyimg) {
		this.verifyimg = verifyimg;
	}

	public void setCreatime(String creatime) {
		this.creatime = creatime;
	}

	public void setVerifytime(String verifytime) {
		this.verifytime = verifytime;
	}

	public void setShopuid(int shopuid) {
		this.shopuid = shopuid;
	}

	public void setShoptype(int shoptype) {
		this.shoptype = shoptype;
	}

	public void setCityid(int cityid) {
		this.cityid = cityid;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getRankstar() {
		return rankstar;
	}

	public void setRankstar(int rankstar) {
		this.rankstar = rankstar;
	}

	/**
	 * Returns the stored int code as given.
	 */
	public int getIsvertify() {
		return isvertify;
	}

	public void setIsvertify(int isvertify) {
		this.isvertify = isvertify;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the stored value unchanged; no unit is applied here.
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setLocLat(double locLat) {
		this.locLat = locLat;
	}

	public void setLoclng(double loclng) {
		this.loclng = loclng;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
