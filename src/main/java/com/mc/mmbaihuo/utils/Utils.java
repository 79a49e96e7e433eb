/*
 * Holds no state of its own except SCREENWIDTH and SCREENHEIGHT, which are public and written by
 * callers, plus one shared Gson and one compiled pattern reused across calls. TouchDark relies on
 * setDark to choose between a colour filter and an alpha fade. Both parsers catch Gson's runtime
 * exceptions, so callers get null or an empty list instead of an exception. The image address
 * builders all join one host with a folder and an id, and the two time formatters turn unix
 * seconds into milliseconds before formatting.
 */
package com.mc.mmbaihuo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared helpers: screen size, touch feedback, toasts, JSON parsing, image addresses and dates.
 */
public class Utils {

	/** Screen size in pixels, set by WelcomeActivity / MainActivity. */
	public static int SCREENWIDTH;
	public static int SCREENHEIGHT;

	private static final String IMG_HOST = "http://shop.example/upload/";

	/**
	 * "13812345678" matches; "12812345678" fails on its second digit, and a 12-digit number fails
	 * on length.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * Black at alpha 0x55 out of 0xFF, about one third opacity, drawn over the image.
	 */
	private static final int DARK = Color.argb(0x55, 0, 0, 0);

	/**
	 * One Gson instance is reused by both parsers.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Darkens the view while it is pressed and restores it on release. Returns false so the
	 * view's click listener still fires.
	 */
	public static View.OnTouchListener TouchDark = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_CANCEL restores the view as well, so a press that turns into a scroll does
			// not leave the view dark.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				setDark(v, true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setDark(v, false);
				break;
			default:
				break;
			}
			return false;
		}
	};

	private static void setDark(View v, boolean dark) {
		// Only an ImageView that has a drawable gets the tint; an empty ImageView or any other
		// view fades to 60% alpha instead.
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			if (dark) {
				((ImageView) v).setColorFilter(DARK, PorterDuff.Mode.SRC_ATOP);
			} else {
				((ImageView) v).clearColorFilter();
			}
		} else {
			v.setAlpha(dark ? 0.6f : 1f);
		}
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A dialog with the message and one 确定 button.
	 */
	public static void showDialog(Context context, String msg) {
		// A finishing Activity gets no dialog, because its window may already be going away.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Parses JSON text into an object of the prototype's class. Returns null for empty or
	 * unreadable text.
	 */
	public static Object readJson2Entity(String json, Object prototype) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			// prototype only supplies the runtime class, so passing new UserInfo() makes Gson
			// build a UserInfo; the prototype's own field values are ignored.
			return gson.fromJson(json, prototype.getClass());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Parses a JSON array into a mutable list of the prototype's class. Returns an empty list for
	 * "", "null" or unreadable text, never null.
	 */
	public static <T> List<T> readJson2EntityList(String json, T prototype) {
		List<T> list = null;
		if (json != null && json.trim().length() > 0 && !json.trim().equals("null")) {
			try {
				// TypeToken.getParameterized builds the type List<prototype's class>, so the
				// elements come out as objects of that class rather than as maps.
				list = gson.fromJson(json,
						TypeToken.getParameterized(List.class, prototype.getClass()).getType());
			} catch (RuntimeException e) {
				list = null;
			}
		}
		// Gson builds an ArrayList, so the list it gives can grow
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * 11 digits: 1, then 3 to 9, then nine more.
	 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}

	public static String getProductUrl(int pid, String img) {
		return IMG_HOST + "product/" + pid + "/" + img;
	}

	public static String getProductDetailUrl(int pid, String img) {
		return IMG_HOST + "product_detail/" + pid + "/" + img;
	}

	public static String getHomeBannerUrl(int bid) {
		return IMG_HOST + "banner/" + bid + ".png";
	}

	public static String getCategoryUrl(int cid) {
		return IMG_HOST + "category/" + cid + ".png";
	}

	public static String getMagazineUrl(int mid) {
		return IMG_HOST + "magazine/" + mid + ".png";
	}

	public static String getMagazineDetailUrl(int mid, String img) {
		return IMG_HOST + "magazine_detail/" + mid + "/" + img;
	}

	public static String getAvatarUrl(int uid) {
		return IMG_HOST + "avatar/" + uid + ".png";
	}

	/**
	 * Comment date from unix seconds, e.g. "03-18 14:05".
	 */
	public static String transTime(int time) {
		// Multiplying by 1000L widens to long first, so times past 2,147,483 seconds do not
		// overflow int. The format uses the device's default time zone.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time * 1000L));
	}

	/**
	 * Order date from unix seconds, e.g. "2015-03-18 14:05".
	 */
	public static String transTimeOrder(int time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time * 1000L));
	}
}
