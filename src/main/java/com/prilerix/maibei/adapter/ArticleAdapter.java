/*
 * Shows articles as rows with time, title, comment count and praise count, inflating each row once
 * and keeping its child views in a ViewHolder tag so recycled rows skip the lookups. Tapping a
 * row's container passes that row's Article to the listener given to setEvents.
 */
package com.prilerix.maibei.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Article;

import java.util.List;

public class ArticleAdapter extends ArrayAdapter<Article> {

	private LayoutInflater layoutInflater;
	/**
	 * Null until setEvents; taps are ignored while it is null.
	 */
	private ArticleAdapterEvents events;

	public interface ArticleAdapterEvents {
		void itemClick(Article article);
	}

	public ArticleAdapter(Context context, int textViewResourceId,
			List<Article> objects) {
		super(context, textViewResourceId, objects);
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 布局缓存
		ViewHolder holder = null;
		// There is only one layout, so any recycled view can be reused as it is.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_article, null);
			holder = new ViewHolder();
			holder.rlArticle = (RelativeLayout) convertView
					.findViewById(R.id.rl_item_article);
			holder.time = (TextView) convertView
					.findViewById(R.id.tv_item_article_time);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_item_article_title);
			holder.commentNum = (TextView) convertView
					.findViewById(R.id.tv_item_article_comment_num);
			holder.praiseNum = (TextView) convertView
					.findViewById(R.id.tv_item_article_praise_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 填充数据
		final Article article = getItem(position);
		// A null item leaves a reused row showing its previous texts and listener.
		if (article != null) {
			String time = article.getTime();
			String title = article.getTitle();
			int commentNum = article.getCommentNum();
			int praiseNum = article.getPraiseNum();

			// String.valueOf turns a null time into the text "null" instead of throwing.
			holder.time.setText(String.valueOf(time));
			holder.title.setText(title);
			holder.commentNum.setText(String.valueOf(commentNum));
			holder.praiseNum.setText(String.valueOf(praiseNum));

			// Rebound on every call so the listener captures the article now at this position.
			holder.rlArticle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (events != null)
						events.itemClick(article);
				}
			});
		}

		return convertView;
	}

	public void setEvents(ArticleAdapterEvents events) {
		this.events = events;
	}

	private static class ViewHolder {
		TextView time;
		TextView title;
		TextView commentNum;
		TextView praiseNum;
		RelativeLayout rlArticle;
	}
}
