package com.baidu.location;

/**
 * Stand-in for Baidu's location options: not the real SDK. Holds the settings only.
 */
public class LocationClientOption {

	private String coorType;
	private int scanSpan;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
