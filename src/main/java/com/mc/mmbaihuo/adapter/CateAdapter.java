/*
 * Displays categories with a circular image and a name tinted in the category's own colour. The
 * caller chooses the item layout, which must contain a TextView tv_name and a CircularImageView
 * iv_img. Rows are recycled through a ViewHolder on the tag. Images load through the shared
 * ImageLoader from a URL built from each category's cid.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CateAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	List<Category> mList = new ArrayList<Category>();
	Context mContext;
	int layout;

	static class ViewHolder {
		CircularImageView ivCate;
		TextView tvName;
	}

	ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();

	public CateAdapter(Context context, List<Category> list, int layout) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mList = list;
		this.layout = layout;
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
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

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// The layout resource passed in by the caller is inflated, so the same adapter can
			// serve different cell designs.
			rowView = mInflater.inflate(layout, null);

			ViewHolder holder = new ViewHolder();

			holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
			holder.ivCate = (CircularImageView) rowView
					.findViewById(R.id.iv_img);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		// getColor is expected without the leading "#", so "ff6600" becomes "#ff6600".
		// Color.parseColor throws IllegalArgumentException for a value that is not valid hex of
		// the accepted lengths.
		String color = "#" + mList.get(position).getColor();

		holder.tvName.setText(mList.get(position).getName());
		holder.tvName.setTextColor(Color.parseColor(color));

		imageLoader.displayImage(
				Utils.getCategoryUrl(mList.get(position).getCid()),
				holder.ivCate, MHApplication.options);

		return rowView;
	}
}
