/*
 * A base for Robolectric tests that use the app's real HTTP client against ShopServer. Before each
 * test it starts the server, then drops and rebuilds CacheHelper's static preferences. Tests steer
 * the server through system properties with answer, hold and release, and finishRequests clears
 * those properties before draining any requests still under way. waitForReplies reads the client's
 * thread pool by reflection and uses waitFor to pump the main looper in 20 ms steps until the pool
 * is idle. The other helpers fake finger drags, post forms directly and register a logged-in user.
 */
package com.mc.mmbaihuo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.http.HttpAPI;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/** Shared set-up of the jobs' tests: the shop stand-in serves and every test starts with empty preferences. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startShop() throws Exception {
		ShopServer.start();
		// CacheHelper keeps the first test's preferences in a static field: start each test on its own.
		Field f = CacheHelper.class.getDeclaredField("mPreferenceUtils");
		f.setAccessible(true);
		f.set(null, null);
		CacheHelper.init(RuntimeEnvironment.getApplication());
	}

	/** Lets a test's requests still under way be answered here, so that no reply lands in the next test. */
	@After
	public void finishRequests() throws Exception {
		// Clears every answer and hold setting first, so a held reply is let through and
		// waitForReplies can finish.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("shopstub.answer.") || name.equals("shopstub.hold")) {
				System.clearProperty(name);
			}
		}
		waitForReplies();
	}

	/** Makes the shop keep its replies to the route back until release(). */
	protected static void hold(String route) {
		System.setProperty("shopstub.hold", route);
	}

	protected static void release() {
		System.clearProperty("shopstub.hold");
	}

	/** Makes the shop answer the route with "<status> <body>" until the test ends: down, or saying something else. */
	protected static void answer(String route, String statusAndBody) {
		System.setProperty("shopstub.answer." + route, statusAndBody);
	}

	/** Runs the main looper until every request under way has been answered and its reply handled. */
	protected static void waitForReplies() throws Exception {
		Field client = HttpAPI.class.getDeclaredField("ahc");
		client.setAccessible(true);
		Object ahc = client.get(null);
		// A null client means there is no pool to drain, so the wait is skipped.
		if (ahc != null) {
			Field pool = ahc.getClass().getDeclaredField("threadPool");
			pool.setAccessible(true);
			ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(ahc);
			// The pool must have no active task and an empty queue, because a task still waiting
			// in the queue does not count as active.
			waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
		}
	}

	/**
	 * Runs the main looper, its clock going with real time, until the condition holds: replies
	 * arrive from the client's threads and screens post delayed work.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// Allows at most 750 rounds, each with 20 ms of looper time and a 20 ms sleep, which is at
		// least 15 s of real time before the test fails.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 750) {
				throw new AssertionError("timed out");
			}
			// idleFor advances the looper clock so delayed posts run; the sleep gives the client's
			// threads real time to deliver their replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs whatever the final reply posted.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A drag of the finger on the view: down from its top, or up at its bottom (scrolled to the end first). */
	protected static void pull(PullToRefreshBase<?> view, boolean down) {
		View inner = view.getRefreshableView();
		// Scrolling to the end first means a pull-up starts from the bottom edge of the content.
		if (!down && inner instanceof ScrollView) {
			((ScrollView) inner).fullScroll(View.FOCUS_DOWN);
		}
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = down ? 5 : view.getHeight() - 5;
		// Each move covers 30 dp, which is 45 px at density 1.5; moves go down for a pull-down and
		// up for a pull-up, and six moves make 180 dp.
		float step = (down ? 1 : -1) * view.getResources().getDisplayMetrics().density * 30;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y + step * 6, 0));
	}

	/** What the list does when its last row comes into view. */
	protected static void lastItemShows(PullToRefreshListView view) throws Exception {
		Field f = PullToRefreshListView.class.getDeclaredField("mOnLastItemVisibleListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnLastItemVisibleListener) f.get(view)).onLastItemVisible();
	}

	/** Posts a form to the shop stand-in and returns its JSON reply. */
	protected static JSONObject post(String route, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// keyValues alternate between names and values, so ("a","1","b","x y") gives a=1&b=x+y. An
		// odd count throws when it reaches the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		// A route with a leading slash is a path on the shop host; anything else is an index.php
		// route.
		String url = route.startsWith("/") ? "https://shop.example" + route
				: "https://shop.example/index.php?r=" + route;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \\A delimiter makes next() return the whole body at once.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** A new phone number for each call, so that each test registers its own user. */
	protected static String newPhone() {
		// The last eight digits come from nanoTime in microseconds, so 123456789012 µs gives 137
		// followed by 56789012. Calls at least a microsecond apart get different numbers, and the
		// count wraps every 100 s.
		return "137" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
	}

	/** Registers a new user on the shop and saves the login as LoginActivity does; returns the record. */
	protected static UserInfo loggedIn() throws Exception {
		String phone = newPhone();
		String code = "246810";
		// The code is posted to the SMS route, then sent back with the registration; the password
		// and device match the login call below.
		post("/msgSend/send.php", "telphone", phone, "code", code);
		post("user/register", "telphone", phone, "password", "123456", "code", code, "device", "1",
				"school_id", "1001");
		JSONObject reply = post("user/login", "telphone", phone, "password", "123456", "device", "1");
		UserInfo user = (UserInfo) Utils.readJson2Entity(reply.getString("user_info"), new UserInfo());
		CacheHelper.getInstance().setLoginInfo(user);
		CacheHelper.getInstance().setToken(reply.getString("token"));
		CacheHelper.getInstance().setTelphone(phone);
		return user;
	}
}
