/*
 * Renders the blocks of an article as list rows, where each ArticleDetail becomes either a text
 * paragraph or an image scaled to the screen width. Rows are recycled through a ViewHolder kept in
 * the view tag. Images load asynchronously through the Universal Image Loader singleton, which the
 * constructor initialises with a default configuration so displayImage can run when the first row
 * binds.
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
import com.mc.mmbaihuo.domain.ArticleDetail;
import com.mc.mmbaihuo.utils.DensityUtil;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class ArticleAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	Context mContext;

	static class ViewHolder {
		TextView tvContent;
		ImageView ivBanner;
	}

	ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();

	List<ArticleDetail> mList;

	public ArticleAdapter(Context context, List<ArticleDetail> list) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mList = list;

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
			rowView = mInflater.inflate(R.layout.item_article, null);

			ViewHolder holder = new ViewHolder();

			holder.tvContent = (TextView) rowView.findViewById(R.id.tv_content);
			holder.ivBanner = (ImageView) rowView.findViewById(R.id.iv_banner);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		ArticleDetail detail = mList.get(position);
		
		// An empty image name marks a text block. getImg_name must not return null, or this
		// comparison throws.
		if (detail.getImg_name().equals("")) {
			holder.tvContent.setText(detail.getContent());
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.ivBanner.setVisibility(View.GONE);
		} else {
			// The available width is the screen width minus 20dp converted to pixels.
			int now_width = Utils.SCREENWIDTH - DensityUtil.dip2px(mContext, 20.0F);
			// Integer math keeps the image's aspect ratio: with now_width 700, width 1400 and
			// height 900, 700*10000/1400 = 5000, then 5000*900/10000 = 450. A width of 0 throws
			// ArithmeticException.
			int now_height = now_width * 10000 / detail.getWidth()
					* detail.getHeight() / 10000;

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					now_width, now_height);

			// The new params replace those from the layout file, so the margins are set to zero
			// explicitly.
			lp.setMargins(0, 0, 0, 0);
			holder.ivBanner.setLayoutParams(lp);

			imageLoader.displayImage(
					Utils.getMagazineDetailUrl(detail.getMid(),
							detail.getImg_name()), holder.ivBanner,
					MHApplication.options);

			// Visibility is set in both branches because a recycled row may have shown the other
			// kind of block.
			holder.tvContent.setVisibility(View.GONE);
			holder.ivBanner.setVisibility(View.VISIBLE);
		}

		return rowView;
	}
}
