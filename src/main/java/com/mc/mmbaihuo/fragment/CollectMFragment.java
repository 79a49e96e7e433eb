/*
 * Shows the user's collected magazines in a list loaded from the server at most once per fragment
 * instance. The host activity triggers the load through activityClick. If that call arrives before
 * onCreateView has built the list, isClicked remembers it and onCreateView starts the load
 * instead. isLoaded is set before the request goes out, so later calls never send a second
 * request, even if the first one fails.
 */
package com.mc.mmbaihuo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.MagazineAdapter;
import com.mc.mmbaihuo.domain.Magazine;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.ArticleActivity;
import com.mc.mmbaihuo.ui.RecommendActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的专辑，第一次切到这一页时才加载
 */
public class CollectMFragment extends Fragment {

	Context mContext;
	View view;
	ListView listView;
	MagazineAdapter adapter;
	List<Magazine> mList = new ArrayList<Magazine>();

	/** 已经开始加载（只加载一次） */
	boolean isLoaded = false;
	/** activityClick 在界面建好之前就来了 */
	boolean isClicked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_listview, container, false);
		initView();
		// Covers the case where activityClick came early. Setting isLoaded first stops any later
		// activityClick from requesting again.
		if (isClicked && !isLoaded) {
			isLoaded = true;
			initData();
		}
		return view;
	}

	private void initView() {
		mContext = getActivity();
		CacheHelper.init(mContext);

		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new MagazineAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// type 1 打开推荐页，其他打开文章页
				if (mList.get(position).getType() == 1) {
					startActivity(new Intent(mContext, RecommendActivity.class).putExtra("mid", mList.get(position).getMid()));
				} else {
					startActivity(new Intent(mContext, ArticleActivity.class).putExtra("mid", mList.get(position).getMid()));
				}
			}
		});
	}

	/**
	 * 由 CollectActivity 在切到专辑页时调用（一次点击会调两次），只加载第一次
	 */
	public void activityClick() {
		if (isLoaded) {
			return;
		}
		// listView is null only until initView has run, so the click is stored for onCreateView to
		// act on.
		if (listView == null) {
			isClicked = true;
			return;
		}
		isLoaded = true;
		initData();
	}

	private void initData() {
		RequestParams params = new RequestParams();
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=magazineCollect/list", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// mList is the same list object the adapter was built with, so it is replaced
					// in place and the adapter is then notified.
					mList.clear();
					mList.addAll(Utils.readJson2EntityList(obj.getString("list"), new Magazine()));
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
