/*
 * Covers the entry screen, where a school must be chosen before the main screen opens. The second
 * test walks the pick chain by hand: the Intent EnterActivity starts is used to build a
 * SelectProvinceActivity, its list is tapped level by level, and that activity's result code and
 * Intent are passed back to EnterActivity with receiveResult, since Robolectric starts no real
 * activities. Confirming the dialog then saves the school, city and area into the login record and
 * moves on to MainActivity.
 */
package com.mc.mmbaihuo.ui.sub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.MainActivity;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class EnterTest extends AppTest {

	@Test
	public void noSchoolChosenToasts() {
		EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
		enter.findViewById(R.id.btn_enter).performClick();
		assertEquals(string(R.string.school_not_select), toast());
	}

	@Test
	public void pickedSchoolConfirmedIsSavedThenMain() {
		// Granted before the activity is built, so the confirm path runs with READ_PHONE_STATE
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
		enter.findViewById(R.id.tv_school).performClick();
		Intent pick = shadowOf(enter).getNextStartedActivity();
		SelectProvinceActivity select = Robolectric.buildActivity(SelectProvinceActivity.class, pick).setup().get();
		ListView list = select.findViewById(R.id.listView);
		tap(list, 2);
		// Each tap reloads the same list with the next level, so the wait is for its first item to
		// change, first to 广州市, then to 中山大学.
		waitFor(() -> "广州市".equals(list.getItemAtPosition(0)));
		tap(list, 0);
		waitFor(() -> "中山大学".equals(list.getItemAtPosition(0)));
		tap(list, 0);
		shadowOf(enter).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("中山大学", ((TextView) enter.findViewById(R.id.tv_school)).getText().toString());
		enter.findViewById(R.id.btn_enter).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so the save has happened before the login record is read.
		idle();
		UserInfo saved = CacheHelper.getInstance().getLoginInfo();
		assertEquals(3001, saved.getSchool_id());
		assertEquals(301, saved.getCity_id());
		assertEquals(31, saved.getArea_id());
		assertEquals("海珠区", saved.getArea_name());
		waitFor(() -> enter.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * populateItems lays out the list's rows, so performItemClick has a child view at the position
	 * it clicks.
	 */
	private static void tap(ListView list, int position) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}
}
