/*
 * Tests HomeActivity's product grid, category grid, timed-sale list with its countdown clock, ad
 * pager, shortcut buttons and QR scan. Every test builds the screen through the controller kept in
 * home, and close() destroys it afterwards. open() waits for the first product page of six.
 * Pull-up appends the next page, pull-down replaces the grid with the first page, and the
 * countdown reaching zero also reloads the first page. Server replies can be scripted with answer
 * to force a failed load.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Category;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.join.zxing.CaptureActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

	/**
	 * Every test must assign this before it ends, since close() destroys it unconditionally.
	 */
	private ActivityController<HomeActivity> home;
	private HomeActivity a;

	private void open() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		a = home.get();
		// A product page holds six items, so a count of 6 means the first page has arrived.
		waitFor(() -> list(R.id.p_gridview).getCount() == 6);
	}

	@After
	public void close() {
		home.destroy();
	}

	private AdapterView<?> list(int id) {
		return (AdapterView<?>) a.findViewById(id);
	}

	/**
	 * Renders one row through the adapter, independent of scroll position or layout.
	 */
	private String text(int list, int row, int id) {
		AdapterView<?> v = list(list);
		return ((TextView) v.getAdapter().getView(row, null, v).findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started activity and checks its class; each call consumes one intent.
	 */
	private Intent next(Class<?> c) {
		Intent t = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), t.getComponent().getClassName());
		return t;
	}

	@Test
	public void showsFirstPageAndPullUpAddsTheNext() {
		open();
		assertEquals("原味薯片", text(R.id.p_gridview, 0, R.id.tv_title));
		assertEquals("数码", text(R.id.c_gridview, 3, R.id.tv_name));
		assertEquals(3, list(R.id.listView).getCount());
		assertEquals("纯牛奶250ml×12", text(R.id.listView, 0, R.id.tv_title));
		// The clock reads "01 : mm : ss"; waiting for that pattern shows the countdown has started
		// ticking.
		waitFor(() -> text(R.id.listView, 2, R.id.tv_count).matches("01 : \\d\\d : \\d\\d"));
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) a.findViewById(R.id.scroll_wrap);
		// Pull-up loads page two, appending six more items for 12 in total.
		pull(scroll, false);
		waitFor(() -> list(R.id.p_gridview).getCount() == 12);
		assertEquals("洗衣液2kg", text(R.id.p_gridview, 6, R.id.tv_title));
		// A pull-down only triggers from the top, so the scroll view is reset first. The pull then
		// replaces the grid with page one.
		scroll.getRefreshableView().scrollTo(0, 0);
		pull(scroll, true);
		waitFor(() -> list(R.id.p_gridview).getCount() == 6);
	}

	@Test
	public void tapsOpenTheirScreens() {
		open();
		ViewPager pager = (ViewPager) ((ViewGroup) a.findViewById(R.id.ad_view)).getChildAt(0);
		Class<?>[] pages = { ProductDetailActivity.class, RecommendActivity.class, ArticleActivity.class };
		for (int i = 0; i < 3; i++) {
			((View) pager.getAdapter().instantiateItem(pager, i)).performClick();
			assertEquals(i == 0 ? 8 : i, next(pages[i]).getIntExtra(i == 0 ? "pid" : "mid", 0));
		}
		list(R.id.p_gridview).performItemClick(null, 4, 4);
		assertEquals(5, next(ProductDetailActivity.class).getIntExtra("pid", 0));
		list(R.id.listView).performItemClick(null, 2, 2);
		assertEquals(13, next(ProductDetailActivity.class).getIntExtra("pid", 0));
		list(R.id.c_gridview).performItemClick(null, 1, 1);
		assertEquals(2, ((Category) next(TagListActivity.class).getSerializableExtra("cate")).getCid());
		// Shortcut areas and the screens they open are paired by index.
		int[] ids = { R.id.search_wrap, R.id.cart_wrap, R.id.cate_wrap };
		Class<?>[] screens = { SearchActivity.class, CartActivity.class, TagActivity.class };
		for (int i = 0; i < 3; i++) {
			a.findViewById(ids[i]).performClick();
			next(screens[i]);
		}
	}

	/**
	 * Native graphics mode gives real pixel storage, so the written PNG holds a QR code the
	 * capture screen can read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scannedQrOpensItsPage() throws Exception {
		// Encodes JSON with type 1 and node_id 8 into a 200×200 matrix, drawn pixel by pixel in
		// black and white.
		BitMatrix m = new QRCodeWriter().encode("{\"type\":1,\"node_id\":8}", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		File f = File.createTempFile("frame", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The frame's path is handed over through the zxing.frame system property before the
		// capture screen is built.
		System.setProperty("zxing.frame", f.getPath());
		open();
		a.findViewById(R.id.scan_wrap).performClick();
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).clearNextStartedActivities();
		// An empty result shows a scan-failure toast. A bare "8", which is not the expected JSON,
		// starts nothing.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", ""));
		assertEquals("扫描失败，请重试~", toast());
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "8"));
		assertNull(shadowOf(a).getNextStartedActivity());
		// Running the real CaptureActivity with the scan intent produces the result that is fed
		// back, which opens product 8.
		Activity c = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		shadowOf(a).receiveResult(scan.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals(8, next(ProductDetailActivity.class).getIntExtra("pid", 0));
	}

	@Test
	public void pullUpAfterAFailedFirstLoadLoadsNothing() {
		// With the first page scripted to fail with 503, pull-up has nothing to continue from once
		// the loading dialog closes, so it reports no_more.
		answer("product/list", "503 down");
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		a = home.get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		pull((PullToRefreshScrollView) a.findViewById(R.id.scroll_wrap), false);
		assertEquals(string(R.string.no_more), toast());
	}

	@Test
	public void replyOutlivesAGarbageCollectionWhileItWaitsForTheLooper() throws Exception {
		// Only create() runs. The test then sleeps and forces a garbage collection while the first
		// reply is pending; the grid must still fill to six.
		home = Robolectric.buildActivity(HomeActivity.class).create();
		a = home.get();
		Thread.sleep(2000);
		System.gc();
		waitFor(() -> list(R.id.p_gridview).getCount() == 6);
	}

	@Test
	public void clockAtZeroAfterPagingReloadsTheFirstPage() throws Exception {
		open();
		pull((PullToRefreshScrollView) a.findViewById(R.id.scroll_wrap), false);
		waitFor(() -> list(R.id.p_gridview).getCount() == 12);
		// Forces the private countdown field to 1, so it reaches zero on the next tick.
		Field f = HomeActivity.class.getDeclaredField("seconds");
		f.setAccessible(true);
		f.setInt(a, 1);
		// At zero the grid drops from 12 items back to the first page of 6, and the clock restarts
		// at 01.
		waitFor(() -> list(R.id.p_gridview).getCount() != 12);
		assertEquals(6, list(R.id.p_gridview).getCount());
		waitFor(() -> text(R.id.listView, 0, R.id.tv_count).startsWith("01 : "));
	}
}
