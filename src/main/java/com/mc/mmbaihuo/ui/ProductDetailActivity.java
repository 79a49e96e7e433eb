/*
 * Shows one product, chosen by the "pid" intent extra, and lets the user bookmark it, add it to a
 * locally cached cart, or buy it at once. initData fetches the product, its banner images, a
 * collect flag and description rows, then updateUi fills the views. product stays null until that
 * first load succeeds, and each click handler checks for this. A Timer on a background thread
 * posts CART_DATA_REFRESH every second to mHandler, which updates the cart label on the main
 * thread. The buy path creates an order, then opens PayActivity for a result, and on RESULT_OK it
 * opens PayResultActivity.
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.ProductDesAdapter;
import com.mc.mmbaihuo.cycleImage.ImageCycleView;
import com.mc.mmbaihuo.domain.ADInfo;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.ProductBanner;
import com.mc.mmbaihuo.domain.ProductDetail;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.sub.PayActivity;
import com.mc.mmbaihuo.ui.sub.PayResultActivity;
import com.mc.mmbaihuo.utils.DensityUtil;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.CartSelectListener;
import com.mc.mmbaihuo.widget.CustomDialog;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Request code for PayActivity, matched in onActivityResult.
	 */
	private static final int PAY_FINISH = 1001;
	public static final int CART_DATA_REFRESH = 10007;
	int pid=0;
	Context mContext;
	ImageCycleView mAdView;
	/**
	 * Created as a field on the main thread, so messages posted from the Timer thread are handled
	 * on the UI thread, where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CART_DATA_REFRESH:
				updateCart();
				break;
			default:
				break;
			}
		}
	};
	TextView tvTitle,tvPrice,tvPriceYuan,tvDescription,tvCartTime;
	List<ProductBanner> bList=new ArrayList<ProductBanner>();
	List<TextView> tvTag=new ArrayList<TextView>();
	RelativeLayout headerWrap;
	ImageView ivCollect;
	/**
	 * Records the current header state so the background is set only when the scroll position
	 * crosses the threshold, not on every move.
	 */
	boolean isTop=true;
	ExpandableHeightListView dListView;
	ProductDesAdapter dAdapter;
	PullToRefreshScrollView scrollWrap;// 下拉刷新
	List<ProductDetail> dList=new ArrayList<ProductDetail>();
	ArrayList<ADInfo> infos = new ArrayList<ADInfo>();
	Button btnCart,btnBuy;
	LinearLayout cartWrap;
	ImageLoader imageLoader=ImageLoader.getInstance();
	Product product;//加入购物车商品
	List<Product> cartList=new ArrayList<Product>();
	CartSelectListener cartListener,buyListener;
	/**
	 * 1 means the product is in the user's collection; updated locally after a successful toggle.
	 */
	int is_collect=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		initView();
		initData();
		initCartTimer();
	}
	
	private void initView(){
		mContext=this;
		// Must run before any CacheHelper.getInstance() call in the cart listener or in
		// updateCart.
		CacheHelper.init(mContext);

		// Defaults to 0 when the extra is absent.
		pid=getIntent().getIntExtra("pid", 0);
		tvTitle=(TextView) findViewById(R.id.tv_title);
		tvPrice=(TextView) findViewById(R.id.price);
		tvPriceYuan=(TextView) findViewById(R.id.price_yuan);
		tvDescription=(TextView) findViewById(R.id.tv_description);
		scrollWrap=(PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		headerWrap=(RelativeLayout) findViewById(R.id.header_wrap);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				initData();
			}
		});
		//滑动监听
		scrollWrap.getRefreshableView().setOnTouchListener(new TouchListenerImpl());
		dListView=(ExpandableHeightListView) findViewById(R.id.d_listView);
		dListView.setExpanded(true);
        dAdapter=new ProductDesAdapter(mContext, dList);
        dListView.setAdapter(dAdapter);
		
		mAdView=(ImageCycleView) findViewById(R.id.ad_view);
		
		TextView tag1=(TextView) findViewById(R.id.tv_tag_1);
		TextView tag2=(TextView) findViewById(R.id.tv_tag_2);
		TextView tag3=(TextView) findViewById(R.id.tv_tag_3);
		TextView tag4=(TextView) findViewById(R.id.tv_tag_4);
		TextView tag5=(TextView) findViewById(R.id.tv_tag_5);
		
		// Kept in slot order so updateUi can fill tags by index, up to five.
		tvTag.add(tag1);
		tvTag.add(tag2);
		tvTag.add(tag3);
		tvTag.add(tag4);
		tvTag.add(tag5);
		
		btnCart=(Button) findViewById(R.id.btn_cart);
		btnCart.setOnTouchListener(Utils.TouchDark);
		btnCart.setOnClickListener(this);
		btnBuy=(Button) findViewById(R.id.btn_buy);
		btnBuy.setOnTouchListener(Utils.TouchDark);
		btnBuy.setOnClickListener(this);
		
		cartWrap=(LinearLayout) findViewById(R.id.cart_wrap);
		cartWrap.setOnTouchListener(Utils.TouchDark);
		cartWrap.setOnClickListener(this);
		
		ivCollect=(ImageView) findViewById(R.id.iv_collect);
		ivCollect.setOnTouchListener(Utils.TouchDark);
		ivCollect.setOnClickListener(this);
		
		cartListener=new CartSelectListener(){
			@Override
			public void select(String attr1_value, String attr2_value, int count) {
				// Merges the selection into the cached cart: an entry with the same pid and both
				// attribute values gets its count raised, otherwise a new entry copied from
				// product is appended. For example, a cached "red"/"L" entry with count 2, picked
				// again with count 3, becomes 5. The cart is then saved back.
				cartList=CacheHelper.getInstance().getCartList();
				boolean isSame=false;
				for(int i=0;i<cartList.size();i++){
					if(cartList.get(i).getPid()==product.getPid() && cartList.get(i).getAttr1_value().equals(attr1_value) &&
							cartList.get(i).getAttr2_value().equals(attr2_value)){
						cartList.get(i).setCount(cartList.get(i).getCount()+count);
						isSame=true;
					}
				}
				if(isSame==false){
					Product pro=new Product();
					pro.setProduct(product);
					pro.setCount(count);
					pro.setAttr1_value(attr1_value);
					pro.setAttr2_value(attr2_value);
					cartList.add(pro);
				}
				CacheHelper.getInstance().setCartList(cartList);
				cartRefresh();
				// Seconds since the epoch, stored as the cart time that updateCart later reads
				// back as remaining-time text.
				int nowTime=(int)(System.currentTimeMillis()/1000);
				CacheHelper.getInstance().setCartTime(nowTime);
			}
		};
		
		buyListener=new CartSelectListener(){
			@Override
			public void select(String attr1_value, String attr2_value, int count) {
				// Buying directly builds a single Product and never touches the cached cart.
				Product pro=new Product();
				pro.setProduct(product);
				pro.setCount(count);
				pro.setAttr1_value(attr1_value);
				pro.setAttr2_value(attr2_value);
				doBuy(pro);
			}
		};
	}
	
	private void initData(){
		//获取当前商品基本信息
		RequestParams params = new RequestParams();
		params.put("pid", String.valueOf(pid));
		HttpRequest.objAction(mContext, params, "https://api.example/index.php?r=product/detail", null, new AbstractHttpRequestCallBack<JSONObject>(mContext){
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// A return_code of 1000 is treated as success; any other code shows
					// return_info as a toast.
					if(obj.getInt("return_code")==1000){
						product=(Product) Utils.readJson2Entity(obj.getString("product"), new Product());
						bList.clear();
						bList=Utils.readJson2EntityList(obj.getString("banner"), new ProductBanner());
						is_collect=obj.getInt("is_collect");
						dList.clear();
						dList.addAll(Utils.readJson2EntityList(obj.getString("detail"), new ProductDetail()));
						updateUi();
					}else{
						Utils.showToast(mContext,obj.getString("return_info"));
					}
				} catch (Exception e) {
					// A malformed field in the reply is handled the same way as a failed request.
					onFailure(null);
				}
				// Completed in every branch so the pull-to-refresh indicator always stops.
				scrollWrap.onRefreshComplete();
			}

			@Override
			public void onFailure(String error) {
				super.onFailure(error);
				scrollWrap.onRefreshComplete();
			}
		});
	}

	Timer cartTimer=new Timer();
	private void initCartTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = CART_DATA_REFRESH;
				mHandler.sendMessage(msg);
			}
		};
		// No initial delay and a 1000 ms period, so the first tick is queued at once. Its message
		// runs on the main thread only after onCreate returns, which is after tvCartTime is
		// assigned below.
		cartTimer.schedule(task, 0, 1000);// 每1秒发送一次
		
		tvCartTime=(TextView) findViewById(R.id.tv_cart_time);
	}

	private void updateCart() {
		String cartTime=CacheHelper.getInstance().getCartTimeRest();
		// An empty remaining-time string or a cart count of zero or less shows the plain label in
		// grey; otherwise the remaining time is shown in the price colour.
		if(cartTime.equals("") || CacheHelper.getInstance().getCartNum()<=0){
			tvCartTime.setText("购物车");
			tvCartTime.setTextColor(getResources().getColor(R.color.grey));
		}else{
			tvCartTime.setText(cartTime);
			tvCartTime.setTextColor(getResources().getColor(R.color.price));
		}
	}
	
	private void updateUi(){
		tvTitle.setText(product.getTitle());
		tvPrice.setText("￥"+product.getPrice());
		tvPriceYuan.setText("￥"+product.getPrice_yuan());
		tvDescription.setText(product.getDescription());
		// OR-ing the flag keeps the paint's existing flags and adds a strike-through to the
		// original price.
		tvPriceYuan.getPaint().setFlags(tvPriceYuan.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// infos must be rebuilt from bList before it is passed to the banner view on the next
		// line.
		initAd();
		mAdView.setImageResources(infos, mAdCycleViewListener);
		dAdapter.notifyDataSetChanged();
		mAdView.setFocusable(true);
		mAdView.setFocusableInTouchMode(true);
		mAdView.requestFocus();
		// Tags are comma-separated and only the first five are shown: "a,b,c,d,e,f" fills five
		// slots and drops "f".
		if(!product.getTag().equals("")){
			String[] mtag=product.getTag().split(",");
			for(int i=0;i<mtag.length;i++){
				if(i<5){
					tvTag.get(i).setText(mtag[i]);
					tvTag.get(i).setVisibility(View.VISIBLE);
				}
			}
		}
		//收藏
		if(is_collect==1){
			ivCollect.setImageResource(R.drawable.icon_collect_select);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_collect:
			//详情加载完成前点击不处理
			if(product!=null && checkLogin(0,"")){
				RequestParams param=new RequestParams();
				param.put("pid",String.valueOf(product.getPid()));
				String url="https://api.example/index.php?r=productCollect/create";//添加收藏
				// The current flag picks the endpoint: delete when already collected, create
				// otherwise.
				if(is_collect==1){//取消收藏
					url="https://api.example/index.php?r=productCollect/delete";
				}
				HttpRequest.simpleAction(mContext, param, url, new AbstractHttpRequestCallBack<SimpleReturn>(mContext){
					@Override
					public void onSuccess(SimpleReturn obj) {
						if(obj.getReturn_code()!=1000){
							Utils.showToast(mContext, obj.getReturn_info());
						}else{
							// The collect count, flag and icon are flipped only after the server
							// confirms success.
							if(is_collect==1){
								product.setCollect_num(product.getCollect_num()-1);
								is_collect=0;
								ivCollect.setImageResource(R.drawable.icon_collect);
							}else{
								product.setCollect_num(product.getCollect_num()+1);
								is_collect=1;
								ivCollect.setImageResource(R.drawable.icon_collect_select);
							}
						}
					}
				});
			}
			break;
		case R.id.cart_wrap:
			startActivity(new Intent(mContext,CartActivity.class));
			break;
		case R.id.btn_buy:
			if(product!=null && checkLogin(0,"")){
				CustomDialog.createCartDialog(mContext, buyListener, product).show();
			}
			break;
		case R.id.btn_cart:
			// Adding to the cart needs no login check, while buying does.
			if(product!=null){
				CustomDialog.createCartDialog(mContext, cartListener, product).show();
			}
			break;
		default:
			break;
		}
	}
	
	private void doBuy(final Product pro){
		// Unit price times count, e.g. 12.5 × 3 = 37.5. This total is sent as product_price and
		// passed on to PayActivity.
		final float totalPrice=pro.getPrice()*pro.getCount();
		RequestParams param=new RequestParams();
		// The plural keys each carry the single value for this one product.
		param.put("pids", String.valueOf(pro.getPid()));
		param.put("counts", String.valueOf(pro.getCount()));
		param.put("titles", pro.getTitle());
		param.put("prices", String.valueOf(pro.getPrice()));
		param.put("attr1s", pro.getAttr1_value());
		param.put("attr2s", pro.getAttr2_value());
		param.put("product_price", String.valueOf(totalPrice));
		HttpRequest.objAction(mContext, param, "https://api.example/index.php?r=order/create", null, new AbstractHttpRequestCallBack<JSONObject>(mContext){
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					if(obj.getInt("return_code")==1000){
						Intent t=new Intent(mContext,PayActivity.class);
						t.putExtra("oid", obj.getInt("oid"));
						t.putExtra("product_price",totalPrice);
						t.putExtra("is_buy", 1);
						Bundle mBundle = new Bundle(); 
						mBundle.putSerializable("product", pro);  
						t.putExtras(mBundle);
						// Started for a result so that a successful payment returns here under
						// PAY_FINISH.
						ProductDetailActivity.this.startActivityForResult(t, PAY_FINISH);
					}else{
						Utils.showToast(mContext,obj.getString("return_info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case PAY_FINISH:
				startActivity(new Intent(mContext,PayResultActivity.class));
				break;
			default:
				break;
			}
		}
	}
	
	private class TouchListenerImpl implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_MOVE: // 按下移动
				int scrollY = view.getScrollY();
				// The 135dp threshold is converted to pixels. Above it the header stays
				// transparent; at or beyond it the header takes the main colour.
				if(scrollY<DensityUtil.dip2px(mContext, 135)){
					if(!isTop){
						headerWrap.setBackgroundColor(getResources().getColor(R.color.transparent));
						isTop=true;
					}
				}else{
					if(isTop){
						headerWrap.setBackgroundColor(getResources().getColor(R.color.main));
						isTop=false;
					}
				}
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the ScrollView still scrolls.
			return false;
		}
	}
	
	/**
	 * 加载广告图片
	 */
	private void initAd(){
		infos.clear();
		// One ADInfo is made per banner, with its URL built from pid and the image name.
		for(int i=0;i<bList.size();i++){
			ADInfo info=new ADInfo();
			info.setUrl(Utils.getProductUrl(pid, bList.get(i).getImg_name()));
			infos.add(info);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cycling is started on resume and pushImageCycle is called on pause and on destroy.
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
		// Cancelling stops the timer thread from posting cart updates to a destroyed activity.
		cartTimer.cancel();
	}
	
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
		public void onImageClick(ADInfo info, int position, View imageView) {
			
		}
		
		@Override
		public void displayImage(String imageURL, ImageView imageView) {
			// Images are loaded through the shared ImageLoader with the application-wide display
			// options.
			imageLoader.displayImage(imageURL, imageView, MHApplication.options);
		}
	};
}
