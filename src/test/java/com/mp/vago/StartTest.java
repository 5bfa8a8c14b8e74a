/*
 * Covers how the app starts under Robolectric and prints the texts of each screen. With nobody
 * logged in, Index finishes and starts Welcome and the splash, and the splash, once located, also
 * closes into Welcome. A logged-in user gets only the splash, which shows the school and post
 * count and finishes on the enter tap. With the server address pointed at a closed port, both
 * screens toast a failure, and the splash's later retry fills in the school once the address is
 * back.
 */
package com.mp.vago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.mp.vago.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher opens the map and the splash; nobody logged in goes to Welcome. Prints each screen. */
public class StartTest extends AppTest {

	@Test
	public void nobodyLoggedInGoesToWelcome() throws Exception {
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		System.out.println("Index:      " + texts(index));
		Welcome welcome = next(index, Welcome.class);
		assertTrue(index.isFinishing());
		final IndexFront front = next(index, IndexFront.class);
		System.out.println("IndexFront: " + texts(front));
		System.out.println("Welcome:    " + texts(welcome));
		locate(front, 39.9929, 116.3105);
		waitFor("the splash to go to Welcome", () -> front.isFinishing());
		next(front, Welcome.class);
	}

	@Test
	public void loggedInUserGetsSplashWithSchoolAndLeavesIt() throws Exception {
		logIn("13800000000", "123456");
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		final IndexFront front = next(index, IndexFront.class);
		// After the splash nothing else was started from Index, so a logged-in user is not sent to
		// Welcome.
		assertTrue(shadowOf(index).getNextStartedActivity() == null);
		locate(front, 39.9929, 116.3105);
		final TextView count = (TextView) front.findViewById(R.id.index_front_getdata_count);
		waitFor("the post count", () -> count.getText().length() > 0);
		System.out.println("IndexFront: " + texts(front));
		assertEquals("学校： 北京大学", ((TextView) front.findViewById(R.id.index_front_getdata_school)).getText().toString());
		assertEquals("进入", ((TextView) front.findViewById(R.id.index_front_getdata_state)).getText().toString());
		// The post count must be a whole number inside the fixed sentence, whatever the server
		// holds.
		assertTrue(count.getText().toString().matches("已经产生了 \\d+ 条帖子"));
		front.findViewById(R.id.index_front_getdata_inlayout).performClick();
		assertTrue(front.isFinishing());
	}

	@Test
	public void serverOutOfReachShowsNotice() throws Exception {
		logIn("13800000000", "123456");
		String was = CommonUtil.SERVER_IP;
		// The static address is swapped before Index is built. The finally block restores it even
		// when an assertion fails, so later tests reach the server.
		CommonUtil.SERVER_IP = CLOSED;
		try {
			Index index = Robolectric.buildActivity(Index.class).setup().get();
			// Any toast counts here, since only the splash's toast text is checked. The reset
			// afterwards keeps this one from satisfying the next wait.
			waitFor("the map's notice", () -> ShadowToast.shownToastCount() > 0); // its version check
			ShadowToast.reset();
			IndexFront front = next(index, IndexFront.class);
			locate(front, 39.9929, 116.3105);
			waitFor("the splash's notice", () -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
			CommonUtil.SERVER_IP = was; // the server back: the lookup is asked again a few seconds later
			// Advances the clock by 5 s, past the delay before the school lookup is asked again.
			idle(5000);
			waitFor("the school", () -> "学校： 北京大学".equals(((TextView) front.findViewById(R.id.index_front_getdata_school)).getText().toString()));
		} finally {
			CommonUtil.SERVER_IP = was;
		}
	}
}
