/*
 * Lists the comments for the item whose mid came in the intent, paging by comment cid. A request
 * with last_cid=0 loads the first page and replaces the list. Scrolling to the last row asks for
 * the page after the last loaded cid and appends it. isLoading prevents overlapping page requests,
 * and isMore stops paging after an empty page until a pull-to-refresh resets it. The reply box
 * posts a new comment to commentCreate and inserts the returned comment at the top.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.adapter.CommentAdapter;
import com.mc.mmbaihuo.domain.Comment;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

	PullToRefreshListView listView;
	CommentAdapter adapter;
	
	EditText etContent;
	Button btnReply;
	
	List<Comment> mList = new ArrayList<Comment>();
	
	ProgressDialog pd;
	Context mContext;
	
	/**
	 * Sent with every list and create request; 0 when the intent has no "mid".
	 */
	int mid;
	/**
	 * Paging cursor: 0 asks for the first page, otherwise it holds the cid of the last comment
	 * shown.
	 */
	int last_cid;
	boolean isMore = true;
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		mid = this.getIntent().getIntExtra("mid", 0);
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new CommentAdapter(mContext, mList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting the cursor makes initData show the dialog, turn paging back on and
				// replace the list on success.
				last_cid = 0;
				initData();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// For example, if the last loaded comment has cid 57, reaching the bottom requests
				// last_cid=57. Skipped while a request is running, after an empty page, or when
				// nothing is loaded.
				if (isMore && !isLoading && !mList.isEmpty()) {
					last_cid = mList.get(mList.size()-1).getCid();
					initData();
				}
			}
		});
		
		btnReply = (Button)findViewById(R.id.btn_reply);
		etContent = (EditText)findViewById(R.id.et_content);
		
		btnReply.setOnTouchListener(Utils.TouchDark);
		btnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doReply();
			}
		});
		pd = new ProgressDialog(mContext,
				ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));
	}

	private void initData() {
		isLoading = true;
		// Only first-page loads show the blocking dialog; later pages load quietly through
		// objActionNoPd.
		if (last_cid == 0) {
			pd.show();
			isMore = true ;
		}
		RequestParams params = new RequestParams();
		params.put("mid", String.valueOf(mid));
		params.put("last_cid", String.valueOf(last_cid));
		
		HttpRequest.objActionNoPd(mContext, params, "https://shop.example/index.php?r=magazine/commentList", new AbstractHttpRequestCallBack<JSONObject>(mContext) {

			@Override
			public void onSuccess(JSONObject obj) {
				try{
					List<Comment> page = Utils.readJson2EntityList(obj.getString("list"), new Comment());
					// An empty page ends paging but still runs the steps below, so isLoading is
					// cleared.
					if(page.size() == 0){
						isMore = false ;
						Utils.showToast(mContext, R.string.no_more);
					}
					isLoading=false;
					// The clear happens here, after the reply arrives, so the old comments stay
					// visible while a refresh is pending.
					if (last_cid==0) {
						mList.clear();
						pd.dismiss();
					}
					mList.addAll(page);
					adapter.notifyDataSetChanged();	
				}catch(Exception e){
					// Any parse error takes the failure path, which dismisses the dialog and
					// clears isLoading so paging can be tried again.
					onFailure(null);
				}
				listView.onRefreshComplete();
			}

			@Override
			public void onFailure(String error) {
				super.onFailure(error);
				pd.dismiss();
				isLoading = false;
				listView.onRefreshComplete();
			}
		});
	}

	private void doReply() {
		if (etContent.getText().toString().equals("")) {
			Utils.showToast(mContext, "回复内容不能为空...");
		}else {
			RequestParams params = new RequestParams();
			params.put("mid", String.valueOf(mid));
			params.put("content", etContent.getText().toString());
			HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=magazine/commentCreate",null,new AbstractHttpRequestCallBack<JSONObject>(mContext) {
				@Override
				public void onSuccess(JSONObject obj) {
					try {
						Comment comment = (Comment) Utils.readJson2Entity(obj.getString("comment"), new Comment());
						// Inserted at index 0 without a reload; last_cid is not changed, so paging
						// carries on from the last loaded comment.
						mList.add(0, comment);
						adapter.notifyDataSetChanged();
						etContent.setText("");
						Utils.showToast(mContext, "评论成功");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}});
		}
	}

}
