/*
 * Carries one order's data between screens. Prices and fees are boxed Doubles that stay null until
 * set, and the time fields are longs that stay 0. The class is Serializable, and its
 * ProductAdaptation list is too, so the whole order can be passed in an Intent. No field here is
 * computed from another; callers keep totals, fees and counts consistent.
 */
package com.prilerix.maibei.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 订单：下单时由商品页填写，订单列表由服务器数据填写
 */
public class Order implements Serializable {

	/**
	 * Changing this value breaks deserializing orders written under the old value.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String orderNum;
	private int orderType;
	private String userId;
	private String productId;
	private String productName;
	private String groupId;
	/**
	 * Boxed, so unboxing it while it is still null, for example in arithmetic, throws a
	 * NullPointerException.
	 */
	private Double singlePrice;
	private int buyNum;
	/**
	 * Set independently of singlePrice and buyNum. With a price of 12.5 and a count of 2, the
	 * caller must store 25.0 itself.
	 */
	private Double totalPrice;
	/**
	 * These six timestamps default to 0 until set; the code here applies no unit or time zone.
	 */
	private long orderTime;
	private long payTime;
	private long serviceTime;
	private long evaluationTime;
	private long cancelTime;
	private long timeoutTime;
	/**
	 * Stored as the given code; no transition between states is checked here.
	 */
	private int orderState;
	private String productPic;
	private int receiveType;
	private String name;
	private String phone;
	private String address;
	private int deliveryType;
	/**
	 * Separate from normalExpressFee and fastExpressFee. Choosing deliveryType does not copy
	 * either fee into this field.
	 */
	private Double expressFee;
	private String invoice;
	private String message;
	private int modelId;
	private String carName;
	private String serviceContent;
	private String reservePhone;
	private int serviceStoreId;
	private String serviceStoreName;
	private String bespeakTime;
	/**
	 * The setter stores the caller's list itself and the getter returns it, so changes through
	 * either reference are seen by both.
	 */
	private ArrayList<ProductAdaptation> productList;
	private String seletedName;
	private Double normalExpressFee;
	private Double fastExpressFee;
	private int sellerStoreId;
	private String sellerStoreName;
	private Double productPrice;
	/**
	 * Stored without checks. buyNum is never clamped to maxBuyNum or remainingNum here.
	 */
	private int maxBuyNum;
	private int remainingNum;

	public void setId(int id) {
		this.id = id;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setSinglePrice(Double singlePrice) {
		this.singlePrice = singlePrice;
	}

	public int getBuyNum() {
		return buyNum;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	/**
	 * May return null if no total was set.
	 */
	public Double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(Double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}

	public long getPayTime() {
		return payTime;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

	public long getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(long serviceTime) {
		this.serviceTime = serviceTime;
	}

	public long getEvaluationTime() {
		return evaluationTime;
	}

	public void setEvaluationTime(long evaluationTime) {
		this.evaluationTime = evaluationTime;
	}

	public long getCancelTime() {
		return cancelTime;
	}

	public void setCancelTime(long cancelTime) {
		this.cancelTime = cancelTime;
	}

	public long getTimeoutTime() {
		return timeoutTime;
	}

	public void setTimeoutTime(long timeoutTime) {
		this.timeoutTime = timeoutTime;
	}

	public int getOrderState() {
		return orderState;
	}

	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	public String getProductPic() {
		return productPic;
	}

	public void setProductPic(String productPic) {
		this.productPic = productPic;
	}

	public int getReceiveType() {
		return receiveType;
	}

	public void setReceiveType(int receiveType) {
		this.receiveType = receiveType;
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

	public int getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	/**
	 * Returns null until a fee is set.
	 */
	public Double getExpressFee() {
		return expressFee;
	}

	public void setExpressFee(Double expressFee) {
		this.expressFee = expressFee;
	}

	public String getInvoice() {
		return invoice;
	}

	public void setInvoice(String invoice) {
		this.invoice = invoice;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getModelId() {
		return modelId;
	}

	public void setModelId(int modelId) {
		this.modelId = modelId;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getServiceContent() {
		return serviceContent;
	}

	public void setServiceContent(String serviceContent) {
		this.serviceContent = serviceContent;
	}

	public String getReservePhone() {
		return reservePhone;
	}

	public void setReservePhone(String reservePhone) {
		this.reservePhone = reservePhone;
	}

	public void setServiceStoreId(int serviceStoreId) {
		this.serviceStoreId = serviceStoreId;
	}

	public String getServiceStoreName() {
		return serviceStoreName;
	}

	public void setServiceStoreName(String serviceStoreName) {
		this.serviceStoreName = serviceStoreName;
	}

	public void setBespeakTime(String bespeakTime) {
		this.bespeakTime = bespeakTime;
	}

	/**
	 * Returns null until a list is set.
	 */
	public ArrayList<ProductAdaptation> getProductList() {
		return productList;
	}

	public void setProductList(ArrayList<ProductAdaptation> productList) {
		this.productList = productList;
	}

	public void setSeletedName(String seletedName) {
		this.seletedName = seletedName;
	}

	public Double getNormalExpressFee() {
		return normalExpressFee;
	}

	public void setNormalExpressFee(Double normalExpressFee) {
		this.normalExpressFee = normalExpressFee;
	}

	public Double getFastExpressFee() {
		return fastExpressFee;
	}

	public void setFastExpressFee(Double fastExpressFee) {
		this.fastExpressFee = fastExpressFee;
	}

	public void setSellerStoreId(int sellerStoreId) {
		this.sellerStoreId = sellerStoreId;
	}

	public void setSellerStoreName(String sellerStoreName) {
		this.sellerStoreName = sellerStoreName;
	}

	/**
	 * Returns null until a price is set; it is independent of singlePrice.
	 */
	public Double getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(Double productPrice) {
		this.productPrice = productPrice;
	}

	public void setMaxBuyNum(int maxBuyNum) {
		this.maxBuyNum = maxBuyNum;
	}

	public void setRemainingNum(int remainingNum) {
		this.remainingNum = remainingNum;
	}
}
