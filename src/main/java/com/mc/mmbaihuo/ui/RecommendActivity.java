/*
 * Shows one magazine's detail page: the id passed in as the "mid" extra drives a detail request,
 * and its reply fills a Magazine header, the Recommend product list and the collect flag before
 * updateUi pushes them into the views. Pulling the scroll view down repeats the same request, and
 * both the success and the failure paths end the refresh animation. The comment, collect and share
 * strips share one click handler. Collecting toggles between a create and a delete request based
 * on is_collect and adjusts the shown count locally once the server answers 1000.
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
import com.mc.mmbaihuo.adapter.RecommendAdapter;
import com.mc.mmbaihuo.domain.Magazine;
import com.mc.mmbaihuo.domain.Recommend;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.sub.CommentActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.ExpandableHeightListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecommendActivity extends BaseActivity implements View.OnClickListener {

	ExpandableHeightListView listView;
	RecommendAdapter adapter;

	TextView tvTitle;
	TextView tvDescription;
	ImageView ivBanner;

	LinearLayout commentWrap;
	LinearLayout collectWrap;
	LinearLayout shareWrap;
	ImageView ivCollect;
	PullToRefreshScrollView scrollWrap;

	TextView tvCommentNum;
	TextView tvCollectNum;

	/**
	 * Magazine id from the launching intent, 0 when the extra is missing; it is sent with the
	 * detail request, used to build the banner url and passed on to the comment screen.
	 */
	int mid;

	/**
	 * Null until the first detail reply succeeds; the collect click checks this so it cannot act
	 * before the count it adjusts exists.
	 */
	Magazine magazine;

	/**
	 * Shared with the adapter by reference, so it is cleared and refilled in place rather than
	 * replaced; the item click reads it by position to get the product id.
	 */
	List<Recommend> mList = new ArrayList<Recommend>();

	ImageLoader imageLoader = ImageLoader.getInstance();
	Context mContext;

	/**
	 * 1 when the current user has collected this magazine, else 0; set from the detail reply and
	 * flipped after each confirmed collect or uncollect.
	 */
	int is_collect = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		initView();
		initData();
	}

	private void initView() {

		mContext = this;

		mid = getIntent().getIntExtra("mid", 0);

		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		// Every pull reruns the full detail request, and the reply replaces the list rather than
		// appending to it.
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				initData();
			}
		});

		tvCommentNum = (TextView) findViewById(R.id.tv_comment_num);
		tvCollectNum = (TextView) findViewById(R.id.tv_collect_num);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDescription = (TextView) findViewById(R.id.tv_description);
		ivBanner = (ImageView) findViewById(R.id.iv_banner);

		listView = (ExpandableHeightListView) findViewById(R.id.listView);
		listView.setExpanded(true);
		adapter = new RecommendAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(mContext, ProductDetailActivity.class);
				intent.putExtra("pid", mList.get(position).getPid());
				startActivity(intent);
			}
		});

		commentWrap = (LinearLayout) findViewById(R.id.comment_wrap);
		commentWrap.setOnTouchListener(Utils.TouchDark);
		commentWrap.setOnClickListener(this);

		collectWrap = (LinearLayout) findViewById(R.id.collect_wrap);
		collectWrap.setOnTouchListener(Utils.TouchDark);
		collectWrap.setOnClickListener(this);

		shareWrap = (LinearLayout) findViewById(R.id.share_wrap);
		shareWrap.setOnTouchListener(Utils.TouchDark);
		shareWrap.setOnClickListener(this);

		ivCollect = (ImageView) findViewById(R.id.iv_collect);
	}

	/**
	 * Posts mid without a progress dialog. On return code 1000 it parses the magazine and product
	 * arrays, otherwise it shows the server's return_info; any parse exception goes to onFailure,
	 * so a malformed reply behaves like a network failure.
	 */
	private void initData() {
		RequestParams params = new RequestParams();
		params.put("mid", String.valueOf(mid));
		HttpRequest.objActionNoPd(
				mContext,
				params,
				"https://shop.example/index.php?r=magazine/detail",
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {

						try {
							if (obj.getInt("return_code") == 1000) {

								magazine = (Magazine) Utils.readJson2Entity(
										obj.getString("magazine"),
										new Magazine());
								mList.clear();
								mList.addAll(Utils.readJson2EntityList(
										obj.getString("product"),
										new Recommend()));

								// Read after the list has been refilled; if this key is absent,
								// the exception skips updateUi even though mList already holds the
								// new items.
								is_collect = obj.getInt("is_collect");

								updateUi();

							} else {
								Utils.showToast(mContext,
										obj.getString("return_info"));
							}

						} catch (Exception e) {
							onFailure(null);
						}
						// Reached on both the success path and the caught-exception path, so the
						// pull indicator stops whenever a reply arrives.
						scrollWrap.onRefreshComplete();
					}

					@Override
					public void onFailure(String error) {
						super.onFailure(error);
						scrollWrap.onRefreshComplete();
					}

				});
	}

	private void updateUi() {
		// Only switches the icon to the selected state; a 0 leaves whatever icon is already shown.
		if (is_collect == 1) {
			ivCollect.setImageResource(R.drawable.icon_collect_select);
		}
		// The counts are concatenated with an empty string because passing an int straight to
		// setText would be taken as a resource id.
		tvCommentNum.setText("" + magazine.getComment_num());
		tvCollectNum.setText("" + magazine.getCollect_num());

		tvTitle.setText(magazine.getTitle());
		tvDescription.setText(magazine.getDescription());

		// The banner url is built from mid, not from any field of the magazine object.
		imageLoader.displayImage(Utils.getMagazineUrl(mid), ivBanner,
				MHApplication.options);

		adapter.notifyDataSetChanged();

		// keep the scroll view at the top after loading
		ivBanner.setFocusable(true);
		ivBanner.setFocusableInTouchMode(true);
		ivBanner.requestFocus();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_wrap:
			// Opening comments requires checkLogin to pass; mid goes to it as a string and to
			// CommentActivity as an int extra.
			if (checkLogin(2, String.valueOf(mid))) {// 登录检查
				Intent intent_comment = new Intent(mContext,
						CommentActivity.class);
				intent_comment.putExtra("mid", mid);
				startActivity(intent_comment);
			}
			break;

		case R.id.collect_wrap:
			// 详情加载完成前点击不处理
			if (magazine != null && checkLogin(0, "")) {// 登录检查
				RequestParams params = new RequestParams();
				params.put("mid", String.valueOf(magazine.getMid()));

				String url = "https://shop.example/index.php?r=magazineCollect/create";
				// The endpoint follows the current state: with is_collect 1 the tap sends delete,
				// with 0 it sends create.
				if (is_collect == 1) {
					url = "https://shop.example/index.php?r=magazineCollect/delete";
				}

				HttpRequest.simpleAction(mContext, params, url,
						new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {

							@Override
							public void onSuccess(SimpleReturn obj) {

								// A non-1000 reply changes nothing locally and only shows the
								// server message.
								if (obj.getReturn_code() != 1000) {
									Utils.showToast(mContext,
											obj.getReturn_info());
								} else {
									// State, count and icon change only after the server confirms.
									// For example, collect_num 5 with is_collect 0 becomes 6 with
									// is_collect 1, and a second confirmed tap returns it to 5 and
									// 0.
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
			// Sharing does nothing beyond this fixed toast.
			Utils.showToast(mContext, "此萌货志暂时不支持分享");
			break;

		default:
			break;
		}
	}

}
