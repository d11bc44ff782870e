/*
 * Lets the logged-in user view and edit a profile: nickname, sex, birthday and portrait. onCreate
 * wires the views, takes phone and userId from MyApplication, then starts a background thread to
 * fetch the profile. Each worker thread stores its HTTP reply in a shared field (response or
 * portraitResponse) and posts a message code to myHandler: 291 for fetch, 292 for portrait, 293
 * for save. myHandler parses the reply on the main thread, dismisses the matching progress dialog
 * and updates the views. A new portrait goes from camera or gallery through a system crop step and
 * onActivityResult to sendPortrait, which uploads it at once, while the text fields are only sent
 * when the save row is tapped.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.Base64Coder;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.FileUtils;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyFocusListener;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人信息页面
 */
public class SetDataActivity extends BaseActivity{
	/**
	 * The order matters: showSexDialog maps index 0 to sex code "2" and index 1 to code "1".
	 */
	private String[] sexItems = new String[] { "男", "女" };
	private String[] portraitItems = new String[]{"选择本地图片", "拍照"};
	/**
	 * response is written by both the fetch thread and the save thread and read by handler cases
	 * 291 and 293, so each case parses whatever reply was written last.
	 */
	private String phone, nick, sex, birth, userId, response, portraitResponse, portraitUrl;
	private ImageView ivPortrait;
	private EditText etNick;
	private Uri photoUri;
	private TextView tvSex, tvBirth;
	private RelativeLayout rlSex, rlBirth, rlSave;
	private MyApplication instance;
	private SharedPreferences sp;
	private CustomProgressDialog dialog, portraitDialog, getDataDialog;
	private JSONObject json, portraitJson;
	/**
	 * Set in onDestroy; the runnables check it only before building a request, so a request
	 * already in flight still posts its message.
	 */
	private boolean isExit;
	public static final int SELECT_PIC = 11;//相册
	public static final int TAKE_PHOTO = 12;//拍照
	public static final int CROP_PHOTO = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values written by onSaveInstanceState; photoUri was stored as its string
		// form and is parsed back here.
		if(savedInstanceState != null){
			phone = savedInstanceState.getString("phone");
			userId = savedInstanceState.getString("userId");
			String uri = savedInstanceState.getString("photoUri");
			photoUri = Uri.parse(uri);
		}
		setContentView(R.layout.activity_set_data);
		// Order matters: initData reads instance set by initParam, and loadPics and initData draw
		// into ivPortrait found by initView.
		initParam();
		initView();
		loadPics();
		initData();
		getData();
	}
	
	private void initParam(){
		instance = MyApplication.getInstance();
		sp = Utils.getSP(getApplicationContext());
	}
	
	private void initView(){
		ivPortrait = (ImageView)findViewById(R.id.iv_set_data_portrait);
		etNick = (EditText)findViewById(R.id.et_set_data_nick);
		tvSex = (TextView)findViewById(R.id.tv_set_data_sex);
		rlSex = (RelativeLayout)findViewById(R.id.rl_set_data_sex);
		tvBirth = (TextView)findViewById(R.id.tv_set_data_birthday);
		rlBirth = (RelativeLayout)findViewById(R.id.rl_set_data_birth);
		rlSave = (RelativeLayout)findViewById(R.id.rl_set_data_save);
		
		etNick.setOnFocusChangeListener(new MyFocusListener(etNick));
		ivPortrait.setOnClickListener(myClickListener);
		rlSex.setOnClickListener(myClickListener);
		rlBirth.setOnClickListener(myClickListener);
		rlSave.setOnClickListener(myClickListener);
	}
	
	private void loadPics(){
		// Shows the default portrait first so the view is never empty while a remote portrait is
		// loading.
		ivPortrait.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.portrait_default));
	}
	
	private void initData(){
		portraitUrl = getIntent().getStringExtra("portraitUrl");
		if(portraitUrl != null){
			// The same cache id 2 is passed to LruCacheUtil.fluchCache in onStop.
			LruCacheUtil.loadBitmaps(this, ivPortrait, portraitUrl, 2);
		}
		phone = instance.getPhone();
		userId = instance.getLoginUserId();
		// For phone p the camera output file is p.jpg; this uri is both the camera's EXTRA_OUTPUT
		// and the crop target, so onActivityResult reads the picture back from it.
		File takePhotoImgFile = new File(portraitCacheDir, phone + ".jpg");
		photoUri = Uri.fromFile(takePhotoImgFile);
	}
	
	private void getData(){
		// Dismissed in every branch of handler case 291, including the parse-error path, and again
		// in onDestroy.
		getDataDialog = CustomProgressDialog.show(this, "正在获取个人信息...", false, null);
		new Thread(getData).start();
	}
	
	//性别、生日、头像、完成等按钮点击事件
	View.OnClickListener myClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_set_data_save://保存按钮
				sendData();
				break;

			case R.id.iv_set_data_portrait://头像
				showPortraitDialog();
				break;
				
			case R.id.rl_set_data_sex://性别设置
				showSexDialog();
				break;

			case R.id.rl_set_data_birth://生日设置
				showBirthDialog();
				break;
			}
		}
	};
	
	//获取个人信息
	Runnable getData = new Runnable() {
		
		@Override
		public void run() {
			if(!isExit){
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param keyParam = new Param("key", "1006");
				Param usernameParam = new Param("username", phone);
				Param useridParam = new Param("userid", userId);
				paramList.add(keyParam);
				paramList.add(usernameParam);
				paramList.add(useridParam);
				HttpService service = HttpService.getInstance();
				// httpPost blocks, which is why it runs off the main thread; an empty reply is
				// reported by case 291 as status -3.
				response = service.httpPost("http://api.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	
	//保存个人信息
	Runnable sendData = new Runnable() {
		
		@Override
		public void run() {
			if(!isExit){
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param keyParam = new Param("key", "1005");
				Param nickParam = new Param("nick", nick);
				Param sexParam = new Param("sex", sex);
				Param birthParam = new Param("birth", birth);
				Param usernameParam = new Param("username", phone);
				Param useridParam = new Param("userid", userId);
				paramList.add(keyParam);
				paramList.add(nickParam);
				paramList.add(sexParam);
				paramList.add(birthParam);
				paramList.add(usernameParam);
				paramList.add(useridParam);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://api.example/mob/", paramList);
				myHandler.sendEmptyMessage(293);
			}
		}
	};
	
	//用于接收网络请求返回的结果
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 291:
				try {
					// An empty reply, an error code or a JSONException all end with a status
					// message and the dialog dismissed, so the spinner never stays up.
					if(!Utils.isEmpty(response)){
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch(err){
						case 0://获取个人信息
							Utils.dialogDismiss(getDataDialog);
							// json is replaced by its "data" object, which setPersonalMsg reads
							// field by field.
							json = json.getJSONObject("data");
							if(json != null){
								setPersonalMsg(json);
							}
							break;
							
						default:
							NetUtil.showNetStatus(SetDataActivity.this, err);
							Utils.dialogDismiss(getDataDialog);
							break;
						}
					}else {
						NetUtil.showNetStatus(SetDataActivity.this, -3);
						Utils.dialogDismiss(getDataDialog);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NetUtil.showNetStatus(SetDataActivity.this, -3);
					Utils.dialogDismiss(getDataDialog);
				}
				break;
				
			case 292:
				try {
					if(!Utils.isEmpty(portraitResponse)){
						portraitJson = new JSONObject(portraitResponse);
						int err = Integer.parseInt(portraitJson.getString("errcode"));
						switch(err){
						case 0://上传头像
							// When the portrait came from a URL, the stale disk-cache entry under
							// the hashed URL is removed and the uploaded bitmap is put in the
							// memory cache under the same URL, so loadBitmaps shows the new
							// picture instead of the old cached one.
							if(portraitUrl != null){
								try {
									mPortraitDiskLruCache.remove(LruCacheUtil.hashKeyForDisk(portraitUrl));
									Bitmap bitmap = msg.getData().getParcelable("bitmap"); 
									LruCacheUtil.addBitmapToMemoryCache(portraitUrl, bitmap);
									LruCacheUtil.loadBitmaps(SetDataActivity.this, ivPortrait, portraitUrl, 2);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}else {
								// With no URL there is no cache entry to refresh, so the uploaded
								// bitmap is shown directly.
								ivPortrait.setImageBitmap((Bitmap) msg.getData().getParcelable("bitmap"));
							}
							Utils.dialogDismiss(portraitDialog);
							break;
							
						default:
							NetUtil.showNetStatus(SetDataActivity.this, err);
							Utils.dialogDismiss(portraitDialog);
							break;
						}
					}else {
						NetUtil.showNetStatus(SetDataActivity.this, -3);
						Utils.dialogDismiss(portraitDialog);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NetUtil.showNetStatus(SetDataActivity.this, -3);
					Utils.dialogDismiss(portraitDialog);
				}
				break;
				
			case 293:
				try {
					if(!Utils.isEmpty(response)){
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch(err){
						case 0://保存个人信息
							// Stored in SharedPreferences and in MyApplication, so the new
							// nickname is seen by other screens and survives a restart.
							sp.edit().putString("nickName", nick).commit();
							instance.setNickName(nick);
							Utils.dialogDismiss(dialog);
							Toast.makeText(SetDataActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
							finish();
							break;
							
						// Falls through on purpose: after finishing, the default branch also shows
						// the NetUtil status for code 1029.
						case 1029://userid为数字不合法
							Utils.dialogDismiss(dialog);
							finish();
							// 继续执行下面的错误提示
							
						default:
							NetUtil.showNetStatus(SetDataActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					}else {
						NetUtil.showNetStatus(SetDataActivity.this, -3);
						Utils.dialogDismiss(dialog);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NetUtil.showNetStatus(SetDataActivity.this, -3);
					Utils.dialogDismiss(dialog);
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	//日期选择按钮点击监听事件
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
			// month is zero-based; picking year 1990, month 2, day 5 gives birth "1990-3-5" for
			// the server and shows "1990年03月05日" with zero padding.
			birth = new StringBuilder().append(year).append("-")
					.append(month + 1).append("-").append(dayOfMonth)
					.toString();
			tvBirth.setText(new StringBuilder().append(year).append("年")
					.append((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
					.append("月")
					.append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth)
					.append("日").toString());
		}
	};

	//弹出性别选择
	private void showSexDialog() {
		new AlertDialog.Builder(this).setTitle("性别设置")
			.setItems(sexItems, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0){
						// Sets both the code sent by sendData and the label, though sendData
						// derives the code again from the label.
						sex = "2";
						tvSex.setText("男");
					}else if(which == 1){
						sex = "1";
						tvSex.setText("女");
					}
				}
			}).show();
	}

	//弹出日期选择对话框
	private void showBirthDialog() {
		Calendar c = Calendar.getInstance();
		// The picker opens at 1960-01-01 and is limited to between 1900-01-01 and the current
		// time.
		c.set(Calendar.YEAR, 1960);
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog dpDialog = new DatePickerDialog(this, myDateListener,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		DatePicker datePicker = dpDialog.getDatePicker();

		String mindate = "1900-01-01";
		datePicker.setMinDate(Utils.string2long(mindate));
		datePicker.setMaxDate(System.currentTimeMillis());

		dpDialog.show();

	}
	
	/**
	 * 弹出头像选择对话框
	 */
	private void showPortraitDialog(){
		new AlertDialog.Builder(this).setTitle("头像设置")
		.setItems(portraitItems,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						if(which == 0){
							//打开手机相册
							openPhotos();
						}else if(which == 1){
							//打开照相机
							openCamera();
						}
                   }}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            	dialogInterface.dismiss();
            }
        }).show();
	}
	
	/**
	 * 打开照相机
	 */
	protected void openCamera(){
		//拍照
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to photoUri; request code 2 leads onActivityResult to
		// crop that same file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * 打开手机相册，挑选照片
	 */
	protected void openPhotos(){
		//选图片
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 4 leads to cropImageUri2, whose result comes back as request code 5.
		startActivityForResult(intent, 4);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera flow is 2 then crop as 3 then decode of photoUri; gallery flow is 4 then crop as
		// 5 then the bitmap from the intent extras.
		switch (requestCode) {
		//相册
		case 1://相册中取图，无剪切
			if(photoUri != null){
				setImageView(photoUri);
			}
			break;
			
		//拍照
		case 2://拍照，裁剪
			if(photoUri != null){
				cropImageUri(photoUri, 3);
			}
			break;
			
		case 3:
			if(photoUri != null){
				if(data != null){
					setImageView(photoUri);
				}
			}
			break;
			
		case 4://相册中取图，带剪切功能
			if(data != null){
				cropImageUri2(data.getData());
			}
			break;
			
		case 5://相册中取图，带剪切功能
			if(data != null){
				setImageView(data);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 设置图片视图
	 * @param picdata
	 */
	private void setImageView(Intent picdata){
		Bundle extras = picdata.getExtras();
		if (extras != null) {
	        // The "data" extra holds the cropped bitmap because cropImageUri2 asks for
	        // return-data.
	        Bitmap photo = extras.getParcelable("data");
	        Drawable drawable = new BitmapDrawable(photo);
	        //设置图片
	        sendPortrait(photo, drawable);
		}
	}
	
	/**
	 * 修改系统拍照截图大小
	 * @param uri
	 * @param requestCode
	 */
    private void cropImageUri(Uri uri, int requestCode) {
        // Crops to a 1:1 square scaled to 300x300 PNG and writes it back over the same uri with
        // return-data false, so case 3 decodes the file rather than reading extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * 设置图片视图
     * @param imageUri
     */
	private void setImageView(Uri imageUri) {
		// A null uri, an undecodable stream or a bitmap of size 0 all end here without uploading.
		if (null != imageUri) {
			// 解析成bitmap
			Bitmap bitmap = decodeUriAsBitmap(imageUri);
			// 判断bitmap是否为null
			if (null != bitmap) {
				// 将bitmap转成字节流来获取大小
				int bitmapsize = FileUtils.getBitmapSize(bitmap);
				// 判断图片大小，防止手机故障
				if (bitmapsize != 0) {
					Drawable drawable = new BitmapDrawable(bitmap);
					// 设置图片
					sendPortrait(bitmap, drawable);
				}
			}
		}
	}
	
	/**
	 * 解析系统图片为bitmap
	 * @param uri
	 * @return
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			// A missing file gives null through the catch; decodeStream itself returns null for
			// data that is not an image.
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			return null;
		}
		return bitmap;
	}
	
	/**
	 * 从相册选择图片带裁剪功能
	 * @param uri
	 */
	private void cropImageUri2(Uri uri) {
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 300);
	    intent.putExtra("outputY", 300);
	    intent.putExtra("return-data", true);
	    startActivityForResult(intent, 5);
	}

	//上传头像图片
	private void sendPortrait(final Bitmap photo, final Drawable drawable) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG quality 60 shrinks the upload; the bytes are Base64 encoded into a string sent as
		// the "image" parameter.
		photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
		byte[] b = stream.toByteArray();
		// 将图片流以字符串形式存储下来
		final String pic = new String(Base64Coder.encodeLines(b));
		// Dismissed by handler case 292 on every path or by onDestroy.
		portraitDialog = CustomProgressDialog.show(this, "设置头像中...", false, null);
		new Thread(new Runnable() {
			
			@Override
			public void run() {//向服务器端传送头像
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param keyParam = new Param("key", "1010");
				Param imageParam = new Param("image", pic);
				Param usernameParam = new Param("username", phone);
				paramList.add(keyParam);
				paramList.add(imageParam);
				paramList.add(usernameParam);
				HttpService service = HttpService.getInstance();
				portraitResponse = service.httpPost("http://api.example/mob/", paramList);
				Bundle bundle = new Bundle();
				// The bitmap travels with the message so the handler can show it only after the
				// upload reply arrives.
				bundle.putParcelable("bitmap", photo);
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 292;
				myHandler.sendMessage(msg);
			}
		}).start();
	}

	//保存个人信息
	private void sendData() {
		// Sex is read from the label, not the field, so a value loaded by setPersonalMsg, which
		// only sets the label, is sent back unchanged; "保密" or any other text gives "3".
		if ("男".equals(tvSex.getText().toString().trim())) {
			sex = "2";
		} else if ("女".equals(tvSex.getText().toString().trim())) {
			sex = "1";
		} else {
			sex = "3";
		}
		nick = etNick.getText().toString().trim();
		// Blank values are sent as null; "未选择" is the placeholder shown for a missing birthday.
		if (Utils.isEmpty(nick)) {
			nick = null;
		}
		if (Utils.isEmpty(birth) || "未选择".equals(birth)) {
			birth = null;
		}
		// Dismissed by handler case 293 on every path or by onDestroy.
		dialog = CustomProgressDialog.show(this, "正在保存...", false, null);
		new Thread(sendData).start();
	}
	
	//设置页面值
	private void setPersonalMsg(JSONObject json) throws JSONException{
		if(json != null){
			// These locals shadow the fields, so fetched values only fill the views; the sex and
			// birth fields are set by the dialogs and sendData.
			String sex = json.getString("sex");
			String birth = json.getString("birthday");
			String userName = json.getString("username");
			if("2".equals(sex)){
				tvSex.setText("男");
			}else if("1".equals(sex)){
				tvSex.setText("女");
			}else {
				tvSex.setText("保密");
			}
			
			// An empty birthday shows the "未选择" placeholder, which sendData turns back into null.
			if(Utils.isEmpty(birth)){
				birth = "未选择";
			}
			
			if(Utils.isEmpty(userName)){
				userName = "";
			}
			tvBirth.setText(birth);
			// The nickname box is filled from the "username" key of the reply.
			etNick.setText(userName);
			// Focus is requested and the cursor moved to the end so the keyboard opens ready to
			// edit the nickname.
			etNick.setFocusable(true);
			etNick.setFocusableInTouchMode(true);
			etNick.requestFocus();
			etNick.setSelection(etNick.getText().length());
	        // 打开软键盘
	        InputMethodManager inputManager = (InputMethodManager)etNick.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.showSoftInput(etNick, 0);
		}
	}
	
	/**
	 * 保存页面状态，供重建时恢复
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("phone", phone);
		outState.putString("userId", userId);
		// Concatenation turns a null uri into the text "null", which onCreate parses back with
		// Uri.parse.
		outState.putString("photoUri", ""+photoUri);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Flushes cache id 2, the same one loadBitmaps used for the portrait, each time the screen
		// leaves view.
		LruCacheUtil.fluchCache(2);
	}
	
	@Override
	public void onDestroy() {
		// The dialogs are dismissed so none outlives the window; isExit then stops any runnable
		// that has not yet started its request.
		Utils.dialogDismiss(dialog);
		Utils.dialogDismiss(portraitDialog);
		Utils.dialogDismiss(getDataDialog);
		isExit = true;
		super.onDestroy();
	}
	

}
