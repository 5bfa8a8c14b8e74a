package com.mp.vago.utils;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends one request to the server with the session cookies of the app and reads the answer as
 * JSON. Any failure (no connection, an error status, an answer that is not JSON) gives null.
 */
public class JSONParser {
	private PersistentCookieStore cookieStore;

	public JSONParser(Context context) {
		// context must belong to MyApplication, so every parser shares its one cookie store.
		cookieStore = ((MyApplication) context.getApplicationContext()).getCookies();
	}

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// The https socket factory is only made for an https address: the platform jar carries old
		// copies of a few org.apache.http.conn.ssl classes that it cannot start with.
		RegistryBuilder<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory());
		if (url.startsWith("https")) {
			schemes.register("https", SSLConnectionSocketFactory.getSocketFactory());
		}
		// A new client is built per call and closed in the finally block below. Only the cookie
		// store persists between calls.
		CloseableHttpClient httpClient = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(schemes.build()))
				.setDefaultCookieStore(cookieStore)
				.build();
		try {
			HttpUriRequest request;
			// The comparison is case-sensitive, and any other method is sent as GET. POST needs a
			// non-null params list.
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			} else {
				if (params != null && params.size() > 0) {
					// Example: "a?x=1" with param y=2 becomes "a?x=1&y=2".
					url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
				}
				request = new HttpGet(url);
			}
			CloseableHttpResponse response = httpClient.execute(request);
			try {
				HttpEntity entity = response.getEntity();
				// Only exactly 200 counts; every other status gives null.
				if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
					return null;
				}
				String json = EntityUtils.toString(entity, "UTF-8");
				// The answer must be a JSON object. An array or plain text throws, which gives
				// null.
				return new JSONObject(json);
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.e("JSONParser", "request failed: " + url, e);
			return null;
		} finally {
			try {
				// A failed close is ignored so it cannot replace the result already returned.
				httpClient.close();
			} catch (Exception e) {
			}
		}
	}
}
