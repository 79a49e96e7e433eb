/*
 * Runs the home screen from one paged product request that fills the banner carousel, the category
 * grid, the discount list and the main product grid. A pull-to-refresh scroll view drives full
 * reloads and further pages. last_pid is the paging cursor: 0 means a full reload that also
 * replaces banners, categories, discount items and the countdown, while a non-zero value appends
 * the page after that product id. Two Timers post to mHandler every second so UI work runs on the
 * main thread: one refreshes the cart expiry label, the other counts down the discount and reloads
 * everything when it reaches zero. Banner taps and scanned codes share one type rule for choosing
 * a detail screen.
 */
package com.mc.mmbaihuo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.CateAdapter;
import com.mc.mmbaihuo.adapter.ProductAdapter;
import com.mc.mmbaihuo.adapter.ProductHotAdapter;
import com.mc.mmbaihuo.cycleImage.ImageCycleView;
import com.mc.mmbaihuo.domain.ADInfo;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.domain.HomeBanner;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.ExpandGridView;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.join.zxing.CaptureActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: HomeActivity 
 * @Description: 首页
 *
 */

public class HomeActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Message id posted every second by cartTimer and handled by updateCart in mHandler.
	 */
	public static final int CART_DATA_REFRESH = 10007;//刷新购物车倒计时
	
	CateAdapter cAdapter;
	ProductHotAdapter hAdapter;
	ProductAdapter pAdapter;
	
	ExpandableHeightListView listView;
	ExpandGridView cGridView,pGridView;
	
	ProgressDialog pd;
	
	/**
	 * The adapters are built over these same list instances, so the lists are cleared and refilled
	 * in place rather than replaced.
	 */
	List<Category> cList=new ArrayList<Category>();
	List<Product> hList=new ArrayList<Product>();
	List<Product> pList=new ArrayList<Product>();
	
	Context mContext;
	
	/**
	 * Paging cursor: 0 requests the first page, otherwise it is the pid of the last product
	 * already shown.
	 */
	int last_pid=0;
	/**
	 * Set to false once a page comes back empty, and back to true on each full reload.
	 */
	boolean isMore=false;
	/**
	 * Checked before a pull-up loads the next page, set when a request is sent, and cleared when it
	 * succeeds or fails.
	 */
	boolean isLoading=false;//防止重复加载数据
	
	ImageCycleView mAdView;
	ArrayList<ADInfo> infos =new ArrayList<ADInfo>();
	
	ImageLoader imageLoader=ImageLoader.getInstance();
	
	PullToRefreshScrollView scrollWrap;
	RelativeLayout searchWrap,cartWrap,cateWrap,scanWrap;
	
	/**
	 * Remaining discount seconds, decremented on the clock Timer thread and read in mHandler.
	 */
	int seconds=0;
	Timer clockTimer=new Timer();
	Timer cartTimer=new Timer();
	
	TextView tvCartTime;
	
	String[] cNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
		initData();
		initCartTimer();
	}
	
	private void initView(){

		mContext=this;
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		
		cateWrap=(RelativeLayout)findViewById(R.id.cate_wrap);
		cateWrap.setOnClickListener(this);
		
		searchWrap=(RelativeLayout)findViewById(R.id.search_wrap);
		searchWrap.setOnTouchListener(Utils.TouchDark);
		searchWrap.setOnClickListener(this);
		
		cartWrap=(RelativeLayout)findViewById(R.id.cart_wrap);
		cartWrap.setOnTouchListener(Utils.TouchDark);
		cartWrap.setOnClickListener(this);
		
		scanWrap=(RelativeLayout)findViewById(R.id.scan_wrap);
		scanWrap.setOnTouchListener(Utils.TouchDark);
		scanWrap.setOnClickListener(this);
		
		
		scrollWrap=(PullToRefreshScrollView)findViewById(R.id.scroll_wrap);
		
		// BOTH enables the header pull, which triggers a full reload, and the footer pull, which
		// loads the next page.
		scrollWrap.setMode(PullToRefreshBase.Mode.BOTH);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(refreshView.isShownHeader()){
					last_pid=0;
					initData();
			     }else{
			    	 // A pull-up is refused when no pages remain, when a request is in flight, or
			    	 // when nothing has loaded yet. onRefreshComplete is still needed so the
			    	 // footer spinner stops.
			    	 if(!isMore||isLoading||pList.isEmpty()){
			    		 scrollWrap.onRefreshComplete();
			    		Utils.showToast(mContext, R.string.no_more);
				 	}else{
				 		// Example: if the last shown product has pid 532, the next request sends
				 		// last_pid=532.
				 		last_pid=pList.get(pList.size()-1).getPid();
				 		initData();
				 	}
			     }
				
			}
		});
		
		listView=(ExpandableHeightListView)findViewById(R.id.listView);
		listView.setExpanded(true);
		hAdapter=new ProductHotAdapter(mContext, hList);	
		listView.setAdapter(hAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Log.e("xy", "onclick="+position);
				startActivity(new Intent(mContext, ProductDetailActivity.class).putExtra("pid",
						hList.get(position).getPid()));
			}
		});
		
		cNames=mContext.getResources().getStringArray(R.array.array_cate);
		
		cGridView=(ExpandGridView)findViewById(R.id.c_gridview);
		cAdapter=new CateAdapter(mContext,cList,R.layout.item_cate_hot);
		cGridView.setAdapter(cAdapter);
		cGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent t=new Intent(mContext,TagListActivity.class);
				Bundle mBundle = new Bundle();
				// The whole Category object travels to TagListActivity as a Serializable extra
				// under "cate".
				mBundle.putSerializable("cate", cList.get(position));
				t.putExtras(mBundle);
				
				startActivity(t);

			}
		});

		pGridView=(ExpandGridView)findViewById(R.id.p_gridview);
		pAdapter=new ProductAdapter(mContext, pList);
		pGridView.setAdapter(pAdapter);
		pGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				startActivity(new Intent(mContext, ProductDetailActivity.class).putExtra("pid",
						pList.get(position).getPid()));
			}
		});
		
		pd=new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));

		mAdView=(ImageCycleView)findViewById(R.id.ad_view);
			
	}
	
	private void initCartTimer(){
		TimerTask task=new TimerTask() {
			
			@Override
			public void run() {
				Message msg=mHandler.obtainMessage();
				msg.what=CART_DATA_REFRESH;
				mHandler.sendMessage(msg);
			}
		};
		// Delay 0 and period 1000 ms. The task runs on the Timer's own thread, so it only posts a
		// message instead of touching views.
		cartTimer.schedule(task, 0, 1000);
		tvCartTime=(TextView)findViewById(R.id.tv_cart_time);	
	}
	
	private void updateCart(){
		String cartTime=CacheHelper.getInstance().getCartTimeRest();
		// The label is hidden when there is no remaining-time text or the cart holds no items.
		if(cartTime.equals("")||CacheHelper.getInstance().getCartNum()<=0){
			tvCartTime.setVisibility(View.GONE);
		}else{
			tvCartTime.setVisibility(View.VISIBLE);
			tvCartTime.setText(cartTime);
		}
	}
	
	
	/**
	 * @Description: 初始化顶部广告
	 */
	private void initBanner(List<HomeBanner> mList){
		// Cleared first so the carousel shows only the latest banners after a reload.
		infos.clear();
		for(int i=0;i<mList.size();i++){
			ADInfo item=new ADInfo();
			item.setUrl(Utils.getHomeBannerUrl(mList.get(i).getBid()));
			item.setNode_id(mList.get(i).getNode_id());
			item.setType(mList.get(i).getType());
			infos.add(item);
		}
		mAdView.setImageResources(infos, mAdCycleViewListener);
	}
	
	private void initData(){
		isLoading=true;
		// Only a full reload shows the dialog and re-arms isMore. Appending pages load silently.
		if(last_pid==0){
			pd.show();
			isMore=true;
		}
		RequestParams params = new RequestParams();
		params.put("last_pid", String.valueOf(last_pid));
		HttpRequest.objActionNoPd(mContext, params, "https://shop.example/index.php?r=product/list",
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {
					@Override
					public void onSuccess(JSONObject obj) {

						try {
							
							// "list" holds this page's products. An empty page ends paging, but
							// the code below still runs and appends nothing.
							List<Product> page=Utils.readJson2EntityList(obj.getString("list"), new Product());
							if(page.size()==0){
								isMore=false;
								Utils.showToast(mContext, R.string.no_more);
							}
							isLoading=false;
							
							// On a full reload the old products are cleared before this page is
							// added, and only then are the other sections rebuilt from the same
							// response.
							if(last_pid==0){
								pList.clear();
								pd.dismiss();
								
								List<HomeBanner> bannerList=Utils.readJson2EntityList(obj.getString("banner"), new HomeBanner());
								initBanner(bannerList);
								
								cList.clear();
								cList.addAll(Utils.readJson2EntityList(obj.getString("category"), new Category()));
								cAdapter.notifyDataSetChanged();
								
								hList.clear();
								hList.addAll(Utils.readJson2EntityList(obj.getString("discount"), new Product()));
								hAdapter.notifyDataSetChanged();
								
								// "second" restarts the discount countdown. initClock replaces any
								// running clock.
								seconds=obj.getInt("second");
								initClock();
							}
							
							pList.addAll(page);
							pAdapter.notifyDataSetChanged();
							scrollWrap.onRefreshComplete();
							
						} catch (Exception e) {
							Utils.showToast(mContext, R.string.connect_error);
							onFailure(null);
						}
					}

					@Override
					public void onFailure(String error) {
						if(last_pid==0){
							pd.dismiss();
							scrollWrap.onRefreshComplete();
						}
						// Cleared on every failure so the next pull-up can send a request again.
						isLoading=false;
						scrollWrap.onRefreshComplete();
					}
				});
	}
	
	
	/**
	 * Message id for each countdown tick; SCAN_RETURN is the request code used to start the
	 * scanner.
	 */
	private static final int DISCOUNT_CLOCK = 1001;//热销商品倒计时
	private static final int SCAN_RETURN = 1002;
	
	/**
	 * @Description: 初始化时钟
	 */
	private void initClock(){
		// a cancelled Timer cannot be reused, and a refresh must not add a second ticking task
		clockTimer.cancel();
		clockTimer=new Timer();
		TimerTask task=new TimerTask() {
			
			@Override
			public void run() {
				// The decrement happens before posting, so with seconds=3600 the first tick
				// displays "00 : 59 : 59".
				seconds--;
				Message msg=mHandler.obtainMessage();
				msg.what=DISCOUNT_CLOCK;
				mHandler.sendMessage(msg);
			}
		};
		clockTimer.schedule(task, 0, 1000);
	}
	
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			//热销商品倒计时
			case DISCOUNT_CLOCK:
				// When the countdown reaches zero, the clock stops and a full reload fetches fresh
				// discount data along with a new second value.
				if(seconds>0){
					hAdapter.setClock(getTime(seconds));
					hAdapter.notifyDataSetChanged();
				}else{
					clockTimer.cancel();
					last_pid=0;
					initData();
				}
				break;
			//更新购物车有效期
			case CART_DATA_REFRESH:
				updateCart();
				break;
			default:
				break;
			}
		}
		
	};

	
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener=new ImageCycleView.ImageCycleViewListener() {
		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			// Type 1 opens a product by pid and type 2 opens a recommendation by mid. Any other
			// value opens an article by mid.
			if(info.getType()==1){
				startActivity(new Intent(mContext, ProductDetailActivity.class).putExtra("pid",
						info.getNode_id()));
			}else if(info.getType()==2){
				startActivity(new Intent(mContext, RecommendActivity.class).putExtra("mid",
						info.getNode_id()));
			}else{
				startActivity(new Intent(mContext, ArticleActivity.class).putExtra("mid",
						info.getNode_id()));
			}
		}

		@Override
		public void displayImage(String imageURL, ImageView imageView) {
			imageLoader.displayImage(imageURL, imageView, MHApplication.options);// 使用ImageLoader对图片进行加装！
		}
	};

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_wrap:
			startActivity(new Intent(mContext, SearchActivity.class));
			break;
		case R.id.scan_wrap:
			
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, SCAN_RETURN);
			
			break;
		case R.id.cart_wrap:
			startActivity(new Intent(mContext, CartActivity.class));

			break;
		case R.id.cate_wrap:
			
			startActivity(new Intent(mContext,TagActivity.class));
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 处理扫码结果
			case SCAN_RETURN:
				// The scanner's "result" extra is parsed as JSON with integer "type" and
				// "node_id".
				String result = data.getExtras().getString("result");
				if (TextUtils.isEmpty(result)) {
					Utils.showToast(mContext, "扫描失败，请重试~");
					return;
				}else{
					try {
						JSONObject obj=new JSONObject(result);
						int type=obj.getInt("type");
						int node_id=obj.getInt("node_id");
						
						// Uses the same type-to-screen mapping as banner clicks.
						if(type==1){
							startActivity(new Intent(mContext, ProductDetailActivity.class).putExtra("pid",node_id));
						}else if(type==2){
							startActivity(new Intent(mContext, RecommendActivity.class).putExtra("mid",node_id));
						}else{
							startActivity(new Intent(mContext, ArticleActivity.class).putExtra("mid",node_id));

						}
						
					} catch (JSONException e) {
						// A payload that is not the expected JSON is only logged, and no screen
						// opens.
						e.printStackTrace();
					}

				}
				break;
			}
		}
	}
	
	/**
	 * Formats seconds as zero-padded "HH : MM : SS": 3725 gives hour 1, minute 2, second 5, shown
	 * as "01 : 02 : 05". Values of 0 or below return an empty string, and 100 hours or more shows
	 * three hour digits.
	 */
	private String getTime(int cha) {
		String time = "";
		if (cha > 0) {
			// 时
			int hour = cha / 3600;
			String hourStr = "";
			// 分
			int minite = (cha - hour * 3600) / 60;
			String miniteStr = "";
			// 秒
			int second = (cha - hour * 3600) - minite * 60;
			String secondStr = "";

			// 时
			if (hour < 10) {
				hourStr = "0" + hour;
			} else {
				hourStr = hour + "";
			}

			// 分
			if (minite < 10) {
				miniteStr = "0" + minite;
			} else {
				miniteStr = minite + "";
			}
			// 秒
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = second + "";
			}

			time = hourStr + " : " + miniteStr + " : " + secondStr;
		}
		return time;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with pushImageCycle in onPause, so the carousel cycles only while the screen is
		// in front.
		mAdView.startImageCycle();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mAdView.pushImageCycle();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mAdView.pushImageCycle();
		
		// Cancelling both timers stops any further messages from being posted to mHandler after
		// destruction.
		clockTimer.cancel();
		cartTimer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For Back, the method returns without calling super.onKeyDown, so the Activity's
			// default key handling is skipped for that key.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
