// Stand-in for the pull-to-refresh library: a PullToRefreshBase around a ListView. Row 0 of the
// ListView is a header row of its own, so item clicks arrive at (adapter position + 1). The
// last-item listener fires when the last data row comes into view, once per change of the number
// of data rows.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private int mLastFiredRows;

	public PullToRefreshListView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		View headerRow = new View(context);
		headerRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		listView.addHeaderView(headerRow, null, false);
		return listView;
	}

	private void init() {
		mLastFiredRows = -1;
		getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				checkLastItemVisible(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	private void checkLastItemVisible(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnLastItemVisibleListener == null) {
			return;
		}
		ListView listView = getRefreshableView();
		int headers = listView.getHeaderViewsCount();
		int rows = totalItemCount - headers - listView.getFooterViewsCount();
		if (rows <= 0 || firstVisibleItem + visibleItemCount < headers + rows || rows == mLastFiredRows) {
			return;
		}
		mLastFiredRows = rows;
		// Called after the current layout pass, not inside it.
		post(new Runnable() {
			@Override
			public void run() {
				if (mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
			}
		});
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		int children = listView.getChildCount();
		if (children == 0) {
			return true;
		}
		return listView.getLastVisiblePosition() >= listView.getCount() - 1
				&& listView.getChildAt(children - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
		mLastFiredRows = -1;
	}
}
