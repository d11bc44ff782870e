/*
 * Fills brand rows through a view holder and decides which rows show a letter header by mapping
 * each row's letter to an index in MySidebar.LETTERS. getSectionForPosition gives a row's index,
 * and getPositionForSection finds the first row at or past an index. getView shows the header only
 * on that first row. The list must already be sorted in LETTERS order.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Car;
import com.prilerix.maibei.widget.MySidebar;

import java.util.List;

/**
 * 汽车品牌列表适配器
 * 每个字母的第一个品牌上方显示字母；最后一行（bId 为 -1）是提示语，不显示字母。
 * 作为 SectionIndexer 供 MySidebar 跳转，sections 为 MySidebar.LETTERS。
 */
public class BrandAdapter extends ArrayAdapter<Car> implements SectionIndexer {
	private Context context;
	private int resource;

	/**
	 * @param sidebar 列表旁的索引条，它通过本适配器的 SectionIndexer 找到字母的位置
	 */
	public BrandAdapter(Context context, int resource, List<Car> objects, MySidebar sidebar) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row carries its holder in its tag, so findViewById runs only for newly
		// inflated rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.tv_brand_header);
			holder.brand = (TextView) convertView.findViewById(R.id.tv_brand_brand);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Car car = getItem(position);
		// With rows Audi(A), BMW(B), Benz(B), row 2's section B maps back to row 1, so its header
		// is hidden. Each call scans from row 0, so the cost grows with list length.
		if (car.getbId() != -1 && position == getPositionForSection(getSectionForPosition(position))) {
			holder.header.setVisibility(View.VISIBLE);
			holder.header.setText(car.getLetter());
		} else {
			holder.header.setVisibility(View.GONE);
		}
		holder.brand.setText(car.getBrand());

		return convertView;
	}

	@Override
	public Object[] getSections() {
		return MySidebar.LETTERS;
	}

	/** 该字母（没有则其后第一个有品牌的字母）的第一行，都没有时为 -1 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// Returning the first row whose index is not smaller means a letter with no brands
			// jumps to the next letter that has rows.
			if (getSectionForPosition(i) >= section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String letter = getItem(position).getLetter();
		for (int i = 0; i < MySidebar.LETTERS.length; i++) {
			if (MySidebar.LETTERS[i].equalsIgnoreCase(letter)) {
				return i;
			}
		}
		// A letter missing from LETTERS, or null, counts as section 0 and so joins the first
		// section.
		return 0;
	}

	private class ViewHolder {
		TextView header;
		TextView brand;
	}
}
