/*
 * One selectable option with names, a price and a buy count. The added list holds more options of
 * the same type, so options nest, and serializing one writes its whole nested list. Both price and
 * added stay null until set.
 */
package com.prilerix.maibei.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品的一个适配选项（规格），随 Order.productList 传递
 */
public class ProductAdaptation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String factName;
	private String catName;
	private String goodsName;
	/**
	 * Boxed, so reading it unboxed before it is set throws a NullPointerException.
	 */
	private Double price;
	/**
	 * Stored and returned as the same list object, with no copy.
	 */
	private ArrayList<ProductAdaptation> added;
	/**
	 * Defaults to 0; nothing here limits it.
	 */
	private int buyNum;
	private String sellerName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFactName() {
		return factName;
	}

	public void setFactName(String factName) {
		this.factName = factName;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public ArrayList<ProductAdaptation> getAdded() {
		return added;
	}

	public void setAdded(ArrayList<ProductAdaptation> added) {
		this.added = added;
	}

	public int getBuyNum() {
		return buyNum;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
	}
}
