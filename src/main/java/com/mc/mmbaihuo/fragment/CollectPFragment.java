/*
 * Shows the user's collected products in a grid. It fetches them each time onCreateView runs, so
 * every new view of the fragment reloads the list. A tap opens ProductDetailActivity with that
 * product's pid.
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

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.ProductAdapter;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.ProductDetailActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏的商品
 */
public class CollectPFragment extends Fragment {

	Context mContext;
	View view;
	ExpandGridView pGridView;
	ProductAdapter pAdapter;
	List<Product> pList = new ArrayList<Product>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_gridview, container, false);
		initView();
		// Runs after initView because the success callback notifies pAdapter, which initView
		// creates.
		initData();
		return view;
	}

	private void initView() {
		mContext = getActivity();
		CacheHelper.init(mContext);

		pGridView = (ExpandGridView) view.findViewById(R.id.p_gridview);
		pAdapter = new ProductAdapter(mContext, pList);
		pGridView.setAdapter(pAdapter);
		pGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent t = new Intent(mContext, ProductDetailActivity.class);
				// position can index pList directly because the adapter was built on that same
				// list.
				t.putExtra("pid", pList.get(position).getPid());
				startActivity(t);
			}
		});
	}

	private void initData() {
		RequestParams params = new RequestParams();
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=productCollect/list", null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					// The reply replaces the whole list in place instead of appending to it, so a
					// reload never duplicates rows, and the adapter keeps its list object.
					pList.clear();
					pList.addAll(Utils.readJson2EntityList(obj.getString("list"), new Product()));
					pAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
