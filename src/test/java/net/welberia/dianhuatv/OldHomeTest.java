/*
 * Tests the older MainActivity home, which has fixed course buttons. For a logged-in user, each
 * button's background reflects the course's pay status, and a click opens the course list or the
 * pay page; for a guest, a click opens login. The trial button asks the server for the day's trial
 * course and only plays it when the clock is set early in the GMT+8 day.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.welberia.dianhuatv.util.SettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OldHomeTest extends AppTestSupport {

	static int look(View button) {
		// Returns the drawable resource id that the button's background was created from.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void courseButtonsFollowPayStatusAndOpenCoursesOrPayPage() throws Exception {
		logIn("老用户");
		server.pay("老用户", "硬笔书法基础班");
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The disabled look on main_maobi shows that the pay status has arrived and been
				// applied.
				return look(home.findViewById(R.id.main_maobi)) == R.drawable.main_maobi_disable;
			}
		});
		assertEquals(R.drawable.main_guohua, look(home.findViewById(R.id.main_guohua)));
		assertEquals(R.drawable.main_yingbi, look(home.findViewById(R.id.main_yingbi)));
		assertEquals(R.drawable.main_yingbi_xiaoxue_disable, look(home.findViewById(R.id.main_yingbi_xiaoxue)));

		home.findViewById(R.id.main_guohua).performClick();
		Intent courses = waitForStarted(home);
		assertEquals(NewCourseActivity.class.getName(), courses.getComponent().getClassName());
		assertEquals("1", courses.getStringExtra("fid"));
		assertEquals("http://i.tvcourse.example/img/folder1_titlepic.png", courses.getStringExtra("titlepic"));

		home.findViewById(R.id.main_maobi).performClick();
		Intent pay = waitForStarted(home);
		assertEquals(PayWebActivity.class.getName(), pay.getComponent().getClassName());
		// The pay URL ends with the key currently stored in SettingHelper.
		assertEquals("http://wap.tvclass.example/ibuy/2002.html?sid=1&client=3&k=" + SettingHelper.getK(app),
				pay.getStringExtra("url"));
		server.pay("老用户", "毛笔书法基础班");
		// The pay page's result is fed back by hand; after the server has marked the course paid,
		// pay_result true gives the success toast and the enabled look.
		shadowOf(home).receiveResult(pay, Activity.RESULT_OK, new Intent(pay).putExtra("pay_result", true));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.main_maobi, look(home.findViewById(R.id.main_maobi)));
	}

	@Test
	public void guestCourseButtonOpensLogin() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.main_yingbi).performClick();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent carries the clicked button's id in the "from" extra.
		assertEquals(R.id.main_yingbi, login.getIntExtra("from", 0));
	}

	@Test
	public void trialButtonPlaysTodaysTrialCourseEarlyInTheChinaDay() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 设备时钟不是今天：服务器不给体验课，加载视图收起，按钮仍可再按
		final View loading = home.findViewById(R.id.loading);
		home.findViewById(R.id.main_maobi_free).performClick();
		// The loading view is shown during the click itself, before any reply arrives.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loading.getVisibility() == View.GONE;
			}
		});
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd HH:mm");
		day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Formats the current time in GMT+8, keeps the first eight characters (yyyyMMdd), appends
		// " 00:30" and parses it in the same zone, which sets the shadow clock to half past
		// midnight of today's GMT+8 date.
		SystemClock.setCurrentTimeMillis(day.parse(day.format(new Date()).substring(0, 8) + " 00:30").getTime());
		home.findViewById(R.id.main_maobi_free).performClick();
		Intent player = waitForStarted(home);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		// Today's trial course is id 902, played from its own video URL.
		assertEquals("902", player.getStringExtra("id"));
		assertEquals("http://i.tvcourse.example/video/902.mp4", player.getStringExtra("purl"));
	}
}
