/*
 * Holds one car series with its id, name and seriesState, plus the fId and bId it belongs to.
 * These match car_series' id, name, state, fid and bid columns.
 */
package com.prilerix.maibei.entity;

/**
 * 车系（car_series 表）
 */
public class Series {

	private int id;
	private String name;
	private int seriesState;
	private int fId;
	private int bId;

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

	public int getSeriesState() {
		return seriesState;
	}

	public void setSeriesState(int seriesState) {
		this.seriesState = seriesState;
	}

	public void setfId(int fId) {
		this.fId = fId;
	}

	public int getbId() {
		return bId;
	}

	public void setbId(int bId) {
		this.bId = bId;
	}
}
