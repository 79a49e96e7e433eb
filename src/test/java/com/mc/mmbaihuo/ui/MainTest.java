/*
 * Tests MainActivity as the hub: tab switching, the heart-beat reply (service QQ, tag list, update
 * dialog, login state), the cart checkout timer, and opening a page from a saved push or a
 * notification tap. start() builds a fresh screen and destroys the previous one, so a test can
 * restart it to see how cached push state is consumed. CacheHelper is the shared state that tests
 * and screen both read and write.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.SplashActivity;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class MainTest extends AppTest {

	private ActivityController<MainActivity> main;

	/**
	 * Only the first start seeds an empty UserInfo, and only when none is cached; restarts keep
	 * whatever the test has set.
	 */
	private MainActivity start() {
		if (main != null) {
			main.destroy();
		} else if (cache().getLoginInfo() == null) {
			cache().setLoginInfo(new UserInfo());
		}
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	private static CacheHelper cache() {
		return CacheHelper.getInstance();
	}

	/**
	 * The service QQ is filled from the heart-beat reply, so a non-empty value shows the reply has
	 * been applied.
	 */
	private static void heartBeat() {
		waitFor(() -> !cache().getServiceQq().isEmpty());
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	@After
	public void close() {
		if (main != null) {
			main.destroy();
		}
	}

	@Test
	public void threeTabsSwitch() {
		MainActivity m = start();
		TabHost tabs = m.getTabHost();
		String[] tags = {"Home", "Magazine", "My"};
		Class<?>[] screens = {HomeActivity.class, MagazineActivity.class, MyActivity.class};
		int[] wraps = {R.id.main_tab_home_wrap, R.id.main_tab_magazine_wrap, R.id.main_tab_my_wrap};
		assertEquals("Home", tabs.getCurrentTabTag());
		// Walks from My down to Home so every click changes the tab. Ending on Home leaves My
		// unselected.
		for (int i = 2; i >= 0; i--) {
			assertEquals(screens[i].getName(), shadowOf(shadowOf(tabs).getSpecByTag(tags[i]))
					.getContentAsIntent().getComponent().getClassName());
			m.findViewById(wraps[i]).performClick();
			assertEquals(tags[i], tabs.getCurrentTabTag());
			assertTrue(((ViewGroup) m.findViewById(wraps[i])).getChildAt(0).isSelected());
		}
		assertFalse(((ViewGroup) m.findViewById(wraps[2])).getChildAt(0).isSelected());
	}

	@Test
	public void heartBeatStoresQqAndTagsWithoutUpdateForSameVersion() {
		start();
		heartBeat();
		assertEquals("800012345", cache().getServiceQq());
		assertEquals(4, cache().getTagList().size());
		assertEquals("零食", cache().getTagList().get(0).getName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionShowsUpdateDialog() {
		Application app = RuntimeEnvironment.getApplication();
		// Version code 0 makes the server's version newer, which brings up the forced-update
		// dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		start();
		heartBeat();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(R.string.update_force_des), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void heartBeatAfterLogoutKeepsLoggedOut() throws Exception {
		UserInfo user = loggedIn();
		start();
		// The user is logged out after start, and the heart-beat reply must not restore them.
		user.setUid(0);
		cache().setLoginInfo(user);
		heartBeat();
		assertEquals(0, cache().getLoginInfo().getUid());
	}

	@Test
	public void expiredCartIsEmptied() {
		cache().setCartList(Arrays.asList(new Product()));
		cache().setCartNum(1);
		// Sixty-one seconds old is just past the 60-second window implied by the countdown test,
		// so the cart is cleared with a toast.
		cache().setCartTime(now() - 61);
		start();
		waitFor(() -> cache().getCartNum() == 0);
		assertEquals("超过结算时间，购物车已清空", toast());
		assertTrue(cache().getCartList().isEmpty());
	}

	@Test
	public void cartWithinItsTimeCountsDown() {
		int time = now();
		cache().setCartList(Arrays.asList(new Product()));
		cache().setCartNum(1);
		cache().setCartTime(time);
		start();
		waitFor(() -> !cache().getCartTimeRest().isEmpty());
		String[] rest = cache().getCartTimeRest().split(":");
		assertEquals(2, rest[1].length());
		// Minutes × 60 + seconds must be within 1.5 of time + 60 − now, and seconds are always two
		// digits.
		assertEquals(time + 60 - now(), Integer.parseInt(rest[0]) * 60 + Integer.parseInt(rest[1]), 1.5);
		assertEquals(1, cache().getCartList().size());
		assertNull(toast());
	}

	@Test
	public void savedPushOpensItsPageOnce() {
		Class<?>[] pages = {ProductDetailActivity.class, RecommendActivity.class, ArticleActivity.class};
		String[] keys = {"pid", "mid", "mid"};
		// Types 1 to 3 open ProductDetail by pid, Recommend by mid and Article by mid, all with
		// node 5. Each start consumes the saved push, so the fourth start opens nothing.
		for (int type = 1; type <= 3; type++) {
			cache().setPushType(type);
			cache().setPushNode(5);
			Intent page = shadowOf(start()).getNextStartedActivity();
			assertEquals(pages[type - 1].getName(), page.getComponent().getClassName());
			assertEquals(5, page.getIntExtra(keys[type - 1], 0));
		}
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	/** The push service's broadcast for a tap on a notification; returns what the app started. */
	private static Intent pushClick(String content) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_CLICK)
				.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, content));
		// Idling lets the receiver handle the broadcast before the started activity is read from
		// the application.
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pushClickOpensWelcomeThenMainOpensThePage() {
		cache().setLoginInfo(new UserInfo());
		// Content values arrive as strings. Type 3 with node 2 is saved, Welcome leads to Splash,
		// and MainActivity then opens ArticleActivity with mid 2.
		Intent welcome = pushClick("{\"type\":\"3\",\"node_id\":\"2\"}");
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		Intent page = shadowOf(start()).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(2, page.getIntExtra("mid", 0));
	}

	@Test
	public void pushClickWithoutContentOpensWelcomeOnly() {
		// Without content only WelcomeActivity opens, and no push type is saved.
		assertEquals(WelcomeActivity.class.getName(), pushClick(null).getComponent().getClassName());
		assertEquals(0, cache().getPushType());
	}
}
