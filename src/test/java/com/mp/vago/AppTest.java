package com.mp.vago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.JSONParser;

import forum.ForumServer;

/**
 * Base of the app's tests: one forum server stand-in for the whole run on a free loopback port, which
 * CommonUtil.SERVER_IP reads from the "vago.server" property; helpers that play the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The JVM's one server stand-in, for the Java hooks (setEditPermit). */
	protected static ForumServer server;

	@BeforeClass
	public static void startServer() {
		if (System.getProperty("vago.server") == null) {
			server = ForumServer.start(0);
			System.setProperty("vago.server", "http://127.0.0.1:" + server.getPort() + "/");
		}
	}

	/** Logs in through the app's own client, so its cookie store holds the session, and stores the user. */
	protected static JSONObject logIn(String phone, String password) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("password", password));
		Context app = RuntimeEnvironment.getApplication();
		JSONObject data = new JSONParser(app).makeHttpRequest(CommonUtil.SERVER_IP
				+ "member.php?mod=logging&action=login&loginsubmit=yes&appflag=1", "POST", params).getJSONObject("data");
		assertEquals("1", data.getString("success"));
		app.getSharedPreferences("userinfo", 0).edit().putString("uid", data.getString("uid"))
				.putString("username", data.getString("username")).commit();
		return data;
	}

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** Hands a location fix to the screen, as the location SDK does on a phone. */
	protected static void locate(Activity activity, double lat, double lng) {
		AMapLocation fix = new AMapLocation("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setErrorCode(0);
		((AMapLocationListener) activity).onLocationChanged(fix);
	}

	/** Starts the activity that the given one asked for last, resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started from " + from.getClass().getSimpleName(), intent != null);
		assertTrue("started " + intent.getComponent() + ", not " + type.getSimpleName(),
				intent.getComponent().getClassName().equals(type.getName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The texts that the screen shows, in layout order. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
