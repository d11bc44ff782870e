/*
 * Displays a finished order received as the Serializable "order" Intent extra, without the reserve
 * phone, service content or service store. getData copies the Order's values into fields and
 * computes the product subtotal and delivery label. setData depends on the views bound by
 * initView: it fills the text views and appends each product to a LinearLayout via Utils.addView.
 * A missing invoice, message or car model shows a fixed placeholder text instead.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class FinishSimpleOrderDetailActivity extends BaseActivity {	
	private Order order;
	private String orderNum,name,phone,address,carName,invoice,deliver;
	private String message;
	private Double totalPrice,expressFee,productTotalPrice;
	private int modelId,buyNum,deliverType;
	private TextView tvOrderNum,tvName,tvPhone,tvAddress,tvCarName,tvInvoice,tvDeliver,tvExpressFee,tvProductTotalPrice,tvTotalExpenses,tvMessage;
	private CustomProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_simple_order_detail);	
		initView();
		setData();
	}
	
	private void initView(){
		tvOrderNum=(TextView) findViewById(R.id.tv_finish_simple_order_detail_ordernum);
		tvName=(TextView) findViewById(R.id.tv_finish_simple_order_detail_name);
		tvPhone=(TextView) findViewById(R.id.tv_finish_simple_order_detail_phone);
		tvAddress=(TextView) findViewById(R.id.tv_finish_simple_order_detail_address);	
		tvCarName=(TextView) findViewById(R.id.tv_finish_simple_order_detail_mycar_name);
		tvInvoice=(TextView) findViewById(R.id.tv_finish_simple_order_detail_invoice);
		tvDeliver=(TextView) findViewById(R.id.tv_finish_simple_order_detail_deliver_name);
		tvMessage=(TextView) findViewById(R.id.tv_finish_simple_order_detail_message);
		tvProductTotalPrice=(TextView) findViewById(R.id.tv_finish_simple_order_detail_product_expenses);
		tvExpressFee=(TextView) findViewById(R.id.tv_finish_simple_order_detail_expressfee);
		tvTotalExpenses=(TextView) findViewById(R.id.tv_finish_simple_order_detail_total_expenses);
	}
		
	private void setData(){
		getData();
		tvOrderNum.setText(orderNum);
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(address);
		// Both -1 and 0 count as no car chosen, so the placeholder replaces carName.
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
		tvExpressFee.setText(expressFee+"元");
		tvDeliver.setText(deliver);
		tvProductTotalPrice.setText(productTotalPrice+"元");
		tvTotalExpenses.setText(totalPrice+"元");
		ArrayList<ProductAdaptation> productList=order.getProductList();
		int len=productList.size();
		
		// Non-null entries are added in list order, and only index len-1 is passed true. With
		// three products, indices 0 and 1 get false and index 2 gets true.
		for(int i=0;i<len;i++){			
			ProductAdaptation product=productList.get(i);
			if(product!=null){
				if(i!=productList.size()-1){
					Utils.addView(this,product,(LinearLayout)findViewById(R.id.ll_finish_simple_order_detail_adaptation),2,false);
				}else{
					Utils.addView(this,product,(LinearLayout)findViewById(R.id.ll_finish_simple_order_detail_adaptation),2,true);
				}
			}
		}					
	}
	
	private void getData(){
		// The Intent extra is the only data source; setData shows nothing that is not copied here.
		order=(Order)getIntent().getSerializableExtra("order");
		orderNum=order.getOrderNum();
		name=order.getName();
		phone=order.getPhone();
		address=order.getAddress();
		carName=order.getCarName();
		modelId=order.getModelId();
		totalPrice=order.getTotalPrice();
		expressFee=order.getExpressFee();
        buyNum=order.getBuyNum();
        // The subtotal is derived rather than read: total minus express fee, formatted to two
        // decimals with US symbols so parseDouble always sees a '.' separator, then parsed back.
        // For example, 128.5 - 10.0 becomes "118.50", then 118.5, which displays as "118.5元".
        productTotalPrice=Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(totalPrice-expressFee));   
        invoice=order.getInvoice();
        deliverType=order.getDeliveryType();
        // deliveryType 0 selects the first label and every other value selects the second.
        if(deliverType==0){
        	deliver="普通快递";
        }else{
        	deliver="快速快递";
        }
        message=order.getMessage();
	}
	
	@Override
	protected void onDestroy() {
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}
}
