/*
 * Drives LoginActivity through its form. Blank fields are rejected locally with toasts. A wrong
 * password shows the server's message and stores nothing. A successful login saves the user, token
 * and phone in CacheHelper, finishes the screen and opens the page saved before login.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.ui.sub.CommentActivity;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	/**
	 * Fills both fields and presses login. The phone field is checked before the password field.
	 */
	private LoginActivity login(String phone, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText tel = (EditText) a.findViewById(R.id.et_telphone);
		tel.requestFocus();
		tel.setText(phone);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void emptyFieldsAndWrongPasswordToast() {
		login("", "1");
		assertEquals(string(R.string.telphone_not_empty), toast());
		login("13800138000", "");
		assertEquals(string(R.string.password_not_empty), toast());
		LoginActivity a = login("13800138000", "000000");
		waitFor(() -> "手机号或密码错误".equals(toast()));
		assertFalse(a.isFinishing());
		assertNull(CacheHelper.getInstance().getLoginInfo());
	}

	@Test
	public void successSavesUserTokenAndPhoneThenGoesToTheSavedPage() throws Exception {
		String phone = newPhone();
		String code = "246810";
		// Sends a code for a fresh phone and registers with it, so the login below is for a known
		// account.
		post("/msgSend/send.php", "telphone", phone, "code", code);
		int uid = post("user/register", "telphone", phone, "password", "123456", "code", code)
				.getJSONObject("user_info").getInt("uid");
		CacheHelper c = CacheHelper.getInstance();
		// Page 2 with parameter "2" resolves to CommentActivity with mid 2 once login succeeds.
		// The saved page is then reset to 0.
		c.setLoginPage(2);
		c.setLoginParam("2");
		LoginActivity a = login(phone, "123456");
		waitFor(a::isFinishing);
		assertEquals(uid, c.getLoginInfo().getUid());
		assertEquals(phone, c.getTelphone());
		// A return_code of 1000 shows the server accepts the token saved by the login.
		assertEquals(1000, post("address/list", "uid", "" + uid, "token", c.getToken()).getInt("return_code"));
		assertEquals(string(R.string.login_success), toast());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("mid", 0));
		assertEquals(0, c.getLoginPage());
	}
}
