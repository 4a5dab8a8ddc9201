/*
 * Checks the newer home screen. It shows one tile per room from the server data, caches the tile
 * images and swaps each tile's background with focus. The tests also cover where a tile click
 * leads for a guest, for a logged-in user who has paid and for one who has not. Further tests
 * cover logging in again from saved settings when home opens, the website button, and the exit
 * dialog, whose confirm button ends the process.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import net.welberia.dianhuatv.info.RoomInfo;
import net.welberia.dianhuatv.util.SettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestSupport {

	boolean cached(String url) {
		// An image URL counts as cached when a file named by the MD5 of that URL exists in the
		// app's files directory.
		return new File(app.getFilesDir(), SettingHelper.md5(url)).exists();
	}

	@Test
	public void homeShowsOneTilePerRoomWithItsImagesAndFocusLook() throws Exception {
		NewMainActivity home = openHome();
		RoomInfo free = (RoomInfo) tile(home, 0).getTag();
		assertEquals("少儿国画基础班", free.getName());
		// Which face images get cached differs per room: folder 1 keeps face4 and face3 but not
		// face2, while folder 2 keeps face2 and face1 but not face4.
		assertTrue(cached("http://i.tvcourse.example/img/folder1_face4.png"));
		assertTrue(cached("http://i.tvcourse.example/img/folder1_face3.png"));
		assertFalse(cached("http://i.tvcourse.example/img/folder1_face2.png"));
		assertTrue(cached("http://i.tvcourse.example/img/folder2_face2.png"));
		assertTrue(cached("http://i.tvcourse.example/img/folder2_face1.png"));
		assertFalse(cached("http://i.tvcourse.example/img/folder2_face4.png"));
		assertNotNull(free.getDrawableNormal());
		// assertSame requires the tile's background to be the very drawable the RoomInfo holds,
		// not an equal one.
		assertSame(free.getDrawableNormal(), tile(home, 0).getBackground());
		tile(home, 0).requestFocus();
		assertSame(free.getDrawableFocused(), tile(home, 0).getBackground());
		tile(home, 1).requestFocus();
		// Moving focus to another tile puts the normal drawable back on tile 0.
		assertSame(free.getDrawableNormal(), tile(home, 0).getBackground());
	}

	@Test
	public void guestOpensFreeRoomAndLogsInForPaidOne() throws Exception {
		NewMainActivity home = openHome();
		// Tile clicks start activities at once, so the next started intent is read without
		// waiting.
		tile(home, 0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(NewCourseActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("fid"));
		assertEquals("http://i.tvcourse.example/img/folder1_titlepic.png", intent.getStringExtra("titlepic"));
		// For a guest, tile 1 leads to login instead of the course list.
		tile(home, 1).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedInUserPaysForRoomOrOpensPaidOne() throws Exception {
		logIn("小明");
		// Only the room shown on tile 1 is paid, so tile 2 goes to the pay page and tile 1 opens
		// folder "2".
		server.pay("小明", "硬笔书法基础班");
		NewMainActivity home = openHome();
		tile(home, 2).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PayWebActivity.class.getName(), intent.getComponent().getClassName());
		// The key is read back from SettingHelper after home has opened, because opening home can
		// log in again and store a new key.
		assertEquals("http://wap.tvservice.example/ibuy/2002.html?sid=1&client=3&k=" + SettingHelper.getK(app), intent.getStringExtra("url"));
		tile(home, 1).performClick();
		intent = shadowOf(home).getNextStartedActivity();
		assertEquals(NewCourseActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("fid"));
	}

	@Test
	public void savedLoginLogsInAgainOnResume() throws Exception {
		String oldK = logIn("小红");
		// The stored pay status is cleared first, so the later assertion shows it was restored
		// from the new login response.
		SettingHelper.setPayStatus(app, "少儿国画基础班", false);
		final NewMainActivity home = openHome();
		final ImageView icon = (ImageView) home.findViewById(R.id.main_user_icon);
		final TextView name = (TextView) home.findViewById(R.id.main_user_name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are awaited: the icon has left the default drawable and the
				// user's name is shown.
				return shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.main_user_icon_default
						&& name.getText().toString().equals("小红");
			}
		});
		assertEquals(R.drawable.main_switch, shadowOf(home.findViewById(R.id.main_login).getBackground()).getCreatedFromResId());
		// A different key proves that a fresh login took place when home opened, rather than reuse
		// of the saved key.
		assertFalse(oldK.equals(SettingHelper.getK(app)));
		assertTrue(SettingHelper.getPayStatus(app, "少儿国画基础班"));
		assertFalse(SettingHelper.getPayStatus(app, "硬笔书法基础班"));
		// The icon shows the downloaded face picture, which is 32 pixels wide.
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void websiteButtonOpensTheWebsite() throws Exception {
		NewMainActivity home = openHome();
		home.findViewById(R.id.main_website).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(home.getString(R.string.website), intent.getDataString());
	}

	@Test
	public void backShowsExitDialogThatCancelsOrEndsEveryScreen() throws Exception {
		NewMainActivity home = openHome();
		// A second activity is built so the test can show that confirming exit finishes it as well
		// as home.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		home.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_exit_negative).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		home.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		dialog = ShadowDialog.getLatestDialog();
		final int[] exitStatus = { -1 };
		// Confirming exit calls System.exit; this SecurityManager records the status and throws
		// from checkExit so the JVM keeps running, and its empty checkPermission allows every
		// other action, including removing the manager again.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			dialog.findViewById(R.id.dialog_exit_positive).performClick();
		} catch (SecurityException e) {
		} finally {
			// Removed in finally, so later tests run without the manager even if the click fails.
			System.setSecurityManager(null);
		}
		// The process asked to exit with status 0.
		assertEquals(0, exitStatus[0]);
		assertFalse(dialog.isShowing());
		assertTrue(home.isFinishing());
		assertTrue(login.isFinishing());
	}
}
