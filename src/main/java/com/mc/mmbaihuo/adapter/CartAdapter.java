/*
 * Shows shopping-cart products as rows with an image, title, price, quantity and up to two
 * attribute name/value pairs. Each row's minus, plus and delete buttons are routed by position to
 * a CartActionListener. Delete first asks for confirmation in a Holo light AlertDialog and calls
 * listener.delete only on the positive button. The adapter never changes quantities or the list
 * itself: the listener owns those changes, and because mData is the caller's list held by
 * reference, edits appear once rows are rebound.
 */
package com.mc.mmbaihuo.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CartActionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class CartAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	List<Product> mData;

	static class ViewHolder {
		ImageView ivBanner;
		TextView tvTitle;
		TextView tvPrice;
		TextView tvNumber;

		ImageView btnDel;
		ImageView btnAdd;
		ImageView btnCut;
		
		RelativeLayout attr1Wrap;
		RelativeLayout attr2Wrap;
		
		TextView tvAttr1;
		TextView tvAttr2;
		TextView tvAttr1Value;
		TextView tvAttr2Value;
	}

	ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();
	Context mContext;
	
	CartActionListener listener;

	public CartAdapter(Context context, List<Product> list, CartActionListener listener) {
		mInflater = LayoutInflater.from(context);
		mData = list;
		mContext = context;

		// The shared ImageLoader singleton is initialised here so displayImage has a configuration
		// before any row binds.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.listener = listener;
	}

	public int getCount() {
		return mData.size();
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
			rowView = mInflater.inflate(R.layout.item_cart, null);

			ViewHolder holder = new ViewHolder();

			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.tvPrice = (TextView) rowView.findViewById(R.id.tv_price);
			holder.ivBanner = (ImageView) rowView.findViewById(R.id.iv_banner);
			holder.tvNumber = (TextView) rowView.findViewById(R.id.tv_number);
			holder.btnDel = (ImageView) rowView.findViewById(R.id.btn_del);
			holder.btnAdd = (ImageView) rowView.findViewById(R.id.btn_add);
			holder.btnCut = (ImageView) rowView.findViewById(R.id.btn_cut);
			holder.attr1Wrap = (RelativeLayout) rowView.findViewById(R.id.attr1_wrap);
			holder.attr2Wrap = (RelativeLayout) rowView.findViewById(R.id.attr2_wrap);
			holder.tvAttr2 = (TextView) rowView.findViewById(R.id.tv_attr2);
			holder.tvAttr1 = (TextView) rowView.findViewById(R.id.tv_attr1);
			holder.tvAttr1Value = (TextView) rowView.findViewById(R.id.tv_attr1_value);
			holder.tvAttr2Value = (TextView) rowView.findViewById(R.id.tv_attr2_value);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		Product pro = mData.get(position);
		holder.tvTitle.setText(pro.getTitle());
		// The yuan sign is prefixed to whatever string form getPrice produces, with no formatting
		// or rounding applied here.
		holder.tvPrice.setText("￥"+pro.getPrice());
		// Appending an empty string turns the count into text. A bare int passed to setText would
		// be read as a string resource id.
		holder.tvNumber.setText(pro.getCount()+"");

		imageLoader.displayImage(
				Utils.getProductUrl(pro.getPid(), pro.getBanner_img()),
				holder.ivBanner, MHApplication.options);
		
		// All three button listeners capture position and are reattached on every bind, so a
		// recycled row reports its current index.
		holder.btnCut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.decrease(position);
			}
		});		
		holder.btnAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.increase(position);
			}
		});
		holder.btnDel.setOnClickListener(new OnClickListener() {
			// The Builder constructor that takes a theme needs API 11, and this annotation
			// silences the lint check for it.
			@SuppressLint("NewApi")
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext, AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage("是否删除此商品？");
				builder.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								listener.delete(position);
							}
						});
				// The negative button's handler is empty: the dialog simply closes and the item
				// stays in the cart.
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				builder.show();
			}
		});
		
		// An empty attribute name hides that attribute's whole row, and a null name would throw
		// here. Each wrap is shown or hidden on every bind so a recycled row does not keep a stale
		// attribute.
		if (!pro.getAttr1().equals("")) {
			holder.attr1Wrap.setVisibility(View.VISIBLE);
			holder.tvAttr1.setText(pro.getAttr1());
			holder.tvAttr1Value.setText(pro.getAttr1_value());
		} else {
			holder.attr1Wrap.setVisibility(View.GONE);
		}
		
		if (!pro.getAttr2().equals("")) {
			holder.attr2Wrap.setVisibility(View.VISIBLE);
			holder.tvAttr2.setText(pro.getAttr2());
			holder.tvAttr2Value.setText(pro.getAttr2_value());
		} else {
			holder.attr2Wrap.setVisibility(View.GONE);
		}

		return rowView;
	}
}
