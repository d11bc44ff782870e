/*
 * Binds each Store to a list row: name, address, distance followed by "km", a cover image loaded
 * through LruCacheUtil or a default picture, and a set of badge icons whose medal picture and
 * visibility depend on the store's rank. A tap on the row and a tap on the bespeak button each
 * pass the store to a listener set through setEvents. Every bind first resets all icons to default
 * drawables and then overwrites them from the store, so a recycled row does not keep the previous
 * store's pictures. Rows reuse a ViewHolder stored in the row view's tag.
 */
package com.prilerix.maibei.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.List;

public class StoreAdapter extends ArrayAdapter<Store> {

    private LayoutInflater layoutInflater;
    /**
     * Nullable; handlers check it at tap time.
     */
    private MyStoreAdapterEvents events;
    private int res;
    private Context context;

    public interface MyStoreAdapterEvents {
        void bespeak(Store store);

        void selectStore(Store store);
    }

    /**
     * textViewResourceId is used as the row layout inflated in getView, so it must contain every
     * id looked up there.
     */
    public StoreAdapter(Context context, int textViewResourceId, List<Store> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        res = textViewResourceId;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 装载数据
        if (null == convertView) {
            // Inflated without a parent, so layout params on the root element of the row layout
            // are not applied.
            convertView = layoutInflater.inflate(res, null);
            holder = new ViewHolder();
            holder.rlStore = (RelativeLayout) convertView.findViewById(R.id.rl_item_store_list);
            holder.pic = (ImageView) convertView.findViewById(R.id.iv_item_store_pic);
            holder.name = (TextView) convertView.findViewById(R.id.tv_item_store_name);
            holder.address = (TextView) convertView.findViewById(R.id.tv_item_store_address);
            holder.distance = (TextView) convertView.findViewById(R.id.tv_item_store_distance);
            holder.bespeak = (Button) convertView.findViewById(R.id.btn_item_store_bespeak);

            holder.renzheng = (ImageView) convertView.findViewById(R.id.iv_item_renzheng_pic);
            holder.pai = (ImageView) convertView.findViewById(R.id.iv_item_png_pic);
            holder.tuihuan = (ImageView) convertView.findViewById(R.id.iv_item_tui_pic);
            holder.location = (ImageView) convertView.findViewById(R.id.iv_item_dingwei_pic);
            holder.bao = (ImageView) convertView.findViewById(R.id.iv_item_bao_pic);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Defaults are applied before the store is read; the cover and medal pictures are replaced
        // further down.
        holder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.store_default));
        holder.location.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.dingwei));
        holder.pai.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(),
                R.drawable.jin));
        holder.bao.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(),
                R.drawable.bao));
        holder.renzheng.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(),
                R.drawable.renzheng));
        holder.tuihuan.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.tuihuan));


        final Store store = getItem(position);
        String name = store.getName();
        String address = store.getAddress();
        double distance = store.getDistance();
        int isvertify = store.getIsvertify();
        String cover = store.getCover();
        // 给数据赋值
        holder.name.setText(name);
        holder.address.setText(address);
        // The double is appended as is, e.g. 1.5 gives "1.5km" and 2 gives "2.0km"; no rounding is
        // done.
        holder.distance.setText(distance + "km");
        // A cover that is null, empty or the text "null" counts as missing; a recycled row may
        // have started loading an earlier store's cover into this view, hence the cancel call.
        if (null == cover || "".equals(cover) || "null".equals(cover)) {
            holder.pic.setImageDrawable(Utils.getLocalPic(context, R.drawable.store_default));
            LruCacheUtil.cancelLoad(holder.pic);
        } else {
            // The cover string goes on the image view's own tag; the row's ViewHolder tag sits on
            // convertView and is untouched.
            holder.pic.setTag(cover);
            LruCacheUtil.loadBitmaps(context, holder.pic, cover, 1);
        }

        //认证
        if(isvertify == 0) {
            holder.renzheng.setVisibility(View.VISIBLE);
        }

        // Ranks 80 to 100 get jin, 40 to 79 get huang, and all others, including ranks above 100
        // or below 40, get lv with renzheng and tuihuan hidden; e.g. 85 gives jin, 79 gives huang,
        // 101 gives lv. Every branch sets renzheng's visibility, so its final state follows rank.
        if(store.getRankstar() >= 80 && store.getRankstar() <= 100) {
            holder.pai.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.jin));
            holder.renzheng.setVisibility(View.VISIBLE);
            holder.tuihuan.setVisibility(View.VISIBLE);
        } else if(store.getRankstar() >= 40 && store.getRankstar() <= 79) {
            holder.pai.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.huang));
            holder.renzheng.setVisibility(View.VISIBLE);
            holder.tuihuan.setVisibility(View.VISIBLE);
        } else {
            holder.pai.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.lv));
            holder.renzheng.setVisibility(View.GONE);
            holder.tuihuan.setVisibility(View.GONE);
        }

        // 单击事件
        holder.rlStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != events)
                    events.selectStore(store);
            }
        });
        holder.bespeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != events)
                    events.bespeak(store);
            }
        });
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        // 商店布局
        RelativeLayout rlStore;
        ImageView pic;
        TextView name;
        TextView address;
        TextView distance;
        Button bespeak;
        ImageView renzheng;
        ImageView pai;
        ImageView tuihuan;
        ImageView location;
        ImageView bao;
    }

    /**
     * Passing null makes later taps do nothing.
     */
    public void setEvents(MyStoreAdapterEvents events) {
        this.events = events;
    }
}
