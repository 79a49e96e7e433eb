/*
 * Binds a list of orders to rows showing order number, status label, formatted creation time and a
 * price summary. Each row holds a nested list of the order's products, given a new
 * OrderProductInfoAdapter on every bind. Recycled rows reuse views through a ViewHolder stored as
 * the row's tag.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Order;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	List<Order> mData;
	ViewHolder holder;
	int oid;
	
	/**
	 * Indexed directly by order status, so statuses 0 to 3 map to these labels in order; any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	String[] statusStr = new String[]{"未付款", "等待发货", "已经发货，配送中", "交易完成"};
	

	
	public OrderAdapter(Context context, List<Order> _mList){
		mInflater = LayoutInflater.from(context);
		mData = _mList;
		mContext = context;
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
		TextView tvOid;
		TextView tvStatus;
		TextView tvDate;
		TextView tvDes;
		ExpandableHeightListView listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Child views are looked up only when a row is first inflated; recycled rows read them
		// back from the tag.
		if(rowView == null){
			rowView = mInflater.inflate(R.layout.item_order, null);
			ViewHolder holder = new ViewHolder();

			holder.tvOid = (TextView) rowView.findViewById(R.id.tv_oid);
			holder.tvStatus = (TextView) rowView.findViewById(R.id.tv_status);
			holder.tvDate = (TextView) rowView.findViewById(R.id.tv_date);
			holder.tvDes = (TextView) rowView.findViewById(R.id.tv_des);
			holder.listView = (ExpandableHeightListView) rowView.findViewById(R.id.p_listview);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		Order order = mData.get(position);
		
		// Builds the total from product and mail price, and repeats the mail price as the shipping
		// share.
		holder.tvOid.setText("编号 " + order.getOid());
		holder.tvStatus.setText(statusStr[order.getStatus()]);
		
		holder.tvDate.setText(Utils.transTimeOrder(order.getCreated_time()));
		
		holder.tvDes.setText("合计：￥" + (order.getMail_price() + order.getProduct_price())
				+ " (含运费￥"+ order.getMail_price() +")");
		
		// A new nested adapter is built per bind, so a recycled row always lists the products of
		// the order it shows.
		OrderProductInfoAdapter adapter = new OrderProductInfoAdapter(mContext, order.getProduct_list());
		holder.listView.setExpanded(true);
		holder.listView.setAdapter(adapter);
		// Taps on products inside an order row do nothing.
		holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
			}
		});
		
		return rowView;
	}

}
