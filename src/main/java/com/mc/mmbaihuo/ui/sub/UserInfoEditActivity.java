/*
 * Lets the user edit the cached profile and send it to the shop server. initData copies the cached
 * UserInfo into the gender, ruxue_year and xueli fields; the dialogs then change those fields, and
 * updateGender and updateRuxue redraw the labels. doSave posts the fields with the trimmed
 * nickname, and on success it replaces the cached login record and closes the screen. The avatar
 * takes its own path: a camera shot or a picked image is written to a cache file and uploaded at
 * once, and on success the cached copies of the avatar URL are dropped so the new picture loads.
 */
package com.mc.mmbaihuo.ui.sub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.AbstractHttpRequestCallBack;
import com.mc.mmbaihuo.http.HttpRequest;
import com.mc.mmbaihuo.ui.BaseActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.CircularImageView;
import com.mc.mmbaihuo.widget.CustomDialog;
import com.mc.mmbaihuo.widget.DialogListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人资料：头像、昵称、性别、入学年份和学历
 */
public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int TAKE_PHOTO = 1001;
	private static final int PICK_PHOTO = 1002;

	Context mContext;
	CircularImageView ivAvatar;
	EditText etNickname;
	TextView tvGender, tvRuxue, btnSubmit;
	RelativeLayout genderWrap, ruxueWrap;

	UserInfo loginInfo;
	String[] genders;
	String[] xuelis;
	int gender = 0;
	int ruxue_year = 0;
	int xueli = 0;

	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_edit);
		initView();
		initData();
	}

	private void initView() {
		mContext = this;
		CacheHelper.init(mContext);
		// The shared ImageLoader has to be initialised before displayImage in initData and the
		// cache clearing in uploadAvatar use it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

		genders = getResources().getStringArray(R.array.array_gender);
		xuelis = getResources().getStringArray(R.array.array_xueli);

		ivAvatar = (CircularImageView) findViewById(R.id.avatar);
		ivAvatar.setOnTouchListener(Utils.TouchDark);
		ivAvatar.setOnClickListener(this);

		etNickname = (EditText) findViewById(R.id.et_nickname);
		tvGender = (TextView) findViewById(R.id.tv_gender);
		tvRuxue = (TextView) findViewById(R.id.tv_ruxue);

		genderWrap = (RelativeLayout) findViewById(R.id.gender_wrap);
		genderWrap.setOnTouchListener(Utils.TouchDark);
		genderWrap.setOnClickListener(this);

		ruxueWrap = (RelativeLayout) findViewById(R.id.ruxue_wrap);
		ruxueWrap.setOnTouchListener(Utils.TouchDark);
		ruxueWrap.setOnClickListener(this);

		btnSubmit = (TextView) findViewById(R.id.btn_submit);
		btnSubmit.setOnTouchListener(Utils.TouchDark);
		btnSubmit.setOnClickListener(this);
	}

	/**
	 * 显示本地保存的用户信息
	 */
	private void initData() {
		loginInfo = CacheHelper.getInstance().getLoginInfo();
		// Without a cached login an empty UserInfo is used instead, so the getters below can still
		// be called.
		if (loginInfo == null) {
			loginInfo = new UserInfo();
		}
		if (loginInfo.getNickname() != null) {
			etNickname.setText(loginInfo.getNickname());
		}
		gender = loginInfo.getGender();
		ruxue_year = loginInfo.getRuxue_year();
		xueli = loginInfo.getXueli();
		updateGender();
		updateRuxue();
		imageLoader.displayImage(Utils.getAvatarUrl(loginInfo.getUid()), ivAvatar, MHApplication.options);
	}

	private void updateGender() {
		// An out-of-range gender, such as a negative one or one past the end of the array, leaves
		// the label as the layout set it.
		if (gender >= 0 && gender < genders.length) {
			tvGender.setText(genders[gender]);
		}
	}

	private void updateRuxue() {
		// The label needs a non-zero year and an xueli index of at least 1, so index 0 is never
		// shown and a record with year 0 or xueli 0 keeps the layout's text. For example, 2014
		// with index 2 shows "2014 " followed by xuelis[2].
		if (ruxue_year != 0 && xueli > 0 && xueli < xuelis.length) {
			tvRuxue.setText(ruxue_year + " " + xuelis[xueli]);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			CustomDialog.createPhotoDialog(mContext, new DialogListener() {
				@Override
				public void onSelect(Object obj) {
					// The photo dialog reports the chosen source as the string "camera" or "file";
					// any other value does nothing.
					if ("camera".equals(obj)) {
						takePhoto();
					} else if ("file".equals(obj)) {
						pickPhoto();
					}
				}
			}).show();
			break;
		case R.id.gender_wrap:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setItems(genders, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the position of the tapped row in genders, so it is always a valid
					// index for updateGender.
					gender = which;
					updateGender();
				}
			});
			builder.show();
			break;
		case R.id.ruxue_wrap:
			int now_year = Calendar.getInstance().get(Calendar.YEAR);
			CustomDialog.createRuxueSelectDialog(mContext, now_year, new DialogListener() {
				@Override
				public void onSelect(Object obj) {
					// 结果为 "入学年份;学历下标"
					String[] ruxue = obj.toString().split(";");
					// For example, "2014;2" gives ruxue_year 2014 and xueli 2.
					ruxue_year = Integer.valueOf(ruxue[0]);
					xueli = Integer.valueOf(ruxue[1]);
					updateRuxue();
				}
			}).show();
			break;
		case R.id.btn_submit:
			doSave();
			break;
		}
	}

	/**
	 * No EXTRA_OUTPUT is given, so the camera returns a thumbnail-sized Bitmap, and
	 * onActivityResult saves that as the avatar.
	 */
	private void takePhoto() {
		// 相机把照片以 Bitmap 放在返回的 "data" 里
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Picks from the images in shared external storage; onActivityResult copies the content
		// URI it gets back.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker ends here with no toast.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case TAKE_PHOTO:
			// A missing Intent, a missing Bitmap or a failed save all end in the
			// take_photo_failure toast.
			Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
			File photoFile = photo == null ? null : saveToCache(photo);
			if (photoFile != null) {
				uploadAvatar(photoFile);
			} else {
				Utils.showToast(mContext, R.string.take_photo_failure);
			}
			break;
		case PICK_PHOTO:
			File picked = null;
			// The picked content is first copied into the app's cache, so the upload reads a plain
			// File rather than the content URI.
			if (data != null && data.getData() != null) {
				picked = copyToCache(data.getData());
			}
			if (picked != null) {
				uploadAvatar(picked);
			} else {
				Utils.showToast(mContext, R.string.pic_acqiure_failure);
			}
			break;
		}
	}

	/**
	 * Uses the external cache directory when there is one, otherwise the internal cache. Because
	 * the file names are fixed, each new photo overwrites the previous cache file.
	 */
	private File cacheFile(String name) {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		return new File(dir, name);
	}

	/**
	 * 把拍到的照片存成缓存文件，失败返回 null
	 */
	private File saveToCache(Bitmap photo) {
		File file = cacheFile("avatar_camera.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Compresses to JPEG at quality 90. An exception from opening, writing or closing the
			// stream turns into a null return.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			return null;
		}
		return file;
	}

	/**
	 * 把选中的图片复制到缓存文件，失败返回 null
	 */
	private File copyToCache(Uri uri) {
		File file = cacheFile("avatar_pick.jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// openInputStream may return null, which is treated like any other failure.
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both streams are closed even after a failed copy. Errors from closing are ignored,
			// since the result of the copy is already decided.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
		// An empty copy, such as a source that gave no bytes, counts as a failure.
		if (file.length() == 0) {
			return null;
		}
		return file;
	}

	private void uploadAvatar(final File file) {
		Utils.showToast(mContext, R.string.avatar_uploading);
		RequestParams params = new RequestParams();
		try {
			// RequestParams.put with a File throws FileNotFoundException when the file is gone,
			// which ends the upload with the failure toast.
			params.put("avatar", file);
		} catch (Exception e) {
			Utils.showToast(mContext, R.string.avatar_upload_failure);
			return;
		}
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=user/avatar",
				null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {
						Utils.showToast(mContext, R.string.avatar_upload_success);
						// 头像地址不变，清掉旧图的缓存后重新显示
						String url = Utils.getAvatarUrl(loginInfo.getUid());
						// Both caches have to be cleared: clearing only the memory copy would let
						// displayImage reload the old picture from disk.
						MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
						DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
						imageLoader.displayImage(url, ivAvatar, MHApplication.options);
					}

					@Override
					public void onFailure(String error) {
						Utils.showToast(mContext, R.string.avatar_upload_failure);
					}
				});
	}

	private void doSave() {
		String nickname = etNickname.getText().toString().trim();
		// The nickname was trimmed first, so a name made only of spaces is rejected too.
		if (nickname.equals("")) {
			Utils.showToast(mContext, R.string.nickname_not_empty);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("nickname", nickname);
		params.put("gender", String.valueOf(gender));
		params.put("ruxue_year", String.valueOf(ruxue_year));
		params.put("xueli", String.valueOf(xueli));
		HttpRequest.objAction(mContext, params, "https://shop.example/index.php?r=user/update",
				null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {

					@Override
					public void onSuccess(JSONObject obj) {
						try {
							// The user_info object in the reply replaces the cached login record,
							// and then the screen closes. A reply without user_info throws
							// JSONException, which leaves the screen open with no toast.
							UserInfo info = (UserInfo) Utils.readJson2Entity(
									obj.getString("user_info"), new UserInfo());
							CacheHelper.getInstance().setLoginInfo(info);
							Utils.showToast(mContext, R.string.save_success);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
