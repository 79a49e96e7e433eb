package com.mc.mmbaihuo;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The application. Holds the image options that every ImageLoader call passes.
 */
public class MHApplication extends Application {

	/**
	 * Cached in memory and on disk; no placeholder image, and a recycled view is cleared before
	 * it loads, so a row never shows another row's image.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			.build();
}
