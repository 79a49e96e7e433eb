/*
 * Lists attribute option names from a string array. The option equal to selected_name gets the
 * price text colour and the selected border, and every other option gets grey text and the plain
 * border. Callers change the selection through setSelected_name, and rows take the new look the
 * next time they are bound.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.R;

public class AttrAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	String[] names;
	Context mContext;
	
	/**
	 * Starts empty, so nothing is highlighted until it is set, unless the array itself contains an
	 * empty string.
	 */
	String selected_name = "";

	static class ViewHolder {
		TextView tvName;
		RelativeLayout attrWrap;
	}

	ViewHolder holder;

	public AttrAdapter(Context context, String[] list) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.names = list;
	}

	public int getCount() {
		return names.length;
	}

	public String getSelected_name() {
		return selected_name;
	}

	public void setSelected_name(String selected_name) {
		this.selected_name = selected_name;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.item_attr, null);

			ViewHolder holder = new ViewHolder();

			holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
			holder.attrWrap = ((RelativeLayout) rowView.findViewById(R.id.attr_wrap));

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		holder.tvName.setText(names[position]);
		
		// The comparison is exact and case-sensitive. Both branches set the colour and the
		// background because a recycled row keeps the styling of the option it showed before.
		if (!names[position].equals(selected_name)) {
			holder.tvName.setTextColor(mContext.getResources().getColor(R.color.grey_more));
			holder.attrWrap.setBackgroundResource(R.drawable.border_attr);
		} else {
			holder.tvName.setTextColor(mContext.getResources().getColor(R.color.price));
			holder.attrWrap.setBackgroundResource(R.drawable.border_attr_selected);
		}

		return rowView;
	}
}
