/*
 * Lists article comments, each with a portrait image, a display name and the comment text. getView
 * recycles rows through a ViewHolder tag, resets the portrait to a local default image, calls
 * LruCacheUtil.cancelLoad on that ImageView and, when the comment has a portrait address, requests
 * it through LruCacheUtil.loadBitmaps. getCount reports the size of the list handed to the
 * constructor.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.ArticleComment;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.List;

/**
 * 列表所有文章评论
 * 
 */
public class ArticleCommentAdapter extends ArrayAdapter<ArticleComment> {

	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Kept from the constructor; getCount returns its size.
	 */
	private List<ArticleComment> commentsList;

	public ArticleCommentAdapter(Context context, int textViewResourceId,
			List<ArticleComment> objects) {
		super(context, textViewResourceId, objects);
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
		commentsList = objects;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// 布局缓存
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_article_comment, null);
			holder = new ViewHolder();
			holder.portrait = (ImageView) convertView
					.findViewById(R.id.iv_item_article_comment_portrait);
			holder.userName = (TextView) convertView
					.findViewById(R.id.item_article_comment_username);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_article_comment_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 填充数据
		final ArticleComment comment = getItem(position);
		if (comment != null) {
			String portrait = comment.getPortrait();
			String commentatorName = comment.getCommentatorsNick();
			String commentatorPhone = comment.getCommentatorsPhone();
			String content = comment.getCommentatorsContent();

			// Placeholder first, so a recycled row does not keep the previous comment's portrait
			// and stays on the default when this comment has no portrait.
			holder.portrait.setImageDrawable(Utils.getLocalPic(
					context.getApplicationContext(), R.drawable.default_portrait));
			// Called before any new request for this ImageView, which may still be tied to a
			// request made for an earlier row.
			LruCacheUtil.cancelLoad(holder.portrait);
			if (portrait != null) {
				LruCacheUtil.loadBitmaps(context, holder.portrait, portrait, 1);
			}

			// Falls back to the phone number only when the nickname is null; an empty nickname is
			// still shown as is.
			if (commentatorName == null) {
				holder.userName.setText(commentatorPhone);
			} else {
				holder.userName.setText(commentatorName);
			}

			holder.content.setText(content);

		}

		return convertView;
	}

	@Override
	public int getCount() {
		// Counts the constructor's list directly, so items must be added to that same list for
		// them to be counted.
		return commentsList.size();
	}

	private static class ViewHolder {
		ImageView portrait;
		TextView userName;
		TextView content;
	}
}
