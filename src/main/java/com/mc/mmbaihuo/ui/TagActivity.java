/*
 * Shows the tag categories in a grid. They come from CacheHelper's tag list when it has entries,
 * and from the category endpoint otherwise. A pull on the scroll view always fetches from the
 * server again. Tapping a category opens TagListActivity with that Category passed as the
 * serializable extra "cate".
 */
package com.mc.mmbaihuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.CateAdapter;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**@category 创建“标签库”的视图界面
 * */
public class TagActivity extends BaseActivity {
	/**上下文对象*/
	Context mContext;

	/**可以进行拖动刷新*/
	PullToRefreshScrollView scrollWrap;
	/**目录展示*/
	ExpandGridView cGridView;

	/**目录适配器对象*/
	CateAdapter cAdapter;
	/**目录对象*/
	List<Category> mList = new ArrayList<Category>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);
		initView();
		initData();
	}

	private void initView() {

		mContext = this;
		// CacheHelper must be initialised before initData calls getInstance.
		CacheHelper.init(mContext);
		cGridView = (ExpandGridView) findViewById(R.id.c_gridview);
		// The adapter is built over mList itself, so every update changes mList in place with
		// clear and addAll rather than replacing it.
		cAdapter = new CateAdapter(mContext, mList, R.layout.item_cate);
		cGridView.setAdapter(cAdapter);

		cGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				Intent t = new Intent(mContext, TagListActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("cate", mList.get(position));
				t.putExtras(mBundle);
				startActivity(t);
			
			}
		});
		
		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getDataFromServer();
			}

		});
	}

	private void initData() {

		List<Category> mCate = CacheHelper.getInstance().getTagList();
		// An empty cached list falls through to the server request.
		if (mCate.size() > 0) {
			mList.clear();
			mList.addAll(mCate);
			cAdapter.notifyDataSetChanged();
		} else {
			getDataFromServer();
		}
		
	}

	private void getDataFromServer() {
		RequestParams params = new RequestParams();
		HttpRequest.objAction(mContext, params,
				"https://shop.example/index.php?r=setting/category", null,
				new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {
						try {
							// No return_code is checked here; if "list" is missing or unreadable,
							// the exception routes to onFailure and the grid keeps its old
							// contents.
							List<Category> list = Utils.readJson2EntityList(
									obj.getString("list"), new Category());
							mList.clear();
							mList.addAll(list);
							cAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							onFailure(null);
						}
						// This runs after the catch too, so the pull animation ends on both the
						// success and the parse-error paths.
						scrollWrap.onRefreshComplete();
					}

					@Override
					public void onFailure(String error) {
						super.onFailure(error);
						scrollWrap.onRefreshComplete();
					}

				});
	}
}
