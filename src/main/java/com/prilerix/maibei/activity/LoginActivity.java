/*
 * Phone-and-password login. A tap on the login button checks the network, validates the fields
 * into userName and pwd, shows a cancellable progress dialog and starts a thread that posts the
 * credentials. The thread stores the raw reply in response and signals the main-thread handler
 * with what 291. The handler restores the button and parses errcode; on 0 it passes userid and
 * nickname to setLocatData, which saves the session, opens MainActivity and finishes.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyFocusListener;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity{
	
	private MyApplication instance;
	private SharedPreferences sp;
	
	private EditText etUserName,etPwd;
	private Button btnLogin;
	private RelativeLayout rlReg;
	private TextView tvForgetPwd;
	private String phone,response,userName,pwd,userId,nickName;
	/**
	 * Set in onDestroy. The worker checks it only before sending, so a request already under way
	 * still posts its message.
	 */
	private boolean isExit;
	private JSONObject json;
	private CustomProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initParam();
		initView();
		setData();
	}
    private void initParam(){
    	instance = MyApplication.getInstance();
    	sp = Utils.getSP(getApplicationContext());
    }
    private void initView(){
    	etUserName = (EditText) findViewById(R.id.edt_login_username);
    	etPwd = (EditText) findViewById(R.id.edt_login_pwd);
    	btnLogin = (Button) findViewById(R.id.btn_login_login);
    	rlReg = (RelativeLayout) findViewById(R.id.rl_login_reg);
    	tvForgetPwd = (TextView) findViewById(R.id.tv_login_forgetPwd);
    	
    	tvForgetPwd.setText(Html.fromHtml("<u>"+"忘记密码?"+"</u>"));
    	
    	etUserName.setOnFocusChangeListener(new MyFocusListener(etUserName));
    	etPwd.setOnFocusChangeListener(new MyFocusListener(etPwd));
    	etPwd.addTextChangedListener(new MyTextWatcher(etPwd, btnLogin, 6));
    	
    	btnLogin.setOnClickListener(myClickListener);
    	rlReg.setOnClickListener(myClickListener);
    	tvForgetPwd.setOnClickListener(myClickListener);
    }
    View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_login_reg:
				Intent intent1 = new Intent(LoginActivity.this, RegActivity.class);
				startActivity(intent1);
				break;
			case R.id.btn_login_login:
				if(NetUtil.netInfo(getApplicationContext())){
					if(getMessage()){
						dialog = CustomProgressDialog.show(LoginActivity.this, "登录中...",false,myListener);
						sendMessage();
					}
				}
				break;
			case R.id.tv_login_forgetPwd:
				Intent intent2 = new Intent(LoginActivity.this, ForgetPwdActivity.class);
				startActivity(intent2);
				break;
			}
		}
	};
	/**
	 * A phone number passed in the "userName" extra wins over the one stored at the last login.
	 * With neither, the cursor starts in the user-name field, otherwise in the password field.
	 */
	private void setData(){
		phone = getIntent().getStringExtra("userName");
		if(Utils.isEmpty(phone)){
			phone = sp.getString("phone", null);
		}
		if(Utils.isEmpty(phone)){
			etUserName.requestFocus();
		}else{
			etUserName.setText(phone);
			etPwd.requestFocus();
		}
	}
	/**
	 * Cancelling only restores the button: the running request keeps going and its reply is still
	 * handled when it arrives.
	 */
	DialogInterface.OnCancelListener myListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			btnLogin.setEnabled(true);
			btnLogin.setText("登录");
		}
	};
	private void sendMessage(){
		// Disabling the button before the thread starts stops a second tap from launching a
		// parallel login.
		btnLogin.setEnabled(false);
		btnLogin.setText("登录中...");
		new Thread(login).start();
	}
	Runnable login =  new Runnable() {
		@Override
		public void run() {
			if(!isExit){
				ArrayList<Param> paramList = new ArrayList<Param>();
				// The user name and password come from the fields getMessage filled just before
				// this thread was started.
				Param param1 = new Param("key", "1001");
				Param param2 = new Param("username", userName);
				Param param3 = new Param("password", pwd);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService http = HttpService.getInstance();
				response = http.httpPost("https://app.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 291:
				if(!Utils.isEmpty(response)){
					// 如果已经成功的获取到，那么就将布局中的“正在登录”的button变应当从新恢复成“登录”
					btnLogin.setEnabled(true);
					btnLogin.setText("登陆");
					Utils.dialogDismiss(dialog);
					// The button and dialog are restored before parsing, so a reply that throws
					// JSONException leaves the screen usable and only prints a stack trace.
					try {
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							json = json.getJSONObject("data");
							if(json != null){
								userId = json.getString("userid");
								nickName = json.getString("nickname");
								// 开始保存数据到本地
								setLocatData();
							}
							break;
						// Any non-zero errcode goes to NetUtil.showNetStatus; an empty reply takes
						// the else branch with -3 instead.
						default:
							NetUtil.showNetStatus(LoginActivity.this, err);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					btnLogin.setEnabled(true);
					btnLogin.setText("登录");
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(LoginActivity.this, -3);
				}
				break;
			default:
				break;
			}
		}
	};
	// 判断账号、密码
	private boolean getMessage(){
		userName = etUserName.getText().toString().trim();
		pwd = etPwd.getText().toString().trim();
		// && short-circuits, so the password is checked only after the phone number passes. A
		// false result stops the click before the dialog appears.
		return CheckText.checkPhone(this, userName) && CheckText.checkPwd(this, pwd);
	}
	private void setLocatData(){
		// Preferences keep phone, userId, nickName and isLogin and drop any stored "password".
		// commit writes synchronously before MainActivity starts, and the password goes to
		// MyApplication instead.
		sp.edit().putString("phone", userName)
				 .remove("password")
				 .putString("userId", userId)
				 .putString("nickName", nickName)
				 .putBoolean("isLogin", true)
				 .commit();
		instance.setPhone(userName);
		instance.setPwd(pwd);
		instance.setUserId(userId);
		instance.setNickName(nickName);
		instance.setLogin(true);
		
		// 跳转到MainActivity
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing takes the login screen off the back stack, so Back from the main screen does
		// not return here.
		finish();
	}
	@Override
	protected void onDestroy() {
		isExit = true;
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}
}
