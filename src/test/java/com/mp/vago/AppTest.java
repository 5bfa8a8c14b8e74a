package com.mp.vago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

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
		// With the property already set, no server starts here and server stays null, so tests
		// using its hooks need this JVM to have started it.
		if (System.getProperty("vago.server") == null) {
			// Port 0 lets the system pick a free port, read back by getPort().
			server = ForumServer.start(0);
			// CommonUtil.SERVER_IP reads this property, so the app talks to this server.
			System.setProperty("vago.server", "http://127.0.0.1:" + server.getPort() + "/");
		}
	}

	/** Logs in through the app's session (its cookie store), and stores the user as the app does. */
	protected static JSONObject logIn(String phone, String password) throws Exception {
		JSONObject data = User.app().call("member.php?mod=logging&action=login&loginsubmit=yes&appflag=1",
				"phone", phone, "password", password);
		assertEquals("1", data.getString("success"));
		remember(data.getString("uid"), data.getString("username"));
		return data;
	}

	private static void remember(String uid, String username) {
		// commit() writes at once, so the next screen built reads the user.
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", uid)
				.putString("username", username).commit();
	}

	/** A phone number nobody has yet. */
	protected static String phone() {
		// 8 zero-padded random digits after "139", e.g. 42 gives "13900000042", so 100000000
		// choices.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/**
	 * A user's session with the server stand-in: a cookie store of its own (new User()), or the app's (User.app()),
	 * where what it does the app does too, logged in as that user.
	 */
	static class User {
		private final CookieStore cookies;
		private final boolean inApp;
		String formhash = "", uid, phone, name;

		User() {
			this(false);
		}

		private User(boolean inApp) {
			this.inApp = inApp;
			// The app's own store is shared with MyApplication, so a log-in through User.app()
			// logs the app's screens in too.
			cookies = inApp ? ((MyApplication) RuntimeEnvironment.getApplication()).getCookies() : new BasicCookieStore();
		}

		/** The app's own session. */
		static User app() {
			return new User(true);
		}

		/** Registers a new user of the school (prefix + the phone's last 8 digits, password 123456) in this session. */
		User register(String schoolid, String prefix) throws Exception {
			phone = phone();
			// The prefix plus the last 8 digits, e.g. "u" and 13912345678 give "u12345678".
			name = prefix + phone.substring(3);
			// The first GET returns the form's field names, used as keys of the POST below, and a
			// formhash that call keeps.
			JSONObject f = call("member.php?mod=register&appflag=1");
			JSONObject d = call("member.php?mod=register&appflag=1&mobile=0&regandlgn=regandlgn", "formhash", formhash,
					"referer", "./", "regsubmit", "yes", f.getString("username"), name, f.getString("password"), "123456",
					f.getString("password2"), "123456", f.getString("phone"), phone, "schoolid", schoolid, "schoolname", "");
			assertEquals("1", d.getString("success"));
			uid = d.getJSONObject("userinfo").getString("uid");
			if (inApp) {
				remember(uid, name);
			}
			return this;
		}

		User register(String schoolid) throws Exception {
			return register(schoolid, "u");
		}

		/** GET of the path, or with keys and values a POST of them; the answer's data, whose formhash it keeps. */
		JSONObject call(String path, String... kv) throws Exception {
			HttpUriRequest request = kv.length == 0 ? new HttpGet(CommonUtil.SERVER_IP + path) : form(path, kv);
			JSONObject d = new JSONObject(new String(send(request), "UTF-8")).getJSONObject("data");
			// Every answer's data must carry a formhash; later posts send the latest one, and an
			// answer without it throws JSONException.
			formhash = d.getString("formhash");
			return d;
		}

		/** The body of the answer to the request, sent in this session. */
		byte[] send(HttpUriRequest request) throws Exception {
			// A new client per request, plain http only; the session lives in the cookie store,
			// not the client.
			try (CloseableHttpClient c = HttpClients.custom().setDefaultCookieStore(cookies)
					.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
					CloseableHttpResponse r = c.execute(request)) {
				return EntityUtils.toByteArray(r.getEntity());
			}
		}

		private static HttpPost form(String path, String... kv) throws Exception {
			List<NameValuePair> l = new ArrayList<NameValuePair>();
			// kv holds key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < kv.length; i += 2) {
				l.add(new BasicNameValuePair(kv[i], kv[i + 1]));
			}
			HttpPost p = new HttpPost(CommonUtil.SERVER_IP + path);
			p.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
			return p;
		}

		/** A new place of the school at "lng,lat"; its tid. */
		String newPlace(String schoolid, String name, String lngLat) throws Exception {
			return call("forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid=37", "formhash", formhash,
					"subject", name, "schoolid", schoolid, "placemapapimark", lngLat).getString("tid");
		}

		String post(String placetid, String message) throws Exception {
			return post(placetid, message, null);
		}

		/** A post at the place, with the picture (a JPEG) unless null; its tid. */
		String post(String placetid, String message, byte[] picture) throws Exception {
			String aid = "";
			if (picture != null) {
				// Two steps: the raw bytes give a token, then the token gives the attachment id
				// sent as attachnew_app; without a picture that id stays "".
				HttpPost up = new HttpPost(CommonUtil.SERVER_IP + "misc.php?mod=uploadandroid&formhash=" + formhash + "&uid=" + uid);
				up.setEntity(new ByteArrayEntity(picture));
				String token = new String(send(up), "UTF-8").trim();
				aid = new JSONObject(new String(send(form("misc.php?mod=swfupload&operation=upload&type=image&inajax=yes"
						+ "&infloat=yes&simple=2&appflag=1", "attachment", token)), "UTF-8")).getString("aid");
			}
			return call("forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid=2", "formhash", formhash,
					"placetid", placetid, "message", message, "subject", message, "attachnew_app", aid).getString("tid");
		}

		/** A comment on the post, or a reply to its comment rpid ("0" for none); its pid. */
		String comment(String tid, String message, String rpid) throws Exception {
			return call("forum.php?mod=post&action=reply&fid=2&tid=" + tid + "&replysubmit=yes&appflag=1", "formhash", formhash,
					"tid", tid, "message", message, "rpid", rpid).getString("pid");
		}

		void like(String tid) throws Exception {
			call("forum.php?mod=threadlikecp&op=like&tid=" + tid + "&formhash=" + formhash + "&appflag=1");
		}
	}

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Up to 15 s; idle(0) runs the tasks already due, and the sleep lets the background
		// threads move on between checks.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle(0);
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** Runs the main looper's tasks due within the next ms milliseconds (the clock moves on). */
	protected static void idle(long ms) {
		// The clock moves on by ms, e.g. idle(1000) runs the tasks posted with delays up to 1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A server address where nothing answers. */
	protected static final String CLOSED = "http://127.0.0.1:1/";

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step with the app's server address at ip (CLOSED, or another call's address), then puts it back. */
	protected static void withServer(String ip, Step step) throws Exception {
		String was = CommonUtil.SERVER_IP;
		CommonUtil.SERVER_IP = ip;
		try {
			step.run();
		} finally {
			CommonUtil.SERVER_IP = was;
		}
	}

	/** Runs the step while the device reports no network. */
	protected static void offline(Step step) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// A null active network is how the device reports being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			step.run();
		} finally {
			shadowOf(cm).setActiveNetworkInfo(on);
		}
	}

	/** A finger pulling the view down from its top, farther than the trigger distance. */
	protected static void pull(View v) {
		// Down at y 10, then moved to y 500: a 490 pixel pull.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	/** Hands a location fix to the screen, as the location SDK does on a phone. */
	protected static void locate(Activity activity, double lat, double lng) {
		AMapLocation fix = new AMapLocation("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Error code 0 makes it a good fix; the activity must implement AMapLocationListener or
		// the cast throws.
		fix.setErrorCode(0);
		((AMapLocationListener) activity).onLocationChanged(fix);
	}

	/** Starts the activity that the given one asked for last, resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// Each call takes the intent off the queue, so a second call gets the start after it.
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
		// A hidden view adds nothing, nor do its children; each text shows as "[text] ".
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

	/** The text of the TextView with the id in the activity or view. */
	protected static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The list's data rows (no header or footer rows), or -1 while it has no adapter. */
	protected static int rows(ListView lv) {
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The list's data row i (header rows not counted). */
	protected static View row(ListView lv, int i) {
		// A fresh row on every call, as convertView is null; performClick on it fires only
		// listeners set on that view.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** The popup window shown last, or null. */
	protected static PopupWindow popupWindow() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The content of the popup window on show, or null if none is. */
	protected static View popup() {
		PopupWindow pop = popupWindow();
		// A dismissed popup counts as none.
		return pop != null && pop.isShowing() ? pop.getContentView() : null;
	}

	/** Clicks the view of the popup window on show. */
	protected static void popupClick(int id) {
		assertTrue("no popup on show", popup() != null);
		popup().findViewById(id).performClick();
	}

	/** A w x h JPEG picture: a white square on black. */
	protected static byte[] jpeg(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// A BufferedImage starts black; e.g. 80 by 80 gives a 40 by 40 square from 20,20.
		img.getGraphics().fillRect(w / 4, h / 4, w / 2, h / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	protected static File write(File f, byte[] bytes) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	/** The object's own field of that name, private or not. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones; a wrong type fails only at the caller's cast.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
