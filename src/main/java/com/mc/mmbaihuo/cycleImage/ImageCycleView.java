/*
 * Turns a list of ADInfo into an image pager that advances by itself. setImageResources builds one
 * center-cropped ImageView per entry, hands it to the listener to load, wires its tap, and
 * installs a new adapter over a copy of those views. While mCycling is true, a main-looper Handler
 * runs mCycleTask every CYCLE_DELAY ms; each run animates one page forward, or snaps back to page
 * 0 after the last page. Every page change made while cycling, by hand or by the task, reposts the
 * task, so the delay always counts from the latest turn.
 */
package com.mc.mmbaihuo.cycleImage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mc.mmbaihuo.domain.ADInfo;

import java.util.ArrayList;

/**
 * A banner: a pager with one image per ADInfo. Between startImageCycle() and pushImageCycle() it
 * moves to the next image every few seconds; a tap on an image is reported to the listener.
 */
public class ImageCycleView extends FrameLayout {

	/**
	 * Milliseconds between automatic turns. It is also the first wait after startImageCycle and
	 * the wait after any page change.
	 */
	private static final long CYCLE_DELAY = 3000;

	private final ViewPager mPager;
	private final ArrayList<ImageView> mImages = new ArrayList<ImageView>();
	/**
	 * Bound to the main looper, so the cycle task runs on the UI thread, where the pager may be
	 * touched.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mCycling = false;

	private final Runnable mCycleTask = new Runnable() {
		@Override
		public void run() {
			if (!mCycling) {
				return;
			}
			int count = mImages.size();
			// With zero or one image there is nothing to turn to, but the task still reposts
			// itself below.
			if (count > 1) {
				int next = mPager.getCurrentItem() + 1;
				// With 3 images on page 2, next is 3, so the pager jumps back to page 0 without
				// animation; on page 0, next is 1 and the move is animated.
				if (next >= count) {
					mPager.setCurrentItem(0, false);
				} else {
					mPager.setCurrentItem(next, true);
				}
			}
			// setCurrentItem may already have reposted the task through onPageSelected, so
			// removing first keeps at most one pending copy.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, CYCLE_DELAY);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new ViewPager(context);
		mPager.setId(View.generateViewId());
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A page turned by hand gets the full delay before the next automatic turn.
				if (mCycling) {
					mHandler.removeCallbacks(mCycleTask);
					mHandler.postDelayed(mCycleTask, CYCLE_DELAY);
				}
			}
		});
	}

	/**
	 * Replaces the images with one per info, loaded through listener.displayImage.
	 */
	public void setImageResources(ArrayList<ADInfo> infoList, final ImageCycleViewListener listener) {
		// Drops the old views only; the old adapter holds its own copy until it is replaced below.
		mImages.clear();
		for (int i = 0; i < infoList.size(); i++) {
			final ADInfo info = infoList.get(i);
			// Captured so that each click listener reports its own index.
			final int position = i;
			ImageView iv = new ImageView(getContext());
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onImageClick(info, position, v);
					}
				}
			});
			mImages.add(iv);
			if (listener != null) {
				listener.displayImage(info.getUrl(), iv);
			}
		}
		// The adapter gets a copy, so a later clear of mImages does not change what the live
		// adapter counts.
		mPager.setAdapter(new ImageCycleAdapter(new ArrayList<ImageView>(mImages)));
		mPager.setCurrentItem(0, false);
	}

	/**
	 * Starts (or restarts) the automatic turning.
	 */
	public void startImageCycle() {
		mCycling = true;
		mHandler.removeCallbacks(mCycleTask);
		mHandler.postDelayed(mCycleTask, CYCLE_DELAY);
	}

	/**
	 * Stops the automatic turning.
	 */
	public void pushImageCycle() {
		mCycling = false;
		mHandler.removeCallbacks(mCycleTask);
	}

	private static class ImageCycleAdapter extends PagerAdapter {

		private final ArrayList<ImageView> views;

		ImageCycleAdapter(ArrayList<ImageView> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = views.get(position);
			// The view may still be attached to a container from an earlier instantiate. It is
			// detached first, because addView throws for a child that already has a parent.
			if (iv.getParent() instanceof ViewGroup) {
				((ViewGroup) iv.getParent()).removeView(iv);
			}
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Loads the images and receives taps.
	 */
	public static interface ImageCycleViewListener {

		void displayImage(String imageURL, ImageView imageView);

		void onImageClick(ADInfo info, int position, View imageView);
	}
}
