/*
 * Exercises BaseActivity's login gate. checkLogin either lets a logged-in user through, or sends a
 * logged-out user to LoginActivity and remembers a target page and parameter. pageDirect later
 * opens that remembered page once and then clears it. Login state is seeded through the
 * CacheHelper singleton before each screen is built.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.CommentActivity;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BaseActivityTest extends AppTest {

	/**
	 * Bare subclass, so the base behaviour can be run as its own screen.
	 */
	public static class Screen extends BaseActivity {
	}

	/**
	 * In these tests checkLogin fails for uid 0 and passes for uid 9, so the uid alone decides the
	 * login state.
	 */
	private Screen open(int uid) {
		UserInfo user = new UserInfo();
		user.setUid(uid);
		CacheHelper.getInstance().setLoginInfo(user);
		return Robolectric.buildActivity(Screen.class).setup().get();
	}

	@Test
	public void loggedOutOpensLoginAndLaterReturnsToTheComments() {
		Screen screen = open(0);
		assertFalse(screen.checkLogin(2, "15"));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Page 2 with parameter "15" resolves to CommentActivity with mid 15. The saved page and
		// parameter are then reset to 0 and "", so the second pageDirect call starts nothing.
		screen.pageDirect();
		Intent comments = shadowOf(screen).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(15, comments.getIntExtra("mid", 0));
		assertEquals(0, CacheHelper.getInstance().getLoginPage());
		assertEquals("", CacheHelper.getInstance().getLoginParam());
		screen.pageDirect();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void loggedInPassesAndOpensNothing() {
		Screen screen = open(9);
		assertTrue(screen.checkLogin(2, "15"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0, CacheHelper.getInstance().getLoginPage());
	}
}
