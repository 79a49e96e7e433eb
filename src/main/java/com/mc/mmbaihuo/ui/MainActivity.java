/*
 * Hosts the three-tab shell (Home, Magazine, My) and runs background upkeep while it is open.
 * onCreate initialises CacheHelper first, because the redirect, view setup, tab setup and timers
 * all read from it. Two Timers post messages to mHandler so the work runs on the main thread: a
 * heartbeat request that refreshes the cached login info, tags and version, and a one-second cart
 * countdown. The first heartbeat reply can raise a forced-update dialog. That dialog downloads an
 * APK on a worker thread and installs it only if its signatures match the installed app's.
 */
package com.mc.mmbaihuo.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.HttpAPI;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends TabActivity {
	/**
	 * Message codes for mHandler: the first two are posted by the timers, and DOWNLOAD and
	 * DOWNLOAD_FINISH by downloadApkThread.
	 */
	public static final int HEART_BEAT_REFRESH = 10006;
	public static final int CART_DATA_REFRESH = 10007;
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;
	private TabHost tabHost;
	private Intent intent;
	private TabHost.TabSpec spec;

	Context mContext;

	RelativeLayout homeWrap, magazineWrap, myWrap;

	/**
	 * Wrapper whose children are currently marked selected; it is null until the first selectTab
	 * call.
	 */
	private RelativeLayout selectedView = null;
	TextView myMsg, magazineMsg;
	UserInfo loginInfo;
	/**
	 * Each Timer runs its tasks on its own background thread, so the tasks only post messages and
	 * never touch views.
	 */
	Timer beatTimer = new Timer(), cartTimer = new Timer();
	// 是否取消下载
	private boolean cancelUpdate = false;
	/**
	 * Set on the first heartbeat that reaches the version check, so the update check runs at most
	 * once per activity instance.
	 */
	boolean isUpdate = false;
	private String apkUrl;
	/**
	 * Written by the download thread and read on the main thread when a DOWNLOAD message arrives.
	 */
	private int progress;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Assigned by the download thread before the file is written; installApk rebuilds the same
	 * path from it.
	 */
	private String mSavePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		CacheHelper.init(mContext);
		initScreen();
		initRedirect();
		initView();
		initTab();
		initHeartBeatTimer();
		initCartTimer();
	}
	/**
	 * Opens a screen for a pending push that CacheHelper holds. Type 1 opens ProductDetailActivity
	 * with "pid", type 2 opens RecommendActivity with "mid", and any other positive type opens
	 * ArticleActivity with "mid". For example, type 3 with node 42 opens ArticleActivity with mid
	 * 42.
	 */
	private void initRedirect() {
		int type = CacheHelper.getInstance().getPushType();
		int node_id = CacheHelper.getInstance().getPushNode();
		if (type > 0) {
			if (type == 1) {
				startActivity(new Intent(mContext, ProductDetailActivity.class)
						.putExtra("pid", node_id));
			} else if (type == 2) {
				startActivity(new Intent(mContext, RecommendActivity.class)
						.putExtra("mid", node_id));
			} else {
				startActivity(new Intent(mContext, ArticleActivity.class)
						.putExtra("mid", node_id));
			}
			// Resetting the type to 0 makes the redirect fire once rather than on every later
			// onCreate.
			CacheHelper.getInstance().setPushType(0);
		}
		
	}
	private void initView() {
		loginInfo = CacheHelper.getInstance().getLoginInfo();
		homeWrap = (RelativeLayout) findViewById(R.id.main_tab_home_wrap);
		magazineWrap = (RelativeLayout) findViewById(R.id.main_tab_magazine_wrap);
		myWrap = (RelativeLayout) findViewById(R.id.main_tab_my_wrap);
		myMsg = (TextView) findViewById(R.id.my_msg);
		magazineMsg = (TextView) findViewById(R.id.magazine_msg);
	}
	/**
	 * The tags "Home", "Magazine" and "My" must match the strings that MyOnClickListener passes to
	 * selectTab, or setCurrentTabByTag will not find the tab.
	 */
	private void initTab() {
		tabHost = this.getTabHost();
		intent = new Intent().setClass(this, HomeActivity.class);
		spec = tabHost.newTabSpec("Home").setIndicator("Home")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MagazineActivity.class);
		spec = tabHost.newTabSpec("Magazine").setIndicator("Magazine")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MyActivity.class);
		spec = tabHost.newTabSpec("My").setIndicator("My").setContent(intent);
		tabHost.addTab(spec);

		// Runs while selectedView is still null, so it only marks the Home wrapper selected and
		// deselects nothing.
		selectTab("Home", homeWrap);
		homeWrap.setOnClickListener(new MyOnClickListener());
		magazineWrap.setOnClickListener(new MyOnClickListener());
		myWrap.setOnClickListener(new MyOnClickListener());
	}

	private void initScreen() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Stores the display size in static Utils fields for other screens to read.
		Utils.SCREENHEIGHT = displaymetrics.heightPixels;
		Utils.SCREENWIDTH = displaymetrics.widthPixels;
	}

	private void pageRedirect(int type, int node_id) {

	}

	/**
	 * Switches the TabHost and moves the selected state from the previous wrapper's first two
	 * children to the new one's. Each wrapper must have at least two children. Selecting the
	 * wrapper that is already current does nothing.
	 */
	private void selectTab(String tag, RelativeLayout wrap) {
		if (selectedView != wrap) {
			tabHost.setCurrentTabByTag(tag);
			wrap.getChildAt(0).setSelected(true);
			wrap.getChildAt(1).setSelected(true);
			if (selectedView != null) {
				selectedView.getChildAt(0).setSelected(false);
				selectedView.getChildAt(1).setSelected(false);
			}
			selectedView = wrap;
		}
	}

	/**
	 * Back is consumed: exit() runs and false is returned without calling super, so the default
	 * finish never happens. Other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 实现连续两次才按退出;
			exit();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	public void exit() {
		// Two back presses within 2000 ms leave the app. For example, a press at 10000 ms shows
		// the toast and records exitTime; a press at 11500 ms (gap 1500) sets the exit flag and
		// opens WelcomeActivity with CLEAR_TOP. A press at 12500 ms (gap 2500) would only show the
		// toast again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.click_exit), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			CacheHelper.getInstance().setIsExit(true);
			startActivity(new Intent(mContext, WelcomeActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Stateless, so separate instances per wrapper behave the same; it dispatches on the clicked
	 * view's id.
	 */
	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_tab_home_wrap:
				selectTab("Home", homeWrap);
				break;
			case R.id.main_tab_magazine_wrap:
				selectTab("Magazine", magazineWrap);
				break;
			case R.id.main_tab_my_wrap:
				selectTab("My", myWrap);
				break;

			default:
				break;
			}
		}
	}

	
	private void initHeartBeatTimer() {
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = HEART_BEAT_REFRESH;
				mHandler.sendMessage(msg);
			}
		};
		// The first heartbeat is sent 2 s after start.
		beatTimer.schedule(task, 2000, 600000); // 定时10分钟
	}

	private void initCartTimer() {
		TimerTask task = new TimerTask() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = CART_DATA_REFRESH;
				mHandler.sendMessage(msg);
			}
		};
		// No initial delay, so the countdown is computed at once and then every 1000 ms.
		cartTimer.schedule(task, 0, 1000);
	}

	/**
	 * cartTime is in seconds, and the cart lapses 60 s after it. For example, cartTime 1000 at now
	 * 1045 gives chaTime 15, stored as "0:15"; at now 1055 it gives 5, stored as "0:05". chaTime
	 * of exactly 0 takes neither branch. cartTime 0 never clears, because of the cartTime > 0
	 * test.
	 */
	private void updateCart() {
		try {
			int cartTime = CacheHelper.getInstance().getCartTime();
			int chaTime = cartTime + 60 - (int) (System.currentTimeMillis() / 1000);
			if (chaTime > 0) {
				int minites = chaTime / 60;
				int seconds = chaTime - minites * 60;
				String secondsText = (seconds < 10) ? "0" + seconds : ""+ seconds;
				CacheHelper.getInstance().setCartTimeRest(minites + ":"+ secondsText);
			} else if (chaTime < 0 && cartTime > 0) {
				// Resets the cart keys directly in the preference file named by
				// CacheHelper.PREFERENCE_NAME; commit writes synchronously before the toast.
				SharedPreferences sp = getSharedPreferences(CacheHelper.PREFERENCE_NAME,Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("cart_list", "");
				editor.putInt("cart_time", 0);
				editor.putInt("cart_num", 0);
				editor.putString("cart_time_rest", "");
				editor.commit();
				Utils.showToast(mContext, "超过结算时间，购物车已清空");
			}
		} catch (Exception e) {
			// Any exception while reading or computing clears the whole CacheHelper store.
			CacheHelper.getInstance().clear();
		}

	}

	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs on the UI
	 * thread; this is why timer and download work is routed through here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HEART_BEAT_REFRESH:
				initHeartBeat();
				break;
			case CART_DATA_REFRESH:
				updateCart();
				break;
			case DOWNLOAD:
				// 设置进度条
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk();
				break;
			default:
				break;
			}
		};
	};
	private void initHeartBeat() {
		// Re-reads the login info on each beat so the request uses the current uid and area_id.
		loginInfo = CacheHelper.getInstance().getLoginInfo();
		RequestParams params = new RequestParams();
		params.put("uid", String.valueOf(loginInfo.getUid()));
		params.put("token", CacheHelper.getInstance().getToken());
		params.put("area_id", String.valueOf(loginInfo.getArea_id()));
		HttpAPI.getAsyncHttpClient(mContext).get("https://shop.example/index.php?r=setting/heartBeat", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						Log.e("YC", "response=" + response);
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.has("user_info")) {
								loginInfo = (UserInfo) Utils.readJson2Entity(
										obj.getString("user_info"),
										new UserInfo());
								CacheHelper.getInstance().setLoginInfo(loginInfo);
							}
							if (obj.has("service_qq")) {
								CacheHelper.getInstance().setServiceQq(obj.getString("service_qq"));
							}

							// getInt throws if is_school_open is missing, and the empty catch then
							// skips the tag list and the version check for this reply.
							CacheHelper.getInstance().setIsOpen(obj.getInt("is_school_open"));
							if (obj.has("tag_list")) {
								List<Category> mCate = Utils.readJson2EntityList(obj.getString("tag_list"),new Category());
								if (mCate.size() > 0) 
									CacheHelper.getInstance().setTagList(mCate);
							}
							
							if(!isUpdate){
								// The flag is set before android_url and android_version are read,
								// so if either key is missing the check is not retried on later
								// beats.
								isUpdate = true;
								apkUrl = obj.getString("android_url");
								checkUpdate(obj.getInt("android_version"));
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.e("YC", "onFailure="+content);
					}
				});
	}
	@SuppressLint("NewApi")
	private void checkUpdate(int versionL){
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo("com.mc.mmbaihuo", 0);
			int versionN = packageInfo.versionCode;
			if (versionN < versionL) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
				builder.setMessage(mContext.getString(R.string.update_force_des))
						.setPositiveButton(mContext.getString(R.string.update),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int arg1) {
										try {
											// Sets the private mShowing field on the dialog's
											// superclass to false before dismissing. Any
											// reflection failure is swallowed, so
											// showDownloadDialog still runs.
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, false);
											dialog.dismiss();
										} catch (Exception e) {
										}
										showDownloadDialog();
									}
								}).setCancelable(false);
				builder.show();
			}else{
				if(new Random().nextInt(3)==1){
					UmengUpdateAgent.update(mContext);
				}else{
					UmengUpdateAgent.silentUpdate(mContext);
				}
				
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("最新版本").setCancelable(false);
		// 給出一个确定进度条
		View v = LayoutInflater.from(this).inflate(
				R.layout.softupdate_progress, null);
		// 进度条
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		// mProgress must be assigned before the thread starts, because DOWNLOAD messages call
		// setProgress on it.
		builder.setView(v);
		// 显示
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// 下载文件
		new downloadApkThread().start();
	}

	/**
	 * 下载APK的线程
	 * */
	private class downloadApkThread extends Thread {
		/**
		 * Saves to <external storage>/download/version.apk. If storage is not mounted, nothing is
		 * written and no message is sent. Progress is count/length*100; for example, 1024000 of
		 * 2048000 bytes gives 50. A DOWNLOAD message follows every read, and DOWNLOAD_FINISH
		 * follows a read that returns 0 or less.
		 */
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					mSavePath = sdpath + "download";
					URL url = new URL(apkUrl);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						// mkdir creates only the last directory level.
						file.mkdir();
					}
					File apkFile = new File(mSavePath, "version.apk");
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					// Streams are closed only when the loop exits normally; an IOException goes
					// straight to the catch.
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	private void installApk(){
		File apkfile = new File(mSavePath, "version.apk");
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeInstalledApp(apkfile)) {
			apkfile.delete();
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
		startActivity(i);
	}
	/**
	 * Returns true only when the archive parses, has signatures, declares this app's package name,
	 * and its signature array equals the installed one's, element by element and in order. A
	 * failed installed-package lookup returns false.
	 */
	private boolean isSignedLikeInstalledApp(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null
					&& Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further timer posts; messages already queued in mHandler may still be delivered.
		beatTimer.cancel();
		cartTimer.cancel();
	}
}
