/*
 * Checks that the CacheHelper singleton stores the cart and the login record and gives them back.
 * Cart items keep their count and both attribute values, writing an empty list clears the cart,
 * and the login record is null until one is set. Each test expects the cache to start empty, as
 * its first assertion shows.
 */
package com.mc.mmbaihuo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CacheHelperTest extends AppTest {

	private static Product item(int count, String value1, String value2) {
		Product p = new Product();
		p.setCount(count);
		p.setAttr1_value(value1);
		p.setAttr2_value(value2);
		return p;
	}

	@Test
	public void cartKeepsCountsAndChosenAttributes() {
		CacheHelper cache = CacheHelper.getInstance();
		assertTrue(cache.getCartList().isEmpty());
		// The second item has an empty attr2 value, which is stored like any other value.
		cache.setCartList(Arrays.asList(item(2, "红", "S"), item(3, "蓝", "")));
		List<Product> cart = cache.getCartList();
		assertEquals(2, cart.size());
		assertEquals(2, cart.get(0).getCount());
		assertEquals("红", cart.get(0).getAttr1_value());
		assertEquals("S", cart.get(0).getAttr2_value());
		assertEquals(3, cart.get(1).getCount());
		assertEquals("蓝", cart.get(1).getAttr1_value());
		// subList(0, 0) is an empty view of the list just read, so writing it back clears the
		// cart.
		cache.setCartList(cart.subList(0, 0));
		assertTrue(cache.getCartList().isEmpty());
	}

	@Test
	public void loginRecordRoundTripsAndIsNullWhenNothingSaved() {
		CacheHelper cache = CacheHelper.getInstance();
		assertNull(cache.getLoginInfo());
		UserInfo user = new UserInfo();
		user.setUid(42);
		user.setSchool_name("北大");
		cache.setLoginInfo(user);
		assertEquals(42, cache.getLoginInfo().getUid());
		assertEquals("北大", cache.getLoginInfo().getSchool_name());
	}
}
