/*
 * Keeps app state in one private SharedPreferences file through a process-wide singleton. init
 * must run with a Context before getInstance, which throws until then; later init calls change
 * nothing. Each setter writes one key through the shared editor and commits at once, and each
 * getter reads that key with a default of "", 0 or false. The user record and the cart and tag
 * lists are stored as Gson JSON strings and parsed back with Utils helpers. clear wipes every key
 * in the file, whichever setter wrote it.
 */
package com.mc.mmbaihuo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.mc.mmbaihuo.domain.Category;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.utils.Utils;

import java.util.List;

/**
 * 使用SharedPreferences的类
 * 
 */
public class CacheHelper {

	public final static String PREFERENCE_NAME = "mmbaihuo";

	/**
	 * Static and assigned only in the private constructor, so every caller reads the same file.
	 */
	private static SharedPreferences mSharedPreferences;
	
	private static CacheHelper mPreferenceUtils;

	/**
	 * One editor is reused by every setter; each setter commits right after its put, so no change
	 * waits for a later call.
	 */
	private static SharedPreferences.Editor editor;
	
	private String SHARED_KEY_EXIT = "is_exit";
	
	private String SHARED_KEY_LOGIN_INFO = "login_info";
	
	private String SHARED_KEY_TOKEN = "token";
	
	private String SHARED_KEY_TEL = "telphone";
	
	private String SHARED_KEY_LOGIN_PAGE = "login_page";
	
	private String SHARED_KEY_LOGIN_PARAM = "login_param";
	
	private String SHARED_KEY_CART = "cart_list";
	
	private String SHARED_KEY_CART_NUM = "cart_num";
	
	private String SHARED_KEY_CART_TIME = "cart_time";
	
	private String SHARED_KEY_CART_TIME_REST = "cart_time_rest";
	
	private String SHARED_KEY_IS_OPEN = "is_school_open";
	
	private String SHARED_KEY_SERVICE_QQ = "service_qq";
	
	private String SHARED_KEY_TAG_LIST = "tag_list";
	
	private String SHARED_KEY_TRANS_STRING = "trans_string";
	
	private String SHARED_KEY_PUSH_TYPE = "push_type";
	
	private String SHARED_KEY_PUSH_NODE = "push_node_id";
	
	/**
	 * Reached only from init, so the preferences file and editor are opened once per process.
	 */
	private CacheHelper(Context cxt) {
		mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = mSharedPreferences.edit();
	}

	/**
	 * 初始化
	 * @param cxt
	 */
	synchronized static public void init(Context cxt) {
		// The check runs inside a synchronized method, so two threads calling init at once still
		// build only one instance; the Context of the first call is the one kept.
		if (mPreferenceUtils == null)
			mPreferenceUtils = new CacheHelper(cxt);
	}

	/**
	 * 获得CacheHelper的实例
	 * @return
	 */
	static public CacheHelper getInstance() {
		// Fails fast when init has not been called, instead of returning null.
		if (mPreferenceUtils == null) {
			throw new RuntimeException("please init first!");
		}
		return mPreferenceUtils;
	}
	
	public void setIsExit(boolean exit) {
		editor.putBoolean(SHARED_KEY_EXIT, exit);
		editor.commit();
	}

	public boolean getIsExit() {
		return mSharedPreferences.getBoolean(SHARED_KEY_EXIT, false);
	}
	
	/**
	 * set UserInfo.
	 * 
	 * @param user
	 */
	public void setLoginInfo(UserInfo user) {
		// The whole UserInfo is written as one JSON string under a single key, replacing any
		// earlier record.
		String writestr = new GsonBuilder().create().toJson(user);
		editor.putString(SHARED_KEY_LOGIN_INFO, writestr);

		editor.commit();
	}
	
	/**
	 * read UserInfo.
	 * 
	 * @return
	 */
	public UserInfo getLoginInfo() {
		String str = mSharedPreferences.getString(SHARED_KEY_LOGIN_INFO, "");

		// A missing key yields "", which goes to readJson2Entity with a fresh UserInfo as the
		// target type; what comes back for that input is decided there.
		return (UserInfo) Utils.readJson2Entity(str,new UserInfo());
	}
	
	public void setToken(String token) {
		editor.putString(SHARED_KEY_TOKEN, token);
		editor.commit();
	}
	
	public String getToken() {
		return mSharedPreferences.getString(SHARED_KEY_TOKEN, "");
	}
	
	public void setLoginPage(int page) {
		editor.putInt(SHARED_KEY_LOGIN_PAGE, page);
		editor.commit();
	}

	public int getLoginPage() {
		return mSharedPreferences.getInt(SHARED_KEY_LOGIN_PAGE, 0);
	}
	
	public void setLoginParam(String params) {
		editor.putString(SHARED_KEY_LOGIN_PARAM, params);
		editor.commit();
	}

	public String getLoginParam() {
		return mSharedPreferences.getString(SHARED_KEY_LOGIN_PARAM, "");
	}
	
	public void setTelphone(String tel) {
		editor.putString(SHARED_KEY_TEL, tel);
		editor.commit();
	}

	public String getTelphone() {
		return mSharedPreferences.getString(SHARED_KEY_TEL, "");
	}
	
	public void setCartList(List<Product> list) {
		String writestr = "";
		// A null or empty cart is stored as "" rather than "[]", so getCartList sees the same
		// input as when no cart was ever saved.
		if(list != null && list.size() > 0){
			writestr = new GsonBuilder().create().toJson(list);
		}
		editor.putString(SHARED_KEY_CART, writestr);
		editor.commit();
	}
	
	public List<Product> getCartList() {
		String str = mSharedPreferences.getString(SHARED_KEY_CART, "");
		// The new Product only tells readJson2EntityList which element type to build.
		return Utils.readJson2EntityList(str, new Product());
	}
	
	public void setCartNum(int cart_num) {
		editor.putInt(SHARED_KEY_CART_NUM, cart_num);
		editor.commit();
	}

	public int getCartNum() {
		return mSharedPreferences.getInt(SHARED_KEY_CART_NUM, 0);
	}
	
	public void setCartTime(int cart_time) {
		editor.putInt(SHARED_KEY_CART_TIME, cart_time);
		editor.commit();
	}

	public int getCartTime() {
		return mSharedPreferences.getInt(SHARED_KEY_CART_TIME, 0);
	}
	
	public void setCartTimeRest(String rest) {
		editor.putString(SHARED_KEY_CART_TIME_REST, rest);
		editor.commit();
	}

	public String getCartTimeRest() {
		return mSharedPreferences.getString(SHARED_KEY_CART_TIME_REST, "");
	}
	
	public void setIsOpen(int is_school_open) {
		editor.putInt(SHARED_KEY_IS_OPEN, is_school_open);
		editor.commit();
	}

	public int getIsOpen() {
		return mSharedPreferences.getInt(SHARED_KEY_IS_OPEN, 0);
	}
	
	public void setServiceQq(String qq) {
		editor.putString(SHARED_KEY_SERVICE_QQ, qq);
		editor.commit();
	}

	public String getServiceQq() {
		return mSharedPreferences.getString(SHARED_KEY_SERVICE_QQ, "");
	}
	
	public void setTagList(List<Category> list) {
		// Unlike setCartList there is no empty check, so an empty list is stored as "[]" and a
		// null list goes straight to Gson.
		String writestr = new GsonBuilder().create().toJson(list);
		editor.putString(SHARED_KEY_TAG_LIST, writestr);
		editor.commit();
	}
	
	public List<Category> getTagList() {
		String str = mSharedPreferences.getString(SHARED_KEY_TAG_LIST, "");
		// The new Category only gives the element type for parsing.
		return Utils.readJson2EntityList(str, new Category());
	}
	
	public void setTransString(String trans) {
		editor.putString(SHARED_KEY_TRANS_STRING, trans);
		editor.commit();
	}
	
	public String getTransString() {
		return mSharedPreferences.getString(SHARED_KEY_TRANS_STRING, "");
	}
	
	public void setPushType(int type) {
		editor.putInt(SHARED_KEY_PUSH_TYPE, type);
		editor.commit();
	}
	
	public int getPushType() {
		return mSharedPreferences.getInt(SHARED_KEY_PUSH_TYPE, 0);
	}
	
	public void setPushNode(int node_id) {
		editor.putInt(SHARED_KEY_PUSH_NODE, node_id);
		editor.commit();
	}
	
	public int getPushNode() {
		return mSharedPreferences.getInt(SHARED_KEY_PUSH_NODE, 0);
	}
	
	public void clear() {
		editor.clear();
		// Clearing the editor and committing removes every key in the file, including the token,
		// login info and cart, not just the ones above.
		editor.commit();
	}
}
