/*
 * Walks the user through province, city and school on one screen, one list at a time. step says
 * which level mNames is showing. Provinces come from a resource array; cities and schools are
 * fetched with schoolList and replace the list and advance step only when the reply arrives. The
 * chosen ids and names collect in fields and are returned in the RESULT_OK Intent: up to city_name
 * when city_only is 1, and also the school and area fields otherwise.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.SelectItem;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择省份 → 城市 → 学校；带 city_only=1 时选完城市就返回
 */
public class SelectProvinceActivity extends BaseActivity {

	/**
	 * The values of step; doSelect reads a tap according to the current one.
	 */
	private static final int STEP_PROVINCE = 0;
	private static final int STEP_CITY = 1;
	private static final int STEP_SCHOOL = 2;

	Context mContext;
	TextView tvPageTitle;
	ListView listView;
	SelectAdapter adapter;

	/** 当前步骤显示的名称 */
	List<String> mNames = new ArrayList<String>();
	/** 当前步骤的城市或学校 */
	List<SelectItem> mItems = new ArrayList<SelectItem>();

	int step = STEP_PROVINCE;
	int city_only = 0;

	/**
	 * The selections so far. Each is set when its level is tapped and is kept while the next level
	 * loads.
	 */
	int pr_id = 0;
	String province_name = "";
	int city_id = 0;
	String city_name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		city_only = getIntent().getIntExtra("city_only", 0);

		tvPageTitle = (TextView) findViewById(R.id.tv_page_title);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SelectAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doSelect(position);
			}
		});
	}

	/**
	 * 省份来自本地数组，pr_id = 下标 + 1
	 */
	private void initData() {
		// At the province level mItems is empty and only mNames is used, so a tap indexes mNames
		// alone.
		step = STEP_PROVINCE;
		tvPageTitle.setText(R.string.select_province);
		mItems.clear();
		mNames.clear();
		String[] provinces = getResources().getStringArray(R.array.array_province);
		for (int i = 0; i < provinces.length; i++) {
			mNames.add(provinces[i]);
		}
		adapter.notifyDataSetChanged();
	}

	private void doSelect(int position) {
		switch (step) {
		case STEP_PROVINCE:
			// For example, the third province in the array (position 2) is sent as pr_id 3.
			pr_id = position + 1;
			province_name = mNames.get(position);
			RequestParams cParams = new RequestParams();
			cParams.put("pr_id", String.valueOf(pr_id));
			// step changes only in loadItems' success callback, so until the reply arrives, taps
			// are still read as province taps.
			loadItems(cParams, STEP_CITY, R.string.select_city);
			break;
		case STEP_CITY:
			// At the city level mItems and mNames line up one to one, so position indexes both
			// lists.
			city_id = mItems.get(position).getNode_id();
			city_name = mItems.get(position).getNode_name();
			// When city_only is 1, no school list is requested and the result holds only the
			// province and the city.
			if (city_only == 1) {
				Intent intent = new Intent();
				intent.putExtra("pr_id", pr_id);
				intent.putExtra("province_name", province_name);
				intent.putExtra("city_id", city_id);
				intent.putExtra("city_name", city_name);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				RequestParams sParams = new RequestParams();
				sParams.put("city_id", String.valueOf(city_id));
				loadItems(sParams, STEP_SCHOOL, R.string.select_school);
			}
			break;
		case STEP_SCHOOL:
			SelectItem school = mItems.get(position);
			Intent intent = new Intent();
			intent.putExtra("pr_id", pr_id);
			intent.putExtra("province_name", province_name);
			intent.putExtra("city_id", city_id);
			intent.putExtra("city_name", city_name);
			intent.putExtra("school_id", school.getNode_id());
			intent.putExtra("school_name", school.getNode_name());
			// area_id and area_name come from the school row, not from the chosen city.
			intent.putExtra("area_id", school.getArea_id());
			intent.putExtra("area_name", school.getArea_name());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * 取城市（pr_id）或学校（city_id）列表，成功后进入下一步
	 */
	private void loadItems(RequestParams params, final int nextStep, final int titleRes) {
		// Only onSuccess is handled here. If it never runs, the step, title and list stay as they
		// were.
		HttpRequest.schoolList(mContext, params,
				new AbstractHttpRequestCallBack<List<SelectItem>>(mContext) {

					@Override
					public void onSuccess(List<SelectItem> list) {
						// step advances only here, together with the data, so step and mItems
						// always describe the same level.
						step = nextStep;
						tvPageTitle.setText(titleRes);
						mItems.clear();
						mItems.addAll(list);
						mNames.clear();
						// mNames is rebuilt from mItems, so row i of the adapter is mItems.get(i).
						for (int i = 0; i < mItems.size(); i++) {
							mNames.add(mItems.get(i).getNode_name());
						}
						adapter.notifyDataSetChanged();
					}
				});
	}

	private class SelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				rowView = LayoutInflater.from(mContext).inflate(R.layout.item_select, null);
			}
			TextView tvName = (TextView) rowView.findViewById(R.id.node_name);
			tvName.setText(mNames.get(position));
			return rowView;
		}
	}
}
