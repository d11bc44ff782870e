/*
 * Holds a car model's id and name together with the bId and sId it belongs to. These match
 * car_model's id, name, bid and sid columns.
 */
package com.prilerix.maibei.entity;

/**
 * 车型（car_model 表）
 */
public class Model {

	private int id;
	private String name;
	private int bId;
	private int sId;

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
}
