/*
 * Robolectric tests of the registration screen: phone and code checks, the code-send countdown,
 * and a full sign-up reached from the welcome screen that must leave a uid and token that the shop
 * accepts. The sent code and the countdown are read and changed through private fields by
 * reflection, and timing is checked against the wall clock. The controller field lets close
 * destroy the activity unless a test already did.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class RegisterTest extends AppTest {

	private ActivityController<RegisterActivity> reg;

	@After
	public void close() {
		// Guarded because one test destroys the activity itself.
		if (reg != null && !reg.get().isDestroyed()) {
			reg.destroy();
		}
	}

	private RegisterActivity open() {
		reg = Robolectric.buildActivity(RegisterActivity.class).setup();
		return reg.get();
	}

	private static void set(RegisterActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Button send(RegisterActivity a) {
		Button b = (Button) a.findViewById(R.id.btn_code_send);
		b.performClick();
		// The send button label leaves 获取验证码 once a code is sent and the countdown starts.
		waitFor(() -> !b.getText().toString().equals("获取验证码"));
		return b;
	}

	/** The code that the screen had the shop send by SMS. */
	private static String sentCode(RegisterActivity a) throws Exception {
		// Reads the private field by reflection; a renamed field makes this throw
		// NoSuchFieldException.
		Field f = RegisterActivity.class.getDeclaredField("verify_code");
		f.setAccessible(true);
		return (String) f.get(a);
	}

	private static void runFor(long ms) {
		// Milliseconds are turned into nanoseconds, so 2500 ms waits until 2.5e9 ns have passed,
		// while waitFor keeps the looper running.
		long end = System.nanoTime() + ms * 1000000;
		waitFor(() -> System.nanoTime() > end);
	}

	@Test
	public void badPhoneAndWrongCodeToast() {
		RegisterActivity a = open();
		set(a, R.id.phone, "12345678901");
		// An 11-digit number that fails the format check is refused before any code is sent.
		a.findViewById(R.id.btn_code_send).performClick();
		assertEquals("手机号格式不正确", toast());
		// Cleared so the next toast read comes from the register tap.
		ShadowToast.reset();
		a.findViewById(R.id.btn_register).performClick();
		assertEquals(string(R.string.telphone_not_match), toast());
		set(a, R.id.phone, newPhone());
		set(a, R.id.password, "123456");
		send(a);
		set(a, R.id.verify_code, "1");
		// 1 does not match the code that was sent.
		a.findViewById(R.id.btn_register).performClick();
		assertEquals(string(R.string.verify_wrong), toast());
	}

	@Test
	public void secondCodeIsNewAndItsCountdownRunsOneStepASecondAndStopsOnDestroy() throws Exception {
		RegisterActivity a = open();
		set(a, R.id.phone, newPhone());
		Button b = send(a);
		String first = sentCode(a);
		Field f = RegisterActivity.class.getDeclaredField("seconds");
		f.setAccessible(true);
		// Setting seconds to 0 ends the countdown early so the label goes back and a second send
		// is allowed.
		f.setInt(a, 0);
		waitFor(() -> b.getText().toString().equals("获取验证码"));
		long start = System.nanoTime();
		send(a);
		assertNotEquals(first, sentCode(a));
		runFor(2500);
		// The label reads like 98秒; the count starts at 100, so that is 2 steps.
		int steps = 100 - Integer.parseInt(b.getText().toString().replace("秒", ""));
		// At least one step has run and never more than one per whole elapsed second.
		assertTrue(steps >= 1 && steps <= (System.nanoTime() - start) / 1000000000L);
		reg.destroy();
		// After destroy the countdown must not write again, so the cleared label stays empty for
		// 1.5 s.
		b.setText("");
		runFor(1500);
		assertEquals("", b.getText().toString());
	}

	@Test
	public void freshInstallRegisterSavesUidAndToken() throws Exception {
		// Reaches registration through the real welcome then login path, as on a fresh install.
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		w.findViewById(R.id.btn_login).performClick();
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, shadowOf(w).getNextStartedActivity())
				.setup().get();
		l.findViewById(R.id.btn_register).performClick();
		reg = Robolectric.buildActivity(RegisterActivity.class, shadowOf(l).getNextStartedActivity()).setup();
		RegisterActivity a = reg.get();
		String phone = newPhone();
		set(a, R.id.phone, phone);
		set(a, R.id.password, "123456");
		send(a);
		set(a, R.id.verify_code, sentCode(a));
		a.findViewById(R.id.btn_register).performClick();
		waitFor(a::isFinishing);
		CacheHelper c = CacheHelper.getInstance();
		assertEquals(string(R.string.register_success), toast());
		assertEquals(phone, c.getTelphone());
		int uid = c.getLoginInfo().getUid();
		// A return_code of 1000 shows that the saved uid and token are accepted by the shop.
		assertEquals(1000, post("address/list", "uid", "" + uid, "token", c.getToken()).getInt("return_code"));
		// Logging in with the new phone gives back the same uid.
		assertEquals(uid, post("user/login", "telphone", phone, "password", "123456")
				.getJSONObject("user_info").getInt("uid"));
	}
}
