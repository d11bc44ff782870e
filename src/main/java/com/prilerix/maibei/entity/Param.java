/*
 * Name and value pair fixed at construction; the class has no setters.
 */
package com.prilerix.maibei.entity;

/**
 * 请求参数：一个表单字段的名称和值（值可为 null）
 */
public class Param {

	private String name;
	private String value;

	public Param(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
