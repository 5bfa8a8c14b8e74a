/*
 * Drives the account screens end to end under Robolectric against the local forum server that
 * AppTest starts: welcome, the three registration steps, school picking, log in, profile changes
 * and log-out. Each test clicks the real views, then checks the toast shown, the activity started,
 * the "userinfo" preferences, and what the server reports through a separate HTTP session. Helpers
 * at the end chain child screens: forResult builds the activity a screen started for a result, and
 * answer hands the child's result back. pickSchool and crop combine these for the school and crop
 * flows.
 */
package com.mp.vago;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.mp.vago.utils.CommonUtil;
import com.mp.vago.utils.MyApplication;

/** Welcome, register, log in, the profile and the settings' log-out: accounts through the app's screens against the stand-in. */
public class AccountTest extends AppTest {

	@Test
	public void welcomeOpensLoginAndRegisterAndClosesOnceLoggedIn() throws Exception {
		// setup() takes the activity through create, start, resume and visible.
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		welcome.findViewById(R.id.welcome_login).performClick();
		// next() asserts that the last started intent targets Login and builds it. The same check
		// then finds RegisterOne after the second button.
		next(welcome, Login.class);
		welcome.findViewById(R.id.welcome_register).performClick();
		next(welcome, RegisterOne.class);
		// Opening the other screens leaves Welcome running.
		assertTrue(!welcome.isFinishing());
		logIn("13800000000", "123456");
		// Once logIn has stored the user in "userinfo", a new Welcome finishes at once.
		assertTrue(Robolectric.buildActivity(Welcome.class).setup().get().isFinishing());
	}

	@Test
	public void registerChecksEachStepThenCreatesTheAccountWithPhoto() throws Exception {
		String phone = phone();
		RegisterOne one = Robolectric.buildActivity(RegisterOne.class).setup().get();
		TextView number = (TextView) one.findViewById(R.id.register_one_phone);
		TextView code = (TextView) one.findViewById(R.id.register_one_code);
		number.setText("1380000");
		// A 7-digit number fails the phone check, so the code request is never made.
		one.findViewById(R.id.register_one_getcode).performClick();
		toast("手机号码不正确");
		number.setText("13800000000");
		one.findViewById(R.id.register_one_getcode).performClick();
		// 13800000000 is the account the other tests log into, so it is reported as taken.
		toast("该手机号码已经注册过");
		number.setText(phone);
		// Next, before any code was sent, is refused with the same message as a wrong code.
		one.findViewById(R.id.register_one_next).performClick();
		toast("请输入正确的验证码");
		one.findViewById(R.id.register_one_getcode).performClick();
		toast("短信发送成功");
		code.setText("12345");
		one.findViewById(R.id.register_one_next).performClick();
		toast("请输入正确的验证码");
		code.setText((String) field(one, "smscode")); // the code the SMS brings
		one.findViewById(R.id.register_one_next).performClick();

		RegisterTwo two = next(one, RegisterTwo.class);
		// Each row holds a password, its confirmation and the expected toast. Each pair breaks one
		// rule only: "abcdef"/"abcdeg" are both long enough but differ, and "abc"/"abc" match but
		// are short.
		String[][] passes = { { "", "", "密码不能为空" }, { "abcdef", "abcdeg", "两次密码不一致" }, { "abc", "abc", "密码长度不能小于6个字符" } };
		for (String[] p : passes) {
			((TextView) two.findViewById(R.id.register_two_pass)).setText(p[0]);
			((TextView) two.findViewById(R.id.register_two_pass2)).setText(p[1]);
			two.findViewById(R.id.register_two_next).performClick();
			toast(p[2]);
		}
		((TextView) two.findViewById(R.id.register_two_pass)).setText("secret1");
		((TextView) two.findViewById(R.id.register_two_pass2)).setText("secret1");
		two.findViewById(R.id.register_two_next).performClick();

		RegisterThree three = next(two, RegisterThree.class);
		TextView name = (TextView) three.findViewById(R.id.register_three_name);
		// Eight Chinese characters are refused although eight is below 15, so the length rule
		// counts these characters as more than one each.
		for (String bad : new String[] { "ab", "八个汉字八个汉字" }) {
			name.setText(bad);
			three.findViewById(R.id.register_three_submit).performClick();
			toast("用户名字符长度须在3-15个字符之间");
		}
		// A valid name, but no school is chosen yet, so the school toast comes next.
		name.setText("小维");
		three.findViewById(R.id.register_three_submit).performClick();
		toast("请选择所在学校");
		three.findViewById(R.id.register_three_school).performClick();
		// Province row 1, school row 0. The label then shows that school's name, and the server
		// later stores it as schoolid 4.
		pickSchool(three, 1, 0);
		assertEquals("武汉大学", ((TextView) three.findViewById(R.id.register_three_school)).getText().toString());
		three.findViewById(R.id.register_three_submit).performClick();
		// This name belongs to the account that the log-in test uses, so the submit is refused as
		// taken.
		toast("该用户名已被注册");

		// a photo from the gallery, cropped
		three.findViewById(R.id.register_three_photo).performClick();
		popupClick(R.id.upload_photo_pop_album);
		// The album choice starts a GET_CONTENT picker for a result, and the test answers it with
		// a file URI.
		Intent gallery = shadowOf(three).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		// An 80x80 JPEG written to external storage is the picked picture.
		write(picked, jpeg(80, 80));
		shadowOf(three).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		byte[] photo = jpeg(64, 64);
		// The screen then asks for a crop, and crop() writes the 64x64 bytes into the output file
		// it named.
		crop(three, photo);
		// The photo view's tag "1" marks that a photo has been set.
		assertEquals("1", three.findViewById(R.id.register_three_photo).getTag());

		// Takes the phone's last six digits, e.g. 13912345678 gives 新生345678, so each run
		// registers a fresh name.
		String username = "新生" + phone.substring(5);
		name.setText(username);
		three.findViewById(R.id.register_three_submit).performClick();
		// Registration runs in the background, and waitFor keeps the main looper going until the
		// screen finishes.
		waitFor("registration", () -> three.isFinishing());
		SharedPreferences user = three.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		assertEquals(username, user.getString("username", ""));
		assertEquals(Index.class.getName(), shadowOf(three).getNextStartedActivity().getComponent().getClassName());
		// Fetches the avatar in a fresh session and compares it byte for byte with the cropped
		// file, so the app must upload the crop unchanged.
		assertArrayEquals(photo, new User().send(new HttpGet(new CommonUtil(three).getImageUrl(user.getString("uid", ""), "big"))));
		assertEquals(user.getString("uid", ""), baseinfo().getString("uid"));
		// Schoolid 4 is the school chosen at province row 1, school row 0.
		assertEquals("4", baseinfo().getString("schoolid"));
	}

	@Test
	public void schoolPickerSaysSoWhenTheServerDoesNotAnswer() throws Exception {
		withServer(CLOSED, () -> { // the network is up, the server does not answer
			// setup() alone starts the province load, which fails against CLOSED.
			Robolectric.buildActivity(RegisterProvince.class).setup();
			toast("网络连接失败，请检查网络");
		});
		RegisterProvince prov = Robolectric.buildActivity(RegisterProvince.class).setup().get();
		// Picks a province with the server open, so the next step opens its school list with the
		// server closed.
		clickRow(prov, 1);
		withServer(CLOSED, () -> {
			forResult(prov, RegisterSchool.class);
			toast("网络连接失败，请检查网络");
		});
	}

	@Test
	public void logInRefusesAWrongPasswordThenStoresTheUser() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TextView) login.findViewById(R.id.login_phone)).setText("13800000000");
		// An empty password is refused before any request.
		login.findViewById(R.id.login_submit).performClick();
		toast("密码不能为空");
		((TextView) login.findViewById(R.id.login_pass)).setText("654321");
		login.findViewById(R.id.login_submit).performClick();
		toast("手机号或密码错误");
		// baseinfo() uses the app's cookie store, so uid "0" shows that the wrong password left
		// the app logged out.
		assertEquals("0", baseinfo().getString("uid"));
		((TextView) login.findViewById(R.id.login_pass)).setText("123456");
		login.findViewById(R.id.login_submit).performClick();
		waitFor("log in", () -> login.isFinishing());
		SharedPreferences user = login.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// uid and username land in "userinfo" as the server returned them.
		assertEquals("1", user.getString("uid", ""));
		assertEquals("小维", user.getString("username", ""));
		next(login, Index.class);
		JSONObject base = baseinfo();
		assertEquals("1", base.getString("uid"));
		assertEquals("小维", base.getString("username"));
	}

	@Test
	public void myInfoChangesPhotoAndSchoolAndMyReloads() throws Exception {
		// register in the app's session also stores the new uid in "userinfo", so My shows this
		// user of school 1.
		String uid = User.app().register("1").uid;
		My my = Robolectric.buildActivity(My.class).setup().get();
		TextView mySchool = (TextView) field(my, "my_header_school");
		waitFor("my header", () -> "北京大学".equals(mySchool.getText().toString()));
		((android.view.View) field(my, "my_header_layout")).performClick();
		// Tapping the header starts MyInfo for a result.
		MyInfo info = (MyInfo) forResult(my, MyInfo.class);
		ImageView photo = (ImageView) info.findViewById(R.id.my_info_photo);
		waitFor("the avatar", () -> photo.getDrawable() != null);
		assertEquals("北京大学", ((TextView) info.findViewById(R.id.my_info_school_name)).getText().toString());
		assertEquals(info.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username", ""),
				((TextView) info.findViewById(R.id.my_info_name)).getText().toString());

		// a photo from the camera, cropped
		info.findViewById(R.id.my_info_photo_layout).performClick();
		popupClick(R.id.upload_photo_pop_camera);
		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names its output file in EXTRA_OUTPUT. Writing a 90x90 JPEG there and
		// answering RESULT_OK with no data completes the capture.
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg(90, 90));
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		byte[] face = jpeg(64, 64);
		crop(info, face);
		toast("头像修改成功");
		// The avatar shown is 32 pixels wide, while the uploaded file checked next is the 64x64
		// crop itself.
		assertEquals(32, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		assertArrayEquals(face, new User().send(new HttpGet(new CommonUtil(info).getImageUrl(uid, "big"))));

		info.findViewById(R.id.my_info_school_layout).performClick();
		pickSchool(info, 2, 0);
		toast("学校修改成功");
		assertEquals("复旦大学", ((TextView) info.findViewById(R.id.my_info_school_name)).getText().toString());
		// MyInfo sets result code 666 after the change, and handing that code to My makes its
		// header show the new school.
		assertEquals(666, shadowOf(info).getResultCode());
		// info.getIntent() is the intent My started, which serves as the request the result
		// answers.
		shadowOf(my).receiveResult(info.getIntent(), 666, null);
		waitFor("My to show the new school", () -> "复旦大学".equals(mySchool.getText().toString()));
	}

	@Test
	public void logOutFromSettingsClearsTheUserAndCookies() throws Exception {
		User.app().register("1");
		Set set = Robolectric.buildActivity(Set.class).setup().get();
		set.findViewById(R.id.set_loginout).performClick();
		// Cancel in the confirm popup keeps the settings open. Only OK, below, logs out.
		popupClick(R.id.back_cancel);
		assertTrue(!set.isFinishing());
		set.findViewById(R.id.set_loginout).performClick();
		popupClick(R.id.back_ok);
		assertTrue(set.isFinishing());
		assertEquals("", set.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""));
		// Log-out empties the application's cookie store as well as the stored uid.
		assertTrue(((MyApplication) set.getApplication()).getCookies().getCookies().isEmpty());
		assertEquals("0", baseinfo().getString("uid"));
		// After log-out, a new Index sends the user to Welcome.
		next(Robolectric.buildActivity(Index.class).setup().get(), Welcome.class);
	}

	// ---- helpers ---------------------------------------------------------------------------

	private static JSONObject baseinfo() throws Exception {
		// Asks through the app's cookie store, so the answer tells whom the app is logged in as,
		// with uid "0" for nobody.
		return User.app().call("member.php?mod=baseinfo&appflag=1");
	}

	/** Waits for the toast, then forgets it. */
	private static void toast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// The latest toast persists across clicks, and resetting it makes the next call wait for a
		// new toast even when the text repeats, as with the code checks.
		ShadowToast.reset();
	}

	/** Starts the activity that `from` started for a result. */
	private static Activity forResult(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result to its parent. */
	private static void answer(Activity parent, Activity child) {
		// The child must already have finished. Its result code and intent reach the parent under
		// the child's own start intent.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The screen opened RegisterProvince: picks the province, then the school, at these rows. */
	private static void pickSchool(Activity screen, int province, int school) throws Exception {
		Activity prov = forResult(screen, RegisterProvince.class);
		clickRow(prov, province);
		Activity sch = forResult(prov, RegisterSchool.class);
		clickRow(sch, school);
		// Order matters: the school screen answers the province screen first, and that screen then
		// answers the caller.
		answer(prov, sch);
		answer(screen, prov);
	}

	private static void clickRow(Activity a, int row) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.register_province_listview);
		// Both the province and the school screens use register_province_listview, and their rows
		// come from the server, so this polls until the row exists.
		waitFor("the list", () -> rows(list) > row);
		row(list, row).performClick();
	}

	/** The crop app writes the picture into the output file the screen named, and answers. */
	private static void crop(Activity a, byte[] picture) throws Exception {
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), picture);
		// The picture reaches the screen through the file. The result intent carries only the
		// "cropped" extra.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropped", true));
	}
}
