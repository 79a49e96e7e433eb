/*
 * Robolectric tests of the welcome screen and app exit. With no saved login, the work choice saves
 * area 0 and opens main, while school and login open their own screens. Saved login info sends the
 * user through splash to main. In main a double back sets the exit flag and starts an intent that
 * makes the welcome screen finish at once.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.EnterActivity;
import com.mc.mmbaihuo.ui.sub.SplashActivity;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WelcomeTest extends AppTest {

	private WelcomeActivity open() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	@Test
	public void workSavesAreaZeroAndOpensMain() {
		WelcomeActivity welcome = open();
		welcome.findViewById(R.id.work_wrap).performClick();
		// The work choice stores area 0 in the cached login info.
		assertEquals(0, CacheHelper.getInstance().getLoginInfo().getArea_id());
		assertEquals(MainActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void schoolAndLoginOpenTheirScreens() {
		WelcomeActivity welcome = open();
		welcome.findViewById(R.id.school_wrap).performClick();
		assertEquals(EnterActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		welcome.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void returningUserGoesThroughSplashToMain() {
		// Any saved login info, even with no fields set, sends welcome straight on to splash.
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		WelcomeActivity welcome = open();
		Intent splash = shadowOf(welcome).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		// Splash finishes by itself and then opens main.
		waitFor(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doubleBackInMainClosesTheApp() {
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// The first back only toasts the press-again hint.
		assertEquals(string(R.string.click_exit), toast());
		main.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Intent exit = shadowOf(main.get()).getNextStartedActivity();
		// The second back sets the exit flag and starts an intent.
		assertTrue(CacheHelper.getInstance().getIsExit());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, exit).setup().get();
		// Built from that intent with the flag set, welcome finishes at once.
		assertTrue(welcome.isFinishing());
		main.destroy();
	}
}
