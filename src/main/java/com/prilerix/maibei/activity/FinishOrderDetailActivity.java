/*
 * Shows a completed order that arrives as the Serializable "order" Intent extra. getData copies
 * the Order's values into fields and derives the product subtotal and the delivery label. setData
 * then writes them into the text views that initView looked up, so onCreate must run initView
 * before setData. An empty invoice, an empty message or an unset car model shows a fixed
 * placeholder text instead, and each product in the order's list is appended to a LinearLayout
 * through Utils.addView.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class FinishOrderDetailActivity extends BaseActivity {	
	private Order order;
	private String orderNum,name,phone,address,reservePhone,carName,invoice,deliver,serviceContent,serviceStoreName;
	private String message;
	private Double totalPrice,expressFee,productTotalPrice;
	private int modelId,buyNum,deliverType;
	private TextView tvOrderNum,tvName,tvPhone,tvAddress,tvReservePhone,tvCarName,tvInvoice,tvDeliver;
	private TextView tvserviceContent,tvServiceStoreName,tvExpressFee,tvProductTotalPrice,tvTotalPrice,tvMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_order_detail);	
		initView();
		setData();
	}
	
	private void initView(){
		tvOrderNum=(TextView) findViewById(R.id.tv_finish_order_detail_ordernum);
		tvName=(TextView) findViewById(R.id.tv_finish_order_detail_name);
		tvPhone=(TextView) findViewById(R.id.tv_finish_order_detail_phone);
		tvAddress=(TextView) findViewById(R.id.tv_finish_order_detail_address);
		tvReservePhone=(TextView) findViewById(R.id.tv_finish_order_detail_reserve_phone);
		tvCarName=(TextView) findViewById(R.id.tv_finish_order_detail_mycar_name);
		tvInvoice=(TextView) findViewById(R.id.tv_finish_order_detail_invoice);
		tvDeliver=(TextView) findViewById(R.id.tv_finish_order_detail_deliver_name);
		tvserviceContent=(TextView) findViewById(R.id.tv_finish_order_detail_service_content);
		tvServiceStoreName=(TextView) findViewById(R.id.tv_finish_order_detail_service_store_name);
		tvMessage=(TextView) findViewById(R.id.tv_finish_order_detail_message);
		tvProductTotalPrice=(TextView) findViewById(R.id.tv_finish_order_detail_product_expenses);
		tvTotalPrice=(TextView) findViewById(R.id.tv_finish_order_detail_total_expenses);
		tvExpressFee=(TextView) findViewById(R.id.tv_finish_order_detail_expressfee);
	}
		
	/**
	 * Reads the order first, so every field is filled before it is shown. Prices are shown as the
	 * Double's own text plus the currency suffix, so a subtotal of 118.5 shows as "118.5元", not
	 * "118.50元".
	 */
	private void setData(){
		getData();
		tvOrderNum.setText(String.valueOf(orderNum));
		tvName.setText(String.valueOf(name));
		tvPhone.setText(String.valueOf(phone));
		tvAddress.setText(String.valueOf(address));
		// A modelId of -1 or 0 is treated as no car, so carName is ignored and a placeholder is
		// shown.
		if(modelId==-1||modelId==0){
	    	tvCarName.setText("未选择");
	    }else{
	    	tvCarName.setText(carName);
	    }
		if(Utils.isEmpty(invoice)){
			tvInvoice.setText("不使用发票");
		}else{
			tvInvoice.setText(invoice);
		}
		if(Utils.isEmpty(message)){
			tvMessage.setText("无");
		}else{
			tvMessage.setText(message);
		}
		tvReservePhone.setText(String.valueOf(reservePhone));
		tvserviceContent.setText(String.valueOf(serviceContent));
		tvServiceStoreName.setText(String.valueOf(serviceStoreName));
		tvExpressFee.setText(expressFee+"元");
		tvDeliver.setText(String.valueOf(deliver));
		tvProductTotalPrice.setText(productTotalPrice+"元");
		tvTotalPrice.setText(totalPrice+"元");
		ArrayList<ProductAdaptation> productList=order.getProductList();
		int len=productList.size();
		
		// Every non-null product is appended to the same layout with mode 2. The last argument is
		// true only at the last list position, so if the last entry is null, no appended view gets
		// true.
		for(int i=0;i<len;i++){			
			ProductAdaptation product=productList.get(i);
			if(product!=null){
				if(i!=productList.size()-1){
					Utils.addView(this,product,(LinearLayout)findViewById(R.id.ll_finish_order_detail_adaptation),2,false);
				}else{
					Utils.addView(this,product,(LinearLayout)findViewById(R.id.ll_finish_order_detail_adaptation),2,true);
				}
			}
		}					
	}
	
	@SuppressLint("SimpleDateFormat")
	private void getData(){
		// The launching Intent must carry the Order under "order"; every getter below reads from
		// it.
		order=(Order)getIntent().getSerializableExtra("order");
		orderNum=order.getOrderNum();
		name=order.getName();
		phone=order.getPhone();
		address=order.getAddress();
		reservePhone=order.getReservePhone();
		carName=order.getCarName();
		modelId=order.getModelId();
		totalPrice=order.getTotalPrice();
		expressFee=order.getExpressFee();
        buyNum=order.getBuyNum();
        // The subtotal is total minus express fee, rounded to two decimals and parsed back. With
        // 100.3 and 10.1, the raw difference 90.19999999999999 formats as "90.20" and parses to
        // 90.2. Locale.US symbols keep the separator a '.', which Double.parseDouble needs
        // whatever the device locale is.
        productTotalPrice=Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(totalPrice-expressFee));   
        invoice=order.getInvoice();
        deliverType=order.getDeliveryType();
        // Only deliveryType 0 gets the first label; any other value gets the second.
        if(deliverType==0){
        	deliver="普通快递";
        }else{
        	deliver="快速快递";
        }
        serviceContent=order.getServiceContent();
        serviceStoreName=order.getServiceStoreName();
        message=order.getMessage();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
