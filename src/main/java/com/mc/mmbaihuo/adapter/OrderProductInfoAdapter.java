/*
 * Binds the products of one order to rows showing title, price, quantity, two attribute values and
 * a banner image. OrderAdapter creates one instance per order row for its nested list. Recycled
 * rows keep their child views in a ViewHolder stored as the row's tag.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class OrderProductInfoAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * Holds the list as given, so its size and order decide what rows appear.
	 */
	List<Product> mData;
	ViewHolder holder;
	
	

	
	public OrderProductInfoAdapter(Context context, List<Product> _mList){
		mInflater = LayoutInflater.from(context);
		mData = _mList;
		mContext = context;
		// Initialises the shared ImageLoader singleton with the default configuration for this
		// context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		ImageView ivBanner;
		TextView tvTitle;
		TextView tvPrice;
		TextView tvNumber;
		TextView tvAttr;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Looks up the child views once per inflated row, and later binds read them from the tag.
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.item_order_info, null);
			ViewHolder holder = new ViewHolder();

			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.tvPrice = (TextView) rowView.findViewById(R.id.tv_price);
			holder.ivBanner = (ImageView) rowView.findViewById(R.id.iv_banner);
			holder.tvNumber = (TextView) rowView.findViewById(R.id.tv_number);
			holder.tvAttr = (TextView) rowView.findViewById(R.id.tv_attr);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		Product pro = mData.get(position);
		
		holder.tvTitle.setText(pro.getTitle());
		holder.tvPrice.setText("￥" + pro.getPrice());
		// The count is turned into text so setText gets a CharSequence and not an int resource id.
		holder.tvNumber.setText(pro.getCount() + "");
		// The two attribute values are joined by one space; an empty second value leaves a
		// trailing space.
		holder.tvAttr.setText(pro.getAttr1_value() + " " +pro.getAttr2_value());
		
		// The image address is built from the product id and its banner file name.
		imageLoader.displayImage(Utils.getProductUrl(pro.getPid(), pro.getBanner_img()), holder.ivBanner,
				MHApplication.options);
		
		return rowView;
	}

}
