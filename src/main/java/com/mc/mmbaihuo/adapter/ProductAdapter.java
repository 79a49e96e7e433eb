/*
 * Binds a list of products to rows showing current price, original price, title and banner image.
 * Recycled rows reuse child views cached in a ViewHolder kept as the row's tag, and each bind
 * rewrites every field, so no value from an earlier item stays.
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
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * The adapter reads this list directly, so additions show only after notifyDataSetChanged.
	 */
	List<Product> pList;
	ViewHolder holder;
	
	
	public ProductAdapter(Context context, List<Product> list){
		mInflater = LayoutInflater.from(context);
		mContext = context;
		pList = list;
		// Initialises the shared ImageLoader singleton with the default configuration for this
		// context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public int getCount() {
		return pList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so item data comes only from the list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		TextView tvPrice;
		TextView tvPriceYuan;
		TextView tvTitle;
		ImageView ivBanner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Child views are found once per inflated row and read back from the tag on reuse.
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.item_product, null);
			ViewHolder holder = new ViewHolder();

			holder.tvPrice = (TextView) rowView.findViewById(R.id.tv_price);
			holder.tvPriceYuan = (TextView) rowView.findViewById(R.id.tv_price_yuan);
			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.ivBanner = (ImageView) rowView.findViewById(R.id.iv_banner);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		Product dto = pList.get(position);
		
		holder.tvPrice.setText("￥" + dto.getPrice());
		holder.tvPriceYuan.setText("￥" + dto.getPrice_yuan());
		holder.tvTitle.setText(dto.getTitle());
		
		// The banner address comes from the product id and banner file name, and loads with the
		// app's shared display options.
		imageLoader.displayImage(Utils.getProductUrl(dto.getPid(), dto.getBanner_img()), holder.ivBanner,
				MHApplication.options);
		// Strikes through price_yuan to mark it as the original price, keeping the paint's other
		// flags; it runs on every bind so recycled rows keep it.
		holder.tvPriceYuan.getPaint().setFlags(holder.tvPriceYuan.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		
		return rowView;
	}

}
