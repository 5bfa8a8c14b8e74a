/*
 * Keeps cookies in a memory map keyed by name@domain and mirrors each change into a private
 * SharedPreferences file. Each cookie is stored under its own key as Base64 of a Java-serialized
 * field list. One more key holds the comma-joined list of map keys, which the constructor reads to
 * rebuild the map. The overridden methods are synchronized, so map and preference changes happen
 * together.
 */
package com.mp.vago.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cookie store for HttpClient that keeps the session cookies in SharedPreferences, so a login
 * outlives the process.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "CookiePrefsFile";
	private static final String COOKIE_NAME_STORE = "names";
	private static final String COOKIE_NAME_PREFIX = "cookie_";

	/**
	 * The key is name + "@" + domain, so a cookie with the same name from two domains gets two
	 * entries.
	 */
	private final ConcurrentHashMap<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();
	private final SharedPreferences cookiePrefs;

	public PersistentCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		String storedNames = cookiePrefs.getString(COOKIE_NAME_STORE, null);
		if (storedNames != null) {
			for (String name : TextUtils.split(storedNames, ",")) {
				String encoded = cookiePrefs.getString(COOKIE_NAME_PREFIX + name, null);
				// Names whose entry is missing or won't decode are left out of the map, but they
				// stay in the stored name list until that list is next rewritten.
				if (encoded != null) {
					Cookie cookie = decodeCookie(encoded);
					if (cookie != null) {
						cookies.put(name, cookie);
					}
				}
			}
			// Drops cookies that expired while the app was not running, from both the map and the
			// preferences.
			clearExpired(new Date());
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		String name = cookie.getName() + "@" + cookie.getDomain();
		// An arriving expired cookie deletes any stored one with the same key, which is how a
		// server removes a cookie.
		if (cookie.isExpired(new Date())) {
			cookies.remove(name);
		} else {
			cookies.put(name, cookie);
		}
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// The name list is rewritten from the map on every add, so afterwards it matches the map's
		// keys.
		editor.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
		if (cookies.containsKey(name)) {
			editor.putString(COOKIE_NAME_PREFIX + name, encodeCookie(cookie));
		} else {
			editor.remove(COOKIE_NAME_PREFIX + name);
		}
		// commit writes synchronously on the calling thread, which may be a request thread.
		editor.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// Returns a copy, so callers iterating it are not affected by later adds or removals.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = false;
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// ConcurrentHashMap allows removal while its entry set is being iterated.
		for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
			if (entry.getValue().isExpired(date)) {
				cookies.remove(entry.getKey());
				editor.remove(COOKIE_NAME_PREFIX + entry.getKey());
				cleared = true;
			}
		}
		// The name list is rewritten only when something was removed, but commit runs either way.
		if (cleared) {
			editor.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
		}
		editor.commit();
		return cleared;
	}

	@Override
	public synchronized void clear() {
		SharedPreferences.Editor editor = cookiePrefs.edit();
		for (String name : cookies.keySet()) {
			editor.remove(COOKIE_NAME_PREFIX + name);
		}
		editor.remove(COOKIE_NAME_STORE);
		editor.commit();
		cookies.clear();
	}

	private String encodeCookie(Cookie cookie) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cookie.getName());
			out.writeObject(cookie.getValue());
			out.writeObject(cookie.getDomain());
			out.writeObject(cookie.getPath());
			// A session cookie has a null expiry, which round-trips as null, so it never counts as
			// expired and survives restarts.
			out.writeObject(cookie.getExpiryDate());
			out.writeInt(cookie.getVersion());
			out.writeBoolean(cookie.isSecure());
			// This flag records whether the cookie carried a Domain attribute; decodeCookie
			// restores the attribute from it.
			out.writeBoolean(cookie instanceof ClientCookie && ((ClientCookie) cookie).containsAttribute(ClientCookie.DOMAIN_ATTR));
			out.close();
		} catch (IOException e) {
			return null;
		}
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	private Cookie decodeCookie(String encoded) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
			// The reads must follow exactly the order encodeCookie writes: name, value, domain,
			// path, expiry, version, secure, domain flag.
			BasicClientCookie cookie = new BasicClientCookie((String) in.readObject(), (String) in.readObject());
			cookie.setDomain((String) in.readObject());
			cookie.setPath((String) in.readObject());
			cookie.setExpiryDate((Date) in.readObject());
			cookie.setVersion(in.readInt());
			cookie.setSecure(in.readBoolean());
			// a cookie that came with a Domain attribute also matches the domain's sub-hosts
			if (in.readBoolean()) {
				cookie.setAttribute(ClientCookie.DOMAIN_ATTR, cookie.getDomain());
			}
			in.close();
			return cookie;
		} catch (Exception e) {
			// Bad Base64, a truncated stream or a wrong type all give null, and the constructor
			// then skips that cookie.
			return null;
		}
	}
}
