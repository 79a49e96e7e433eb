/*
 * Shows one magazine article picked by the "mid" intent extra. One detail request fills the
 * banner, description, detail list, product grid and first comments. Pulling down reloads
 * everything through initData, while pulling up fetches the next comment page through initComment,
 * using the last loaded comment's cid as the cursor, only while isMore is true and isLoading is
 * false. The bottom bar toggles collection with a create or delete request chosen by is_collect,
 * and opens the comment screen; both actions are gated by BaseActivity.checkLogin. The adapters
 * hold the same list objects the callbacks clear and refill, so each refill ends with
 * notifyDataSetChanged.
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.ArticleAdapter;
import com.mc.mmbaihuo.adapter.CommentAdapter;
import com.mc.mmbaihuo.adapter.ProductAdapter;
import com.mc.mmbaihuo.domain.ArticleDetail;
import com.mc.mmbaihuo.domain.Comment;
import com.mc.mmbaihuo.domain.Magazine;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.sub.CommentActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.ExpandGridView;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ArticleActivity extends BaseActivity implements View.OnClickListener {
	// imageloader
	ImageLoader imageLoader = ImageLoader.getInstance();

	// pullrefresh
	PullToRefreshScrollView scrollWrap;

	// banner
	ImageView ivBanner;

	TextView tvTitle;
	TextView tvDescription;

	// tags
	TextView txtProduct;
	ExpandGridView pGridView;
	ProductAdapter pAdapter;

	// comment
	TextView tvCommentDes; // 评论（数量）
	ExpandableHeightListView cListView;
	CommentAdapter cAdapter;

	// details
	ExpandableHeightListView dListView;
	ArticleAdapter dAdapter;

	// bottom bar
	LinearLayout commentWrap;
	TextView tvCommentNum;
	LinearLayout collectWrap;
	LinearLayout shareWrap;
	ImageView ivCollect;
	TextView tvCollectNum;

	// data control
	Context mContext;
	/**
	 * Shared with pAdapter, so it is cleared and refilled in place rather than replaced, and the
	 * grid sees the new items.
	 */
	List<Product> pList = new ArrayList<Product>();
	/**
	 * Shared with cAdapter; its last element's cid becomes the paging cursor, and it is cleared
	 * only on a full reload or on a page fetched with last_cid 0.
	 */
	List<Comment> cList = new ArrayList<Comment>();
	/**
	 * Cursor sent as last_cid. The value 0 makes initComment replace cList instead of appending to
	 * it.
	 */
	int last_cid = 0;// cid
	/**
	 * True while more comment pages may exist. A reload sets it from whether any comments came
	 * back, and an empty page clears it.
	 */
	boolean isMore = false;
	/**
	 * Set while a comment page request is pending, so a second pull-up cannot send the same cursor
	 * again.
	 */
	boolean isLoading = false;
	int mid;
	Magazine magazine;
	List<ArticleDetail> dList = new ArrayList<ArticleDetail>();

	// count flags
	int is_collect = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		// data ready
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		// Defaults to 0 when the extra is absent; every request and the banner URL use this value.
		mid = getIntent().getIntExtra("mid", 0);
		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		// BOTH turns on the header for a full reload and the footer for comment paging;
		// isShownHeader below tells the two apart.
		scrollWrap.setMode(PullToRefreshBase.Mode.BOTH);
		scrollWrap
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						if (refreshView.isShownHeader()) {
							// 下拉刷新
							initData();
						} else {
							// 上拉翻页
							if (isMore && !isLoading) {
								// 有更多数据
								last_cid = cList.get(cList.size() - 1).getCid();
								initComment();
							} else {
								// No request is sent on this path, so the footer indicator must be
								// stopped here or it would keep spinning.
								scrollWrap.onRefreshComplete();
								Utils.showToast(mContext, R.string.no_more);
							}
						}
					}
				});
		// comment
		tvCommentDes = (TextView) findViewById(R.id.tv_comment_des);
		txtProduct = (TextView) findViewById(R.id.txt_product);
		tvCommentNum = (TextView) findViewById(R.id.tv_comment_num);
		tvCollectNum = (TextView) findViewById(R.id.tv_collect_num);
		// banner
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		ivBanner = (ImageView) findViewById(R.id.iv_banner);
		ivCollect = (ImageView) findViewById(R.id.iv_collect);
		// tags
		pGridView = (ExpandGridView) findViewById(R.id.p_gridview);
		pAdapter = new ProductAdapter(mContext, pList);
		pGridView.setAdapter(pAdapter);
		pGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes pList directly because the grid's adapter was built on that
				// same list.
				startActivity(new Intent(mContext, ProductDetailActivity.class)
						.putExtra("pid", pList.get(position).getPid()));
			}
		});
		// comment
		cListView = (ExpandableHeightListView) findViewById(R.id.c_listView);
		// setExpanded(true) lets the list take its full height inside the scroll view; the detail
		// list below does the same.
		cListView.setExpanded(true);
		cAdapter = new CommentAdapter(mContext, cList);
		cListView.setAdapter(cAdapter);
		// details
		dListView = (ExpandableHeightListView) findViewById(R.id.d_listView);
		dListView.setExpanded(true);
		dAdapter = new ArticleAdapter(mContext, dList);
		dListView.setAdapter(dAdapter);
		// bottom bar
		commentWrap = (LinearLayout) findViewById(R.id.comment_wrap);
		commentWrap.setOnTouchListener(Utils.TouchDark);
		commentWrap.setOnClickListener(this);
		collectWrap = (LinearLayout) findViewById(R.id.collect_wrap);
		collectWrap.setOnTouchListener(Utils.TouchDark);
		collectWrap.setOnClickListener(this);
		shareWrap = (LinearLayout) findViewById(R.id.share_wrap);
		shareWrap.setOnTouchListener(Utils.TouchDark);
		shareWrap.setOnClickListener(this);
	}

	/**
	 * Runs only after a successful detail response, since it reads magazine.
	 */
	private void updateUi() {
		// Only switches to the selected icon; the collect toggle in onClick is what sets the plain
		// icon.
		if (is_collect == 1) {
			ivCollect.setImageResource(R.drawable.icon_collect_select);
		}
		// comment tab
		tvCommentNum.setText("" + magazine.getComment_num());
		tvCollectNum.setText("" + magazine.getCollect_num());
		// banner
		tvTitle.setText(magazine.getTitle());
		tvDescription.setText(magazine.getDescription());
		// The banner URL is built from mid rather than from the magazine's fields.
		imageLoader.displayImage(Utils.getMagazineUrl(mid), ivBanner,
				MHApplication.options);
		// notifyList
		pAdapter.notifyDataSetChanged();
		dAdapter.notifyDataSetChanged();
		cAdapter.notifyDataSetChanged();
		// tags
		if (pList.size() > 0) {
			txtProduct.setVisibility(View.VISIBLE);
		}
		tvCommentDes.setText("评论（" + magazine.getComment_num() + "）");
		ivBanner.setFocusable(true);
		ivBanner.setFocusableInTouchMode(true);
		ivBanner.requestFocus();
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("mid", String.valueOf(mid));
		HttpRequest.objActionNoPd(mContext, params, "https://api.example/index.php?r=magazine/detail",
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {
					@Override
					public void onSuccess(JSONObject obj) {
						// A parse error is handled as a failed request; the refresh indicator is
						// stopped after the try.
						try {
							// 1000 is the only return code treated as success; any other code
							// shows return_info as a toast and leaves the current data on screen.
							if (obj.getInt("return_code") == 1000) {
								magazine = (Magazine) Utils.readJson2Entity(
										obj.getString("magazine"),
										new Magazine());
								pList.clear();
								pList.addAll(Utils.readJson2EntityList(
										obj.getString("product"), new Product()));
								dList.clear();
								dList.addAll(Utils.readJson2EntityList(
										obj.getString("detail"),
										new ArticleDetail()));
								is_collect = obj.getInt("is_collect");
								cList.clear();
								cList.addAll(Utils.readJson2EntityList(
										obj.getString("comment"), new Comment()));
								// the first comments open the paging; none means no more
								isMore = cList.size() > 0;
								updateUi();
							} else {
								Utils.showToast(mContext,
										obj.getString("return_info"));
							}
						} catch (Exception e) {
							// Sends parse errors down the same path as request failures, so the
							// indicator stops either way.
							onFailure(null);
						}
						// onComplete
						scrollWrap.onRefreshComplete();
					}

					@Override
					public void onFailure(String error) {
						super.onFailure(error);
						scrollWrap.onRefreshComplete();
					}
				});
	}

	// 上拉加载评论
	private void initComment() {
		// Set before the request; both callbacks clear it, so paging can resume after success or
		// failure.
		isLoading = true;
		if (last_cid == 0) {
			isMore = true;
		}
		RequestParams params = new RequestParams();
		params.put("mid", String.valueOf(mid));
		params.put("last_cid", String.valueOf(last_cid));
		HttpRequest.objActionNoPd(mContext, params,
				"https://api.example/index.php?r=magazine/commentList",
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {
					@Override
					public void onSuccess(JSONObject obj) {
						try {
							List<Comment> page = Utils.readJson2EntityList(
									obj.getString("list"), new Comment());
							// An empty page ends paging, and later pull-ups only show the no-more
							// toast.
							if (page.size() == 0)
							// 没有更多
							{
								isMore = false;
								Utils.showToast(mContext, R.string.no_more);
							}
							isLoading = false;
							// A page fetched with cursor 0 replaces the comments instead of adding
							// to them. For example, 3 old comments and 2 new ones leave 2, not 5.
							if (last_cid == 0) {
								cList.clear();
							}
							cList.addAll(page);
							cAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							onFailure(null);
						}
						// onComplete
						scrollWrap.onRefreshComplete();
					}

					@Override
					public void onFailure(String error) {
						super.onFailure(error);
						// Clearing isLoading on failure too lets the next pull-up retry with the
						// same cursor.
						isLoading = false;
						scrollWrap.onRefreshComplete();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collect_wrap:
			// Collecting needs a login; page 0 and "" record no page to return to after login.
			// Uses the loaded magazine, so a tap before the detail response arrives does nothing.
			if (magazine != null && checkLogin(0, "")) {
				RequestParams params = new RequestParams();
				params.put("mid", String.valueOf(magazine.getMid()));
				String url = "https://api.example/index.php?r=magazineCollect/create";
				// A value of 1 sends a delete; any other value sends a create.
				if (is_collect == 1) {
					url = "https://api.example/index.php?r=magazineCollect/delete";
				}
				HttpRequest.simpleAction(mContext, params, url,
						new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
							@Override
							public void onSuccess(SimpleReturn obj) {
								if (obj.getReturn_code() != 1000) {
									Utils.showToast(mContext,
											obj.getReturn_info());
								} else {
									// Count and icon are updated locally instead of reloading. For
									// example, a count of 5 becomes 6 on create and goes back to 5
									// on delete.
									if (is_collect == 1) {
										magazine.setCollect_num(magazine
												.getCollect_num() - 1);
										is_collect = 0;
										ivCollect
												.setImageResource(R.drawable.icon_collect);
									} else {
										magazine.setCollect_num(magazine
												.getCollect_num() + 1);
										is_collect = 1;
										ivCollect
												.setImageResource(R.drawable.icon_collect_select);
									}
									tvCollectNum.setText(""
											+ magazine.getCollect_num());
								}
							}
						});
			}
			break;
		case R.id.share_wrap:
			// Sharing only shows a toast saying this magazine can't be shared yet.
			Utils.showToast(mContext, "此萌货志暂时不支持分享");
			break;
		// Page 2 with the mid lets BaseActivity.pageDirect open this magazine's comment screen
		// once login completes.
		case R.id.comment_wrap:
			// 未登录则跳转登录页
			if (checkLogin(2, String.valueOf(mid)))
				startActivity(new Intent(mContext, CommentActivity.class)
						.putExtra("mid", mid));
			break;
		}
	}

}
