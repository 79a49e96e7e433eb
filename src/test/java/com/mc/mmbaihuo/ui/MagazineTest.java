/*
 * Tests MagazineActivity's pull-to-refresh list: five magazines per page, more loaded on reaching
 * the end, and pull-down replacing the list. Taps open RecommendActivity or ArticleActivity
 * depending on the row, and a collect toggle sits behind the login gate. open() starts logged out
 * with an empty UserInfo and waits for the first page; close() destroys whichever controller c
 * holds at the end. Other tests script server replies with answer, or hold and then release one,
 * to check the footer and loading dialog on slow, failed or refused pages.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MagazineTest extends AppTest {

	private ActivityController<MagazineActivity> c;
	private PullToRefreshListView view;
	private ListView list;

	private void open() {
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		c = Robolectric.buildActivity(MagazineActivity.class).setup();
		view = c.get().findViewById(R.id.c_listView);
		list = view.getRefreshableView();
		// Five rows means the first page has loaded.
		waitFor(() -> list.getCount() == 5);
	}

	@After
	public void close() {
		c.destroy();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private Intent tap(int position) {
		list.performItemClick(null, position, position);
		return shadowOf(c.get()).getNextStartedActivity();
	}

	@Test
	public void listMoreAtTheEndAndTapsByType() {
		open();
		assertEquals("宿舍零食测评", text(list.getAdapter().getView(2, null, list), R.id.tv_title));
		assertNull(toast());
		// Selecting the last row triggers a next-page load. No further page exists, so it toasts
		// no_more and the count stays at five.
		list.setSelection(4);
		waitFor(() -> string(R.string.no_more).equals(toast()));
		assertEquals(5, list.getCount());
		// a pull-down replaces the list instead of adding to it
		list.setSelection(0);
		pull(view, true);
		waitFor(() -> !view.isRefreshing());
		assertEquals(5, list.getCount());
		// Row 1 opens RecommendActivity and row 2 opens ArticleActivity, each with that row's mid.
		Intent recommend = tap(1);
		assertEquals(RecommendActivity.class.getName(), recommend.getComponent().getClassName());
		assertEquals(1, recommend.getIntExtra("mid", 0));
		Intent article = tap(2);
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(2, article.getIntExtra("mid", 0));
	}

	@Test
	public void theEndReachedAgainWhileMoreLoadsOrAfterAFailedFirstPageLoadsOnce() throws Exception {
		open();
		// Holds the next magazine/list reply, so the load stays pending while the end is reached
		// twice.
		hold("magazine/list");
		lastItemShows(view);
		lastItemShows(view);
		// Only one loading footer is added while a load is in flight.
		assertEquals(1, list.getFooterViewsCount());
		release();
		waitFor(() -> string(R.string.no_more).equals(toast()));
		// The footer is removed once the held reply lands.
		assertEquals(0, list.getFooterViewsCount());
		// Destroyed here because c is reassigned below, and close() destroys only the last
		// controller.
		c.destroy();
		answer("magazine/list", "503 down");
		c = Robolectric.buildActivity(MagazineActivity.class).setup();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		PullToRefreshListView empty = c.get().findViewById(R.id.c_listView);
		// After a failed first page, reaching the end adds no footer.
		lastItemShows(empty);
		assertEquals(0, empty.getRefreshableView().getFooterViewsCount());
	}

	@Test
	public void refusedOrUnreadablePageClosesTheDialog() {
		// A refused reply shows its return_info and closes the loading dialog. A success code with
		// no list also leaves the dialog closed after a pull-down.
		answer("magazine/list", "200 {\"return_code\":1002,\"return_info\":\"维护中\"}");
		c = Robolectric.buildActivity(MagazineActivity.class).setup();
		waitFor(() -> "维护中".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		answer("magazine/list", "200 {\"return_code\":1000}");
		PullToRefreshListView v = c.get().findViewById(R.id.c_listView);
		pull(v, true);
		waitFor(() -> !v.isRefreshing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void collectAsksLoginTogglesAndShowsTheRefusal() throws Exception {
		open();
		// Row 3 is built once from the adapter. The collect replies update its views in place, so
		// the test keeps polling this same row.
		View row = list.getAdapter().getView(3, null, list);
		int n = Integer.parseInt(text(row, R.id.tv_collect_num));
		// An empty UserInfo counts as logged out, so collect opens LoginActivity instead.
		row.findViewById(R.id.collect_wrap).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		loggedIn();
		row.findViewById(R.id.collect_wrap).performClick();
		// Collecting adds one to the count and switches to the selected icon; a second tap brings
		// the count back to n.
		waitFor(() -> text(row, R.id.tv_collect_num).equals("" + (n + 1)));
		assertEquals(R.drawable.icon_collect_maga_selected,
				shadowOf(((ImageView) row.findViewById(R.id.iv_collect)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.collect_wrap).performClick();
		waitFor(() -> text(row, R.id.tv_collect_num).equals("" + n));
		// a newer login elsewhere makes the shop refuse this token
		post("user/login", "telphone", CacheHelper.getInstance().getTelphone(), "password", "123456", "device", "1");
		row.findViewById(R.id.collect_wrap).performClick();
		// The refused token shows the server's prompt and leaves the count unchanged.
		waitFor(() -> "请先登录".equals(toast()));
		assertEquals("" + n, text(row, R.id.tv_collect_num));
	}
}
