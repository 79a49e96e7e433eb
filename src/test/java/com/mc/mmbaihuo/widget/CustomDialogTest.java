/*
 * Runs the cart dialog built by createCartDialog for a product with two attributes, 颜色 (红,蓝) and
 * 尺码 (S,M,L), and records in chosen what the listener receives. open() gives ImageLoader a default
 * configuration first, then shows the dialog and idles the looper before pick() clicks grid
 * children. Buying is refused with a toast naming the first attribute still unchosen. The count
 * starts at 1 and never goes below it.
 */
package com.mc.mmbaihuo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomDialogTest extends AppTest {

	private String chosen;
	private CustomDialog dialog;

	private void open() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The dialog is built only after ImageLoader has a configuration.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
		Product product = (Product) Utils.readJson2Entity("{\"pid\":1,\"title\":\"T恤\",\"attr1\":\"颜色\",\"attr2\":"
				+ "\"尺码\",\"attr1_value\":\"红,蓝\",\"attr2_value\":\"S,M,L\"}", new Product());
		dialog = CustomDialog.createCartDialog(activity, new CartSelectListener() {
			@Override
			public void select(String attr1, String attr2, int count) {
				chosen = attr1 + ";" + attr2 + ";" + count;
			}
		}, product);
		dialog.show();
		idle();
	}

	private void pick(int grid, int position) {
		GridView g = (GridView) dialog.findViewById(grid);
		// performItemClick is given the child view at the position, so the grid must already be
		// laid out.
		g.performItemClick(g.getChildAt(position), position, position);
	}

	private void click(int id) {
		dialog.findViewById(id).performClick();
	}

	@Test
	public void buyingAsksForEachAttributeThenHandsOnTheChoice() {
		open();
		click(R.id.btn_buy);
		assertEquals("请选择颜色", toast());
		pick(R.id.gd_attr1, 1);
		click(R.id.btn_buy);
		assertEquals("请选择尺码", toast());
		assertNull(chosen);
		pick(R.id.gd_attr2, 2);
		click(R.id.btn_add);
		click(R.id.btn_buy);
		// Index 1 of 红,蓝 and index 2 of S,M,L, with one add from 1, give 蓝;L;2; the listener is
		// called only on a successful buy, which also closes the dialog.
		assertEquals("蓝;L;2", chosen);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cutStopsAtOne() {
		open();
		click(R.id.btn_cut);
		TextView number = (TextView) dialog.findViewById(R.id.tv_number);
		assertEquals("1", number.getText().toString());
		click(R.id.btn_add);
		click(R.id.btn_add);
		click(R.id.btn_cut);
		// A cut at 1 leaves 1; two adds make 3, and one cut brings it back to 2.
		assertEquals("2", number.getText().toString());
	}
}
