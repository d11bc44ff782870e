/*
 * Fills rows of the fixed item_store_comment layout with each StoreComment's portrait, user name,
 * time and comment text. The resource id given to the constructor goes only to ArrayAdapter;
 * getView always inflates item_store_comment. Portraits are loaded through LruCacheUtil when
 * present, and otherwise the row shows a default picture. Rows reuse a ViewHolder kept in the
 * row's tag and have no click handling.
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
import com.prilerix.maibei.entity.StoreComment;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.List;

public class StoreCommentAdpater extends ArrayAdapter<StoreComment> {

    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Holds the comment bound most recently; each getView call overwrites it, so it only has
     * meaning inside that call.
     */
    private StoreComment comment;

    public StoreCommentAdpater(Context context, int textViewResourceId,
                               List<StoreComment> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Ids equal positions, so an item's id changes when items are inserted or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = layoutInflater.inflate(R.layout.item_store_comment, null);
            holder = new ViewHolder();
            holder.ivPortrait = (ImageView) convertView.findViewById(R.id.iv_item_store_comment_portrait);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_store_comment_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_store_comment_time);
            holder.tvComment = (TextView) convertView.findViewById(R.id.tv_item_store_comment_comment);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        comment = getItem(position);
        String portrait = comment.getPortrait();
        String name = comment.getUserName();
        // From here on the local String named comment hides the field, so the field is reached
        // through this.comment.
        String comment = this.comment.getComment();
        String time = this.comment.getCommentTime();

        // When Utils.isEmpty reports no portrait, the default picture is shown and the load for
        // this view is cancelled, since a recycled row may have started loading an earlier
        // commenter's portrait.
        if (Utils.isEmpty(portrait)) {
            holder.ivPortrait.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.default_portrait));
            LruCacheUtil.cancelLoad(holder.ivPortrait);
        } else {
            // Unlike the empty case, no drawable is set first, so until the load delivers the view
            // shows whatever it held before.
            LruCacheUtil.loadBitmaps(context, holder.ivPortrait, portrait, 1);
        }
        holder.tvName.setText(name);
        holder.tvTime.setText(time);
        holder.tvComment.setText(comment);
        return convertView;
    }

    private class ViewHolder {
        // 头像
        ImageView ivPortrait;
        // 用户名
        TextView tvName;
        // 时间
        TextView tvTime;
        // 评论
        TextView tvComment;
    }
}
