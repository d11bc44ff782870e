/*
 * Shows each Car as a list row of brand, series and model, and reports a tap on the row to one
 * listener. Rows are inflated from the layout id given to the constructor and reuse a ViewHolder
 * stored in the row's tag. Each bind installs a fresh click listener capturing that position's
 * car, so a recycled row never reports the car it showed earlier. Taps are ignored while no
 * listener has been set.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Car;

import java.util.List;

public class SelectCarAdapter extends ArrayAdapter<Car> {
    private int res;
    private LayoutInflater layoutInflater;
    /**
     * Nullable; checked when a tap happens, so it may be set after the list is shown.
     */
    private SelectCarAdapterEvents events;

    public interface SelectCarAdapterEvents {
        void selectedCar(Car car);
    }

    /**
     * resource is inflated as the row layout and must contain the four ids looked up in getView.
     */
    public SelectCarAdapter(Context context, int resource, List<Car> objects) {
        super(context, resource, objects);
        res = resource;
        layoutInflater = LayoutInflater.from(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Lookups run only when a row is first inflated; a recycled view supplies its holder
        // through the tag set below.
        if (null == convertView) {
            convertView = layoutInflater.inflate(res, null);
            holder = new ViewHolder();
            holder.currentCar = (RelativeLayout) convertView.findViewById(R.id.rl_item_select_car);
            holder.brand = (TextView) convertView.findViewById(R.id.tv_item_select_car_brand);
            holder.series = (TextView) convertView.findViewById(R.id.tv_item_select_car_series);
            holder.model = (TextView) convertView.findViewById(R.id.tv_item_select_car_model);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Bound by final so the click handler below keeps this position's car.
        final Car car = getItem(position);
        holder.brand.setText(car.getBrand());
        holder.series.setText(car.getSeries());
        holder.model.setText(car.getModel());
        holder.currentCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != events)
                    events.selectedCar(car);
            }
        });
        return convertView;
    }

    final class ViewHolder {
        RelativeLayout currentCar;

        TextView brand;
        TextView series;
        TextView model;
    }

    /**
     * Passing null makes later taps do nothing.
     */
    public void setEvents(SelectCarAdapterEvents events) {
        this.events = events;
    }
}
