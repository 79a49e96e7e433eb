/*
 * Binds a product's detail sections to rows that each show either a text block or an image. An
 * empty image name selects text, and otherwise the image is sized to the screen width minus a 20dp
 * margin, keeping its ratio. Each bind sets both views' visibility, so a recycled row never shows
 * the other kind's content.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.ProductDetail;
import com.mc.mmbaihuo.utils.DensityUtil;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class ProductDesAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	List<ProductDetail> mList;
	ViewHolder holder;
	
	public ProductDesAdapter(Context context, List<ProductDetail> _mList){
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mList = _mList;
		// Initialises the shared ImageLoader singleton with the default configuration for this
		// context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}
	
	@Override
	public int getCount() {
		return mList.size();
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
		ImageView ivBanner;
		TextView tvContent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Finds the child views once per inflated row and reuses them from the tag afterwards.
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.item_product_des, null);
			ViewHolder holder = new ViewHolder();

			holder.tvContent = (TextView)rowView.findViewById(R.id.tv_content);
			holder.ivBanner = (ImageView)rowView.findViewById(R.id.iv_banner);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		ProductDetail detail = mList.get(position);
		// Calling equals on the image name means a null name throws instead of choosing the text
		// branch.
		if(detail.getImg_name().equals("")){
			holder.tvContent.setText(detail.getContent());
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.ivBanner.setVisibility(View.GONE);
		}else{
			
			// scale the image to the screen width, keeping its aspect ratio
			int now_width = Utils.SCREENWIDTH - DensityUtil.dip2px(mContext, 20.0F);
			// Integer math scales by 10000 to keep four digits of the ratio; e.g. width 700 and an
			// image of 350×500 gives 7,000,000/350=20000, ×500=10,000,000, /10000=1000. A width of
			// 0 throws ArithmeticException.
			int now_height = now_width * 10000 / detail.getWidth() * detail.getHeight() / 10000;
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(now_width, now_height);
			// Zero margins so the image fills the computed width exactly.
			lp.setMargins(0, 0, 0, 0);
			
			holder.ivBanner.setLayoutParams(lp);
			
			imageLoader.displayImage(Utils.getProductDetailUrl(detail.getPid(), detail.getImg_name()), holder.ivBanner,
					MHApplication.options);
			
			holder.tvContent.setVisibility(View.GONE);
			holder.ivBanner.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}

}
