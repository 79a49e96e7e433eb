/*
 * Wraps each server call in a static helper that sends a POST or GET through the shared HttpAPI
 * client, parses the reply body as JSON or an entity, and passes the result to an
 * HttpRequestCallBack. Helpers that need a login send their params through putParam, which adds
 * the cached uid and token when a login exists. Some helpers show one shared progress dialog
 * before sending and hide it on both reply paths. A parse error inside onSuccess is sent to
 * onFailure with null content, which also triggers the connection-error toast. Helpers that check
 * return_code treat 1000 as success and otherwise show return_info without calling the callback.
 */
package com.mc.mmbaihuo.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Order;
import com.mc.mmbaihuo.domain.SelectItem;
import com.mc.mmbaihuo.domain.SimpleReturn;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
	private static final boolean DEBUG = true;
	private static final String TAG = "MH";// 调试标签

	private static final String ENCODING = "UTF-8";
	/**
	 * One dialog is shared by every request: showing reuses it while it exists, and the first hide
	 * from any request dismisses and clears it even if other requests are still running.
	 */
	private static ProgressDialog pd = null;

	public static void wpLogin(final Context mContext, RequestParams params,
			final HttpRequestCallBack<JSONObject> callBack) {
		// Login sends the caller's params as given, without putParam, so no uid or token is added.
		HttpAPI.getAsyncHttpClient(mContext).post("https://shop.example/index.php?r=user/login",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.d(TAG, "response:" + t.toString());
						}

						try {
							JSONObject jsonObject = new JSONObject(t);
							callBack.onSuccess(jsonObject);
						} catch (Exception e) {
							// Null content makes a bad body look like a lost connection, so this
							// handler shows the connection-error toast, and an
							// AbstractHttpRequestCallBack also shows its generic network message.
							onFailure(e, null);
						}
					}
				});
	}

	public static void register(final Context mContext, RequestParams params,
			final HttpRequestCallBack<JSONObject> callBack) {
		HttpAPI.getAsyncHttpClient(mContext).post(
				"https://shop.example/index.php?r=user/register", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.d(TAG, "response:" + t.toString());
						}

						try {
							JSONObject jsonObject = new JSONObject(t);

							callBack.onSuccess(jsonObject);
						} catch (Exception e) {
							onFailure(e, null);
						}
					}
				});
	}

	// 获取学校选择列表
	public static void schoolList(final Context mContext, RequestParams params,
			final HttpRequestCallBack<List<SelectItem>> callBack) {
		// Both reply paths hide the dialog. When onSuccess falls through to onFailure, hide runs
		// twice, and the second call does nothing because pd is already null.
		showProgressDialog(mContext, "加载中....");
		HttpAPI.getAsyncHttpClient(mContext).post(
				"https://shop.example/index.php?r=setting/schoolGet", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
						hideProgressDialog();
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.d(TAG, "response:" + t.toString());
						}
						try {
							JSONObject jsonObject = new JSONObject(t);
							// Only code 1000 reaches the callback; any other code shows
							// return_info as a toast, and the callback gets neither onSuccess nor
							// onFailure.
							if (jsonObject.getInt("return_code") == 1000) {
								callBack.onSuccess(Utils.readJson2EntityList(
										jsonObject.getString("list"),
										new SelectItem()));
							}else{
								Utils.showToast(mContext, jsonObject.getString("return_info"));
							}
						} catch (Exception e) {
							onFailure(e, null);
						}
						hideProgressDialog();
					}
				});
	}

	public static void getOrderList(final Context mContext, int last_oid,
			final HttpRequestCallBack<List<Order>> callBack) {
		RequestParams params = new RequestParams();
		// last_oid goes out as a string query parameter of the GET, together with the uid and
		// token that putParam adds.
		params.put("last_oid", String.valueOf(last_oid));
		HttpAPI.getAsyncHttpClient(mContext).get("https://shop.example/index.php?r=order/list",
				putParam(params, mContext), new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.e(TAG, "response:" + t.toString());
						}
						try {
							JSONObject jsonObject = new JSONObject(t);
							callBack.onSuccess(Utils.readJson2EntityList(
									jsonObject.getString("list"), new Order()));
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(e, null);
						}
					}
				});
	}

	public static void objAction(final Context mContext,
			RequestParams params, final String url, String msg,
			final HttpRequestCallBack<JSONObject> callBack) {
		// A null msg falls back to the waiting string resource; an empty msg shows no dialog,
		// because showProgressDialog skips empty text.
		if (msg == null) {
			showProgressDialog(mContext, mContext.getString(R.string.waiting));
		} else {
			showProgressDialog(mContext, msg);
		}
		HttpAPI.getAsyncHttpClient(mContext).post(
				url,putParam(params, mContext),
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
						hideProgressDialog();
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.d(TAG, "response:" + t.toString());
						}
						try {
							JSONObject jsonObject = new JSONObject(t);
							if (jsonObject.getInt("return_code") == 1000) {
								callBack.onSuccess(jsonObject);
							} else {
								// Codes other than 1000 show return_info in a dialog rather than a
								// toast, and the callback is not called.
								Utils.showDialog(mContext, jsonObject.getString("return_info"));
							}
						} catch (Exception e) {
							onFailure(e, null);
						}
						hideProgressDialog();
					}
				});
	}

	// 不显示进度框的请求
	public static void objActionNoPd(final Context mContext,
			RequestParams params, final String url,
			final HttpRequestCallBack<JSONObject> callBack) {
		HttpAPI.getAsyncHttpClient(mContext).post(
				url, putParam(params, mContext),
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.d(TAG, "response:" + t.toString());
						}
						try {
							JSONObject jsonObject = new JSONObject(t);
							callBack.onSuccess(jsonObject);
						} catch (Exception e) {
							onFailure(e, null);
						}
					}
				});
	}

	public static void simpleAction(final Context mContext,
			RequestParams params, String url,
			final HttpRequestCallBack<SimpleReturn> callBack) {
		showProgressDialog(mContext, mContext.getString(R.string.waiting));
		HttpAPI.getAsyncHttpClient(mContext).post(url,
				putParam(params, mContext), new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						callBack.onFailure(content);
						if (DEBUG) {
							Log.e(TAG, "onFailure=" + content);
						}
						hideProgressDialog();
						if(content==null){
							Utils.showToast(mContext, R.string.connect_error);
						}
					}

					@Override
					public void onSuccess(int statusCode, String t) {
						if (DEBUG) {
							Log.d(TAG, "response:" + t.toString());
						}
						try {
							// The whole body is mapped straight to SimpleReturn with no
							// return_code check, so the callback judges success from the entity's
							// fields.
							callBack.onSuccess((SimpleReturn) Utils
									.readJson2Entity(t, new SimpleReturn()));
						} catch (Exception e) {
							e.printStackTrace();
							onFailure(e, null);
						}
						hideProgressDialog();

					}
				});
	}

	private static RequestParams putParam(RequestParams params,
			Context mContext) {
		// 记录日志用的参数，不含登录凭据
		String logParams = params.toString();
		// init runs before getInstance on every call, the same order NotificationReceiver follows.
		CacheHelper.init(mContext);
		UserInfo loginInfo = CacheHelper.getInstance().getLoginInfo();
		// Without a cached login the params go out unchanged. With one, uid and token are added to
		// the caller's own RequestParams object, so that object is changed too.
		if (loginInfo != null) {
			params.put("uid", String.valueOf(loginInfo.getUid()));
			params.put("token", CacheHelper.getInstance().getToken());
		}
		if (DEBUG) {
			Log.e(TAG, "params=" + logParams);
		}
		return params;
	}

	public static void cancelRequest(Context cxt) {
		HttpAPI.cancelRequest(cxt);
	}

	private static void showProgressDialog(Context context, String msg) {
		if (!TextUtils.isEmpty(msg)) {
			// An existing dialog is shown again with its old message. msg only takes effect when a
			// new dialog is created, and that dialog keeps the Context of the caller that created
			// it.
			if (pd == null) {
				pd = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
				pd.setMessage(msg);
			}
			try {
				// show can throw when the context can no longer display windows; the exception is
				// swallowed so the request still goes ahead.
				pd.show();
			} catch (Exception e) {
			}
		}
	}

	private static void hideProgressDialog() {
		if (pd != null) {
			try {
				pd.dismiss();
			} catch (Exception e) {
			} finally {
				// Cleared even if dismiss throws, so the next showProgressDialog builds a fresh
				// dialog.
				pd = null;
			}
		}
	}
}
