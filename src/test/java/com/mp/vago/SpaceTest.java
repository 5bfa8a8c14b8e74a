/*
 * Drives the My, Notice and Set screens and the update flow end to end under Robolectric against
 * the forum server. Each scenario is built from registered users' posts, likes and comments before
 * one of them logs in. Assertions then read list rows, tab visibility, toasts, started intents and
 * notifications. The private helpers flatten list rows to text, run an action with the server
 * closed and wait for the app's network-failure toast, and read a screen's SoundPool by
 * reflection. The update test raises the server's version to 2 and puts 1 back in a finally block,
 * even when an assertion fails.
 */
package com.mp.vago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.vago.imageutils.ImageLoader;
import com.mp.vago.service.UpdateService;
import com.mp.vago.utils.ImagePagerActivity;
import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import forum.ForumServer;

/** My space, notices, settings, the update, through the screens against the stand-in. */
public class SpaceTest extends AppTest {

	/** The data rows' texts, a line each. */
	private static String rowTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows(list); i++) {
			// One line per row, so a contains check cannot match text that runs across two rows
			// unless it includes the newline.
			sb.append(texts(row(list, i))).append('\n');
		}
		return sb.toString();
	}

	/** Does it with the server out of reach, until the app says the network failed. */
	private static void failing(Runnable r) throws Exception {
		// The toast is reset first so a failure toast left from earlier cannot satisfy the wait.
		// The wait sits inside the closed-server block, so the action's request meets the closed
		// server rather than a reopened one.
		withServer(CLOSED, () -> {
			ShadowToast.reset();
			r.run();
			waitFor("the failure", () -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	private static boolean played(Activity a, int sound) throws Exception {
		// Reads the activity's private soundPool field and asks Robolectric's shadow whether that
		// raw resource id was played through it.
		return shadowOf((SoundPool) field(a, "soundPool")).wasResourcePlayed(sound);
	}

	// ---- my space ----

	@Test
	public void mySpaceTabsMorePagesOtherUserAndLikeComingBack() throws Exception {
		// users and their doings in the app's session, as the app's user at the time
		User he = User.app().register("1", "他");
		String hisPost = he.post("1", "他的帖子"), hisOther = he.post("1", "他的另一帖");
		String otherUid = he.uid;
		User self = User.app().register("1", "我");
		// Eleven posts are one more than a page of ten. Newest first, page 1 holds posts 11 down
		// to 2, and post 1 appears only after the list asks for page 2.
		for (int i = 1; i <= 11; i++) self.post("1", "我的第" + i + "帖");
		self.like(hisPost);
		self.comment(hisOther, "评论他", "0");
		JSONObject me = logIn(self.phone, "123456");
		MyApplication.ISLIKED = "-1";

		ActivityController<My> c = Robolectric.buildActivity(My.class).setup();
		final My my = c.get();
		final ListView posts = (ListView) my.findViewById(R.id.my_post_listview);
		final ListView likes = (ListView) my.findViewById(R.id.my_like_listview);
		final ListView comments = (ListView) my.findViewById(R.id.my_comment_listview);
		waitFor("the header", () -> ((TextView) my.findViewById(R.id.my_header_school)).getText().length() > 0);
		assertEquals(me.getString("username"), ((TextView) my.findViewById(R.id.my_header_name)).getText().toString());
		assertEquals("北京大学", ((TextView) my.findViewById(R.id.my_header_school)).getText().toString());
		waitFor("three lists", () -> posts.getAdapter() != null && likes.getAdapter() != null && comments.getAdapter() != null);
		System.out.println("My: " + texts(my));
		// first page: 10 posts, newest first; scrolling to its end brings the 11th
		posts.setSelection(posts.getCount() - 2);
		// Selecting a position near the end scrolls the list to its end, and that is what asks for
		// page 2. Page 2 is proven loaded once post 1 appears.
		waitFor("page 2", () -> rowTexts(posts).contains("我的第1帖"));
		String mine = rowTexts(posts);
		// The first row must start with my name (which starts with 我), the list must hold the 11th
		// post, and none of his posts may be on my post tab.
		assertTrue(mine, mine.startsWith("[我") && mine.contains("我的第11帖") && !mine.contains("他的"));
		// With 11 posts and pages of 10, page 2 is the last, so the footer switches to its no-more
		// text.
		assertEquals("没有更多了", ((TextView) my.findViewById(R.id.footer_text)).getText().toString());
		// the tabs: liked and commented posts, the header on each
		my.findViewById(R.id.my_like).performClick();
		// Lets queued main-thread work run, so the tab switch has taken effect before visibility
		// is read.
		idle(0);
		assertEquals(View.VISIBLE, likes.getVisibility());
		assertEquals(View.GONE, posts.getVisibility());
		assertTrue(rowTexts(likes), rowTexts(likes).contains("他的帖子") && !rowTexts(likes).contains("他的另一帖"));
		// Each tab's list carries the header as its first child, so row 0 of the likes list must
		// contain the header name view.
		assertTrue(likes.getChildAt(0).findViewById(R.id.my_header_name) != null);
		my.findViewById(R.id.my_comment).performClick();
		idle(0);
		assertTrue(rowTexts(comments), rowTexts(comments).contains("他的另一帖") && !rowTexts(comments).contains("他的帖子"));
		assertTrue(comments.getChildAt(0).findViewById(R.id.my_header_name) != null);

		// a like changed in a post shows when coming back
		my.findViewById(R.id.my_post).performClick();
		// Row 0 is my newest post, 我的第11帖, which nobody has liked yet, so one like must take its
		// count from 0 to 1.
		row(posts, 0).performClick();
		// My is paused before the detail changes the like, so the later resume() is the point
		// where My must pick the change up.
		c.pause();
		final AllListDetail detail = next(my, AllListDetail.class);
		waitFor("the post", () -> ((TextView) detail.findViewById(R.id.all_list_item_like_text)).getText().length() > 0);
		detail.findViewById(R.id.all_list_item_like_layout).performClick();
		detail.finish();
		c.resume();
		View first = row(posts, 0);
		// Both the visible count and the like image's tag, which reads "1" when liked, must
		// reflect the change made on the detail screen.
		assertEquals("1", ((TextView) first.findViewById(R.id.all_list_item_like_text)).getText().toString());
		assertEquals("1", first.findViewById(R.id.all_list_item_like_image).getTag());

		// my header opens MyInfo
		my.findViewById(R.id.my_header_layout).performClick();
		// The header must start MyInfo for a result, so the plain next-started-activity queue is
		// not what is checked.
		assertEquals(MyInfo.class.getName(), shadowOf(my).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// another user's space from a post: his posts and his big photo
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AllListDetail.class).putExtra("tid", hisPost);
		// His post is opened directly by tid; tapping the author's name layout there leads to his
		// My space instead of mine.
		final AllListDetail his = Robolectric.buildActivity(AllListDetail.class, open).setup().get();
		waitFor("his post", () -> ((TextView) his.findViewById(R.id.all_list_detail_name)).getText().length() > 0);
		his.findViewById(R.id.all_llist_detail_name_layout).performClick();
		final My space = next(his, My.class);
		final ListView hisPosts = (ListView) space.findViewById(R.id.my_post_listview);
		waitFor("his space", () -> hisPosts.getAdapter() != null && ((TextView) space.findViewById(R.id.my_header_school)).getText().length() > 0);
		assertTrue(((TextView) space.findViewById(R.id.my_header_name)).getText().toString().startsWith("他"));
		// His space lists both of his posts and none of mine, so the list is keyed on his uid and
		// not on the logged-in user.
		assertTrue(rowTexts(hisPosts), rowTexts(hisPosts).contains("他的帖子") && rowTexts(hisPosts).contains("他的另一帖") && !rowTexts(hisPosts).contains("我的"));
		space.findViewById(R.id.my_header_layout).performClick();
		Intent big = shadowOf(space).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), big.getComponent().getClassName());
		// The big photo URL must be built from his uid. This shows the header opens the displayed
		// user's photo, not the viewer's.
		assertEquals(new CommonUtil(space).getImageUrl(otherUid, "big"), big.getStringArrayExtra("image_urls")[0]);
	}

	// ---- notices ----

	@Test
	public void noticesListedOpenedReadRefreshedPagedDeletedAndEmpty() throws Exception {
		// The receiver ends up with twelve notices: the sender's first comment, a reply to the
		// receiver's own comment, a like and nine numbered comments. The receiver's comment on its
		// own post makes none, because the forum server skips a notice whose sender is its
		// receiver.
		User receiver = User.app().register("1", "收");
		String tid = receiver.post("1", "收到的帖子");
		String mine = receiver.comment(tid, "我的评论", "0");
		User sender = User.app().register("1", "发");
		sender.comment(tid, "评论一下", "0");
		sender.comment(tid, "回复你", mine);
		sender.like(tid);
		for (int i = 1; i <= 9; i++) sender.comment(tid, "第" + i + "条", "0");
		logIn(receiver.phone, "123456");

		final Notice notice = Robolectric.buildActivity(Notice.class).setup().get();
		final ListView list = (ListView) notice.findViewById(R.id.notice_listview);
		waitFor("the notices", () -> list.getAdapter() != null);
		String all = rowTexts(list);
		System.out.println("Notice:\n" + all);
		// The count minus one footer view gives 10 rows, one page of the twelve notices.
		assertEquals(10, list.getAdapter().getCount() - 1);
		// newest first: 9 comments, then the like; the reply and the first comment are on page 2
		assertTrue(all, all.contains("[发" + sender.phone.substring(3) + " 赞了你的帖子 收到的帖子] [") && all.contains("[第9条]"));
		// Newest first, row 1 is 第9条 and row 10 is the like. Selecting near the end moves the list
		// to its bottom so a load-more can be asked.
		list.setSelection(list.getCount() - 2);
		idle(0);
		// a load-more that gets no answer loads the same page next time
		failing(() -> notice.onScrollStateChanged(list, 0));
		// Calling onScrollStateChanged directly with state 0 (idle) asks for the next page. This
		// second call must fetch page 2, so the failed call before it must not have moved the page
		// counter.
		notice.onScrollStateChanged(list, 0);
		// 13 is the twelve notices plus the footer view, so both page-2 notices arrived exactly
		// once.
		waitFor("page 2", () -> list.getAdapter().getCount() == 13);
		all = rowTexts(list);
		// The reply row shows the reply text, the quoted comment after the receiver's name, and
		// the post subject. The first plain comment shows its own text.
		assertTrue(all, all.contains(" 回复了你的评论] [") && all.contains("[回复你] [我： 我的评论] [收到的帖子]")
				&& all.contains(" 评论了你的帖子 收到的帖子] [") && all.contains("[评论一下]"));
		// Once the server reports no next page, the footer is hidden rather than showing a no-more
		// text as My does.
		assertEquals(View.GONE, ((TextView) notice.findViewById(R.id.footer_text)).getVisibility());

		// open one: the post, and it is read (also on the server: a refresh shows it)
		View first = row(list, 0);
		// Row 0 is the newest notice, 第9条, still unread, so its new marker is visible.
		assertEquals(View.VISIBLE, first.findViewById(R.id.notice_item_new).getVisibility());
		first.performClick();
		Intent open = shadowOf(notice).getNextStartedActivity();
		// The notice hands its post's tid to the detail screen. Building the detail from that same
		// intent is what marks the notice read on the server.
		assertEquals(tid, open.getStringExtra("tid"));
		final AllListDetail detail = Robolectric.buildActivity(AllListDetail.class, open).setup().get();
		waitFor("the post", () -> ((TextView) detail.findViewById(R.id.all_list_detail_name)).getText().length() > 0);
		notice.onRefresh();
		// A refresh reloads only page 1, so the count drops back to 10 rows plus the footer, 11.
		waitFor("the refresh", () -> list.getAdapter().getCount() == 11);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.notice_item_new).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.notice_item_new).getVisibility());
		// Twelve notices with one read leave 11 unread, as the server counts them.
		assertEquals("11", User.app().call("api/appxq/myprompt.php?op=get&v=2").getString("countnewnotice"));

		// delete one: gone here and on the server
		String second = texts(row(list, 1));
		// A long press opens the confirm popup, and back_ok accepts the delete.
		row(list, 1).performLongClick();
		popupClick(R.id.back_ok);
		// The row disappears locally at once, with no wait. The server's unread count must then
		// drop from 11 to 10, since the deleted row was unread.
		assertFalse(rowTexts(list).contains(second));
		waitFor("the delete", () -> User.app().call("api/appxq/myprompt.php?op=get&v=2").getString("countnewnotice").equals("10"));

		// a user without notices sees the no-data text; a pull ends, and the next pull lists a new notice
		User alone = User.app().register("1", "空");
		// This user's only post has no comments or likes, so the notice list is empty and the
		// no-data view should show.
		String own = alone.post("1", "没人评论的帖子");
		logIn(alone.phone, "123456");
		final Notice empty = Robolectric.buildActivity(Notice.class).setup().get();
		waitFor("the no-data text", () -> empty.findViewById(R.id.notice_nodata).getVisibility() == View.VISIBLE);
		final ListView emptyList = (ListView) empty.findViewById(R.id.notice_listview);
		assertEquals(View.GONE, emptyList.getVisibility());
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) empty.findViewById(R.id.notice_swipe);
		pull(swipe);
		// The pull sets the refreshing state before the request goes out. The spinner must then
		// stop once the empty answer comes back.
		assertTrue(swipe.isRefreshing());
		waitFor("the spinner to stop", () -> !swipe.isRefreshing());
		// so does a pull that gets no answer, and one with no network
		failing(() -> pull(swipe));
		// A failed pull and an offline pull must both stop the spinner; otherwise the following
		// pull would be blocked.
		assertFalse("spinning after a pull with no answer", swipe.isRefreshing());
		offline(() -> pull(swipe));
		assertFalse("spinning after a pull with no network", swipe.isRefreshing());
		new User().register("1", "评").comment(own, "有人评论了", "0");
		pull(swipe);
		// A third user's comment gives exactly one notice, and the next pull swaps the no-data
		// view for the list.
		waitFor("the new notice", () -> emptyList.getVisibility() == View.VISIBLE && rows(emptyList) == 1);
		assertTrue(rowTexts(emptyList), rowTexts(emptyList).contains("[有人评论了]"));
		assertEquals(View.GONE, empty.findViewById(R.id.notice_nodata).getVisibility());
	}

	// ---- settings ----

	@Test
	public void settingsMusicCacheInviteAboutFeedback() throws Exception {
		logIn("13800000000", "123456");
		// music: off at first, the switch turns it on and it stays on
		final Set set = Robolectric.buildActivity(Set.class).setup().get();
		// The music switch's knob holds its state in its tag: "0" is off and "1" is on.
		final View knob = set.findViewById(R.id.set_music_image_top);
		waitFor("the switch state", () -> knob.getTag() != null);
		assertEquals("0", knob.getTag());
		// This splash is built while music is still off, and is checked later never to have played
		// the splash music.
		final IndexFront quiet = Robolectric.buildActivity(IndexFront.class).setup().get();
		set.findViewById(R.id.set_music).performClick();
		// The switch writes its state to the music preferences file, and a fresh Set reads it back
		// from there.
		assertTrue(set.getSharedPreferences("music", Context.MODE_PRIVATE).getBoolean("state", false));
		final Set again = Robolectric.buildActivity(Set.class).setup().get();
		waitFor("the switch state", () -> "1".equals(again.findViewById(R.id.set_music_image_top).getTag()));
		// the splash plays its music and the map's menu its sound
		final IndexFront front = Robolectric.buildActivity(IndexFront.class).setup().get();
		// A splash built after music is turned on must play R.raw.m1, while the one built earlier
		// must not have.
		waitFor("the splash music", () -> played(front, R.raw.m1));
		assertFalse(played(quiet, R.raw.m1));
		final Index index = Robolectric.buildActivity(Index.class).setup().get();
		// The coordinates are 北京大学's position on the forum server. The menu only gets its click
		// listener after locating, hence the wait before the click.
		locate(index, 39.9929, 116.3105);
		waitFor("the menu", () -> index.findViewById(R.id.index_left).hasOnClickListeners());
		index.findViewById(R.id.index_left).performClick();
		assertTrue(played(index, R.raw.m2));

		// clear cache empties the cache folder
		File cache = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
				? set.getExternalCacheDir() : set.getCacheDir();
		// The cache folder is the external one when storage is mounted, else the internal one. An
		// empty file is enough to show that clearing deletes files in it.
		File junk = new File(cache, "junk.jpg");
		new FileOutputStream(junk).close();
		set.findViewById(R.id.set_cache).performClick();
		waitFor("the clear", () -> "清理成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(junk.exists());
		// the memory cache still counts pictures by their bytes: my space's photo fills it
		final LruCache<String, Bitmap> mem = ImageLoader.getInstance().mLruCache;
		// The photo key is my big image URL, built from the uid in the userinfo preferences, or
		// from "" if none is stored.
		final String photo = new CommonUtil(set).getImageUrl(set.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""), "big");
		Robolectric.buildActivity(My.class).setup();
		waitFor("my photo", () -> mem.get(photo) != null);
		// With LruCache's default sizeOf of 1 per entry, the size would stay far below one photo's
		// byte count. Reaching that count shows the cache is sized in bytes.
		assertTrue(mem.size() + " for " + mem.get(photo).getByteCount(), mem.size() >= mem.get(photo).getByteCount());

		// invite opens the share popup
		set.findViewById(R.id.set_invite).performClick();
		// The invite popup is identified by its WeChat share button being present.
		assertTrue(popup().findViewById(R.id.share_weixin) != null);

		// about shows the version
		set.findViewById(R.id.set_about).performClick();
		// About is reached through the activity Set starts, not by building it directly.
		About about = next(set, About.class);
		assertEquals("当前版本：V1.0", ((TextView) about.findViewById(R.id.about_us_version)).getText().toString());

		// feedback: an empty message is refused, a filled one sent and the screen closed
		set.findViewById(R.id.set_feedback).performClick();
		// Feedback is the activity Set starts; it is checked for staying open or finishing after
		// each submit.
		final FeedBack feedback = next(set, FeedBack.class);
		feedback.findViewById(R.id.feed_back_submit).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// An empty message is refused with a toast before any request, and the screen stays open.
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.feed_back_message)).setText("地图上能显示更多地点就好了");
		((EditText) feedback.findViewById(R.id.feed_back_conect)).setText("13800000000");
		// a send that gets no answer keeps the screen and the text
		failing(() -> feedback.findViewById(R.id.feed_back_submit).performClick());
		// A send that gets no answer must leave the screen open so the typed text can be sent
		// again.
		assertFalse("closed after a failed send", feedback.isFinishing());
		feedback.findViewById(R.id.feed_back_submit).performClick();
		// The screen closes only after the server accepts the message, so the wait is on
		// isFinishing.
		waitFor("the feedback sent", () -> feedback.isFinishing());
		assertEquals("感谢您提出的宝贵意见，我们会努力做到更好！", ShadowToast.getTextOfLatestToast());
	}

	// ---- the update ----

	@Test
	public void newerVersionOfferedAndDownloadedSameVersionCurrent() throws Exception {
		logIn("13800000000", "123456");
		// Version 2 on the server is newer than the app's version 1, which is what makes both the
		// map and settings offer an update.
		ForumServer.setVersion(2);
		try {
			// the map offers it at start
			Robolectric.buildActivity(Index.class).setup();
			// The map checks the version at start and offers the update in a popup. Cancelling it
			// leaves settings to be checked on its own.
			waitFor("the offer on the map", () -> popup() != null
					&& "发现新版本，是否立即更新？".equals(((TextView) popup().findViewById(R.id.back_content)).getText().toString()));
			popupClick(R.id.back_cancel);
			// settings marks it, offers it, and the service downloads it
			final Set set = Robolectric.buildActivity(Set.class).setup().get();
			// Settings shows its update mark only after its own version check answers, hence the
			// wait.
			waitFor("the mark", () -> set.findViewById(R.id.set_update_image).getVisibility() == View.VISIBLE);
			set.findViewById(R.id.set_update).performClick();
			popupClick(R.id.back_ok);
			assertEquals("正在后台下载最新版本", ShadowToast.getTextOfLatestToast());
			List<Intent> started = shadowOf(set).getAllStartedServices();
			// The last started service is the one the confirm just started.
			Intent start = started.get(started.size() - 1);
			assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
			assertEquals("Vago", start.getStringExtra("app_name"));
			// Robolectric does not run a started service by itself. The service is built from that
			// intent and given one start command (flags 0, start id 1), which begins the download.
			Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
			final NotificationManager nm = (NotificationManager) set.getSystemService(Context.NOTIFICATION_SERVICE);
			final Context app = RuntimeEnvironment.getApplication();
			// the progress notification, drawn from the download thread (the main looper waits meanwhile) ...
			String percent = "", title = "";
			// Polls at most 500 times, 20 ms apart, for about 10 s in all. The regex needs a
			// nonzero percent, so an empty text or "0%" keeps it polling. The notification's
			// RemoteViews are inflated into a throwaway FrameLayout just to read their texts.
			for (int i = 0; i < 500 && !percent.matches("[1-9][0-9]*%"); i++) {
				Thread.sleep(20);
				Notification n = shadowOf(nm).getNotification(0);
				View v = n.contentView.apply(app, new FrameLayout(app));
				percent = ((TextView) v.findViewById(R.id.notificationPercent)).getText().toString();
				title = ((TextView) v.findViewById(R.id.notificationTitle)).getText().toString();
			}
			assertTrue(percent, percent.matches("[1-9][0-9]*%"));
			assertEquals("Vago正在下载", title);
			// ... and turns into the offer to install the package
			waitFor("the finished download", () -> "下载完成，点击安装".equals(
					shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
			// The package lands in the app's external Downloads folder as vago.apk. Reading
			// version.txt from it as a zip proves the bytes came from the version-2 package.
			File apk = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "vago.apk");
			try (ZipFile zip = new ZipFile(apk)) {
				assertEquals("Vago version 2\n", new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), "UTF-8"));
			}
		} finally {
			// Restored in finally so the version-1 checks below, and any later run, see version 1
			// even if an assertion above fails.
			ForumServer.setVersion(1);
		}
		// the same version: settings says it is current
		final Set set = Robolectric.buildActivity(Set.class).setup().get();
		// Waits until Set's private sVersion field holds the server's answer, 1, before judging
		// the mark and the click.
		waitFor("the version", () -> (Integer) field(set, "sVersion") == 1);
		assertEquals(View.GONE, set.findViewById(R.id.set_update_image).getVisibility());
		set.findViewById(R.id.set_update).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		// When already current, the update click only toasts and opens no popup.
		assertNull(popup());
	}
}
