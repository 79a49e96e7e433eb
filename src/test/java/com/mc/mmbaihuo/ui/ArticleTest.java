/*
 * Drives ArticleActivity for magazine 2 against ShopServer's data. open() waits until the title is
 * filled in, which shows that the detail reply has been handled. The tests then check the lists
 * and the comment paging, a failed detail request, the collect toggle, and the detour through
 * login that the comment button takes when the cached login has no user.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.CommentActivity;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.ExpandGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArticleTest extends AppTest {

	private ArticleActivity open() {
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class,
				new Intent().putExtra("mid", 2)).setup().get();
		// An empty title means the detail reply has not been handled yet.
		waitFor(() -> text(a, R.id.tv_title).length() > 0);
		return a;
	}

	private static String text(ArticleActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsProductsCommentsAndPullUpForMore() {
		ArticleActivity a = open();
		assertEquals("宿舍零食测评", text(a, R.id.tv_title));
		// Three detail rows, three products and a first page of six of the seven comments are what
		// the shop returns for mid 2.
		assertEquals(3, ((ListView) a.findViewById(R.id.d_listView)).getCount());
		assertEquals(3, ((ExpandGridView) a.findViewById(R.id.p_gridview)).getCount());
		assertEquals("评论（7）", text(a, R.id.tv_comment_des));
		ListView comments = a.findViewById(R.id.c_listView);
		assertEquals(6, comments.getCount());
		PullToRefreshScrollView scroll = a.findViewById(R.id.scroll_wrap);
		pull(scroll, false);
		waitFor(() -> comments.getCount() == 7);
		// The page that added the seventh comment shows no toast; only the next, empty page shows
		// no_more.
		assertNull(toast());
		pull(scroll, false);
		waitFor(() -> string(R.string.no_more).equals(toast()));
		assertEquals(7, comments.getCount());
		// a pull-down brings the first page back and opens the paging again
		scroll.getRefreshableView().scrollTo(0, 0);
		pull(scroll, true);
		waitFor(() -> comments.getCount() == 6);
		pull(scroll, false);
		waitFor(() -> comments.getCount() == 7);
	}

	@Test
	public void aFailedDetailEndsTheRefreshAndCollectWaitsForIt() throws Exception {
		loggedIn();
		// With the detail route failing, the pull-down must still end the refresh, and a collect
		// tap must leave the count at 0.
		answer("magazine/detail", "503 down");
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("mid", 2)).setup().get();
		// Lets the failed first request finish before the pull starts another one.
		waitForReplies();
		PullToRefreshScrollView scroll = a.findViewById(R.id.scroll_wrap);
		pull(scroll, true);
		waitFor(() -> !scroll.isRefreshing());
		a.findViewById(R.id.collect_wrap).performClick();
		assertEquals("0", text(a, R.id.tv_collect_num));
	}

	@Test
	public void collectTogglesTheCount() throws Exception {
		loggedIn();
		ArticleActivity a = open();
		// The starting count comes from the server, so the test checks changes from it: n+1 after
		// the first tap and n after the second.
		int n = Integer.parseInt(text(a, R.id.tv_collect_num));
		a.findViewById(R.id.collect_wrap).performClick();
		waitFor(() -> text(a, R.id.tv_collect_num).equals("" + (n + 1)));
		a.findViewById(R.id.collect_wrap).performClick();
		waitFor(() -> text(a, R.id.tv_collect_num).equals("" + n));
	}

	@Test
	public void commentNeedsLoginAndComesBackToTheComments() throws Exception {
		loggedIn();
		// The phone is kept before the cached record is blanked. The token stays, but with an
		// empty UserInfo the comment tap opens LoginActivity, as the next assertion checks.
		String phone = CacheHelper.getInstance().getTelphone();
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		ArticleActivity a = open();
		a.findViewById(R.id.comment_wrap).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.et_telphone)).setText(phone);
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// Login finishes itself after the reply and then opens the comments the article asked for,
		// carrying mid 2.
		waitFor(login::isFinishing);
		Intent comments = shadowOf(login).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(2, comments.getIntExtra("mid", 0));
		// With the login saved again, a second tap goes straight to CommentActivity.
		a.findViewById(R.id.comment_wrap).performClick();
		assertEquals(CommentActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
