/*
 * Shows one category's header (image, name and description) above a paged grid of that category's
 * products. The Category arrives in the intent extra "cate", and initData sends its cid with
 * last_pid to the product category endpoint. A last_pid of 0 is the first page: it shows the
 * progress dialog and the reply replaces pList, while a footer pull sends the last shown product's
 * pid and the reply is appended. isLoading and isMore are shared by the refresh listener and the
 * callbacks to block overlapping loads and pulls past an empty page.
 */
package com.mc.mmbaihuo.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.ProductAdapter;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CircularImageView;
import com.mc.mmbaihuo.widget.ExpandGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**@category 创建商品的目录视图展示
 * */
public class TagListActivity extends BaseActivity {
	/**上下文对象*/
	Context mContext;

	/**根据类型显示目录*/
	CircularImageView ivAvatar;
	/**显示目录名称*/
	TextView tvName;
	/**显示目录描述*/
	TextView tvDescription;
	/**标题提示*/
	TextView tvPageTitle;
	/**目录对象*/
	Category cate;

	/**提示框*/
	ProgressDialog pd;
	/**可以进行拖动刷新*/
	PullToRefreshScrollView scrollWrap;
	/**商品展示视图*/
	ExpandGridView pGridView;
	/**商品适配器对象*/
	ProductAdapter pAdapter;
	/**商品对象集合*/
	List<Product> pList = new ArrayList<Product>();
	/**标计最后的一个对象id，用于加载函数*/
	int last_pid=0;
	/**判断是否可以继续加载*/
	boolean isMore = false;
	/**判断是否正在加载中*/
	boolean isLoading =false;
	/**目录类型的id*/
	int cid=0;
	
	/**图片加载对象，第三方开源工具*/
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_list);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		// The caller must put a Category under "cate", as TagActivity does; without it cate is
		// null and getCid throws before any view is set up.
		Category cate = (Category) getIntent().getSerializableExtra("cate");
		cid = cate.getCid();

		/**初始化图片加载工具*/
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		scrollWrap.setMode(PullToRefreshBase.Mode.BOTH);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A header pull restarts from page one. A footer pull loads the page after the
				// last shown product, and only while isMore is set, a product is shown and no load
				// is running.
				if (refreshView.isShownHeader()) {
					last_pid = 0;
					initData();
				} else if(isMore&&!isLoading&&!pList.isEmpty()) {
					// If the last shown product has pid 42, the next request sends last_pid=42
					// with the same cid.
					last_pid = pList.get(pList.size() - 1).getPid();
					initData();
				}else{
					scrollWrap.onRefreshComplete();
					Utils.showToast(mContext, R.string.no_more);
				}
			}

		});
		
		ivAvatar = (CircularImageView) findViewById(R.id.iv_avatar);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvDescription = (TextView) findViewById(R.id.tv_description);

		// The header image URL is derived from the category id by Utils.getCategoryUrl and shown
		// with the app-wide MHApplication.options.
		imageLoader.displayImage(Utils.getCategoryUrl(cate.getCid()), ivAvatar, MHApplication.options);
		tvName.setText(cate.getName());
		tvDescription.setText(cate.getDescription());

		pGridView = (ExpandGridView) findViewById(R.id.p_gridview);
		pAdapter = new ProductAdapter(mContext, pList);
		pGridView.setAdapter(pAdapter);
		pGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {/**点击跳转到商品详情界面*/
				Intent t = new Intent(mContext, ProductDetailActivity.class);
				t.putExtra("pid", pList.get(position).getPid());
				startActivity(t);
			
			}
		});
		
		// The dialog is shown only for first-page requests and dismissed by the callbacks in that
		// same case.
		pd=new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(this.getString(R.string.waiting));
	}

	private void initData() {
			// Unlike the search screen there is no input to check, since cid is always set in
			// initView before the first call.
			isLoading = true;
			if (last_pid == 0) {
				pd.show();
				isMore=true;
			}
			RequestParams params = new RequestParams();
			params.put("last_pid", String.valueOf(last_pid));
			params.put("cid", String.valueOf(cid));
	
			HttpRequest.objActionNoPd(
					mContext,
					params,
					"https://shop.example/index.php?r=product/category",
					new AbstractHttpRequestCallBack<JSONObject>(this.mContext) {
						@Override
						public void onSuccess(JSONObject obj) {
							try {
								int return_code = obj.getInt("return_code");
								if (return_code == 1000) {
									List<Product> page = Utils
											.readJson2EntityList(obj.getString("list"),
													new Product());
									
										// An empty page clears isMore, so later footer pulls stop
										// at the no_more toast.
										if(page.size()==0){
											isMore=false;
											Utils.showToast(mContext,
													R.string.no_more);
										}
										isLoading=false;
										// last_pid still equals the value sent, so 0 means this
										// reply is the first page and replaces the list instead of
										// being appended.
										if (last_pid == 0) {
											pList.clear();
											pd.dismiss();
										}
										pList.addAll(page);
										pAdapter.notifyDataSetChanged();
										scrollWrap.onRefreshComplete();
								} else {
									Utils.showToast(mContext, obj.getString("return_info"));
									// A return_code other than 1000 shows return_info and goes
									// through onFailure to reset isLoading and end the pull.
									onFailure(null);
								}
							} catch (Exception e) {
								Utils.showToast(mContext, R.string.connect_error);
								onFailure(null);
							}
						}
	
							@Override
							public void onFailure(String error) {
								// Only a first-page request showed the dialog, so only that case
								// dismisses it.
								if (last_pid == 0) {
									pd.dismiss();
									scrollWrap.onRefreshComplete();
								}
								isLoading = false;
								scrollWrap.onRefreshComplete();
							}
					});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key closes the list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Returning true consumes the key, so the superclass handler is not reached for back.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
