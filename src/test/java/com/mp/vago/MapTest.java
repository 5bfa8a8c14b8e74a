/*
 * Tests the map screens under Robolectric against the forum server: the home map and school
 * switching, the side menu, adding a place, a place's list of posts, and picking a place for a
 * post. Each test sets up its data through User sessions (register, newPlace, post, comment), then
 * logs the app in as that user. It drives screens with location fixes, clicks and direct listener
 * calls. Marker titles, list rows and toasts are compared with what getplacelist returns for the
 * school, and random suffixes keep place names apart between runs.
 */
package com.mp.vago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.mp.vago.adapter.AllListAdapter;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The map home, the menu, add a place, a place's posts, choose a place. */
public class MapTest extends AppTest {

	/**
	 * Fixes used with locate: PKU_* falls within school 1, and THU_* within school 2, as the
	 * switch offer in homeMap shows.
	 */
	static final double PKU_LAT = 39.9929, PKU_LNG = 116.3105, THU_LAT = 40.0036, THU_LNG = 116.3264;
	static final Random RANDOM = new Random();

	/**
	 * Longitude first, as newPlace's "lng,lat" expects, e.g. "116.3105,39.9929".
	 */
	static final String PKU = PKU_LNG + "," + PKU_LAT;

	/**
	 * Returns the first place of the school whose subject equals name, or null when none does.
	 */
	static JSONObject place(User me, String schoolid, String name) throws Exception {
		JSONArray a = me.call("forum.php?mod=getplacelist&schoolid=" + schoolid + "&appflag=1").getJSONArray("list");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString("subject").equals(name)) return a.getJSONObject(i);
		}
		return null;
	}

	/** The tid (or another key) of each place of the school. */
	static TreeSet<String> places(User me, String schoolid, String key) throws Exception {
		JSONArray a = me.call("forum.php?mod=getplacelist&schoolid=" + schoolid + "&appflag=1").getJSONArray("list");
		TreeSet<String> s = new TreeSet<String>();
		// A TreeSet sorts and removes duplicates, so two sets compare equal whatever order the
		// server lists places in.
		for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getString(key));
		return s;
	}

	/** The markers the screen keeps in its own list (the SDK's getMapScreenMarkers needs a drawn map). */
	@SuppressWarnings("unchecked")
	static List<Marker> markers(Activity a) throws Exception {
		List<Marker> l = new ArrayList<Marker>();
		for (Map<String, Object> m : (List<Map<String, Object>>) field(a, "mapList")) {
			if (m.get("marker") != null) l.add((Marker) m.get("marker"));
		}
		return l;
	}

	static TreeSet<String> titles(Activity a) throws Exception {
		TreeSet<String> s = new TreeSet<String>();
		// homeMap compares these with place tids, and a clicked marker's title is the placetid
		// handed to PointList.
		for (Marker m : markers(a)) s.add(m.getTitle());
		return s;
	}

	static AMap map(Activity a, int id) {
		return ((MapView) a.findViewById(id)).getMap();
	}

	/** The camera moves while the screen's places load: with the main looper held, up to 3 s for the load to read them. */
	private static void cameraMovesWhileLoading(Activity a, int mapId) throws Exception {
		// Stops as soon as mapList has entries. The listener is then called directly, because no
		// map is drawn to fire it.
		for (int t = 0; t < 150 && ((List<?>) field(a, "mapList")).isEmpty(); t++) Thread.sleep(20);
		((AMap.OnCameraChangeListener) a).onCameraChange(map(a, mapId).getCameraPosition());
	}

	/** Opens the screen while the server is out of reach, or answers with another call's reply (none of the screen's fields): the no-network notice. */
	private static void opensWithServer(String ip, Class<? extends Activity> type, Intent in) throws Exception {
		// withServer puts the address back even if the wait below times out.
		withServer(ip, () -> {
			ShadowToast.reset();
			Robolectric.buildActivity(type, in).setup();
			waitFor("the no-network notice", () -> NONET.equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	static final String NONET = "网络连接失败，请检查网络";

	/** The map home of a freshly logged-in user, after a fix at the given position. */
	static Index home(User me, double lat, double lng) throws Exception {
		// Logs the app's session in as me, then gives the fix after setup so the screen's location
		// listener receives it.
		logIn(me.phone, "123456");
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		locate(index, lat, lng);
		return index;
	}

	@Test
	public void homeMap() throws Exception {
		// Two users of school 1. The other user's comment on my post leaves me an unread notice,
		// which the menu badge shows below.
		final User me = new User().register("1"), other = new User().register("1");
		other.comment(me.post(places(me, "1", "tid").first(), "早"), "早上好", "0");
		// standing in 清华 while of 北京大学: the offer to switch, taken, shows 清华's places
		final Index index = home(me, THU_LAT, THU_LNG);
		waitFor("the offer to switch", () -> popup() != null);
		assertEquals("当前学校为清华大学", ((TextView) popup().findViewById(R.id.back_title)).getText().toString());
		popupClick(R.id.back_ok);
		// Waits until the marker titles are exactly school 2's tids.
		waitFor("清华's places", () -> titles(index).equals(places(me, "2", "tid")));
		assertEquals("清华大学", ((TextView) index.findViewById(R.id.index_school_name)).getText().toString());
		// the near-schools list: 人民大学, then the header row (my school)
		index.findViewById(R.id.index_school_select_layout).performClick();
		ListView near = (ListView) index.findViewById(R.id.index_change_listview);
		ListAdapter rows = near.getAdapter();
		assertEquals(View.VISIBLE, index.findViewById(R.id.index_change_layout).getVisibility());
		// Scans every row, header included, and clicks the one whose only text is that school's
		// name.
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, near);
			if (texts(row).equals("[中国人民大学] ")) row.findViewById(R.id.index_change_item_text).performClick();
		}
		// Moves the camera while school 3's places load. The markers must still end up as exactly
		// that school's set.
		cameraMovesWhileLoading(index, R.id.index_mapview);
		waitFor("人大's places", () -> titles(index).equals(places(me, "3", "tid")));
		// Row 0 is the header with the user's own school.
		rows.getView(0, null, near).performClick();
		waitFor("北京大学's places", () -> titles(index).equals(places(me, "1", "tid")));
		// Picking a school also sets the global MyApplication.SCHOOLNAME that other screens read.
		assertEquals("北京大学", MyApplication.SCHOOLNAME);
		// the unread notice reaches the menu's badge
		index.findViewById(R.id.index_left).performClick();
		IndexLeft menu = next(index, IndexLeft.class);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.index_left_notice_new).getVisibility());
		// a marker opens its place's posts; the right button the school's posts
		Marker marker = markers(index).get(0);
		// Calls the click handler directly, since there is no drawn map to tap.
		index.onMarkerClick(marker);
		Intent intent = shadowOf(index).getNextStartedActivity();
		assertEquals(PointList.class.getName(), intent.getComponent().getClassName());
		assertEquals(marker.getTitle(), intent.getStringExtra("placetid"));
		index.findViewById(R.id.index_right).performClick();
		// AllList starts only after a delay, so one second of looper time must pass before the
		// check.
		idle(1000);
		assertEquals(AllList.class.getName(), shadowOf(index).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// the first back only shows the exit hint
		index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(index.isFinishing());
	}

	@Test
	public void offerClosedWithoutAnswerLoadsOwnSchool() throws Exception {
		final User me = new User().register("1");
		final Index index = home(me, THU_LAT, THU_LNG);
		waitFor("the offer to switch", () -> popup() != null);
		// Dismissing the popup, with neither button, must still load the user's own school.
		popupWindow().dismiss();
		waitFor("北京大学's places", () -> titles(index).equals(places(me, "1", "tid")));
		assertEquals("北京大学", ((TextView) index.findViewById(R.id.index_school_name)).getText().toString());
	}

	@Test
	public void menu() throws Exception {
		User me = new User().register("1");
		final Index index = home(me, PKU_LAT, PKU_LNG);
		// Both the markers and the stored edit permission "1" must be present before the menu
		// shows its My school entry.
		waitFor("the edit permission and the map", () -> !titles(index).isEmpty()
				&& "1".equals(index.getSharedPreferences("editpermit", Context.MODE_PRIVATE).getString("state", "")));
		index.findViewById(R.id.index_left).performClick();
		// The menu's start intent is reused to build a fresh IndexLeft for each entry.
		Intent open = shadowOf(index).getNextStartedActivity();
		// Pairs by index with screens. 0 means the back key, and both it and the outside entry
		// start nothing.
		int[] entries = { R.id.index_left_myschool, R.id.index_left_set, R.id.index_left_my, R.id.index_left_notice,
				R.id.index_left_write, R.id.index_left_outside, 0 };
		Class<?>[] screens = { AddAddr.class, Set.class, My.class, Notice.class, Write.class, null, null };
		for (int i = 0; i < entries.length; i++) {
			IndexLeft menu = Robolectric.buildActivity(IndexLeft.class, open).setup().get();
			while (shadowOf(menu).getNextStartedActivity() != null) continue; // the app's earlier starts
			assertEquals(View.VISIBLE, menu.findViewById(R.id.index_left_myschool).getVisibility());
			assertEquals(View.GONE, menu.findViewById(R.id.index_left_notice_new).getVisibility()); // no unread notice
			if (entries[i] == 0) {
				menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				menu.findViewById(entries[i]).performClick();
			}
			assertFalse(menu.isFinishing()); // the exit animation plays first
			// One second of looper time lets the exit finish the menu and start its screen.
			idle(1000);
			assertTrue(menu.isFinishing());
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i] == null ? null : screens[i].getName(), next == null ? null : next.getComponent().getClassName());
		}
		// without the permission, no My school
		server.setEditPermit(me.uid, false);
		final Index again = Robolectric.buildActivity(Index.class).setup().get();
		locate(again, PKU_LAT, PKU_LNG);
		waitFor("no edit permission", () -> "0".equals(again.getSharedPreferences("editpermit", Context.MODE_PRIVATE).getString("state", "")));
		IndexLeft menu = Robolectric.buildActivity(IndexLeft.class, open).setup().get();
		assertEquals(View.GONE, menu.findViewById(R.id.index_left_myschool).getVisibility());
	}

	/**
	 * A marker with its name shown has a wider first icon than a plain one.
	 */
	static int iconWidth(Marker m) {
		return m.getIcons().get(0).getWidth();
	}

	@Test
	public void addPlace() throws Exception {
		User me = new User().register("1");
		final Index index = home(me, PKU_LAT, PKU_LNG);
		waitFor("the map", () -> !titles(index).isEmpty());
		index.findViewById(R.id.index_left).performClick();
		IndexLeft menu = next(index, IndexLeft.class);
		menu.findViewById(R.id.index_left_myschool).performClick();
		idle(1000);
		// Only create() runs here, so that the camera change arrives before start and resume.
		ActivityController<AddAddr> opening = Robolectric.buildActivity(AddAddr.class, shadowOf(menu).getNextStartedActivity()).create();
		cameraMovesWhileLoading(opening.get(), R.id.add_addr_mapview);
		final AddAddr add = opening.start().postCreate(null).resume().visible().get();
		final int n = places(me, "1", "tid").size();
		waitFor("the school's places", () -> markers(add).size() == n);
		// Width of a plain icon, the baseline for the label toggle below.
		int plain = iconWidth(markers(add).get(0));
		EditText edit = (EditText) add.findViewById(R.id.add_addr_edit);
		View submit = add.findViewById(R.id.add_addr_submit);
		// An empty name is refused at once.
		submit.performClick();
		assertEquals("请输入地点名称", ShadowToast.getTextOfLatestToast());
		// a new name at the map centre, then the same name again
		locate(add, 39.9941, 116.3082);
		idle(2000);
		final String name = "石舫" + RANDOM.nextInt(1000000);
		// The same name twice: the first submit creates the place, and the second is refused.
		// Either way there is exactly one new marker, n + 1.
		for (final String toast : new String[] { "创建成功", "该地点已经存在" }) {
			edit.setText(name);
			submit.performClick();
			waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(n + 1, markers(add).size());
		}
		JSONObject made = place(me, "1", name);
		AMap map = map(add, R.id.add_addr_mapview);
		// The place is stored at the camera target, within 1e-6 degrees.
		assertEquals(map.getCameraPosition().target.latitude, made.getDouble("latitude"), 1e-6);
		assertEquals(map.getCameraPosition().target.longitude, made.getDouble("longitude"), 1e-6);
		// the label toggle: names on every marker, then plain again
		for (int k = 0; k < 2; k++) {
			add.findViewById(R.id.add_addr_more).performClick();
			// With k = 0 every marker gets its name (a wider icon), and with k = 1 all are plain
			// again.
			for (Marker m : markers(add)) assertEquals(k == 0, iconWidth(m) > plain);
		}
		// the server out of reach: the notice, not request after request
		opensWithServer(CLOSED, AddAddr.class, null);
	}

	static AllListAdapter posts(Activity a) {
		ListAdapter l = ((ListView) a.findViewById(R.id.point_list_listview)).getAdapter();
		// Returns null until the header wraps the posts adapter, which the waits use to tell that
		// the first load is done.
		return l instanceof HeaderViewListAdapter ? (AllListAdapter) ((HeaderViewListAdapter) l).getWrappedAdapter() : null;
	}

	@Test
	public void placePosts() throws Exception {
		User me = new User().register("1");
		// Two places at the same point: full gets 11 posts, and empty gets none.
		String sfx = "" + RANDOM.nextInt(1000000), full = me.newPlace("1", "长廊" + sfx, PKU), empty = me.newPlace("1", "空地" + sfx, PKU);
		for (int i = 1; i <= 11; i++) me.post(full, "第" + i + "帖");
		logIn(me.phone, "123456");
		final PointList list = Robolectric.buildActivity(PointList.class,
				new Intent().putExtra("placetid", full)).setup().get();
		waitFor("the posts", () -> posts(list) != null);
		assertEquals("长廊" + sfx, text(list, R.id.point_list_header_title));
		assertEquals("11条帖子", text(list, R.id.point_list_header_count));
		assertEquals(View.GONE, list.findViewById(R.id.point_list_header_nodata).getVisibility());
		AMap map = map(list, R.id.write_addr_header_mapview);
		assertEquals(PKU_LAT, map.getCameraPosition().target.latitude, 1e-5);
		// A page holds 10 rows with the newest first, so 11 posts show 10 rows, and the 11th
		// arrives after the scroll.
		assertEquals(10, posts(list).getCount());
		assertEquals("第11帖", posts(list).mList.get(0).get("message"));
		// scrolled to the end: the next page
		ListView lv = (ListView) list.findViewById(R.id.point_list_listview);
		// Reports the last row as visible, then an idle scroll state, which is what loads the next
		// page.
		list.onScroll(lv, 0, lv.getCount(), lv.getCount());
		list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("page 2", () -> posts(list).getCount() == 11);
		// a reply without the place's fields: the notice, no crash
		opensWithServer(CommonUtil.SERVER_IP + "api/appxq/myprompt.php?", PointList.class, new Intent().putExtra("placetid", full));
		// an empty place
		final PointList none = Robolectric.buildActivity(PointList.class, new Intent().putExtra("placetid", empty)).setup().get();
		waitFor("no posts", () -> posts(none) != null);
		assertEquals("0条帖子", text(none, R.id.point_list_header_count));
		assertEquals(View.VISIBLE, none.findViewById(R.id.point_list_header_nodata).getVisibility());
		// write at this place; back with the result, the list reloads
		list.findViewById(R.id.point_list_write).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		// Write is started for result with request code 666 and the place tid under "placeid".
		assertEquals(666, asked.requestCode);
		assertEquals(full, asked.intent.getStringExtra("placeid"));
		final Write write = Robolectric.buildActivity(Write.class, asked.intent).setup().get();
		waitFor("the place's form", () -> text(write, R.id.write_addr).equals("长廊" + sfx));
		((EditText) write.findViewById(R.id.write_edit)).setText("廊下听雨");
		write.findViewById(R.id.write_submit).performClick();
		waitFor("the post", () -> write.isFinishing());
		// Write's result goes back to the list. Its reload then shows 12 posts, with the new one
		// first.
		shadowOf(list).receiveResult(asked.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		waitFor("the reload", () -> text(list, R.id.point_list_header_count).equals("12条帖子"));
		assertEquals("廊下听雨", posts(list).mList.get(0).get("message"));
		// share
		list.findViewById(R.id.point_list_header_share).performClick();
		assertTrue(popup() != null);
		assertTrue(texts(popup()), texts(popup()).length() > 0);
	}

	@Test
	public void choosePlace() throws Exception {
		User me = new User().register("1");
		String sfx = "" + RANDOM.nextInt(1000000);
		String a = me.newPlace("1", "甲" + sfx, PKU);
		me.newPlace("1", "乙" + sfx, PKU);
		logIn(me.phone, "123456");
		MyApplication.SCHOOLID = "1"; // as the map home leaves it
		MyApplication.SCHOOLNAME = "北京大学";
		// The centre travels as strings.
		Intent in = new Intent().putExtra("centerlatitude", "" + PKU_LAT).putExtra("centerlongitude", "" + PKU_LNG);
		// the school's places; search: empty refused, a part matches both, no match offers to create
		final WriteAddr pick = Robolectric.buildActivity(WriteAddr.class, in).setup().get();
		final TreeSet<String> names = places(me, "1", "subject");
		waitFor("the places", () -> subjects((ListView) pick.findViewById(R.id.write_addr_listview)).equals(names));
		// A fix 0.001 degrees north of the centre, and the place created below is stored at that
		// latitude.
		locate(pick, PKU_LAT + 0.001, PKU_LNG);
		pick.findViewById(R.id.write_addr_search_edit_layout).performClick();
		assertEquals(View.VISIBLE, pick.findViewById(R.id.write_addr_edit_inside).getVisibility());
		EditText edit = (EditText) pick.findViewById(R.id.write_addr_edit);
		// A search on the empty field is refused.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入内容后进行搜索", ShadowToast.getTextOfLatestToast());
		// The shared random suffix is part of both names, so both places match.
		edit.setText(sfx);
		assertEquals(new TreeSet<String>(Arrays.asList("甲" + sfx, "乙" + sfx)), subjects((ListView) pick.findViewById(R.id.write_addr_searchlist)));
		edit.setText("丙" + sfx);
		assertEquals("在这里添加一个新的地点：“丙" + sfx + "”", text(pick, R.id.write_addr_search_nodata_text));
		// SERVER_IP ends in "?", so a path such as forum.php?mod=post... becomes
		// .../myprompt.php?forum.php?mod=post..., and every request the screen builds reaches
		// myprompt.php with its path only as query text.
		withServer(CommonUtil.SERVER_IP + "api/appxq/myprompt.php?", () -> { // a reply without success or tid: not a new place
			ShadowToast.reset();
			pick.findViewById(R.id.write_addr_search_nodata_layout).performClick();
			popupClick(R.id.write_addr_pop_create);
			waitFor("the no-network notice", () -> NONET.equals(ShadowToast.getTextOfLatestToast()));
			// No place comes back, so the picker stays open.
			assertFalse(pick.isFinishing());
		});
		pick.findViewById(R.id.write_addr_search_nodata_layout).performClick();
		popupClick(R.id.write_addr_pop_create);
		waitFor("the new place", () -> pick.isFinishing());
		JSONObject made = place(me, "1", "丙" + sfx);
		// The new place takes the fix's latitude, not the centre's, within 1e-9.
		assertEquals(PKU_LAT + 0.001, made.getDouble("latitude"), 1e-9);
		assertResult(pick, "丙" + sfx, made.getString("tid"));
		// picking a row
		final WriteAddr again = Robolectric.buildActivity(WriteAddr.class, in).setup().get();
		final ListView lv = (ListView) again.findViewById(R.id.write_addr_listview);
		waitFor("the places", () -> subjects(lv).contains("甲" + sfx));
		// Clicks the row whose only text is that place's name.
		for (int i = 0; i < rows(lv); i++) {
			View row = row(lv, i);
			if (texts(row).equals("[甲" + sfx + "] ")) row.performClick();
		}
		assertResult(again, "甲" + sfx, a);
	}

	static TreeSet<String> subjects(ListView lv) {
		TreeSet<String> s = new TreeSet<String>();
		// Skips the header rows. A list with no adapter yet gives an empty set.
		for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			s.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("subject").toString());
		}
		return s;
	}

	/**
	 * A finished picker returns 666 with the place's name and tid.
	 */
	static void assertResult(Activity a, String placename, String placeid) {
		assertTrue(a.isFinishing());
		assertEquals(666, shadowOf(a).getResultCode());
		assertEquals(placename, shadowOf(a).getResultIntent().getStringExtra("placename"));
		assertEquals(placeid, shadowOf(a).getResultIntent().getStringExtra("placeid"));
	}
}
