/*
 * Renders each Address as a list row showing name, phone and a joined province/city/street line,
 * and forwards taps on the whole row or on its edit area to one listener. The host supplies a row
 * layout containing the ids looked up in getView, then calls setEvents. Rows are recycled through
 * a ViewHolder kept in the row view's tag, so view lookups happen once per inflated row. The click
 * handlers read the listener field at tap time, so taps made before setEvents do nothing and a
 * listener set later applies to rows already on screen.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Address;
import com.prilerix.maibei.util.Utils;

import java.util.List;

public class SelectAddressAdapter extends ArrayAdapter<Address> {
    private int res;
    private LayoutInflater layoutInflater;
    /**
     * Nullable; read when a click happens, not when the row is bound.
     */
    private SelectAddressAdapterEvents events;
    private Context context;

    /**
     * selectedAddress fires for a tap on the row body, editAddress for a tap on the edit area.
     */
    public interface SelectAddressAdapterEvents {
        void selectedAddress(Address address);

        void editAddress(Address address);
    }

    /**
     * resource must be a layout holding every id found in getView, or the casts or later setText
     * calls fail.
     */
    public SelectAddressAdapter(Context context, int resource, List<Address> objects) {
        super(context, resource, objects);
        res = resource;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled convertView must carry the ViewHolder tag set below, which holds for every
        // row this adapter inflated.
        if (null == convertView) {
            convertView = layoutInflater.inflate(res, null);
            holder = new ViewHolder();
            holder.currentAddress = (RelativeLayout) convertView.findViewById(R.id.rl_item_select_address);
            holder.name = (TextView) convertView.findViewById(R.id.tv_item_select_address_name);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_item_select_address_phone);
            holder.address = (TextView) convertView.findViewById(R.id.tv_item_select_address_address);
            holder.edit = (RelativeLayout) convertView.findViewById(R.id.rl_item_select_address_edit);
            holder.ivEdit = (ImageView) convertView.findViewById(R.id.iv_item_select_address_edit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, so new and recycled rows both show the edit icon.
        holder.ivEdit.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.edit_address));

        final Address address = getItem(position);
        holder.name.setText(address.getName());
        holder.phone.setText(address.getPhone());
        // Two spaces separate each part, e.g. province "A", city "B", address "C" gives "A  B  C".
        holder.address.setText(address.getProvinceName() + "  " + address.getCityName() + "  "
                + address.getAddress());
        // Listeners are replaced on each bind so a recycled row reports the address at its current
        // position, not the one it showed before.
        holder.currentAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != events)
                    events.selectedAddress(address);
            }
        });

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != events)
                    events.editAddress(address);
            }
        });
        return convertView;
    }

    final class ViewHolder {
        RelativeLayout currentAddress;
        TextView name;
        TextView phone;
        TextView address;
        RelativeLayout edit;
        ImageView ivEdit;
    }

    public void setEvents(SelectAddressAdapterEvents events) {
        this.events = events;
    }
}
