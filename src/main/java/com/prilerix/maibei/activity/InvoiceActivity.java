/*
 * Invoice-type picker with three mutually exclusive tabs: paper, electronic and value-added. The
 * activity is its own click listener. onClick records the choice in status, then redraws all three
 * tab backgrounds and sets the visibility of the title, content and tag sections, so each branch
 * fully sets the screen whatever was chosen before.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.Utils;

/**
 *  发票设置界面
 *  包括设置电子发票、纸质、增值税发票
 */
public class InvoiceActivity extends BaseActivity implements View.OnClickListener{

	private TextView tvPaper,tvElectronic,tvValueAdded;
	/**
	 * Holds 0 until a tab is tapped; only onClick changes it, to the number of the tapped tab.
	 */
	private int status = 0;// 默认是0为纸质发票；1为电子发票；2为增值税发票；
	/**
	 * Paper and electronic show the title and content sections and hide the tag section;
	 * value-added shows only the tag section.
	 */
	private LinearLayout llInvoiceTitle,llInvoiceContent,llInvoiceTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice);
		initView();
	}
	private void initView() {
		tvPaper = (TextView) findViewById(R.id.tv_invoice_paper);
		tvElectronic = (TextView) findViewById(R.id.tv_invoice_electronic);
		tvValueAdded = (TextView) findViewById(R.id.tv_value_added);
		tvPaper.setOnClickListener(this);
		tvElectronic.setOnClickListener(this);
		tvValueAdded.setOnClickListener(this);
		
		llInvoiceTitle = (LinearLayout) findViewById(R.id.ll_invoice_title);
		llInvoiceContent = (LinearLayout) findViewById(R.id.ll_invoice_content);
		llInvoiceTag = (LinearLayout) findViewById(R.id.ll_invoice_tag);
	}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Each case rewrites all three backgrounds, not just the tapped and the previous tab, so
		// tapping the same tab twice leaves the screen unchanged. Views whose id matches no case
		// change nothing.
		switch (v.getId()) {
		case R.id.tv_invoice_paper:
			status = 0;
			tvPaper.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.zhizhi));
			tvElectronic.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.dianzi));
			tvValueAdded.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.zengzhi));
			llInvoiceTitle.setVisibility(View.VISIBLE);
			llInvoiceContent.setVisibility(View.VISIBLE);
			llInvoiceTag.setVisibility(View.GONE);
			break;
		case R.id.tv_invoice_electronic:
			status = 1;
			tvPaper.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.zhizhi1));
			tvElectronic.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.dianzi1));
			tvValueAdded.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.zengzhi));
			llInvoiceTitle.setVisibility(View.VISIBLE);
			llInvoiceContent.setVisibility(View.VISIBLE);
			llInvoiceTag.setVisibility(View.GONE);
			break;
		case R.id.tv_value_added:
			status = 2;
			tvPaper.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.zhizhi1));
			tvElectronic.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.dianzi));
			tvValueAdded.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.zengzhi1));
			llInvoiceTitle.setVisibility(View.GONE);
			llInvoiceContent.setVisibility(View.GONE);
			llInvoiceTag.setVisibility(View.VISIBLE);
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
