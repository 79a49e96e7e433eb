/*
 * Robolectric tests of the product detail screen, opened with a pid extra and loaded from the shop
 * backend. They check the shown fields and tags, collecting, the login redirect, the attribute
 * dialog that feeds the cart, and buying, which opens the pay screen. The controller field is
 * destroyed after every test, so each test must set it, through open or directly.
 */
package com.mc.mmbaihuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;
import com.mc.mmbaihuo.ui.sub.PayActivity;
import com.mc.mmbaihuo.ui.sub.PayResultActivity;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CacheHelper;
import com.mc.mmbaihuo.widget.CustomDialog;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProductDetailTest extends AppTest {

	/**
	 * The controller is kept so close can destroy the activity; a is the activity it built.
	 */
	private ActivityController<ProductDetailActivity> product;
	private ProductDetailActivity a;

	private void open(int pid) {
		product = Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("pid", pid)).setup();
		a = product.get();
		// A non-empty title means the product load has finished.
		waitFor(() -> text(R.id.tv_title).length() > 0);
	}

	@After
	public void close() {
		product.destroy();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int collectIcon() {
		// The drawable's source resource id tells the selected collect icon from the plain one.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_collect)).getDrawable()).getCreatedFromResId();
	}

	private static void buyInDialog() {
		// The buy button being tapped is the one inside the most recent dialog, the attribute
		// picker, not the one on the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy).performClick();
	}

	@Test
	public void showsDetailsAndTags() {
		open(8);
		assertEquals("纯棉T恤", text(R.id.tv_title));
		assertEquals("￥49.0", text(R.id.price));
		assertEquals("220克精梳棉", text(R.id.tv_description));
		assertEquals("夏装", text(R.id.tv_tag_3));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_tag_3).getVisibility());
		// Product 8 has three tags, so the fourth tag view stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.tv_tag_4).getVisibility());
	}

	@Test
	public void missingProductShowsTheShopsMessage() {
		product = Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("pid", 99)).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("商品不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// with no product loaded the taps do nothing
		CacheHelper.getInstance().setLoginInfo((UserInfo) Utils.readJson2Entity("{\"uid\":1}", new UserInfo()));
		// Login info with a uid is set just above so the taps cannot be turned into login
		// redirects. The alert is dismissed first, so the later check sees a shown dialog only if
		// a tap opened one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		for (int id : new int[] { R.id.iv_collect, R.id.btn_buy, R.id.btn_cart }) {
			product.get().findViewById(id).performClick();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void collectTogglesOnTheShop() throws Exception {
		UserInfo user = loggedIn();
		open(8);
		// The same uid/token pairs sign the direct queries of the collection list.
		String[] auth = { "uid", String.valueOf(user.getUid()), "token", CacheHelper.getInstance().getToken() };
		a.findViewById(R.id.iv_collect).performClick();
		waitFor(() -> collectIcon() == R.drawable.icon_collect_select);
		// After the first tap the shop's collection list starts with pid 8.
		assertEquals(8, post("productCollect/list", auth).getJSONArray("list").getJSONObject(0).getInt("pid"));
		a.findViewById(R.id.iv_collect).performClick();
		waitFor(() -> collectIcon() == R.drawable.icon_collect);
		assertEquals(0, post("productCollect/list", auth).getJSONArray("list").length());
	}

	@Test
	public void loggedOutCollectAndBuyAskForLogin() {
		// Login info with no uid set counts as logged out for both collect and buy.
		CacheHelper.getInstance().setLoginInfo(new UserInfo());
		open(8);
		for (int id : new int[] { R.id.iv_collect, R.id.btn_buy }) {
			a.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Neither tap opened the attribute dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}

	@Test
	public void cartDialogNeedsEachAttributeAndAddsUp() {
		open(8);
		a.findViewById(R.id.btn_cart).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Buying with nothing chosen is refused, and the color attribute is checked before the
		// size.
		buyInDialog();
		assertEquals("请选择颜色", toast());
		((AdapterView<?>) d.findViewById(R.id.gd_attr1)).performItemClick(null, 1, 1);
		buyInDialog();
		assertEquals("请选择尺码", toast());
		((AdapterView<?>) d.findViewById(R.id.gd_attr2)).performItemClick(null, 1, 1);
		// One add raises this dialog's count to two; the second dialog adds one more of the same
		// color and size, which merges into a single cart entry of 3.
		d.findViewById(R.id.btn_add).performClick();
		buyInDialog();
		assertFalse(d.isShowing());
		a.findViewById(R.id.btn_cart).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		((AdapterView<?>) again.findViewById(R.id.gd_attr1)).performItemClick(null, 1, 1);
		((AdapterView<?>) again.findViewById(R.id.gd_attr2)).performItemClick(null, 1, 1);
		buyInDialog();
		List<Product> cart = CacheHelper.getInstance().getCartList();
		assertEquals(1, cart.size());
		// Item 1 in each attribute grid is 蓝 and M, so the entry reads 蓝M3.
		assertEquals("蓝M3", cart.get(0).getAttr1_value() + cart.get(0).getAttr2_value() + cart.get(0).getCount());
		assertEquals(3, CacheHelper.getInstance().getCartNum());
	}

	@Test
	public void buyNowCreatesAnOrderAndOpensPay() throws Exception {
		loggedIn();
		open(1);
		a.findViewById(R.id.btn_buy).performClick();
		// Product 1 goes through the dialog with no selection, and the order is created before pay
		// opens.
		buyInDialog();
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertTrue(pay.intent.getIntExtra("oid", 0) > 0);
		assertEquals(5.5f, pay.intent.getFloatExtra("product_price", 0), 0);
		assertEquals(1, ((Product) pay.intent.getSerializableExtra("product")).getPid());
		// Sending RESULT_OK back from pay makes the screen open the pay result screen.
		shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, null);
		assertEquals(PayResultActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
