/*
 * Shows a paged list of articles fetched from a remote service. onCreate sets up a pull-to-refresh
 * list and starts the first fetch behind a progress dialog. Each fetch runs getArticles on a new
 * thread, which posts the current page number, stores the raw reply in the shared response field
 * and signals myHandler with 0x123. The handler parses that reply on the main thread, appends
 * articles through setConmentData, advances page and resets the refresh state. Pulling up from the
 * list's end loads the next page, and tapping an item opens ArticleContentActivity for that
 * article.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.ArticleAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Article;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 其他的文章展示
 */
public class Article4Activity extends BaseActivity implements ArticleAdapter.ArticleAdapterEvents {
	
//	返回jsonObject
	private JSONObject json;
//	返回的数据
	private String response;
	
//	refreshListView
	private PullToRefreshListView lvArticles;
//	文章列表
	private ArrayList<Article> articleList = new ArrayList<Article>();
//	适配器
	private ArticleAdapter adapter;
//	判断是否正在刷新
	private boolean isRefreshing = false;
//	页数
	private int page = 1;
//	进度对话框
	private CustomProgressDialog dialog;
	
	/**
	 * Set in onDestroy and checked at the start of getArticles, so a run that begins after the
	 * activity is destroyed sends no request.
	 */
	private boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article4);
		initView();
		getData();
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		lvArticles = (PullToRefreshListView) findViewById(R.id.lv_article4_list);
		adapter = new ArticleAdapter(this, 0, articleList);
		lvArticles.setAdapter(adapter);
		adapter.setEvents(this);
		// Only pulling up from the end triggers a load, so each refresh asks for the next page and
		// never reloads the first.
		lvArticles.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lvArticles.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull that arrives while a fetch is still running starts no second thread; it
				// clears the flag and closes the indicator. Every handler branch also clears the
				// flag when a reply is handled.
				if (!isRefreshing) {
					isRefreshing = true;
					new Thread(getArticles).start();
				}else {
					isRefreshing = false;
					lvArticles.onRefreshComplete();
				}
			}
		});
	}
	
	
	/**
	 * 开启线程获取数据
	 */
	private void getData() {
		// The dialog is shown before the thread starts, and every branch of myHandler dismisses
		// it.
		dialog = CustomProgressDialog.show(this, "正在获取...", true, null);
		new Thread(getArticles).start();
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
				case 0x123:
					try {
						if(!Utils.isEmpty(response)){
							json = new JSONObject(response);
							// errcode picks the branch: 0 carries data, 6015 means no articles,
							// and any other code is passed to NetUtil for display.
							int err = Integer.parseInt(json.getString("errcode"));
							switch (err) {
							
							case 0:
								try {
									JSONArray data = json.getJSONArray("data");
									if (data != null && data.length()>0) {
										int len = data.length();
										for (int i = 0; i < len; i++) {
											setConmentData(data.getJSONObject(i), new Article());
										}
										// page advances only when a non-empty batch arrived. For
										// example, after page 1 returns items the next pull sends
										// p=2, while an empty batch leaves page unchanged.
										page++;
									}else {
										// page still being 1 means nothing has ever loaded, so the
										// message says there are no articles rather than no more.
										if (page == 1) {
											Toast.makeText(Article4Activity.this, "没有文章", Toast.LENGTH_SHORT).show();
										}else {
											Toast.makeText(Article4Activity.this, "没有更多文章了", Toast.LENGTH_SHORT).show();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The resets run after the inner catch, so a malformed item still
								// ends the refresh and keeps any articles already added.
								isRefreshing = false;
								adapter.notifyDataSetChanged();
								lvArticles.onRefreshComplete();
								Utils.dialogDismiss(dialog);
								break;
								
							case 6015:
								if (page == 1) {
									Toast.makeText(Article4Activity.this, "没有文章", Toast.LENGTH_SHORT).show();
								}else {
									Toast.makeText(Article4Activity.this, "没有更多文章了", Toast.LENGTH_SHORT).show();
								}
								isRefreshing = false;
								adapter.notifyDataSetChanged();
								lvArticles.onRefreshComplete();
								Utils.dialogDismiss(dialog);
								break;

							// The list is unchanged here, so the adapter is not notified.
							default:
								NetUtil.showNetStatus(Article4Activity.this, err);
								isRefreshing = false;
								lvArticles.onRefreshComplete();
								Utils.dialogDismiss(dialog);
								break;
							}
						}else {
							// -3 is passed both for an empty reply and for a reply that fails JSON
							// parsing.
							NetUtil.showNetStatus(Article4Activity.this, -3);
							isRefreshing = false;
							lvArticles.onRefreshComplete();
							Utils.dialogDismiss(dialog);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						NetUtil.showNetStatus(Article4Activity.this, -3);
						isRefreshing = false;
						lvArticles.onRefreshComplete();
						Utils.dialogDismiss(dialog);
					}
					break;

			}
		}
	};
	
	
	/**
	 * 获取专题下的文章
	 */
	Runnable getArticles = new Runnable() {
		
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				// page is read when the thread runs, so it reflects the last batch the handler
				// accepted.
				Param param1 = new Param("key", "6002");
				Param param2 = new Param("id", String.valueOf(9));
				Param param3 = new Param("p", String.valueOf(page));
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				
				HttpService http = HttpService.getInstance();
				// response is written here and read by myHandler only after the message below is
				// delivered.
				response = http.httpPost("http://api.service.example/mob/", paramList);
				myHandler.sendEmptyMessage(0x123);
			}
		}
	};
	
//	点击文章进入文章详情界面
	@Override
	public void itemClick(Article article) {
		int id = article.getId();
		Intent intent = new Intent(Article4Activity.this, ArticleContentActivity.class);
		// The id goes out as a String extra because ArticleContentActivity reads it with
		// getStringExtra.
		intent.putExtra("id", String.valueOf(id));
		startActivity(intent);
	}
	
	
	/**
	 * 设置专题文章数据
	 * @param json json对象
	 * @param article 文章
	 * @throws JSONException 
	 */
	private void setConmentData(JSONObject json, Article article) throws JSONException {
		// Any missing key throws JSONException out of this method, which stops the handler's loop
		// with the earlier articles already in the list.
		if (json != null && article != null) {
			int id = json.getInt("id");
			String title = json.getString("title");
			String authorName = json.getString("authorname");
			int commentNum = json.getInt("commentnum");
			int praiseNum = json.getInt("zannum");
			String creatTime = json.getString("creatime");
			article.setId(id);
			article.setTitle(title);
			article.setAuthor(authorName);
			article.setCommentNum(commentNum);
			article.setPraiseNum(praiseNum);
			article.setTime(creatTime);
			articleList.add(article);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
