/*
 * Binds recommended items to rows showing weight, title, price, struck-through original price,
 * description and banner image. Each bind rewrites every view from the list entry at that
 * position. Recycled rows get their child views from a ViewHolder stored as the row's tag.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Recommend;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * Read directly at bind time, so the caller's changes show only after notifyDataSetChanged.
	 */
	List<Recommend> mList;
	ViewHolder holder;

	
	public RecommendAdapter(Context context, List<Recommend> _mList){
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mList = _mList;
		// Initialises the shared ImageLoader singleton with the default configuration for this
		// context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public int getCount() {
		return mList.size();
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
		TextView tvWeight;
		TextView tvTitle;
		TextView tvPrice;
		TextView tvPriceYuan;
		TextView tvDescription;
		ImageView ivBanner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Finds the six child views once per inflated row; later binds take them from the tag.
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.item_recommend, null);
			ViewHolder holder = new ViewHolder();

			holder.tvWeight = (TextView) rowView.findViewById(R.id.tv_weight);
			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.tvPrice = (TextView) rowView.findViewById(R.id.tv_price);
			holder.tvPriceYuan = (TextView) rowView.findViewById(R.id.tv_price_yuan);
			holder.tvDescription = (TextView) rowView.findViewById(R.id.tv_description);
			holder.ivBanner = (ImageView)rowView.findViewById(R.id.iv_banner);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		Recommend rec = mList.get(position);
		
		// Appending an empty string turns the weight into text so setText gets a CharSequence and
		// not an int resource id.
		holder.tvWeight.setText(rec.getWeight() + "");
		holder.tvPrice.setText("￥" + rec.getPrice());
		holder.tvPriceYuan.setText("￥" + rec.getPrice_yuan());
		// Adds strike-through while keeping the paint's existing flags, so the original price
		// reads as crossed out.
		holder.tvPriceYuan.getPaint().setFlags(holder.tvPriceYuan.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		holder.tvDescription.setText(rec.getDescription());
		holder.tvTitle.setText(rec.getTitle());
		
		// Recommendations use the same product image address as product lists, built from pid and
		// banner file name.
		imageLoader.displayImage(Utils.getProductUrl(rec.getPid(), rec.getBanner_img()), holder.ivBanner,
				MHApplication.options);
		
		return rowView;
	}

}
