/*
 * Resets a password with an SMS code in two server round trips. Tapping the get-code text
 * validates the phone and posts a request on a background thread; the reply lands in the shared
 * response field and reaches myHandler as message 291. On errcode 0 that message saves the
 * returned validkey and starts a 60-second countdown that unlocks the code and password inputs.
 * Confirm checks the code's age and value, then posts the reset, reported as message 292, which
 * opens LoginActivity on success. An SMS observer fills the code field from a matching incoming
 * message.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity{
	
	private EditText etPhone,etInputIdyCode,etNewPwd;
	private TextView tvGetIdyCode;
	private Button btnConfirm;
	private String phone,returnIdyCode,resetPwd,inputIdyCode,response;
	private JSONObject json;
	private MyCount mc;
	private CustomProgressDialog dialog;
	private boolean isExit;
	/**
	 * sendTime stays 0 until the server accepts a code request, so confirming before that always
	 * fails the five-minute check.
	 */
	private long sendTime=0,confirmTime=0;
	private SmsObserver smsObserver;
	private Uri SMS_INBOX = Uri.parse("content://sms/");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);	
		initParam();
		initView();
	}
	
	private void initParam(){
		// The observer is built on myHandler, so onChange, and with it getSmsFromPhone and its
		// view updates, runs on the main thread; onDestroy unregisters it.
		smsObserver = new SmsObserver(this, myHandler);
		getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
	}
		
	private void initView(){
		etPhone=(EditText)findViewById(R.id.et_forgetpwd_phone);
		tvGetIdyCode=(TextView)findViewById(R.id.tv_forgetpwd_phone_getidycode);
		etInputIdyCode=(EditText)findViewById(R.id.et_forgetpwd_idycode);
		etNewPwd=(EditText)findViewById(R.id.et_forgetpwd_pwd);
		btnConfirm=(Button)findViewById(R.id.btn_forgetpwd_confirm);
		etNewPwd.addTextChangedListener(new MyTextWatcher(etNewPwd,btnConfirm,6));
		tvGetIdyCode.setOnClickListener(myClickListener);
		btnConfirm.setOnClickListener(myClickListener);
		etPhone.requestFocus();
		// The code and password fields stay disabled until the first MyCount tick after a
		// successful code request.
		etInputIdyCode.setEnabled(false);
		etNewPwd.setEnabled(false);
	}
	
	View.OnClickListener myClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.tv_forgetpwd_phone_getidycode:
				// getMessage runs only when the network check passes. It also stores the phone
				// that both request threads send.
				if(NetUtil.netInfo(getApplicationContext())&&getMessage()){			
					tvGetIdyCode.setText("正在获取验证码");
					new Thread(getIdyCode).start();
				}				
				break;
			case R.id.btn_forgetpwd_confirm:
				confirmTime=System.currentTimeMillis();
				// the verification code is valid for five minutes
				if(confirmTime-sendTime>5*60*1000){
					Toast.makeText(ForgetPwdActivity.this,"验证码已失效，请重新获取", Toast.LENGTH_SHORT).show();
					return;
				}
				if(NetUtil.netInfo(getApplicationContext())&&checkMessage()){
					// The dialog is kept in a field so message 292 and onDestroy can dismiss it.
					dialog=CustomProgressDialog.show(ForgetPwdActivity.this,"正在找回...", false,null);			
					new Thread(sendMessage).start();
				}
				break;
			}
		}
	};
	
	private boolean getMessage(){
		boolean flag=false;
		phone=Utils.getText(etPhone);
		if(CheckText.checkPhone(this,phone)){
			flag=true;
		}
		return flag;
	}
	
	/**
	 * Passes only when the server has returned a code, the typed code equals it exactly, and
	 * CheckText.checkPwd accepts the new password. A code mismatch shows a toast.
	 */
	private boolean checkMessage(){
		boolean flag=false;
		inputIdyCode=Utils.getText(etInputIdyCode);
		resetPwd=Utils.getText(etNewPwd);
		if(CheckText.checkIsEmpty(this,returnIdyCode,"验证码")){
			if(!returnIdyCode.equals(inputIdyCode)){
				Toast.makeText(ForgetPwdActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
			}else{
				if(CheckText.checkPwd(this, resetPwd)){
					flag=true;
				}			
			}
		}
		return flag;
	}
	
	/*got message when phone receive the specific message*/
	class SmsObserver extends ContentObserver {
		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getSmsFromPhone();
		}
	}
	
	/*read message from MessageBox*/
	public void getSmsFromPhone() {
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { "body", "address", "person" };
		// Only messages newer than five minutes are queried, newest first. Only the first row is
		// examined, so a matching SMS behind a newer unrelated one is ignored.
		String where = " date >  " + (System.currentTimeMillis() - 5 * 60 * 1000);
		Cursor cur = cr.query(SMS_INBOX, projection, where, null, " date desc");
		if (cur != null) {
			if (cur.moveToNext()) {
				String body = cur.getString(cur.getColumnIndex("body"));
				// Messages whose body lacks the fixed marker text are skipped.
				if(body.contains("麦呗用车")){
					// Takes the first run of six digits: in "12345678" the match is "123456", and
					// a five-digit number never matches.
					String reg = "[0-9]{6}";
					Pattern pattern = Pattern.compile(reg);
					Matcher matcher = pattern.matcher(body);
					String res="";
					if (matcher.find()) {
						res = matcher.group();					   
						if(!Utils.isEmpty(res)){
							etInputIdyCode.setText(res);
							// Focus moves on to the password field once the code is filled in.
							etNewPwd.requestFocus();
						}
					}
				}					
			}
		}
	}

	
	Runnable getIdyCode=new Runnable(){

		@Override
		public void run() {			
			// isExit is checked only before the request starts. After destroy it stops requests
			// that have not begun, but not requests already in flight.
			if(!isExit){
				ArrayList<Param> paramList=new ArrayList<Param>();   
				Param keyParam = new Param("key", "1012");
				Param usernameParam = new Param("username", phone);
				paramList.add(keyParam);
				paramList.add(usernameParam);
				HttpService http=HttpService.getInstance();
				// The reply is stored in the shared field before the message is sent, so
				// handleMessage reads this reply.
				response = http.httpPost("https://api.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}				
		}		
	};
	
	Runnable sendMessage=new Runnable(){

		@Override
		public void run() {			
			if(!isExit){
				ArrayList<Param> paramList=new ArrayList<Param>();
				Param keyParam = new Param("key", "1013");
				Param usernameParam = new Param("username", phone);
				Param pwdParam = new Param("password", resetPwd);
				// The validkey saved from message 291 is sent back along with the new password.
				Param valiParam = new Param("validkey", returnIdyCode);
				paramList.add(keyParam);
				paramList.add(usernameParam);
				paramList.add(pwdParam);
				paramList.add(valiParam);
				HttpService http=HttpService.getInstance();
				response = http.httpPost("https://api.example/mob/", paramList);                
				myHandler.sendEmptyMessage(292);
			}				
		}		
	};
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {	             
        @Override
        public void handleMessage(Message msg) {             	      
            switch(msg.what) {                
            case 291: 
            	try{
            		if(!Utils.isEmpty(response)){
            			json=new JSONObject(response);
            			// errcode arrives as a string and is parsed to int. 0 means success; any
            			// other value goes to NetUtil.showNetStatus, and the get-code text is
            			// restored.
            			int status = Integer.parseInt(json.getString("errcode"));
            			switch(status){
            			case 0:
            				// The five-minute window that the confirm check measures starts here,
            				// when the server accepts the request.
            				sendTime=System.currentTimeMillis();
            				json=json.getJSONObject("data");
            				if(json!=null){
            					returnIdyCode=json.getString("validkey");
            					// 60000 ms in 1000 ms steps gives about sixty ticks, each showing
            					// the whole seconds left.
            					mc=new MyCount(60000L, 1000L);
            					mc.start();
            				}
            				break;
            			default:
            				NetUtil.showNetStatus(ForgetPwdActivity.this, status);	
            				tvGetIdyCode.setText("获取验证码");
            				break;
            			}    				
            		}else{
            			// An empty reply is reported through the same NetUtil path with status -3.
            			NetUtil.showNetStatus(ForgetPwdActivity.this, -3);
            			tvGetIdyCode.setText("获取验证码");
            		}
            	}catch(JSONException e){
            		e.printStackTrace();
            	}        		
            	break;
            case 292:
            	try{
            		if(!Utils.isEmpty(response)){
            			// The progress dialog is closed before parsing in both branches, so a
            			// reply never leaves it open.
            			Utils.dialogDismiss(dialog);
            			json=new JSONObject(response);
            			int status = Integer.parseInt(json.getString("errcode"));
            			switch(status){
            			case 0:
            				Toast.makeText(ForgetPwdActivity.this, "密码找回成功!", Toast.LENGTH_SHORT).show();
            				// On success the phone goes to LoginActivity as the "userName" extra.
            				// This screen then finishes, so Back does not return here.
            				Intent intent = new Intent(ForgetPwdActivity.this,LoginActivity.class);	
        					intent.putExtra("userName", phone);
        					startActivity(intent);
        					finish();
            				break;
            			default:
            				NetUtil.showNetStatus(ForgetPwdActivity.this, status);		
            				break;
            			}    				
            		}else{
            			Utils.dialogDismiss(dialog);
            			NetUtil.showNetStatus(ForgetPwdActivity.this, -3);
            		}
            	}catch(JSONException e){
            		e.printStackTrace();
            	}  
                break;
            }
        }  	
	};
		
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 45800 ms left shows 45. Every tick also keeps the
			// get-code text disabled and the code and password fields enabled.
			tvGetIdyCode.setText(millisUntilFinished / 1000 + "s后重新获取验证码");
			tvGetIdyCode.setEnabled(false);
			etInputIdyCode.setEnabled(true);
			etNewPwd.setEnabled(true);
		}

		@Override
		public void onFinish() {
			// Only the get-code text is re-enabled; the code and password fields stay enabled.
			tvGetIdyCode.setText("获取验证码");
			tvGetIdyCode.setEnabled(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The timer is cancelled so no onTick touches views after destroy. isExit blocks threads
		// that have not started, and unregistering the observer stops SMS callbacks.
		if(mc!=null){
			mc.cancel();
			mc=null;
		}
		Utils.dialogDismiss(dialog);
		isExit = true;	
		getContentResolver().unregisterContentObserver(smsObserver);  
		super.onDestroy();
	}
}
