/*
 * Binds a list of UserAddress records to address rows, inflating item_address only when no
 * recycled row is given and caching its child views in a ViewHolder stored as the row's tag. The
 * row whose aid equals default_id shows the default marker, and every other row shows a
 * set-default control instead. Taps are not handled here: they are passed to the
 * AdapterActionListener as doAction(code, position), with 1 for set default and 2 for delete. The
 * listener owns any change to the list or to default_id, which only shows once rows are bound
 * again.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserAddress;
import com.mc.mmbaihuo.widget.AdapterActionListener;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	List<UserAddress> mList = new ArrayList<UserAddress>();
	Context mContext;
	/**
	 * Compared with each address's aid in getView. It starts at 0, so until it is set no row is
	 * marked default unless some address has aid 0.
	 */
	int default_id;

	static class ViewHolder {
		TextView tvDefault;
		TextView tvDefaultSet;
		TextView tvName;
		TextView tvTelphone;
		TextView tvDetail;
		LinearLayout deleteWrap;
	}

	ViewHolder holder;

	AdapterActionListener listener;

	public AddressAdapter(Context context, AdapterActionListener listener,
			List<UserAddress> list) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.listener = listener;
		// The caller's list is kept by reference, not copied, so the caller's later edits to it
		// appear on the next redraw.
		this.mList = list;
	}

	public int getDefault_id() {
		return default_id;
	}

	public void setDefault_id(int default_id) {
		this.default_id = default_id;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.item_address, null);

			ViewHolder holder = new ViewHolder();

			holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
			holder.tvDefault = (TextView) rowView.findViewById(R.id.tv_default);
			holder.tvDefaultSet = (TextView) rowView
					.findViewById(R.id.tv_default_set);
			holder.tvTelphone = (TextView) rowView
					.findViewById(R.id.tv_telphone);
			holder.tvDetail = (TextView) rowView.findViewById(R.id.tv_detail);
			holder.deleteWrap = ((LinearLayout) rowView
					.findViewById(R.id.delete_wrap));

			rowView.setTag(holder);
		}

		// The holder is read back from the tag for both fresh and recycled rows, because the local
		// created above only lives inside the if block.
		ViewHolder holder = (ViewHolder) rowView.getTag();

		UserAddress address = mList.get(position);
		if (address.getAid() == default_id) {
			holder.tvDefault.setVisibility(View.VISIBLE);
			holder.tvDefaultSet.setVisibility(View.GONE);
		} else {
			holder.tvDefault.setVisibility(View.GONE);
			holder.tvDefaultSet.setVisibility(View.VISIBLE);
			// The listener captures position, so it is attached again on every bind to report the
			// row's current index rather than a recycled row's old one.
			holder.tvDefaultSet.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					listener.doAction(1, position);
				}
			});
		}
		holder.deleteWrap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.doAction(2, position);
			}
		});

		holder.tvName.setText(address.getReceiver_name());
		holder.tvTelphone.setText(address.getReceiver_tel());
		// City, area and detail are joined with no separator: for example "A", "B" and "C" display
		// as "ABC".
		holder.tvDetail.setText(address.getCity_name() + address.getArea()
				+ address.getDetailed());
		return rowView;
	}
}
