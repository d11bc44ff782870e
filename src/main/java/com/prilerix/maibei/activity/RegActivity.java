/*
 * Runs phone-number registration in two server round trips. A tap on the code label checks the
 * phone and posts it on a worker thread; the handler then keeps the returned code and starts a
 * 60-second countdown that unlocks the code and password fields. A tap on next checks the
 * five-minute window, compares the typed code with the kept one, and posts phone and password; on
 * success it writes the user id to preferences and the application object and opens the main
 * screen. Worker threads hand results to the handler through the shared response field and message
 * ids 291 and 292. An SMS observer, registered in onCreate and removed in onDestroy, fills in the
 * code from a recent inbox message.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends BaseActivity {
	private EditText etPhone, etIdyCode, etPwd;
	private TextView tvGetCode;
	private CheckBox cbAgreement;
	private TextView tvAgreement;
	private Button btnNextStep;
	private MyCount mc;
	
	private JSONObject json;
	private CustomProgressDialog dialog;
	private MyApplication instance;

	private String phone, pwd;
	/**
	 * idyCode1 holds the code the user typed and idyCode2 the code returned by the server;
	 * checkMessage only passes when the two are equal.
	 */
	private String idyCode1, idyCode2;
	/**
	 * Written by a worker thread just before it posts a message, then parsed on the main thread by
	 * myHandler; both requests share this one field.
	 */
	private String response;
	/**
	 * Set only in onDestroy; the worker runnables read it before sending a request.
	 */
	private boolean isExit;
	private SharedPreferences sp;
	private long sendTime = 0, confirmTime = 0;
	
	private SmsObserver smsObserver;
	/**
	 * Registered with notifyForDescendants true, so a change under any SMS sub-URI also triggers
	 * the observer.
	 */
	private Uri SMS_INBOX = Uri.parse("content://sms/");
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 291:
				try {
					if(!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch(err) {
						case 0:
							// Recording the success time opens the five-minute window that the
							// next button checks.
							sendTime = System.currentTimeMillis();
							json = json.getJSONObject("data");
							
							// Kept so checkMessage can compare the typed code with it on the
							// device.
							idyCode2 = json.getString("validkey");
							//开启计时器
							mc = new MyCount(60000, 1000);
							mc.start();
							
							break;
							
						// Any nonzero errcode goes to NetUtil to show a status, and the label is
						// reset so the user can request again.
						default :
							NetUtil.showNetStatus(RegActivity.this, err);
							tvGetCode.setText("获取验证码");
							break;
						}
					} else {
						NetUtil.showNetStatus(RegActivity.this, -3);
						tvGetCode.setText("获取验证码");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
				
			case 292:  // 确认验证码与注册
				try {
					if(!Utils.isEmpty(response)) {
						// Dismissed before parsing, so the progress dialog closes whatever errcode
						// comes back.
						Utils.dialogDismiss(dialog);
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch(err) {
						case 0:
							json = json.getJSONObject("data");
							// setLocalData runs only when data holds a nonempty userid; otherwise
							// the user stays on this screen with the dialog closed.
							if(json != null) {
								String userId = json.getString("userid");
								if(!Utils.isEmpty(userId)) {
									setLocalData(userId);
								}
							}
							
							break;
							
						default :
							NetUtil.showNetStatus(RegActivity.this, err);
							break;
						}
					} else {
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(RegActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		
		initParam();
		
		initView();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam() {
		instance = MyApplication.getInstance();
		sp = Utils.getSP(getApplicationContext());
		
		// Built with myHandler, so onChange and therefore getSmsFromPhone run on the main thread,
		// where touching the views is allowed.
		smsObserver = new SmsObserver(this, myHandler);  
		getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		etPhone = (EditText) findViewById(R.id.et_reg_phone);
		etIdyCode = (EditText) findViewById(R.id.et_reg_idycode);
		etPwd = (EditText) findViewById(R.id.et_reg_pwd);
		tvGetCode = (TextView) findViewById(R.id.tv_reg_getidycode);
		btnNextStep = (Button) findViewById(R.id.btn_reg_nexs);
		cbAgreement = (CheckBox) findViewById(R.id.cb_reg_agreement);
		tvAgreement = (TextView) findViewById(R.id.tv_reg_agreement);
		
		cbAgreement.setChecked(true);
		
		// The code and password fields and the next button start disabled; MyCount.onTick enables
		// the fields once a code has been issued, and the password watcher controls the button.
		etIdyCode.setEnabled(false);
		etPwd.setEnabled(false);	
		btnNextStep.setEnabled(false);
		
		// 如果输入的密码符合条件，下一步按钮才可点击
		etPwd.addTextChangedListener(new MyTextWatcher(
				etPwd, btnNextStep, 6));
		
		//输入手机号码
		etPhone.requestFocus();
		
		tvGetCode.setOnClickListener(myClickListener);
		btnNextStep.setOnClickListener(myClickListener);
		tvAgreement.setOnClickListener(myClickListener);
	}
	
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.tv_reg_getidycode:  // 获取验证码
				// Both the network check and the phone check must pass before the label changes
				// and the thread starts; getMessage also stores the trimmed number in phone, which
				// getIdyCode reads.
				if(NetUtil.netInfo(getApplicationContext())){
					if(getMessage()) {
						tvGetCode.setText("正在获取验证码");
						new Thread(getIdyCode).start();
					}
				}
				break;
				
			case R.id.tv_reg_agreement:  //用户协议
				Intent intent = new Intent(RegActivity.this,
						UserAgreeActivity.class);
				startActivity(intent);
				
				break;
				
			case R.id.btn_reg_nexs:  // 下一步
				confirmTime = System.currentTimeMillis();
				// sendTime stays 0 until a code request succeeds, so a tap before then always
				// shows the expiry toast; a tap 301 s after success gives 301000 > 300000 and is
				// refused too.
				if(confirmTime-sendTime > 1000*60*5) {
					Toast.makeText(RegActivity.this, 
							"验证码已失效，请重新获取", Toast.LENGTH_SHORT).show();
				} else {
					if(NetUtil.netInfo(getApplicationContext())){
						if(checkMessage()) {
							dialog = CustomProgressDialog
									.show(RegActivity.this, "正在注册...", false, myListener);
							
							// 禁止按钮
							btnNextStep.setEnabled(false);
							
							new Thread(sendMessage).start();
						}
					}
				}
				
				break;
			}
		}
	};
	
	DialogInterface.OnCancelListener myListener = 
			new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling only closes the dialog and re-enables the button; a request already
			// running still posts 292.
			dialog.dismiss();
			
			// 启动按钮
			btnNextStep.setEnabled(true);
		}
		
	};
	
	Runnable getIdyCode = new Runnable() {
		@Override
		public void run() {
			// The check runs only when the thread starts, so a request already in flight still
			// posts its message after destroy.
			if(!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				// The key value selects the server operation: it is 1004 here and 1002 in
				// sendMessage, and both go to the same URL.
				Param param1 = new Param("key", "1004");
				Param param2 = new Param("username", phone);
				paramList.add(param1);
				paramList.add(param2);

				HttpService http = HttpService.getInstance();
				// httpPost blocks this worker thread; the reply is stored in response before
				// message 291 is sent so the handler can read it.
				response = http.httpPost("https://app-server.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	
	Runnable sendMessage = new Runnable() {
		@Override
		public void run() {
			if(!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "1002");
				Param param2 = new Param("username", phone);
				// phone and pwd are the values captured on the main thread by getMessage and
				// checkMessage.
				Param param3 = new Param("password", pwd);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
							
				HttpService http = HttpService.getInstance();
				response = http.httpPost("https://app-server.example/mob/", paramList);
				myHandler.sendEmptyMessage(292);
			}
		}
	};
	
	/**
	 *  监听短信数据库变化，继承于 ContentObserver
	 */
	class SmsObserver extends ContentObserver{
		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getSmsFromPhone();
		}
	}
	
	class MyCount extends CountDownTimer{

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 42500 ms left shows "42s后重新获取验证码".
			tvGetCode.setText(millisUntilFinished / 1000 + "s后重新获取验证码");
			tvGetCode.setEnabled(false);
			etIdyCode.setEnabled(true);	
			etPwd.setEnabled(true);
		}

		@Override
		public void onFinish() {
			// Only the label is re-enabled here; the code and password fields stay enabled after
			// the first tick.
			tvGetCode.setText("获取验证码");
			tvGetCode.setEnabled(true);
		}
	}
	
	/**
	 * 检查用户输入的手机号码是否正确
	 */
	private boolean getMessage() {
		boolean flag = false;
		phone = etPhone.getText().toString().trim();
		
		// flag becomes true only when CheckText.checkPhone accepts the trimmed number.
		if(CheckText.checkPhone(RegActivity.this, phone))
			flag = true;
		return flag;
	}
	
	/**
	 * 检查用户填写的相关信息
	 */
	private boolean checkMessage() {
		boolean flag = false;
		idyCode1 = etIdyCode.getText().toString().trim();
		pwd = etPwd.getText().toString().trim();
		
		// The checks run in order: code not empty, code equal to the server's, password rule,
		// agreement ticked. The first failure ends the chain with false, and a toast is shown for
		// a wrong code or an unticked agreement.
		if(CheckText.checkIsEmpty(RegActivity.this, idyCode1, "验证码")) {
			if(!idyCode1.equals(idyCode2)) {
				Toast.makeText(RegActivity.this, 
						"验证码错误", Toast.LENGTH_SHORT).show();
			} else {
				if(CheckText.checkPwd(RegActivity.this, pwd)) {	
					if(!cbAgreement.isChecked()) {
						Toast.makeText(RegActivity.this, 
								"您还没有勾选用户协议", Toast.LENGTH_SHORT).show();
					} else {
						flag = true;
					}
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * 设置 本地数据
	 */
	private void setLocalData(String userId) {
		//设置本地配置文件
		sp.edit().putString("phone", phone)
				.remove("password")
				.putString("userId", userId)
				.putBoolean("isLogin", true).commit();
					
		//设置 application 的 相关参数
		instance.setPhone(phone);
		// Preferences get no password (it is removed), while the application object does receive
		// pwd.
		instance.setPwd(pwd);
		instance.setUserId(userId);
		instance.setLogin(true);
		
		
		Toast.makeText(RegActivity.this, 
				"注册成功", Toast.LENGTH_SHORT).show();
		
		// 进入主页面
		Intent intent = new Intent(RegActivity.this, MainActivity.class);
		startActivity(intent);
		// finish removes this screen, so going back from the main screen does not return to
		// registration.
		RegActivity.this.finish();
	}
	
	/**
	 * 获取收件箱中短信 
	 */
	public void getSmsFromPhone() {
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { "body", "address", "person" };
		// Only messages from the last five minutes qualify; for example, at 1,000,000 ms only
		// dates above 700,000 are returned.
		String where = " date > "
				+ (System.currentTimeMillis() - 5*60*1000);
		Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
		if (null == cur){
			return;
		}
		// Only the first row is read; with "date desc" ordering that is the newest matching
		// message.
		if (cur.moveToNext()) {
			String body = cur.getString(cur.getColumnIndex("body"));  // 短信内容
			if(body.contains("麦呗用车")) {
				// 使用正则表达式匹配字符串中的数字
	            Pattern pattern = Pattern.compile("[0-9]{6}");
	            Matcher matcher = pattern.matcher(body);
	            if (matcher.find()) {
	                String res = matcher.group();
	                if(!Utils.isEmpty(res)) {
	                	etIdyCode.setText(res);
	                	// Focus moves to the password field so the user can go on typing.
	                	etPwd.requestFocus();
	                }
	            }
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops ticks from touching the views after destroy.
		if(mc != null) {
			mc.cancel();
			mc = null;
		}
		Utils.dialogDismiss(dialog);
		isExit = true;
		// Pairs with the registration in initParam.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
	
}
