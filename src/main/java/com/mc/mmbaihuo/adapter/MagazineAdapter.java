/*
 * Binds a list of magazines to rows showing title, banner, collect count and a collect toggle,
 * reusing recycled rows through a tagged ViewHolder. Each bind attaches a fresh
 * CollectClickListener holding that row's count text, icon and Magazine. A tap first passes
 * checkLogin, then posts the magazine id to the create or delete endpoint. On a 1000 return code
 * the listener flips the Magazine's collect state and count and rebinds the list.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Magazine;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.LoginActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Wraps the caller's list without copying it, so changes to that list show after
 * notifyDataSetChanged.
 */
public class MagazineAdapter extends BaseAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater mInflater;
	Context mContext;
	List<Magazine> mList;
	ViewHolder holder;

	
	public MagazineAdapter(Context context, List<Magazine> _mList){
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mList = _mList;
		// Initialises the shared ImageLoader singleton with the library's default configuration
		// for this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns null for every position, so getItem gives no data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView tvTitle;
		ImageView ivBanner;
		TextView tvCollectNum;
		ImageView ivCollect;
		RelativeLayout collectWrap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if(rowView == null){
			// Inflating with a null parent means the layout params on the item layout's root are
			// not applied from a parent.
			rowView = mInflater.inflate(R.layout.item_magazine, null);
			ViewHolder holder = new ViewHolder();

			holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
			holder.ivBanner = (ImageView)rowView.findViewById(R.id.iv_banner);
			holder.tvCollectNum = (TextView) rowView.findViewById(R.id.tv_collect_num);
			holder.ivCollect = (ImageView)rowView.findViewById(R.id.iv_collect);
			holder.collectWrap = (RelativeLayout)rowView.findViewById(R.id.collect_wrap);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		Magazine ma = mList.get(position);
		
		holder.tvTitle.setText(ma.getTitle());
		
		imageLoader.displayImage(Utils.getMagazineUrl(ma.getMid()), holder.ivBanner,
				MHApplication.options);
		
		// Appending an empty string turns the count into text, so setText gets a CharSequence and
		// not an int resource id.
		holder.tvCollectNum.setText(ma.getCollect_num()+"");
		// Only 1 counts as collected; any other value gets the unselected icon and white count.
		if(ma.getIs_collect() == 1){
			holder.ivCollect.setImageResource(R.drawable.icon_collect_maga_selected);
			holder.tvCollectNum.setTextColor(mContext.getResources().getColor(R.color.main));
		}else{
			holder.ivCollect.setImageResource(R.drawable.icon_collect_maga_list);
			holder.tvCollectNum.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		
		// A new listener is set on every bind, so a recycled row always acts on the magazine it
		// currently shows.
		holder.collectWrap.setOnClickListener(new CollectClickListener(holder.tvCollectNum, holder.ivCollect, ma));
		
		return rowView;
	}
	
	
	/**
	 * Holds the views and Magazine of one bind; the Magazine object itself is updated, so the list
	 * sees the new state.
	 */
	private class CollectClickListener implements View.OnClickListener{
		
		private ImageView ivCollect;
		private TextView tvCollect;
		private Magazine ma;
		
		public CollectClickListener(TextView tvCollect, ImageView ivCollect, Magazine ma){
			this.ivCollect = ivCollect;
			this.tvCollect = tvCollect;
			this.ma = ma;
		}

		@Override
		public void onClick(View v) {
			
			// When not logged in, checkLogin opens the login screen and the click sends no
			// request.
			if(checkLogin(0, "")){
				
				RequestParams params = new RequestParams();
				params.put("mid", String.valueOf(ma.getMid()));
				
				String url = "https://shop.example/index.php?r=magazineCollect/create";
				// The current state picks the action: collected goes to delete, otherwise create.
				if(ma.getIs_collect() == 1){
					url = "https://shop.example/index.php?r=magazineCollect/delete";
				}
				
				HttpRequest.simpleAction(mContext, params, url, new AbstractHttpRequestCallBack<SimpleReturn>(mContext){

					@Override
					public void onSuccess(SimpleReturn obj) {
						// Example: count 12 and not collected gives create; on code 1000 the count
						// becomes 13 and is_collect becomes 1. Other codes only show the server's
						// message.
						if(obj.getReturn_code() == 1000){
							if(ma.getIs_collect() == 1){
								ivCollect.setImageResource(R.drawable.icon_collect_maga_list);
								ma.setCollect_num(ma.getCollect_num() - 1);
								ma.setIs_collect(0);
								tvCollect.setText(ma.getCollect_num() + "");
							}else{
								ivCollect.setImageResource(R.drawable.icon_collect_maga_selected);
								ma.setCollect_num(ma.getCollect_num() + 1);
								ma.setIs_collect(1);
								tvCollect.setText(ma.getCollect_num() + "");
							}
							// the row may show another magazine by now: rebind the rows from the list
							notifyDataSetChanged();
						}
						else Utils.showToast(mContext, obj.getReturn_info());
					}
					
				});
				
			}
		}
		
		
	}
	

	/**
	 * A uid of 0 counts as not logged in; then the login screen starts and page and params are
	 * stored, and false is returned.
	 */
	protected boolean checkLogin(int page, String params){
		boolean flag = false;
		
		CacheHelper.init(mContext);
		UserInfo info = CacheHelper.getInstance().getLoginInfo();
		if(info.getUid() == 0)
			mContext.startActivity(new Intent(mContext, LoginActivity.class));
		else
			flag = true;
		
		// remember where to return after login
		if(!flag){
			CacheHelper.init(mContext);
			CacheHelper.getInstance().setLoginPage(page);
			CacheHelper.getInstance().setLoginParam(params);
		}
		
		return flag;
	}
}
