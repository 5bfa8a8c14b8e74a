/*
 * Drives the post screens end to end under Robolectric. Each test registers users and creates
 * places and posts through User's server calls, logs in, builds the activities and clicks their
 * views. It then checks both the rendered rows and the server's JSON, fetched through thread and
 * placePosts. Loads finish asynchronously, so each check on loaded data polls with waitFor instead
 * of asserting at once. Robolectric does not launch the next activity by itself, so the helpers
 * read each started intent and build the next screen or hand its result back by hand, and the
 * Gallery provider feeds the album screens picture rows from a temporary folder.
 */
package com.mp.vago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.ImagePagerActivity;
import com.mp.vago.utils.MyApplication;
import com.mp.vago.utils.picture.AlbumActivity;
import com.mp.vago.utils.picture.AlbumListActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The school's posts, a post, write with pictures, share: through the screens against the stand-in. */
public class PostTest extends AppTest {

	/**
	 * A fresh directory for each test, deleted afterwards; the gallery's picture files are written
	 * here, so the folder list sees the folder names DCIM, Screenshots and Gone.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The application context used to build intents and to reach the content resolver that Gallery
	 * answers.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void resetShared() {
		// These static fields are read and written by several screens across activities, so values
		// left by one test would leak into the next without this reset; school id "7" matches the
		// school every User here registers into, and the name is what the list header is checked
		// against.
		MyApplication.ISLIKED = "-1";
		MyApplication.LIKETIMES = "-1";
		MyApplication.LIKEPOSITION = -1;
		MyApplication.REPLIES = "-1";
		MyApplication.POSTSTATE = false;
		MyApplication.SCHOOLID = "7";
		MyApplication.SCHOOLNAME = "同济大学";
	}

	/**
	 * Twelve posts give a first page of ten rows, newest first (帖子12 down to 帖子3), and leave two
	 * for the second page.
	 */
	@Test
	public void schoolPostsPageRefreshLikeOpenDelete() throws Exception {
		User a = new User().register("7");
		logIn(a.phone, "123456");
		String place = a.newPlace("7", "教一楼" + a.uid, TONGJI);
		for (int i = 1; i <= 12; i++) a.post(place, "帖子" + i);
		// The centre extras are the same coordinates as TONGJI, the place's location.
		ActivityController<AllList> c = Robolectric.buildActivity(AllList.class, new Intent(app, AllList.class)
				.putExtra("centerlongitude", "121.5016").putExtra("centerlatitude", "31.2836")).setup();
		final AllList list = c.get();
		final ListView lv = (ListView) list.findViewById(R.id.all_list_listview);
		waitFor("page 1", () -> rows(lv) == 10);
		assertEquals("同济大学", text(list, R.id.all_list_name));
		assertEquals("帖子12", text(row(lv, 0), R.id.all_list_item_message));
		assertEquals("帖子3", text(row(lv, 9), R.id.all_list_item_message));
		// That helper ends with the row count it started with, so the first row is still the
		// newest post.
		failedLoadsThenPullAndPage(list, (SwipeRefreshLayout) list.findViewById(R.id.all_list_swipe), lv);
		assertEquals("帖子12", text(row(lv, 0), R.id.all_list_item_message));
		// scrolled to the end twice: the next page is appended once
		bottom(list, lv);
		// The second end-of-list scroll comes while the first page-two load may still be running;
		// the count check below expects 10 + 2 = 12 rows, not 14.
		bottom(list, lv);
		waitFor("page 2", () -> rows(lv) >= 12);
		// The expected count is taken from the server's own page two, so it holds whatever that
		// page's length is.
		assertEquals(10 + a.call("forum.php?mod=threadlist&ac=school&schoolid=7&appflag=1&page=2").getJSONArray("list").length(), rows(lv));
		assertEquals("帖子1", text(row(lv, 11), R.id.all_list_item_message));
		// pull to refresh: page 1 again, a new post on top
		final String tid = a.post(place, "帖子13");
		// The refresh callback is invoked directly instead of through a swipe gesture.
		list.onRefresh();
		waitFor("the reload", () -> rows(lv) == 10 && text(row(lv, 0), R.id.all_list_item_message).equals("帖子13"));
		// like and unlike: the count changes and reaches the server
		View r0 = row(lv, 0);
		// The row's like count changes at once, before the server answers; the server's count is
		// then polled separately.
		r0.findViewById(R.id.all_list_item_like_layout).performClick();
		assertEquals("1", text(r0, R.id.all_list_item_like_text));
		waitFor("the like", () -> thread(a, tid).getString("liketimes").equals("1"));
		r0.findViewById(R.id.all_list_item_like_layout).performClick();
		assertEquals("0", text(r0, R.id.all_list_item_like_text));
		waitFor("the unlike", () -> thread(a, tid).getString("liketimes").equals("0"));
		// the place name opens its place; write opens Write
		r0.findViewById(R.id.all_list_item_addr_text).performClick();
		// started() consumes the next started intent, so each click must be checked before the
		// next one starts another screen.
		assertEquals(place, started(list, PointList.class).getStringExtra("placetid"));
		list.findViewById(R.id.all_list_write).performClick();
		assertEquals("121.5016", started(list, Write.class).getStringExtra("centerlongitude"));
		// a row opens the post; a like there shows in the row on return
		AllListDetail d = openRow(list, lv, 0, tid);
		d.findViewById(R.id.all_list_item_like_layout).performClick();
		d.finish();
		// The row is checked only after a pause and resume of the list, the point at which it is
		// expected to show the like made in the detail screen.
		c.pause().resume();
		assertEquals("1", text(row(lv, 0), R.id.all_list_item_like_text));
		// the post deleted in its screen (999) leaves the list and the server
		d = openRow(list, lv, 0, tid);
		d.findViewById(R.id.all_list_detail_more).performClick();
		View pop = popup();
		// The viewer wrote this post, so the menu hides report and offers delete.
		assertEquals(View.GONE, pop.findViewById(R.id.all_list_detail_right_pop_report).getVisibility());
		pop.findViewById(R.id.all_list_detail_right_pop_delete).performClick();
		// Confirms the delete in the confirmation popup.
		popupClick(R.id.back_ok);
		assertTrue(d.isFinishing());
		// The detail's result is handed back by hand with the request intent carrying the tid,
		// since Robolectric does not deliver it between separately built activities; the list then
		// drops the row, leaving 帖子12 on top.
		shadowOf(list).receiveResult(new Intent(list, AllListDetail.class).putExtra("tid", tid), shadowOf(d).getResultCode(), null);
		assertEquals("帖子12", text(row(lv, 0), R.id.all_list_item_message));
		// Once deleted, the thread query answers with a JSON object of a single key.
		waitFor("the delete", () -> thread(a, tid).length() == 1);
	}

	/** A post (deleting one's own post is in the school's posts test, from the list). */
	@Test
	public void postHeaderCommentsLikeReplyDeleteReportSpacePicture() throws Exception {
		// Two users: a writes the post and comments, b reads them, so b is offered report instead
		// of delete.
		User a = new User().register("7"), b = new User().register("7");
		String place = a.newPlace("7", "教二楼" + a.uid, TONGJI);
		// The 320-pixel width of this picture is checked later in the full-size viewer.
		final String tid = a.post(place, "看我拍的", jpeg(320, 240));
		// Eleven comments: ten on the first page, one on the second.
		for (int i = 1; i <= 11; i++) a.comment(tid, "评论" + i, "0");
		logIn(b.phone, "123456");
		final AllListDetail d = Robolectric.buildActivity(AllListDetail.class,
				new Intent(app, AllListDetail.class).putExtra("tid", tid)).setup().get();
		final ListView lv = (ListView) d.findViewById(R.id.all_list_detail_listview);
		waitFor("the post", () -> rows(lv) == 10);
		assertEquals(a.name, text(d, R.id.all_list_detail_name));
		assertEquals("看我拍的", text(d, R.id.all_list_detail_header_message));
		assertEquals("教二楼" + a.uid, text(d, R.id.all_list_item_addr_text));
		// The header shows the full comment count, 11, while the list holds only the first ten.
		assertEquals("11", text(d, R.id.all_list_item_comment_text));
		assertEquals(View.VISIBLE, d.findViewById(R.id.all_list_deatil_header_image).getVisibility());
		failedLoadsThenPullAndPage(d, (SwipeRefreshLayout) d.findViewById(R.id.all_list_detail_swipe), lv);
		bottom(d, lv);
		waitFor("comments page 2", () -> rows(lv) == 11);
		assertEquals("评论11", text(row(lv, 10), R.id.all_list_detail_item_comment));
		// like
		d.findViewById(R.id.all_list_item_like_layout).performClick();
		assertEquals("1", text(d, R.id.all_list_item_like_text));
		waitFor("the like", () -> thread(a, tid).getString("liketimes").equals("1"));
		// an empty comment is refused; a comment and a reply to a comment are posted and shown
		TextView edit = (TextView) d.findViewById(R.id.all_llist_detail_edit);
		d.findViewById(R.id.all_list_detail_post).performClick();
		assertEquals("请输入内容后进行评论", ShadowToast.getTextOfLatestToast());
		edit.setText("说得好");
		// With the server closed, the comment fails and a toast appears; the progress dialog must
		// not be left showing.
		withServer(CLOSED, () -> { // the comment's first request fails: the progress dialog closes
			final int toasts = ShadowToast.shownToastCount();
			d.findViewById(R.id.all_list_detail_post).performClick();
			waitFor("the failed comment", () -> ShadowToast.shownToastCount() > toasts);
			assertFalse("the progress dialog stays", ShadowDialog.getLatestDialog().isShowing());
		});
		d.findViewById(R.id.all_list_detail_post).performClick();
		// The new comment makes 11 + 1 = 12 rows.
		waitFor("the comment", () -> rows(lv) == 12);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("12", text(d, R.id.all_list_item_comment_text));
		// Clicking a's first comment turns the box into a reply to that comment, shown in its
		// hint.
		row(lv, 0).performClick();
		assertEquals("回复 " + a.name, edit.getHint().toString());
		edit.setText("同意");
		d.findViewById(R.id.all_list_detail_post).performClick();
		waitFor("the reply", () -> rows(lv) == 13);
		// The reply is row 13 and its quoted text ends with the comment it answers.
		assertTrue(text(row(lv, 12), R.id.all_list_detail_item_recomment).endsWith("评论1"));
		// On the server's second page the new comment sits at index 1 and the reply at index 2.
		JSONArray page2 = thread(a, tid + "&page=2").getJSONArray("details");
		assertEquals("说得好", page2.getJSONObject(1).getString("message"));
		JSONObject reply = page2.getJSONObject(2);
		assertEquals("同意", reply.getString("message"));
		assertEquals(a.name, reply.getString("rusername"));
		assertEquals("评论1", reply.getString("rmessage"));
		// deleting one's own comment (a long press on another's comment offers nothing)
		PopupWindow before = popupWindow();
		row(lv, 0).performLongClick();
		assertTrue(before == popupWindow());
		// Row 12 is b's own reply, so its long press opens the delete confirmation.
		row(lv, 12).performLongClick();
		assertTrue(before != popupWindow());
		popupClick(R.id.back_ok);
		// Deleting the reply takes the list from 13 to 12 rows.
		assertEquals(12, rows(lv));
		// Server count: 11 comments + 1 new comment + 1 reply − 1 deleted reply = 12.
		waitFor("the comment delete", () -> thread(a, tid).getString("replies").equals("12"));
		// report: another's post offers report, not delete
		d.findViewById(R.id.all_list_detail_more).performClick();
		View pop = popup();
		assertEquals(View.GONE, pop.findViewById(R.id.all_list_detail_right_pop_delete).getVisibility());
		pop.findViewById(R.id.all_list_detail_right_pop_report).performClick();
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
		// the author's name opens their space
		d.findViewById(R.id.all_llist_detail_name_layout).performClick();
		assertEquals(a.uid, started(d, My.class).getStringExtra("uid"));
		// the picture opens full size
		d.findViewById(R.id.all_list_deatil_header_image).performClick();
		final ImagePagerActivity viewer = next(d, ImagePagerActivity.class);
		// The loading view disappears once the full picture is set.
		waitFor("the full picture", () -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE);
		BitmapDrawable full = (BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(R.id.image)).getDrawable();
		// A width of 320 shows the original picture was loaded rather than a smaller copy.
		assertEquals(320, full.getBitmap().getWidth());
		// the school's posts open after a comment on a post opened elsewhere
		final ListView all = (ListView) Robolectric.buildActivity(AllList.class).setup().get().findViewById(R.id.all_list_listview);
		waitFor("the school's posts", () -> rows(all) > 0);
		// and so do a place's posts
		edit.setText("再说一句");
		d.findViewById(R.id.all_list_detail_post).performClick();
		// Back to 13 rows: the deletion left 12, and this comment adds one.
		waitFor("the second comment", () -> rows(lv) == 13);
		final ListView at = (ListView) Robolectric.buildActivity(PointList.class, new Intent().putExtra("placetid", place)).setup().get()
				.findViewById(R.id.point_list_listview);
		waitFor("the place's posts", () -> rows(at) > 0);
	}

	@Test
	public void writeTextAtPlaceAndPicturesFromAlbum() throws Exception {
		User c = new User().register("7");
		logIn(c.phone, "123456");
		String place = c.newPlace("7", "教三楼" + c.uid, TONGJI);
		Write w = Robolectric.buildActivity(Write.class, new Intent(app, Write.class)
				.putExtra("centerlongitude", "121.5016").putExtra("centerlatitude", "31.2836")).setup().get();
		w.findViewById(R.id.write_submit).performClick();
		// Content is checked before the place: an empty post gets the content toast even though no
		// place is set either.
		assertEquals("请添加内容后进行发布", ShadowToast.getTextOfLatestToast());
		((TextView) w.findViewById(R.id.write_edit)).setText("今天天气不错，适合出门走走");
		w.findViewById(R.id.write_submit).performClick();
		assertEquals("请选择地点", ShadowToast.getTextOfLatestToast());
		// a place picked in WriteAddr (result 666)
		w.findViewById(R.id.write_addr_layout).performClick();
		Intent pick = started(w, WriteAddr.class);
		// WriteAddr answers with result code 666 and a place name and id; the address shown
		// afterwards is the place's stored name with the uid, not the name in the extra.
		shadowOf(w).receiveResult(pick, 666, new Intent().putExtra("placename", "教三楼").putExtra("placeid", place));
		final TextView addr = (TextView) w.findViewById(R.id.write_addr);
		waitFor("the place's form", () -> addr.getText().toString().equals("教三楼" + c.uid));
		w.findViewById(R.id.write_submit).performClick();
		// A final copy for the lambda, since w is reassigned to a second Write screen below.
		final Write w1 = w;
		waitFor("the post", () -> w1.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// After posting, Write opens that place's posts.
		assertEquals(place, started(w, PointList.class).getStringExtra("placetid"));
		// The tests read index 0 of the place's posts as the post just made.
		JSONObject row = placePosts(c, place).getJSONObject(0);
		assertEquals("今天天气不错，适合出门走走", row.getString("message"));
		// The subject holds the message's first 10 characters.
		assertEquals("今天天气不错，适合出", row.getString("subject"));

		// pictures: the gallery's rows, two folders; the folder list filters the grid
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under "media", the authority of Media.EXTERNAL_CONTENT_URI, so the inserts
		// below and the album's queries reach Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		File dcim = tmp.newFolder("DCIM"), shots = tmp.newFolder("Screenshots"), gone = tmp.newFolder("Gone");
		// This row stays in the table after its file and folder are removed.
		gallery(write(new File(gone, "d.jpg"), jpeg(100, 100))); // its folder is deleted since
		assertTrue(new File(gone, "d.jpg").delete() && gone.delete());
		gallery(write(new File(dcim, "a.jpg"), jpeg(300, 200)));
		gallery(write(new File(dcim, "b.jpg"), jpeg(200, 300)));
		gallery(write(new File(shots, "c.jpg"), jpeg(100, 100)));
		ActivityController<Write> wc = Robolectric.buildActivity(Write.class,
				new Intent(app, Write.class).putExtra("placeid", place)).setup();
		w = wc.get();
		waitFor("the fixed place", () -> text(wc.get(), R.id.write_addr).equals("教三楼" + c.uid));
		w.findViewById(R.id.write_camera).performClick();
		final AlbumActivity album = next(w, AlbumActivity.class);
		final GridView grid = (GridView) album.findViewById(R.id.album_gridview);
		waitFor("the gallery", () -> grid.getAdapter() != null);
		// The deleted picture's row still counts in the grid.
		assertEquals(5, grid.getAdapter().getCount()); // the camera cell and 4 pictures
		album.findViewById(R.id.album_to_list).performClick();
		Intent toList = started(album, AlbumListActivity.class);
		AlbumListActivity folders = Robolectric.buildActivity(AlbumListActivity.class, toList).setup().get();
		ListView fl = (ListView) folders.findViewById(R.id.album_list_listview);
		// texts() joins an item's text; "all pictures" counts 4 rows, yet Gone shows 0 since its
		// file no longer exists.
		assertEquals("[所有图片（4）] ", texts(fl.getAdapter().getView(0, null, fl)));
		assertEquals("[Screenshots（1）] ", texts(fl.getAdapter().getView(1, null, fl)));
		assertEquals("[DCIM（2）] ", texts(fl.getAdapter().getView(2, null, fl)));
		assertEquals("[Gone（0）] ", texts(fl.getAdapter().getView(3, null, fl)));
		// Picks the DCIM folder at position 2.
		fl.performItemClick(fl.getAdapter().getView(2, null, fl), 2, 2);
		// The folder list's result is handed back to the album by hand.
		shadowOf(album).receiveResult(toList, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
		assertEquals("DCIM", text(album, R.id.album_title));
		// A single folder shows just its two pictures, without the camera cell.
		assertEquals(2, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.album_grid_item_image).performClick();
		// The selection lives in a static list that Write reads after the album closes.
		assertEquals(1, MyApplication.mSelectedImage.size());
		// The selected picture's width, from the gallery row, is compared later with the width the
		// server stores for the attachment.
		String width = MyApplication.mSelectedImage.get(0).get("width").toString();
		album.findViewById(R.id.album_submit).performClick();
		assertTrue(album.isFinishing());
		// Pausing and resuming Write makes it take in the album's selection before submitting.
		wc.pause().resume();
		w.findViewById(R.id.write_submit).performClick();
		waitFor("the picture post", () -> wc.get().isFinishing());
		assertEquals(666, shadowOf(w).getResultCode());
		row = placePosts(c, place).getJSONObject(0);
		// A post with only a picture is accepted and flagged on the server as having no text.
		assertEquals("1", row.getString("messageempty"));
		JSONObject att = thread(c, row.getString("tid")).getJSONArray("details").getJSONObject(0)
				.getJSONArray("attachments").getJSONObject(0);
		assertEquals(width, att.getString("width"));
		// The thumbnail path from the post list is fetched from the server and must return some
		// bytes.
		assertTrue(c.send(new HttpGet(CommonUtil.SERVER_IP + row.getString("image"))).length > 0); // the thumbnail is served

		// the camera cell's photo comes back to a gallery rebuilt after the app was killed behind the camera
		MyApplication.mSelectedImage.clear();
		ActivityController<AlbumActivity> ac = Robolectric.buildActivity(AlbumActivity.class).setup();
		final GridView g = (GridView) ac.get().findViewById(R.id.album_gridview);
		waitFor("the gallery", () -> g.getAdapter() != null);
		g.getAdapter().getView(0, null, g).findViewById(R.id.album_grid_item_camera).performClick();
		Intent camera = shadowOf(ac.get()).getNextStartedActivity();
		// The album set cameraPath when it opened the camera; the shot is written to that path.
		String shot = write(new File(AlbumActivity.cameraPath), jpeg(100, 100)).getPath();
		Bundle state = new Bundle();
		// Saving state, destroying the activity and blanking the static path stands for the
		// process being killed; the rebuilt album must get the path back from the bundle, which
		// the path check below proves.
		ac.pause().saveInstanceState(state).stop().destroy();
		AlbumActivity.cameraPath = "";
		AlbumActivity again = Robolectric.buildActivity(AlbumActivity.class).setup(state).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shot, MyApplication.mSelectedImage.get(0).get("path"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void shareTargetsHandOnTitleTextAndLink() throws Exception {
		User a = new User().register("7");
		logIn(a.phone, "123456");
		final String tid = a.post(a.newPlace("7", "教四楼" + a.uid, TONGJI), "分享这条");
		final AllListDetail d = Robolectric.buildActivity(AllListDetail.class,
				new Intent(app, AllListDetail.class).putExtra("tid", tid)).setup().get();
		waitFor("the post", () -> text(d, R.id.all_list_detail_name).length() > 0);
		// Every share target carries the same link to the thread.
		String link = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid;
		Intent sms = share(d, R.id.share_message);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("【Vago】分享这条 " + link, sms.getStringExtra("sms_body"));
		Intent mail = share(d, R.id.share_email);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Vago", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("分享这条\n" + link, mail.getStringExtra(Intent.EXTRA_TEXT));
		// Copying starts no activity, so the share helper returns null; the link goes to the
		// clipboard instead.
		assertEquals(null, share(d, R.id.share_fuzhi));
		ClipboardManager cm = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
		// Parallel arrays: each button id is paired with the package its intent must target, and
		// two buttons share one package.
		int[] ids = { R.id.share_weixin, R.id.share_pengyouquan, R.id.share_qq, R.id.share_qzone, R.id.share_sina };
		String[] packages = { "com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq", "com.qzone", "com.sina.weibo" };
		for (int i = 0; i < ids.length; i++) {
			Intent social = share(d, ids[i]);
			assertEquals(packages[i], social.getPackage());
			assertEquals(Intent.ACTION_SEND, social.getAction());
			assertEquals("Vago", social.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("分享这条 " + link, social.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	// ---- helpers --------------------------------------------------------------------------

	/**
	 * A pull and a next page back to back: only the pull loads. With the server down a pull and a
	 * next page fail, and with no network a pull does nothing: each spinner stops.
	 */
	private void failedLoadsThenPullAndPage(AbsListView.OnScrollListener screen, final SwipeRefreshLayout swipe, ListView lv)
			throws Exception {
		// Lets the spinner from the first load stop before this helper starts pulling.
		idle(400); // the spinner's stop after the first load
		int rows = rows(lv);
		pull(swipe);
		// A pull and an end-of-list scroll back to back: only the pull loads, so the row count
		// stays the same.
		bottom(screen, lv);
		waitFor("the pull to end", () -> {
			// Idling inside the poll lets the screen's posted work run before each check.
			idle(100);
			return !swipe.isRefreshing();
		});
		assertEquals(rows, rows(lv));
		withServer(CLOSED, () -> {
			pull(swipe);
			waitFor("the failed pull to end", () -> !swipe.isRefreshing());
			// The toast count before the scroll; a new toast marks the failed next page.
			final int toasts = ShadowToast.shownToastCount();
			bottom(screen, lv);
			waitFor("the failed next page", () -> ShadowToast.shownToastCount() > toasts);
		});
		offline(() -> {
			pull(swipe);
			// With no network the pull must not leave the spinner running.
			assertFalse("spins with no network", swipe.isRefreshing());
		});
	}

	/** The list scrolled to its end and left there. */
	private static void bottom(AbsListView.OnScrollListener screen, ListView lv) {
		// First visible 0 with visible and total both the row count puts the last row on screen;
		// the idle state change that follows is what the screens act on to load the next page.
		screen.onScroll(lv, 0, lv.getCount(), lv.getCount());
		screen.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** more → share → the target; the intent it started (null if none). */
	private static Intent share(Activity d, int target) {
		d.findViewById(R.id.all_list_detail_more).performClick();
		popupClick(R.id.all_list_detail_right_pop_share);
		popupClick(target);
		// The popup must be closed once a target is picked.
		assertTrue(!popupWindow().isShowing());
		return shadowOf(d).getNextStartedActivity();
	}

	private static Intent started(Activity from, Class<?> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Compares the started component's class name with the expected screen.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	private static AllListDetail openRow(AllList list, ListView lv, int position, final String tid) throws Exception {
		row(lv, position).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(list).getNextStartedActivityForResult();
		// The list opens a post for a result with request code 999, the code the delete result
		// comes back under.
		assertEquals(999, r.requestCode);
		assertEquals(tid, r.intent.getStringExtra("tid"));
		// The detail screen is built from the very intent the list started.
		final AllListDetail d = Robolectric.buildActivity(AllListDetail.class, r.intent).setup().get();
		waitFor("the post", () -> text(d, R.id.all_list_detail_name).length() > 0);
		return d;
	}

	private void gallery(File f) throws Exception {
		// The picture is read only to get its width; the gallery stores no height.
		BufferedImage img = ImageIO.read(f);
		ContentValues v = new ContentValues();
		v.put(Media.DATA, f.getPath());
		v.put(Media.DISPLAY_NAME, f.getName());
		v.put(Media.WIDTH, img.getWidth());
		v.put(Media.SIZE, f.length());
		v.put(Media.MIME_TYPE, "image/jpeg");
		// The resolver routes the insert to Gallery, which appends a row to its table.
		app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
	}

	/** The device's media store as far as the gallery reads it: a table of picture rows. */
	public static class Gallery extends ContentProvider {
		/**
		 * In-memory table of picture rows shared by the insert and query calls.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A database with no path is in memory, so each provider instance starts empty.
			db = SQLiteDatabase.create(null);
			// Only _id is typed; the other columns take whatever values are inserted.
			db.execSQL("create table images (" + Media._ID + " integer primary key, " + Media.DATA + ", "
					+ Media.DISPLAY_NAME + ", " + Media.WIDTH + ", " + Media.SIZE + ", " + Media.MIME_TYPE + ")");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the given URI.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The URI is ignored; every query reads the one table with the caller's columns,
			// filter and order.
			return db.query("images", columns, where, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/**
	 * The same longitude and latitude, in that order, as the centre extras the screens get.
	 */
	static final String TONGJI = "121.5016,31.2836";

	static JSONObject thread(User u, String tid) throws Exception {
		// The tid may carry further query parameters, as "&page=2" does for the second page of
		// comments.
		return u.call("forum.php?mod=viewthread&tid=" + tid + "&appflag=1");
	}

	static JSONArray placePosts(User u, String place) throws Exception {
		// Only the first page of a place's posts.
		return u.call("forum.php?mod=threadlist&placetid=" + place + "&appflag=1&page=1").getJSONArray("list");
	}
}
