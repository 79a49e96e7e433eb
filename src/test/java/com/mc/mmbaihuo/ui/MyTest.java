/*
 * Tests MyActivity's header and entry points for logged-out and logged-in users, its service
 * dialog, and logout through SettingActivity. Every test calls open(), and close() destroys that
 * controller. click() presses a view and reads the class of the screen it started, consuming that
 * intent.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.SettingActivity;
import com.mc.mmbaihuo.ui.sub.UserInfoEditActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyTest extends AppTest {

	private ActivityController<MyActivity> my;

	private MyActivity open() {
		my = Robolectric.buildActivity(MyActivity.class).setup();
		return my.get();
	}

	@After
	public void close() {
		my.destroy();
	}

	private String nickname() {
		return ((TextView) my.get().findViewById(R.id.tv_nickname)).getText().toString();
	}

	/** Clicks the view and returns the class of the screen it opened. */
	private String click(int id) {
		my.get().findViewById(id).performClick();
		return shadowOf(my.get()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loggedOutShowsNotLoginAndAsksForLogin() {
		// An empty UserInfo counts as logged out: the nickname shows not_login and every entry
		// leads to LoginActivity.
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		open();
		assertEquals(string(R.string.not_login), nickname());
		assertEquals(LoginActivity.class.getName(), click(R.id.collect_wrap));
		assertEquals(LoginActivity.class.getName(), click(R.id.order_wrap));
		assertEquals(LoginActivity.class.getName(), click(R.id.iv_edit));
	}

	@Test
	public void loggedInShowsNicknameAndOpensScreens() throws Exception {
		// Logs in an existing server account whose nickname is "小美", then caches the parsed user.
		JSONObject login = post("user/login", "telphone", "13800138000", "password", "123456", "device", "1");
		CacheHelper.getInstance().setLoginInfo(
				(UserInfo) Utils.readJson2Entity(login.getString("user_info"), new UserInfo()));
		open();
		assertEquals("小美", nickname());
		assertEquals(CollectActivity.class.getName(), click(R.id.collect_wrap));
		assertEquals(OrderListActivity.class.getName(), click(R.id.order_wrap));
		assertEquals(UserInfoEditActivity.class.getName(), click(R.id.iv_edit));
	}

	@Test
	public void loggedInWithoutNicknameShowsNotNickname() throws Exception {
		// loggedIn() yields an account without a nickname, so the header shows not_nickname.
		loggedIn();
		open();
		assertEquals(string(R.string.not_nickname), nickname());
	}

	@Test
	public void serviceDialogOffersQq() {
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		CacheHelper.getInstance().setServiceQq("800012345");
		open().findViewById(R.id.service_wrap).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("客服服务时间为：周一至周六9:00~19:00", shadowOf(dialog).getMessage().toString());
		// The positive button opens a mqqwpa chat URI that carries the cached service QQ as uin.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345",
				shadowOf(my.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutFromSettingsShowsLoggedOut() throws Exception {
		loggedIn();
		MyActivity activity = open();
		activity.findViewById(R.id.setting_wrap).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		setting.findViewById(R.id.btn_logout).performClick();
		// The settings result is delivered between pause and resume, as when returning from
		// SettingActivity. On resume the screen reads uid 0 and shows not_login.
		my.pause();
		shadowOf(activity).receiveResult(settings, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		my.resume();
		assertEquals(0, CacheHelper.getInstance().getLoginInfo().getUid());
		assertEquals(string(R.string.not_login), nickname());
	}
}
