/*
 * Pins Utils' JSON helpers and its mobile number check. readJson2Entity returns an object of the
 * prototype's class filled from the JSON, or null for empty or broken text. readJson2EntityList
 * gives a list of entities that can still be added to, and an empty list that can also be added to
 * for empty, "null" or broken input. isMobileNO accepts 11 digits that start with 1 followed by a
 * digit from 3 to 9, and rejects null.
 */
package com.mc.mmbaihuo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mc.mmbaihuo.AppTest;
import com.mc.mmbaihuo.domain.Product;
import com.mc.mmbaihuo.domain.UserInfo;

import org.junit.Test;

import java.util.List;

public class UtilsTest extends AppTest {

	@Test
	public void entityHasThePrototypesClassAndEmptyTextGivesNull() {
		UserInfo user = (UserInfo) Utils.readJson2Entity("{\"uid\":7,\"area_id\":3}", new UserInfo());
		assertEquals(7, user.getUid());
		assertEquals(3, user.getArea_id());
		assertNull(Utils.readJson2Entity("", new UserInfo()));
		assertNull(Utils.readJson2Entity("{uid:", new UserInfo()));
	}

	@Test
	public void listHoldsEntitiesAndCanGrow() {
		List<Product> list = Utils.readJson2EntityList("[{\"pid\":4,\"count\":2},{\"pid\":5}]", new Product());
		assertEquals(2, list.size());
		assertEquals(4, list.get(0).getPid());
		assertEquals(2, list.get(0).getCount());
		// add() must not throw, so the returned list must not be fixed-size or unmodifiable.
		list.add(new Product());
		assertEquals(3, list.size());
	}

	@Test
	public void emptyNullOrUnreadableTextGivesAnEmptyMutableList() {
		// The text is passed as the assertion message, so a failure names the input that caused
		// it.
		for (String text : new String[] { "", "null", "[{\"pid\":" }) {
			List<Product> list = Utils.readJson2EntityList(text, new Product());
			assertTrue(text, list.isEmpty());
			list.add(new Product());
		}
	}

	@Test
	public void mobileIsElevenDigitsOneThenThreeToNine() {
		assertTrue(Utils.isMobileNO("13012345678"));
		assertTrue(Utils.isMobileNO("19912345678"));
		for (String bad : new String[] { "12012345678", "23012345678", "1301234567", "130123456789",
				"1301234567a", null }) {
			assertFalse(bad, Utils.isMobileNO(bad));
		}
	}
}
