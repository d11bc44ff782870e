/*
 * Checks the article screens: paging of the article and comment lists by pulling up, posting a
 * comment, sharing, and how every list and the comment post end their wait on a bad reply. Tests
 * open screens with start or follow and read lists through the paged-list support helpers. The
 * failure helpers set the bad reply with replyWith at a chosen moment, so earlier loads succeed
 * and only the request under test fails. Some checks read the screens' private dialog and
 * isRefreshing fields by reflection.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ArticlesTest extends PagedListTestSupport {

	@Test
	public void articleListPagesAndArticleShowsCommentsMoreCommentsPostingAndSharing() {
		signIn();
		Article1Activity articles = start(Article1Activity.class);
		ListView list = list(articles, R.id.lv_article1_list);
		// The first page holds five articles; one pull up brings the last two, and a further pull
		// shows only the no-more toast while the count stays at seven.
		waitUntil(() -> rows(list) == 5);
		pullUp(articles.findViewById(R.id.lv_article1_list));
		waitUntil(() -> rows(list) == 7);
		pullUp(articles.findViewById(R.id.lv_article1_list));
		waitForToast("没有更多文章了");
		assertEquals(7, rows(list));

		tap(row(list, "新车磨合期的五个注意事项"), R.id.rl_item_article);
		ArticleContentActivity article = follow(articles, ArticleContentActivity.class);
		waitUntil(() -> text(article, R.id.tv_article_content_title).equals("新车磨合期的五个注意事项"));
		assertEquals("共有7条评论", text(article, R.id.tv_article_content_commentNum));
		ListView comments = (ListView) article.findViewById(R.id.lv_article_content_comments);
		assertEquals(5, rows(comments));
		// The pull is sent to the article's pull container, not to the comment list; comments page
		// the same way, five first and seven in all.
		pullUp(article.findViewById(R.id.ptr_article_content));
		waitUntil(() -> rows(comments) == 7);
		pullUp(article.findViewById(R.id.ptr_article_content));
		waitForToast("没有更多评论了");

		type(article, R.id.et_article_content_comment, "磨合期原来要注意这么多");
		click(article, R.id.btn_article_content_comment);
		waitForToast("评论成功");
		// Lets the comment list redraw before its visible texts are read; the new comment shows as
		// the user's name and the text on two lines.
		idle(100);
		assertTrue(visibleTexts(comments).contains("小麦\n磨合期原来要注意这么多"));
		// Reopening the article from the list reloads it, and a count of eight shows the comment
		// was kept.
		tap(row(list, "新车磨合期的五个注意事项"), R.id.rl_item_article);
		ArticleContentActivity again = follow(articles, ArticleContentActivity.class);
		waitUntil(() -> text(again, R.id.tv_article_content_commentNum).equals("共有8条评论"));

		click(article, R.id.rl_article_content_share);
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("我正在使用卖呗，推荐你也使用哦。"));
	}

	@Test
	public void eachArticleListShowsItsOwnCategory() {
		Object[][] lists = {
				{ Article2Activity.class, R.id.lv_article2_list, "机油多久换一次" },
				{ Article3Activity.class, R.id.lv_article3_list, "新能源车补贴政策解读" },
				{ Article4Activity.class, R.id.lv_article4_list, "六月保养节：机油套餐特惠" } };
		// Each category screen loads two articles; row(list, title) is the check that the expected
		// title is among them, and its result is unused.
		for (Object[] l : lists) {
			@SuppressWarnings("unchecked")
			Activity articles = start((Class<? extends Activity>) l[0]);
			ListView list = list(articles, (Integer) l[1]);
			waitUntil(() -> rows(list) == 2);
			row(list, (String) l[2]);
		}
	}

	@Test
	public void commentingNeedsSigningIn() {
		// Opened without signing in, with the article id as a string extra.
		ArticleContentActivity article = start(ArticleContentActivity.class, new Intent().putExtra("id", "2"));
		waitUntil(() -> text(article, R.id.tv_article_content_commentNum).equals("共有2条评论"));
		type(article, R.id.et_article_content_comment, "雨天慢行");
		click(article, R.id.btn_article_content_comment);
		assertEquals("您还没有登录呐~", lastToast());
		idle(100);
		assertEquals(2, rows((ListView) article.findViewById(R.id.lv_article_content_comments)));
	}

	@Test
	public void articleListsEndTheirWaitOnAnEmptyReply() throws Exception {
		eachListEndsItsWaitOn("");
	}

	@Test
	public void articleListsEndTheirWaitOnAReplyThatIsNotJson() throws Exception {
		eachListEndsItsWaitOn("<html>error</html>");
	}

	/** Each list's first page and a pull for more get the reply: the dialog and the pull end with the message. */
	private void eachListEndsItsWaitOn(String reply) throws Exception {
		// Set once for every screen in the loop, so both the first load and the pull get the bad
		// reply.
		replyWith(reply);
		Object[][] lists = {
				{ Article1Activity.class, R.id.lv_article1_list }, { Article2Activity.class, R.id.lv_article2_list },
				{ Article3Activity.class, R.id.lv_article3_list }, { Article4Activity.class, R.id.lv_article4_list } };
		for (Object[] l : lists) {
			@SuppressWarnings("unchecked")
			Activity articles = start((Class<? extends Activity>) l[0]);
			waitUntil(() -> !((Dialog) ReflectionHelpers.getField(articles, "dialog")).isShowing());
			assertEquals(BAD_REPLY, lastToast());
			PullToRefreshListView pull = (PullToRefreshListView) articles.findViewById((Integer) l[1]);
			// The last toast already reads BAD_REPLY from the first load, so the wait counts
			// toasts to see a new one from the pull.
			int before = ShadowToast.shownToastCount();
			pullUp(pull);
			waitUntil(() -> ShadowToast.shownToastCount() > before);
			assertEquals(BAD_REPLY, lastToast());
			// Both the widget's refreshing state and the screen's own flag must have been cleared.
			assertFalse(pull.isRefreshing());
			assertFalse((Boolean) ReflectionHelpers.getField(articles, "isRefreshing"));
		}
	}

	@Test
	public void aCommentThatGetsAnEmptyReplyEndsItsWait() throws Exception {
		postCommentGetting("");
	}

	@Test
	public void aCommentThatGetsAReplyThatIsNotJsonIsNotTakenAsPosted() throws Exception {
		postCommentGetting("<html>error</html>");
	}

	/** Posts a comment on article 2 while the server answers with the reply. */
	private void postCommentGetting(String reply) throws Exception {
		signIn();
		ArticleContentActivity article = start(ArticleContentActivity.class, new Intent().putExtra("id", "2"));
		waitUntil(() -> text(article, R.id.tv_article_content_commentNum).equals("共有2条评论"));
		// The article loaded with normal replies; only the post gets the bad one, after which the
		// button is usable again and no row is added.
		replyWith(reply);
		type(article, R.id.et_article_content_comment, "雨天慢行");
		click(article, R.id.btn_article_content_comment);
		waitUntil(() -> !((Dialog) ReflectionHelpers.getField(article, "dialog")).isShowing());
		assertEquals(BAD_REPLY, lastToast());
		assertTrue(article.findViewById(R.id.btn_article_content_comment).isEnabled());
		idle(100);
		assertEquals(2, rows((ListView) article.findViewById(R.id.lv_article_content_comments)));
	}

	@Test
	public void sharingOffersTheTextToTextApps() {
		ArticleContentActivity article = start(ArticleContentActivity.class, new Intent().putExtra("id", "2"));
		click(article, R.id.rl_article_content_share);
		Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
	}
}
