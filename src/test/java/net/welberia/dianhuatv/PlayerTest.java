/*
 * Runs PlayerActivity on Robolectric's ShadowMediaPlayer with a registered 120-second, 640 by 360
 * clip. No real surface exists, so the tests fire the surface callbacks by hand. Advancing the
 * main looper clock moves playback and the shown time. The tests then check seeking, pausing, the
 * size menu, the double back press, resuming from the last position, keeping a single MediaPlayer
 * and the study log entries sent to the server.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTestSupport {

	static final String PURL = "http://i.tvcourse.example/video/101.mp4";

	@Before
	public void video() {
		// MediaInfo(120000, 0) gives a 120000 ms duration with no preparation delay, which shows
		// as a total of "02:00".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PURL), new ShadowMediaPlayer.MediaInfo(120000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				// The shadow has no setter for these, so reflection sets the video size that the
				// resize checks depend on.
				ReflectionHelpers.setField(shadow, "videoWidth", 640);
				ReflectionHelpers.setField(shadow, "videoHeight", 360);
			}
		});
	}

	ActivityController<PlayerActivity> play() {
		Intent intent = new Intent().putExtra("id", "101").putExtra("purl", PURL);
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// The surface is created right after setup, as a device would after layout.
		surface(controller.get(), true);
		return controller;
	}

	/** 像设备那样创建或销毁播放画面 */
	static void surface(PlayerActivity player, boolean created) {
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.player_surface);
		// Every callback registered on the fake holder is called, so each listener the activity
		// added sees the change.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			if (created) {
				callback.surfaceCreated(surface.getHolder());
			} else {
				callback.surfaceDestroyed(surface.getHolder());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(PlayerActivity player, int keyCode) {
		player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		player.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	static void waitForText(final View view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) view).getText().toString());
			}
		});
	}

	@Test
	public void playerShowsTimesSeeksPausesResizesEndsAndLogsStudy() throws Exception {
		final String k = logIn("学员");
		final PlayerActivity player = play().get();
		assertTrue(player.mPlayer.isPlaying());
		assertEquals("02:00", ((TextView) player.findViewById(R.id.player_time_total)).getText().toString());
		// idleFor advances the looper clock by 10 s, and the shadow player's position advances
		// with it to "00:10".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitForText(player.findViewById(R.id.player_time_now), "00:10");
		player.uploadTimer = 0;
		// After uploadTimer is cleared, exactly one study log is awaited.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.studyLogs.size() == 1;
			}
		});
		// Each log entry holds the key, the course id, the total seconds (120) and the watched
		// seconds (10).
		assertEquals(k, server.studyLogs.get(0)[0]);
		assertEquals("101", server.studyLogs.get(0)[1]);
		assertEquals("120", server.studyLogs.get(0)[2]);
		assertEquals("10", server.studyLogs.get(0)[3]);

		// Right moves 10000 ms to about 11000 ms, and left moves back to 10000; the asserts allow
		// 100 ms of slack.
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11000, player.mPlayer.getCurrentPosition(), 100);
		assertEquals(11000, ((ProgressBar) player.findViewById(R.id.player_progress)).getProgress(), 100);
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10000, player.mPlayer.getCurrentPosition(), 100);

		// Enter toggles pause, and the pause view is shown only while paused.
		key(player, KeyEvent.KEYCODE_ENTER);
		assertFalse(player.mPlayer.isPlaying());
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_pause).getVisibility());
		key(player, KeyEvent.KEYCODE_ENTER);
		assertTrue(player.mPlayer.isPlaying());
		assertEquals(View.GONE, player.findViewById(R.id.player_pause).getVisibility());

		key(player, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_menu).getVisibility());
		// The menu opens with the full-screen option focused.
		assertTrue(player.findViewById(R.id.scream_quanping).isFocused());
		View surface = player.findViewById(R.id.player_surface);
		player.findViewById(R.id.scream_lasheng).performClick();
		assertEquals(View.GONE, player.findViewById(R.id.player_menu).getVisibility());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface.getLayoutParams();
		assertEquals(0, lp.leftMargin);
		// The lasheng option keeps the full width and centres the video height; for example, on a
		// 1280 by 800 surface, 1280*360/640 = 720, so the top margin is (800-720)/2 = 40.
		assertEquals((surface.getHeight() - surface.getWidth() * 360 / 640) / 2, lp.topMargin, 1);
		key(player, KeyEvent.KEYCODE_MENU);
		player.findViewById(R.id.scream_quanping).performClick();
		// Full screen sets the top margin back to 0.
		assertEquals(0, ((RelativeLayout.LayoutParams) surface.getLayoutParams()).topMargin);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitForText(player.findViewById(R.id.player_time_now), "00:30");
		key(player, KeyEvent.KEYCODE_BACK);
		// The first back press only warns with a toast.
		assertEquals("再次按下返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(player.isFinishing());
		key(player, KeyEvent.KEYCODE_BACK);
		assertTrue(player.isFinishing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After finishing, the one log entry's watched time rises to 30 while the count of
				// entries stays at 1.
				return server.studyLogs.get(0)[3].equals("30");
			}
		});
		assertEquals(1, server.studyLogs.size());
	}

	@Test
	public void playAgainStartsWhereTheLastPlayStopped() throws Exception {
		ActivityController<PlayerActivity> first = play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
		waitForText(first.get().findViewById(R.id.player_time_now), "00:42");
		first.get().finish();
		// The activity is finished but never destroyed before the second player opens.
		first.pause().stop();
		PlayerActivity again = play().get();
		assertEquals(0, again.mPlayer.getCurrentPosition(), 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The new player starts at 0 and is at about 42000 ms after one second, so it returned to
		// where the first player stopped.
		assertEquals(42000, again.mPlayer.getCurrentPosition(), 100);
		again.finish();
	}

	@Test
	public void leavingAndReturningKeepsOnePlayerAndDestroyingStopsTheTimer() throws Exception {
		ActivityController<PlayerActivity> controller = play();
		PlayerActivity player = controller.get();
		MediaPlayer first = player.mPlayer;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitForText(player.findViewById(R.id.player_time_now), "00:05");
		// Leaving and returning goes through stop and restart, with the surface destroyed and then
		// created again, as on a device.
		controller.pause().stop();
		surface(player, false);
		controller.restart().resume();
		surface(player, true);
		// The first MediaPlayer has reached END and a different one is playing, so only one player
		// stays alive.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player.mPlayer.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Playback resumes at about the 5000 ms reached before leaving.
		assertEquals(5000, player.mPlayer.getCurrentPosition(), 100);

		// 不经 finish 的销毁（如配置变化）：计时线程停下，并送出最后的学习记录
		controller.pause().stop().destroy();
		assertFalse(player.timer.isAlive());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.studyLogs.size() == 1;
			}
		});
	}
}
