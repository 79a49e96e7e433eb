/*
 * Robolectric tests of the recommendation screen for magazine mid 1. The screen shows the magazine
 * title, a list of its products that open the product detail, a collect toggle with a counter, and
 * a link to comments. A failed detail load must still end the refresh, and collecting then does
 * nothing.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.ui.sub.CommentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecommendTest extends AppTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int collectIcon(RecommendActivity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.iv_collect)).getDrawable()).getCreatedFromResId();
	}

	private static RecommendActivity open() {
		RecommendActivity a = Robolectric.buildActivity(RecommendActivity.class,
				new Intent().putExtra("mid", 1)).setup().get();
		ListView list = a.findViewById(R.id.listView);
		// Magazine 1 lists three products; reaching that count means the load is done.
		waitFor(() -> list.getCount() == 3);
		return a;
	}

	@Test
	public void aFailedDetailEndsTheRefreshAndCollectWaitsForIt() throws Exception {
		loggedIn();
		answer("magazine/detail", "503 down");
		RecommendActivity a = Robolectric.buildActivity(RecommendActivity.class, new Intent().putExtra("mid", 1)).setup().get();
		// Lets the failed detail reply arrive before the screen is pulled.
		waitForReplies();
		PullToRefreshScrollView scroll = a.findViewById(R.id.scroll_wrap);
		pull(scroll, true);
		waitFor(() -> !scroll.isRefreshing());
		a.findViewById(R.id.collect_wrap).performClick();
		// With no detail loaded the collect tap leaves the icon unselected.
		assertEquals(R.drawable.icon_collect, collectIcon(a));
	}

	@Test
	public void productsCollectAndComment() throws Exception {
		loggedIn();
		RecommendActivity a = open();
		ListView list = a.findViewById(R.id.listView);
		View decor = a.getWindow().getDecorView();
		assertEquals("开学必备清单", text(decor, R.id.tv_title));
		// The row is built straight from the adapter, so it does not depend on layout.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("90", text(row, R.id.tv_weight));
		assertEquals("百搭基础款", text(row, R.id.tv_description));
		list.performItemClick(row, 1, 1);
		Intent product = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(8, product.getIntExtra("pid", 0));

		// The count is read from the screen as the baseline, so the check does not rest on a fixed
		// stored value.
		int n = Integer.parseInt(text(decor, R.id.tv_collect_num));
		assertEquals(R.drawable.icon_collect, collectIcon(a));
		a.findViewById(R.id.collect_wrap).performClick();
		waitFor(() -> text(decor, R.id.tv_collect_num).equals("" + (n + 1)));
		assertEquals(R.drawable.icon_collect_select, collectIcon(a));
		// the page opened again shows the collection, and a tap takes it back
		RecommendActivity again = open();
		View decor2 = again.getWindow().getDecorView();
		assertEquals("" + (n + 1), text(decor2, R.id.tv_collect_num));
		assertEquals(R.drawable.icon_collect_select, collectIcon(again));
		again.findViewById(R.id.collect_wrap).performClick();
		waitFor(() -> text(decor2, R.id.tv_collect_num).equals("" + n));
		assertEquals(R.drawable.icon_collect, collectIcon(again));

		// The first activity is still live, so its comment link is used here.
		a.findViewById(R.id.comment_wrap).performClick();
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(1, comments.getIntExtra("mid", 0));
	}
}
