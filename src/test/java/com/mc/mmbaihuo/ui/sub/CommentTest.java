/*
 * Drives the comment screen for a given mid through Robolectric and checks it against the server's
 * replies. open() builds the screen and keeps the pull-to-refresh's inner ListView in list, which
 * content() and the waitFor conditions then read. The tests cover paging at the end of the list, a
 * single load when the end is reached again while a load is pending, the progress dialog closing
 * on a reply that cannot be read, and posting a reply, which lands at row 1 ahead of the older
 * comments.
 */
package com.mc.mmbaihuo.ui.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.widget.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CommentTest extends AppTest {

	private ListView list;

	private CommentActivity open(int mid) {
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("mid", mid)).setup().get();
		// Stored in the field so content() and the waitFor lambdas read the list of the screen
		// opened last.
		list = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
		return a;
	}

	private String content(int position) {
		// getView with a null convertView inflates a new row from the adapter's data, so any
		// position can be read even if it is not laid out on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_content))
				.getText().toString();
	}

	@Test
	public void listPagesAtTheEnd() {
		open(2);
		// Seven rows on the first load for mid 2; moving the selection to the last row, 6, leads
		// to the eighth row being appended.
		waitFor(() -> list.getCount() == 7);
		assertNull(toast());
		list.setSelection(6);
		waitFor(() -> list.getCount() == 8);
		list.setSelection(7);
		// At row 7 no further page exists, so the end of the list is reported with the no_more
		// toast.
		waitFor(() -> string(R.string.no_more).equals(toast()));
		assertEquals("巧克力牛奶更好喝", content(1));
		assertEquals("沙发！", content(7));
	}

	@Test
	public void theEndReachedBeforeAnyCommentOrAgainWhileMoreLoadsLoadsOnce() throws Exception {
		hold("magazine/commentList");
		PullToRefreshListView view = open(2).findViewById(R.id.listView);
		lastItemShows(view);
		release();
		waitFor(() -> list.getCount() == 7);
		hold("magazine/commentList");
		lastItemShows(view);
		lastItemShows(view);
		release();
		waitFor(() -> list.getCount() == 8);
		waitForReplies();
		// Checked after every reply has come in, so a duplicate page load from the second
		// lastItemShows would show as more than eight rows.
		assertEquals(8, list.getCount());
	}

	@Test
	public void unreadableListClosesTheDialog() {
		answer("magazine/commentList", "200 {\"return_code\":1000}");
		open(2);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emptyReplyToastsAndAReplyGoesOnTop() throws Exception {
		loggedIn();
		CommentActivity a = open(4);
		waitFor(() -> list.getCount() == 2);
		EditText et = a.findViewById(R.id.et_content);
		a.findViewById(R.id.btn_reply).performClick();
		assertEquals("回复内容不能为空...", toast());
		et.setText("好用");
		a.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> list.getCount() == 3);
		assertEquals("好用", content(1));
		assertEquals("耳机音质怎么样？", content(2));
		// A sent reply also clears the input box.
		assertEquals("", et.getText().toString());
		// The login is posted from outside the app between the two replies; the second reply then
		// gets the login prompt and adds no row.
		post("user/login", "telphone", CacheHelper.getInstance().getTelphone(), "password", "123456", "device", "1");
		et.setText("再评");
		a.findViewById(R.id.btn_reply).performClick();
		// the request's progress dialog is an AlertDialog too: wait for the one that the reply shows
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(3, list.getCount());
	}
}
