// Stand-in for the pull-to-refresh library: a vertical LinearLayout holding a small header
// (state text and "last updated" label), the refreshable view and a small footer. A drag down
// while the refreshable view is at its top (or up while it is at its bottom, where the mode
// allows) that passes a threshold starts a refresh: the listener is called once and the view
// stays refreshing, ignoring further pulls, until onRefreshComplete(). No XML attributes and no
// resources; the mode is set from code.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Lacks the library's MANUAL_REFRESH_ONLY mode.
	 */
	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** How far (in dp, scaled by the display density) a drag must go to start a refresh. */
	private static final int PULL_THRESHOLD_DP = 60;

	/**
	 * Fixed texts, where the library takes its labels from resources and also shows a
	 * release-to-refresh state.
	 */
	private static final String TEXT_PULL_HEADER = "下拉刷新";
	private static final String TEXT_REFRESHING_HEADER = "正在刷新...";
	private static final String TEXT_PULL_FOOTER = "上拉加载";
	private static final String TEXT_REFRESHING_FOOTER = "正在加载...";

	private final T mRefreshableView;
	private final LinearLayout mHeader;
	private final TextView mHeaderText;
	private final TextView mLabelText;
	private final TextView mFooterText;
	private final int mTouchSlop;
	private final int mThreshold;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mFromHeader;

	/** True between a DOWN and the end of its gesture, unless a refresh was already started by it. */
	private boolean mTracking;
	/** Direction of the pull being followed: 1 down from the top, -1 up from the bottom, 0 none. */
	private int mPullDirection;
	private float mInitialY;
	/** True while a DOWN is being handed to the children. */
	private boolean mDispatchingDown;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		mThreshold = Math.round(PULL_THRESHOLD_DP * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int pad = Math.round(8 * density);

		mHeader = new LinearLayout(context);
		mHeader.setOrientation(VERTICAL);
		mHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeader.setPadding(0, pad, 0, pad);
		mHeaderText = newText(context, 14);
		mHeaderText.setText(TEXT_PULL_HEADER);
		mLabelText = newText(context, 12);
		mLabelText.setVisibility(GONE);
		mHeader.addView(mHeaderText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mHeader.addView(mLabelText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mHeader.setVisibility(GONE);

		mFooterText = newText(context, 14);
		mFooterText.setText(TEXT_PULL_FOOTER);
		mFooterText.setPadding(0, pad, 0, pad);
		mFooterText.setVisibility(GONE);

		mRefreshableView = createRefreshableView(context);

		// The base's own views go straight to the LinearLayout (subclasses may route addView).
		super.addView(mHeader, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooterText, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView newText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(0xFF888888);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	/** Creates the view that scrolls inside this one (called once, from the constructor). */
	protected abstract T createRefreshableView(Context context);

	/** True when the refreshable view is scrolled to its top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view is scrolled to its bottom. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode == null ? Mode.PULL_FROM_START : mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/** True when the refresh under way was started by pulling the header (down from the top). */
	public final boolean isShownHeader() {
		return mRefreshing && mFromHeader;
	}

	/**
	 * Hides the header and footer at once, where the library scrolls them back with an animation.
	 */
	public final void onRefreshComplete() {
		mRefreshing = false;
		mFromHeader = false;
		showIdle();
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				mLabelText.setText(label);
				mLabelText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
			}
		};
	}

	private boolean isPullEnabled() {
		return mMode != Mode.DISABLED && !mRefreshing;
	}

	/** The direction a drag of dy (px, positive = down) may pull in now, or 0. */
	private int pullDirectionFor(float dy) {
		if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
			return 1;
		}
		if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			return -1;
		}
		return 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDispatchingDown = true;
			try {
				return super.dispatchTouchEvent(ev);
			} finally {
				mDispatchingDown = false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		if (mDispatchingDown) {
			// A scroller touched while still flinging asks this on DOWN; a pull at its edge must
			// stay possible, so only the parents are told. Requests made later (a child that starts
			// dragging) are honoured.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(disallow);
			}
			return;
		}
		super.requestDisallowInterceptTouchEvent(disallow);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isPullEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mPullDirection = 0;
			mTracking = true;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking) {
				return false;
			}
			float dy = ev.getY() - mInitialY;
			int direction = pullDirectionFor(dy);
			if (direction != 0) {
				// From here on the gesture is ours: the child gets a CANCEL.
				mPullDirection = direction;
				onPull(dy);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			mPullDirection = 0;
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch: keep the gesture so its moves arrive here.
			if (mRefreshing) {
				return super.onTouchEvent(ev);
			}
			mInitialY = ev.getY();
			mPullDirection = 0;
			mTracking = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mRefreshing) {
				float dy = ev.getY() - mInitialY;
				if (mPullDirection == 0) {
					mPullDirection = pullDirectionFor(dy);
				}
				if (mPullDirection != 0) {
					onPull(dy);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mTracking && mPullDirection != 0 && !mRefreshing) {
				onPull(ev.getY() - mInitialY);
			}
			endDrag();
			return true;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			return true;
		default:
			return true;
		}
	}

	/** Follows a pull of dy px (positive = down) in mPullDirection; starts the refresh past the threshold. */
	private void onPull(float dy) {
		if (mRefreshing) {
			return;
		}
		if (mPullDirection > 0) {
			mHeaderText.setText(TEXT_PULL_HEADER);
			// The header only appears and does not follow the finger as the library's header does.
			mHeader.setVisibility(VISIBLE);
			// The refresh starts as soon as a move passes the threshold, while the library waits
			// for the finger to lift.
			if (dy > mThreshold) {
				startRefresh(true);
			}
		} else if (mPullDirection < 0) {
			mFooterText.setText(TEXT_PULL_FOOTER);
			mFooterText.setVisibility(VISIBLE);
			if (-dy > mThreshold) {
				startRefresh(false);
			}
		}
	}

	private void endDrag() {
		mTracking = false;
		mPullDirection = 0;
		if (!mRefreshing) {
			showIdle();
		}
	}

	private void startRefresh(boolean fromHeader) {
		// The rest of this gesture is ignored.
		mTracking = false;
		mPullDirection = 0;
		mRefreshing = true;
		mFromHeader = fromHeader;
		if (fromHeader) {
			mHeaderText.setText(TEXT_REFRESHING_HEADER);
			mHeader.setVisibility(VISIBLE);
			mFooterText.setVisibility(GONE);
		} else {
			mFooterText.setText(TEXT_REFRESHING_FOOTER);
			mFooterText.setVisibility(VISIBLE);
			mHeader.setVisibility(GONE);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void showIdle() {
		mHeaderText.setText(TEXT_PULL_HEADER);
		mHeader.setVisibility(GONE);
		mFooterText.setText(TEXT_PULL_FOOTER);
		mFooterText.setVisibility(GONE);
	}
}
