/*
 * Fetches articles page by page from a web service with an id of 3, lists them, and opens the
 * content screen for a tapped item. getData shows a progress dialog and runs getArticles on a new
 * thread. That thread posts key, id and page, keeps the reply in response, and sends message 0x123
 * to myHandler. On the main thread the handler parses the reply, fills articleList through
 * setConmentData, bumps page and notifies the adapter. Pulling up from the end of the list repeats
 * the fetch for the next page.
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

public class Article2Activity extends BaseActivity implements
		ArticleAdapter.ArticleAdapterEvents {
	private PullToRefreshListView lvArticles;
	/**
	 * Shared with the adapter; new items are appended, so pages accumulate in request order.
	 */
	private ArrayList<Article> articleList = new ArrayList<Article>();
	private ArticleAdapter adapter;
	/**
	 * Filled by the worker thread and consumed by the handler after 0x123 arrives.
	 */
	private String response;
	private JSONObject json;
	private boolean isRefreshing = false;
	/**
	 * Starts at 1 and rises by one only after a non-empty page, e.g. pages 1 and 2 loaded leave it
	 * at 3.
	 */
	private int page = 1;
	private CustomProgressDialog dialog;
	private boolean isExit;

	/**
	 * Created on the main thread with no looper given, so handleMessage runs there and may touch
	 * views and the adapter.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x123:
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// Parsed from a string field; 0 reads the data array, 6015 shows the
						// empty-page toast, and any other value goes to NetUtil.
						int errCode = Integer.parseInt(json.getString("errcode"));
						switch (errCode) {
						case 0:
							JSONArray mArray;
							try {
								mArray = json.getJSONArray("data");
								// page is still the number just requested, so page 1 gets "no
								// articles" and later pages get "no more articles".
								if (mArray == null || mArray.length() <= 0) {
									if (page == 1) {
										Toast.makeText(Article2Activity.this,
												"没有文章", Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(Article2Activity.this,
												"没有更多文章了", Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									int len = mArray.length();
									for (int i = 0; i < len; i++) {
										JSONObject item = mArray
												.getJSONObject(i);
										Article article = new Article();
										setConmentData(item, article);
									}
									// Skipped when an item throws JSONException, so the same page
									// is requested on the next pull.
									page++;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Each outcome resets isRefreshing, completes the pull indicator and
							// dismisses the dialog so another pull can fetch.
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							lvArticles.onRefreshComplete();
							Utils.dialogDismiss(dialog);
							break;
						case 6015:
							if (page == 1) {
								Toast.makeText(Article2Activity.this, "没有文章",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(Article2Activity.this,"没有更多文章了",
										Toast.LENGTH_SHORT).show();
							}
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							lvArticles.onRefreshComplete();
							Utils.dialogDismiss(dialog);
							break;
						default:
							NetUtil.showNetStatus(Article2Activity.this,errCode);
							isRefreshing = false;
							lvArticles.onRefreshComplete();
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						// An empty reply, like a reply that fails to parse, reports status -3.
						NetUtil.showNetStatus(Article2Activity.this, -3);
						isRefreshing = false;
						lvArticles.onRefreshComplete();
						Utils.dialogDismiss(dialog);
					}
				} catch (JSONException e2) {
					e2.printStackTrace();
					NetUtil.showNetStatus(Article2Activity.this, -3);
					isRefreshing = false;
					lvArticles.onRefreshComplete();
					Utils.dialogDismiss(dialog);
				}
				break;
			}
		}
	};

	Runnable getArticles = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> params = new ArrayList<Param>();
				Param param1 = new Param("key", "6002");
				Param param2 = new Param("id", String.valueOf(3));
				Param param3 = new Param("p", String.valueOf(page));
				params.add(param1);
				params.add(param2);
				params.add(param3);
				HttpService http = HttpService.getInstance();
				// Blocking network call kept off the main thread; the result reaches the UI only
				// through the handler.
				response = http.httpPost("http://service.example/mob/", params);
				myHandler.sendEmptyMessage(0x123);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article2);
		// getData relies on initView having created the list and adapter that the handler later
		// uses.
		initView();
		getData();
	}

	private void initView() {
		lvArticles = (PullToRefreshListView) findViewById(R.id.lv_article2_list);
		adapter = new ArticleAdapter(this, 0, articleList);
		lvArticles.setAdapter(adapter);
		adapter.setEvents(this);
		// Only a pull from the end triggers a fetch, which appends the next page.
		lvArticles.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lvArticles.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Guards against a second request while one is running; the repeat pull just
				// closes the indicator and clears the flag.
				if (!isRefreshing) {
					isRefreshing = true;
					new Thread(getArticles).start();
				} else {
					isRefreshing = false;
					lvArticles.onRefreshComplete();
				}
			}
		});
	}

	private void getData() {
		dialog = CustomProgressDialog.show(this, "正在获取...", true, null);
		new Thread(getArticles).start();
	}

	@Override
	public void itemClick(Article article) {
		int id = article.getId();
		Intent it = new Intent(Article2Activity.this,
				ArticleContentActivity.class);
		it.putExtra("id", id + "");
		startActivity(it);
	}

	/**
	 * 将获取到的数据封装到数据源中
	 */
	private void setConmentData(JSONObject item, Article article)
			throws JSONException {
		// Null arguments add nothing; missing keys throw JSONException up to the handler.
		if (item == null || article == null) {
			return;
		}
		int id = item.getInt("id");
		String title = item.getString("title");
		String authorname = item.getString("authorname");
		int commentnum = item.getInt("commentnum");
		int zannum = item.getInt("zannum");
		String creatime = item.getString("creatime");
		article.setId(id);
		article.setTitle(title);
		article.setAuthor(authorname);
		article.setCommentNum(commentnum);
		article.setPraiseNum(zannum);
		article.setTime(creatime);
		articleList.add(article);
	}

	@Override
	protected void onDestroy() {
		Utils.dialogDismiss(dialog);
		// Stops later getArticles runs from sending; a request already underway still posts its
		// message.
		isExit = true;
		super.onDestroy();
	}
}
