/*
 * Shows a two-tab favourites screen: a ViewPager holds the product fragment at page 0 and the
 * album fragment at page 1, and two header TextViews switch between them. Every page change, from
 * a header tap or a swipe, recolours the header text and slides a half-width indicator View
 * between offset and position_one. The album fragment's activityClick runs whenever page 1 is
 * selected. initView must run before initWidth because initWidth reads mContext, which initView
 * sets.
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.MyFragmentPagerAdapter;
import com.mc.mmbaihuo.fragment.CollectMFragment;
import com.mc.mmbaihuo.fragment.CollectPFragment;
import com.mc.mmbaihuo.utils.DensityUtil;
import com.mc.mmbaihuo.widget.CacheHelper;

import java.util.ArrayList;

/**
 * @ClassName: CollectActivity 
 * @Description: 收藏页面
 *
 */

public class CollectActivity extends BaseActivity {
	
	TextView btnProduct,btnMagazine;
	LinearLayout layoutSelect;
	/**
	 * Created in code by initWidth and added to layoutSelect, not inflated from the layout.
	 */
	View selectBg;
	
	CollectMFragment mCollect;//专辑
	CollectPFragment pCollect;//商品
	
	/** 页卡内容 */
	ViewPager mPager;
	/** Fragment列表 */
	ArrayList<Fragment> fragmentsList;
	
	/** 动画图片偏移量 */
	int offset = 0;
	/** 当前页卡编号 */
	int currIndex;
	/** 单个水平动画位置 */
	int position_one;
	/** 底部水平动画线的宽度 */
	int bottomLineWidth;
	
	Context mContext;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		initView();
		// selectBg must exist before onPageSelected runs, because that method animates it.
		initWidth();
	}
	
	private void initView(){
		mContext=this;
		CacheHelper.init(mContext);
		
		btnProduct=(TextView)findViewById(R.id.btn_product);
		btnMagazine=(TextView)findViewById(R.id.btn_magazine);
		
		// Header indices are pager page numbers, so the product button maps to page 0 and the
		// album button to page 1.
		btnProduct.setOnClickListener(new MyOnClickListener(0));
		btnMagazine.setOnClickListener(new MyOnClickListener(1));

		mPager=(ViewPager)findViewById(R.id.viewPager);
		fragmentsList=new ArrayList<Fragment>();
		
		mCollect=new CollectMFragment();
		pCollect=new CollectPFragment();
		
		// Page order matters. Index 0 is pCollect and index 1 is mCollect, and the header click
		// indices and onPageSelected both rely on that.
		fragmentsList.add(pCollect);
		fragmentsList.add(mCollect);
		
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentsList));
		mPager.setCurrentItem(0);
		// With only two pages, a limit of 2 keeps both fragments alive while swiping between them.
		mPager.setOffscreenPageLimit(2);
	}
	
	
	
	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index=0;
		public MyOnClickListener(int i){
			index=i;
		}
		@Override
		public void onClick(View view) {
			mPager.setCurrentItem(index);
			// Tapping the album header calls activityClick here and again through onPageSelected
			// when the page actually changes.
			if(index==1)
				mCollect.activityClick();
		}
	};
	
	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int state) {			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				updateText(btnProduct);
				// currIndex still holds the previous page at this point, because it is only
				// overwritten after the switch. A slide is built only when moving away from the
				// other tab.
				if(currIndex==1)
					animation = new TranslateAnimation(position_one, offset, 0, 0);
				break;
			case 1:
				if(currIndex==0)
					animation = new TranslateAnimation(offset, position_one, 0, 0);
				updateText(btnMagazine);
				mCollect.activityClick();
				break;
			}
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			selectBg.startAnimation(animation);
		}
	}
	
	/**
	 * 设置移动滑块
	 */
	private void initWidth(){
		layoutSelect=(LinearLayout)findViewById(R.id.layoutSelect);
		selectBg=new View(this);
		selectBg.setBackgroundColor(0xFF610F02);
		// Both tabs share a 140dp bar, so the indicator is half of it. On a 2.0 density screen w
		// is 280px, the indicator is 140px wide and position_one is 140.
		int w=DensityUtil.dip2px(mContext, 140);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(w/2,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutSelect.addView(selectBg,mParams);
		offset=0;
		position_one=offset+(int)(w/2.0);
	}
	
	/**
	 * 更新选项背景字体
	 * @param clickBtn
	 */
	private void updateText(TextView clickBtn){
		btnProduct.setTextColor(getResources().getColor(R.color.white));
		btnMagazine.setTextColor(getResources().getColor(R.color.white));
		// Both buttons are reset to white first, so only the selected one keeps the page_title
		// colour.
		clickBtn.setTextColor(getResources().getColor(R.color.page_title));
	}
	
}
