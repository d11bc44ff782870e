/*
 * Plain JUnit checks, with no Robolectric, of three Utils helpers: what isEmpty counts as empty,
 * how hashMapToJson writes a map, and which instant string2long gives for a yyyy-MM-dd date.
 */
package com.prilerix.maibei.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest {

	@Test
	public void isEmptyTakesNullBlankAndTheTextNullAsEmpty() {
		assertTrue(Utils.isEmpty(null));
		assertTrue(Utils.isEmpty(""));
		assertTrue(Utils.isEmpty("null"));
		// Whitespace alone counts as empty, while 0 and [] do not.
		assertTrue(Utils.isEmpty(" "));
		assertFalse(Utils.isEmpty("0"));
		assertFalse(Utils.isEmpty("[]"));
	}

	@Test
	public void hashMapToJsonWritesEachEntryAsAStringField() throws Exception {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("goodsid", "11");
		item.put("num", "2");
		item.put("singleprice", "399.0");
		item.put("productname", "美孚1号 5W-30 全合成 4L");
		JSONObject json = new JSONObject(Utils.hashMapToJson(item));
		// Exactly the four entries come out, each value as the same string it went in as.
		assertEquals(4, json.length());
		assertEquals("11", json.get("goodsid"));
		assertEquals("2", json.get("num"));
		assertEquals("399.0", json.get("singleprice"));
		assertEquals("美孚1号 5W-30 全合成 4L", json.get("productname"));

		HashMap<Integer, Integer> one = new HashMap<Integer, Integer>();
		one.put(1, 2);
		// The Integer key 1 and value 2 both come out quoted, as strings.
		assertEquals("{\"1\":\"2\"}", Utils.hashMapToJson(one));
		assertEquals("{}", Utils.hashMapToJson(new HashMap<String, String>()));
		assertNull(Utils.hashMapToJson(null));
	}

	@Test
	public void string2longGivesLocalMidnightOfTheDate() {
		// GregorianCalendar uses the default time zone, so local midnight is expected; for 1900
		// that time is negative.
		assertEquals(new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(), Utils.string2long("1900-01-01"));
		assertEquals(new GregorianCalendar(2015, Calendar.DECEMBER, 31).getTimeInMillis(), Utils.string2long("2015-12-31"));
	}
}
