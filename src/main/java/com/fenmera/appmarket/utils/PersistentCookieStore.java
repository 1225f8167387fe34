/*
 * Persists cookies as JSON strings in shared preferences. There is one entry per cookie, keyed by
 * name, lower-cased domain and path, so a new cookie with the same key replaces the old one. add
 * and remove fill in a missing domain from the URI host and a missing path as "/", then rewrite
 * the entry and rebuild cookString. getCookies decodes every entry and deletes unreadable or
 * expired ones as a side effect; get, getURIs and updateCookString all read through it. The static
 * LOCK is shared by every instance because they all use the same preferences file.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieStore kept in the "cookies" preferences: every instance sees the same cookies,
 * session cookies included, and they survive a restart until they expire or removeAll() runs.
 * cookString holds this store's cookies, as they were when it was built or last changed, in
 * Cookie header form ("a=1; b=2", "" when none).
 */
public class PersistentCookieStore implements CookieStore {

	private static final String PREFS = "cookies";
	private static final Object LOCK = new Object();

	private final SharedPreferences prefs;

	public String cookString;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		synchronized (LOCK) {
			updateCookString();
		}
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		synchronized (LOCK) {
			// The domain and path must be set before key() runs, because key() lower-cases the
			// domain and joins both into the entry name.
			if (cookie.getDomain() == null && uri != null) {
				cookie.setDomain(uri.getHost());
			}
			if (cookie.getPath() == null) {
				cookie.setPath("/");
			}
			SharedPreferences.Editor editor = prefs.edit();
			// The old entry is removed first and re-added only when max age is not 0. A cookie
			// sent with max age 0 therefore deletes the stored one.
			editor.remove(key(cookie));
			if (cookie.getMaxAge() != 0) {
				editor.putString(key(cookie), encode(cookie));
			}
			editor.commit();
			updateCookString();
		}
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		String host = uri.getHost() == null ? "" : uri.getHost();
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (HttpCookie cookie : getCookies()) {
			String domain = cookie.getDomain();
			if (host.equalsIgnoreCase(domain)
					|| domain.equalsIgnoreCase(host + ".local")
					|| HttpCookie.domainMatches(domain, host)) {
				result.add(cookie);
			}
		}
		return result;
	}

	/** The cookies not yet expired; expired ones are dropped. */
	@Override
	public List<HttpCookie> getCookies() {
		synchronized (LOCK) {
			List<HttpCookie> cookies = new ArrayList<HttpCookie>();
			SharedPreferences.Editor editor = null;
			// Every entry in the "cookies" preferences is treated as a cookie, and a value that
			// fails to decode is deleted along with the expired ones.
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				HttpCookie cookie = decode(String.valueOf(entry.getValue()));
				if (cookie == null || cookie.hasExpired()) {
					if (editor == null) {
						editor = prefs.edit();
					}
					editor.remove(entry.getKey());
				} else {
					cookies.add(cookie);
				}
			}
			// Deletions are committed in one batch, and only when at least one entry was dropped.
			if (editor != null) {
				editor.commit();
			}
			return cookies;
		}
	}

	@Override
	public List<URI> getURIs() {
		List<URI> uris = new ArrayList<URI>();
		for (HttpCookie cookie : getCookies()) {
			try {
				// The scheme is always http, and the contains check keeps each domain and path
				// pair to a single URI.
				URI uri = new URI("http", cookie.getDomain(), cookie.getPath(), null);
				if (!uris.contains(uri)) {
					uris.add(uri);
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return uris;
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		synchronized (LOCK) {
			if (cookie.getDomain() == null && uri != null) {
				cookie.setDomain(uri.getHost());
			}
			if (cookie.getPath() == null) {
				cookie.setPath("/");
			}
			// Reports whether an entry with this key existed, without comparing the stored value
			// with the given cookie's.
			boolean removed = prefs.contains(key(cookie));
			if (removed) {
				prefs.edit().remove(key(cookie)).commit();
			}
			updateCookString();
			return removed;
		}
	}

	@Override
	public boolean removeAll() {
		synchronized (LOCK) {
			// True when any entry existed, expired ones included, because this reads the raw
			// preferences rather than getCookies.
			boolean had = !prefs.getAll().isEmpty();
			prefs.edit().clear().commit();
			cookString = "";
			return had;
		}
	}

	/** Only cookies of printable ASCII go into the header text. */
	private void updateCookString() {
		StringBuilder sb = new StringBuilder();
		for (HttpCookie cookie : getCookies()) {
			String pair = cookie.getName() + "=" + cookie.getValue();
			// A pair with any character outside space to tilde, such as a non-ASCII value, is left
			// out of the header text.
			if (!pair.matches("[\\x20-\\x7e]*")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(pair);
		}
		cookString = sb.toString();
	}

	private static String key(HttpCookie cookie) {
		return cookie.getName() + "|" + cookie.getDomain().toLowerCase() + "|"
				+ cookie.getPath();
	}

	/** A session cookie (max age -1) is stored with expiry -1. */
	private static String encode(HttpCookie cookie) {
		long maxAge = cookie.getMaxAge();
		JSONObject json = new JSONObject();
		try {
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue() == null ? "" : cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			json.put("secure", cookie.getSecure());
			json.put("httpOnly", cookie.isHttpOnly());
			json.put("version", cookie.getVersion());
			// Stored as an absolute time so the remaining life can be recomputed on load; for
			// example, max age 3600 saved at t ms becomes t + 3600000.
			json.put("expiry", maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private static HttpCookie decode(String text) {
		try {
			JSONObject json = new JSONObject(text);
			HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
			cookie.setDomain(json.getString("domain"));
			cookie.setPath(json.getString("path"));
			cookie.setSecure(json.getBoolean("secure"));
			cookie.setHttpOnly(json.getBoolean("httpOnly"));
			cookie.setVersion(json.getInt("version"));
			long expiry = json.getLong("expiry");
			// Converted back to seconds left and clamped at 0. A cookie past its expiry then reads
			// as expired under hasExpired rather than negative, which HttpCookie treats as a
			// session cookie.
			cookie.setMaxAge(expiry < 0 ? -1
					: Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
			return cookie;
		} catch (JSONException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
