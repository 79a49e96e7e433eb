/*
 * Binds a list of hot products to rows showing current price, struck-through original price,
 * title, banner and a shared clock string. The same clock text goes in every row and is set
 * through setClock. Rows reuse child views through a ViewHolder stored as the row's tag.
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

public class ProductHotAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	List<Product> pList;
	ViewHolder holder;
	
	/**
	 * One value shared by all rows; it starts empty, so rows show nothing until a clock is set.
	 */
	String clock = "";

	public ProductHotAdapter(Context context, List<Product> list){
		mInflater = LayoutInflater.from(context);
		mContext = context;
		pList = list;
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}
	
	public String getClock() {
		return clock;
	}

	/**
	 * Only changes the stored text; visible rows show it when they are next bound, e.g. after
	 * notifyDataSetChanged.
	 */
	public void setClock(String clock) {
		this.clock = clock;
	}

	@Override
	public int getCount() {
		return pList.size();
	}

	@Override
	public Object getItem(int position) {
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
		TextView tvCount;
		ImageView btnBuy;
		ImageView ivBanner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Child views are looked up only for a newly inflated row and read from the tag on reuse.
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.item_product_hot, null);
			ViewHolder holder = new ViewHolder();

			holder.tvPrice = (TextView) rowView.findViewById(R.id.tv_price);
			holder.tvPriceYuan = (TextView) rowView.findViewById(R.id.tv_price_yuan);
			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.tvCount = (TextView) rowView.findViewById(R.id.tv_count);
			holder.btnBuy = (ImageView) rowView.findViewById(R.id.btn_buy);
			holder.ivBanner = (ImageView) rowView.findViewById(R.id.iv_banner);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		Product pro = pList.get(position);
		
		holder.tvPrice.setText("￥" + pro.getPrice());
		holder.tvPriceYuan.setText("￥" + pro.getPrice_yuan());
		// ORs in the strike-through flag so the paint's other flags stay, and sets it on every
		// bind so recycled rows keep it.
		holder.tvPriceYuan.getPaint().setFlags(holder.tvPriceYuan.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		holder.tvTitle.setText(pro.getTitle());
		
		imageLoader.displayImage(Utils.getProductUrl(pro.getPid(), pro.getBanner_img()), holder.ivBanner,
				MHApplication.options);
		
		// Every row gets the same clock text, whatever product it shows.
		holder.tvCount.setText(clock);
		

		return rowView;
	}

}
