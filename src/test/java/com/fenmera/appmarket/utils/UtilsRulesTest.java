/*
 * Checks a cookie store that persists across instances, and two formatting helpers. One
 * PersistentCookieStore saves a JSESSIONID reply through a CookieManager. A new store over the
 * same context then sees it in cookString and supplies it for a later request. After removeAll,
 * another new store starts with an empty string.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Test
	public void sessionCookieIsSharedByEveryStoreUntilRemoved() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		CookieManager manager = new CookieManager(new PersistentCookieStore(ctx), CookiePolicy.ACCEPT_ALL);
		Map<String, List<String>> reply = Collections.singletonMap("Set-Cookie",
				Arrays.asList("JSESSIONID=s42; Path=/"));
		manager.put(new URI("http://api.appstore.example/user/login"), reply);

		PersistentCookieStore other = new PersistentCookieStore(ctx);
		// cookString holds the cookie without its Path attribute.
		assertEquals("JSESSIONID=s42", other.cookString);
		Map<String, List<String>> sent = new CookieManager(other, CookiePolicy.ACCEPT_ALL)
				.get(new URI("http://api.appstore.example/comment/say"), Collections.<String, List<String>>emptyMap());
		// The second manager's request to another path on the same host still carries the session.
		assertTrue(sent.get("Cookie").toString().contains("JSESSIONID=s42"));

		assertTrue(other.removeAll());
		assertEquals("", new PersistentCookieStore(ctx).cookString);
	}

	@Test
	public void serverTimesAndHttpDatesAreFormatted() {
		// The default zone is fixed to GMT+8, so epoch milliseconds are shown 8 hours ahead of
		// GMT.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		assertEquals("2024-05-01 08:00", StringUtils.strToDatestr("1714521600000"));
		// A string already in date-time form keeps its seconds, while millisecond input is shown
		// to the minute.
		assertEquals("2024-05-01 08:00:00", StringUtils.strToDatestr("2024-05-01 08:00:00"));
		// MS2GMT formats the same instant in GMT as an HTTP date.
		assertEquals("Wed, 01 May 2024 00:00:00 GMT", DataFormatUtils.MS2GMT(1714521600000L));
	}
}
