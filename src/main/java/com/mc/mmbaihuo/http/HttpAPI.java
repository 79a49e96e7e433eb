/*
 * Builds one shared AsyncHttpClient on first use and hands it to every caller. It is set up with a
 * 15-second timeout, no retries, a fixed ten-thread pool, a Referer header and a User-Agent built
 * from package info and device build fields. getPackageInfo feeds that User-Agent and falls back
 * to an empty PackageInfo. cancelRequest goes through the same client, so cancelling reaches the
 * requests that were started with it.
 */
package com.mc.mmbaihuo.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpAPI {

	/**
	 * Created by the first getAsyncHttpClient call and kept for the life of the process; later
	 * calls ignore their Context for any of this setup.
	 */
	private static AsyncHttpClient ahc = null;
	private static String appUserAgent = null;

	public static AsyncHttpClient getAsyncHttpClient(Context context) {
		if (ahc == null) {
			ahc = new AsyncHttpClient();
			ahc.setTimeout(15 * 1000);
			ahc.setMaxRetriesAndTimeout(0, 0);
			// The library's handler reaches its response handler only through a weak reference: once the
			// request thread ends, a garbage collection could drop the reply before the main looper takes it.
			// A task posted after the reply keeps the request (and its handler) reachable until then.
			ahc.setThreadPool(new ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
				@Override
				protected <T> RunnableFuture<T> newTaskFor(final Runnable request, T value) {
					return new FutureTask<T>(request, value) {
						@Override
						public void run() {
							super.run();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									request.hashCode();
								}
							});
						}
					};
				}
			});
			// 模拟refer地址
			ahc.addHeader("Referer", "https://shop.example/index.php?r=");
			// 设置请求端（UA-即User-Agent）
			ahc.setUserAgent(getUserAgent(context));
		}
		return ahc;
	}

	/**
	 * 获取HttpRequest的User-Agent
	 */
	private static String getUserAgent(Context context) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("CLIENT.EXAMPLE");
			// The result has the form
			// CLIENT.EXAMPLE/<versionName>_<versionCode>/Android/<release>/<model>, for example
			// versionName 1.2 and versionCode 5 give CLIENT.EXAMPLE/1.2_5/...; with the empty
			// fallback PackageInfo these read null and 0.
			ua.append('/' + getPackageInfo(context).versionName + '_' + getPackageInfo(context).versionCode);// app版本信息
			ua.append("/Android");// 手机系统平台
			ua.append("/" + Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + Build.MODEL); // 手机型号
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * 获取应用包信息，获取失败时返回空的PackageInfo
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}

		if (pi == null) {
			pi = new PackageInfo();
		}

		return pi;
	}

	/**
	 * 取消请求
	 * 
	 * @param cxt
	 */
	public static void cancelRequest(Context cxt) {
		// Passing true to cancelRequests lets requests that are already running for this context
		// be interrupted, not only queued ones.
		getAsyncHttpClient(cxt).cancelRequests(cxt, true);
	}
}
