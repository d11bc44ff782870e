/*
 * Shows one article's HTML content and its comments, and lets a logged-in user post a comment. The
 * article id arrives as a string extra. getData fetches the article (message 291), which fills the
 * title, the WebView, the counts and the first batch of comments. Pulling the footer fetches
 * further comment pages (293), and the comment button posts a comment (292). All three runnables
 * overwrite the shared response field and signal the same myHandler, which parses errcode once and
 * then branches on the message code.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.ArticleCommentAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.ArticleComment;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.MyListView;
import com.prilerix.maibei.widget.PullToRefreshView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章内容界面
 */
public class ArticleContentActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener {
	
//	全局变量
	private MyApplication instance;
//	评论list
	private ArrayList<ArticleComment> commentList;
	
//	JsonObject和string
	private JSONObject json;
	/**
	 * Shared by all three request runnables and myHandler. Each runnable overwrites it just before
	 * sending its message, so the handler reads the most recent reply.
	 */
	private String response;
//	错误码
	private int err;
//	文章id
	private String articleId;
//	评论页数
	private int page = 2;
//	评论文本
	private String comment;
//	进度对话框
	private CustomProgressDialog dialog;
	
//	控件
//	滚动刷新控件
	private PullToRefreshView mPullToRefreshView;
//	webview
	private WebView wvContent;
//	标题
	private TextView tvTitle;
//	分享按钮
	private RelativeLayout rlShare;
//	评论数
	private TextView tvCommenetNum;
//	赞数
	private TextView tvPraiseNum;
//	评论list
	private MyListView lvComment;
//	评论编辑框
	private EditText etComment;
//	评论按钮
	private Button btnComment;
//	webview的容器
	private LinearLayout llWebviewContent;

//	评论适配器
	private ArticleCommentAdapter adapter;
	
//	判断当前界面是否退出
	private boolean isExit;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_content);
		
		initParam();
		initView();
		getData();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Forwarding onResume and onPause lets the WebView resume and pause along with the
		// activity.
		wvContent.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		wvContent.onPause();
	}
	
	
	/**
	 * 初始化参数
	 */
	private void initParam() {
		instance = MyApplication.getInstance();
		commentList = new ArrayList<ArticleComment>();
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.ptr_article_content);
		llWebviewContent = (LinearLayout) findViewById(R.id.ll_article_content_webview);
		tvTitle = (TextView) findViewById(R.id.tv_article_content_title);
		rlShare = (RelativeLayout) findViewById(R.id.rl_article_content_share);
		wvContent = (WebView) findViewById(R.id.wv_article_content);
		tvCommenetNum = (TextView) findViewById(R.id.tv_article_content_commentNum);
		tvPraiseNum = (TextView) findViewById(R.id.tv_article_content_praiseNum);
		lvComment = (MyListView) findViewById(R.id.lv_article_content_comments);
		etComment = (EditText) findViewById(R.id.et_article_content_comment);
		btnComment = (Button) findViewById(R.id.btn_article_content_comment);
		
		WebSettings webSettings = wvContent.getSettings();
		// SINGLE_COLUMN fits the loaded HTML into the view's width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		adapter = new ArticleCommentAdapter(this, 0, commentList);
		lvComment.setAdapter(adapter);
		etComment.addTextChangedListener(new MyTextWatcher(etComment, btnComment, 1));
		
		btnComment.setOnClickListener(myClickListener);
		rlShare.setOnClickListener(myClickListener);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}
	
	
	/**
	 * 获取数据
	 */
	private void getData() {
		// Resets paging and empties the list so that a load starts from the article's own
		// comments. commentList already exists because onCreate runs initParam first.
		page = 2;
		if (commentList != null) {
			commentList.clear();
		}
		Intent intent = getIntent();
		articleId = intent.getStringExtra("id");
		// The content stays hidden until a 291 reply with errcode 0 and a data object fills it in.
		mPullToRefreshView.setVisibility(View.INVISIBLE);
		dialog = CustomProgressDialog.show(this, "正在获取文章内容...", true, null);
		new Thread(getArticleContent).start();
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// An empty reply skips all parsing and goes to the shared else branch at the end,
			// whichever request produced it.
			if(!Utils.isEmpty(response)){
				try {
					json = new JSONObject(response);
					err = Integer.parseInt(json.getString("errcode"));
				} catch (JSONException e) {
					e.printStackTrace();
					// With -3 stored, each default branch below shows the same status as an empty
					// reply.
					err = -3;
				}
				
				switch (msg.what) {
				
					case 291:
						switch (err) {
						
							case 0:
								try {
									// json is replaced by its "data" object, so the fields below
									// are read from the article itself.
									json = json.getJSONObject("data");
									if (json != null) {
										String title = json.getString("title");
										String content = json.getString("cont");
										String commentNum = json.getString("commentnum");
										String praiseNum = json.getString("zannum");
										JSONArray array = json.getJSONArray("comments");
										if (array != null && array.length()>0) {
											int len = array.length();
											for (int i = 0; i < len; i++) {
												fillData(array.getJSONObject(i), new ArticleComment());
											}
										}
										// The content fragment is wrapped in a minimal HTML
										// document before loading, with a null base URL.
										content = "<html><body>"+content+"</body></html>";
										tvTitle.setText(title);
										wvContent.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
										tvCommenetNum.setText("共有"+commentNum+"条评论");
										tvPraiseNum.setText(praiseNum);
										adapter.notifyDataSetChanged();
										mPullToRefreshView.setVisibility(View.VISIBLE);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Utils.dialogDismiss(dialog);
								break;

							default:
								NetUtil.showNetStatus(ArticleContentActivity.this, err);
								Utils.dialogDismiss(dialog);
								break;
						}
						break;
						
					case 293:
						switch (err) {
						
							case 0:
								try {
									JSONArray array = json.getJSONArray("data");
									if (array != null && array.length()>0) {
										int len = array.length();
										for (int i = 0; i < len; i++) {
											fillData(array.getJSONObject(i), new ArticleComment());
										}
										// page advances only on a non-empty batch. For example,
										// after page 2 returns items the next pull asks for p=3.
										page++;
									}else {
										Toast.makeText(ArticleContentActivity.this, "没有更多评论了", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								adapter.notifyDataSetChanged();
								mPullToRefreshView.onFooterRefreshComplete();
								break;

							default:
								NetUtil.showNetStatus(ArticleContentActivity.this, err);
								mPullToRefreshView.onFooterRefreshComplete();
								break;
						}
						break;
	
					case 292:
						switch (err) {
						
							case 0:
								// After a successful post, the box is cleared and the comment is
								// appended locally. It is built from the user fields in
								// MyApplication and the text saved at click time, not fetched
								// again.
								etComment.setText("");
								etComment.clearFocus();
								ArticleComment comment = new ArticleComment();
								comment.setCommentatorsId(instance.getLoginUserId());
								comment.setCommentatorsNick(instance.getNickName());
								comment.setPortrait(instance.getPortrait());
								comment.setCommentatorsContent(ArticleContentActivity.this.comment);
								commentList.add(comment);
								adapter.notifyDataSetChanged();
								btnComment.setEnabled(true);
								Utils.dialogDismiss(dialog);
								Toast.makeText(ArticleContentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
								break;

							default:
								NetUtil.showNetStatus(ArticleContentActivity.this, err);
								btnComment.setEnabled(true);
								Utils.dialogDismiss(dialog);
								break;
						}
						break;
				}
			}else {
				// Only the post request disables the button, so only a 292 message re-enables it.
				// The footer indicator is closed whichever request this was.
				if (msg.what == 292) {
					btnComment.setEnabled(true);
				}
				NetUtil.showNetStatus(ArticleContentActivity.this, -3);
				Utils.dialogDismiss(dialog);
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	};
	
	
	/**
	 * 获取文章详情
	 */
	Runnable getArticleContent = new Runnable() {
		
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "6003");
				Param param2 = new Param("id", articleId);
				paramList.add(param1);
				paramList.add(param2);
				
				HttpService http = HttpService.getInstance();
				response = http.httpPost("http://api.service.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	
	
	/**
	 * 获取评论内容
	 */
	Runnable getComments = new Runnable() {
		
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "6004");
				Param param2 = new Param("id", articleId);
				Param param3 = new Param("p", String.valueOf(page));
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				
				HttpService http = HttpService.getInstance();
				response = http.httpPost("http://api.service.example/mob/", paramList);
				myHandler.sendEmptyMessage(293);
			}
		}
	};
	
//	发送评论
	Runnable sendComment = new Runnable() {
		
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "6005");
				Param param2 = new Param("id", articleId);
				Param param3 = new Param("userid", instance.getLoginUserId());
				Param param4 = new Param("mobile", instance.getPhone());
				Param param5 = new Param("nick", instance.getNickName());
				// comment was captured by the click handler before this thread started.
				Param param6 = new Param("content", comment);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				paramList.add(param4);
				paramList.add(param5);
				paramList.add(param6);

				HttpService http = HttpService.getInstance();
				response = http.httpPost("https://api.service.example/mob/", paramList);
				myHandler.sendEmptyMessage(292);
			}
		}
	};
	
	
	View.OnClickListener myClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
				case R.id.rl_article_content_share:
					// Opens the system chooser with a plain-text share message.
					Intent intent = new Intent(Intent.ACTION_SEND);  
					intent.setType("text/plain");  
					intent.putExtra(Intent.EXTRA_SUBJECT, "Share");  
					intent.putExtra(Intent.EXTRA_TEXT, "我正在使用卖呗，推荐你也使用哦。http://www.app.example/app.html");  
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					startActivity(Intent.createChooser(intent, getTitle())); 
					break;
	
				case R.id.btn_article_content_comment:
					if (Utils.isLogin()) {
						// The trimmed text is saved into the field before the thread starts, so
						// sendComment and the 292 handler use the same text even if the box
						// changes meanwhile.
						comment = etComment.getText().toString().trim();
						// Disabled until the reply arrives. Every 292 branch, and the empty-reply
						// branch, enables it again.
						btnComment.setEnabled(false);
						dialog = CustomProgressDialog.show(ArticleContentActivity.this, "正在发表评论...", false, null);
						new Thread(sendComment).start();
					}else {
						Toast.makeText(ArticleContentActivity.this, "您还没有登录呐~", Toast.LENGTH_SHORT).show();
					}
					break;

			}
		}
	};

	
	/* 上拉获取更多评论数据
	 * @see com.prilerix.maibei.widget.PullToRefreshView.OnFooterRefreshListener#onFooterRefresh(com.prilerix.maibei.widget.PullToRefreshView)
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Each footer pull starts a new thread. The 293 branch, or the empty-reply branch, closes
		// the footer indicator.
		new Thread(getComments).start();
	}
	
	
	/**
	 * 给文章评论列表数据
	 * @param json json对象
	 * @param comment 评论对象
	 * @throws JSONException
	 */
	private void fillData(JSONObject json, ArticleComment comment) throws JSONException {
		// Reads id, authorid, authorname, content and portrait as strings and appends the comment
		// to commentList. Any missing key throws to the caller's catch.
		if (json != null && comment != null) {
			comment.setId(json.getString("id"));
			comment.setCommentatorsId(json.getString("authorid"));
			comment.setCommentatorsNick(json.getString("authorname"));
			comment.setCommentatorsContent(json.getString("content"));
			comment.setPortrait(json.getString("portrait"));
			commentList.add(comment);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		Utils.dialogDismiss(dialog);
		// The WebView is detached from its container and emptied before destroy is called on it.
		llWebviewContent.removeView(wvContent);
		wvContent.removeAllViews();
		wvContent.destroy();
		// Runnables that start after this line send no request.
		isExit = true;
		super.onDestroy();
	}
}
