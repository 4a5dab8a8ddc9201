/*
 * Gives every app test a freshly started StandInServer and the Robolectric application context
 * before each test, plus helpers that wait on the main looper. Activities do their network work on
 * background threads and post results back to the main thread. The wait helpers therefore
 * alternate idling the main looper with short real sleeps until a condition holds, such as a
 * toast, a started activity or four home tiles. logIn registers a user, logs in through HttpHelper
 * and stores the returned key and user details in SettingHelper, so later screens see a logged-in
 * user.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** 各测试共用：每个测试前重启替身服务器的数据，等待后台线程的结果回到主线程 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	/**
	 * Replaced before each test by startServer; subclasses register users, mark payments and read
	 * studyLogs on it.
	 */
	StandInServer server;
	Context app;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** 反复运行主线程的消息，直到条件成立（最多 10 秒） */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The deadline is checked only after a failed check, so a condition that already holds
		// returns at once without a timeout assertion.
		while (!condition.call()) {
			assertTrue("等待超时", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The real sleep gives background threads time to finish their requests and post to
			// the main looper, which the next idle then runs.
			Thread.sleep(20);
		}
		// This final idle drains messages posted just as the condition became true, so follow-up
		// UI work has run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so a toast shown earlier and then replaced
				// never matches.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent from the shadow's queue, so each poll
				// consumes one start; the one-element array carries it out of the anonymous class.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** 打开首页，等到四个栏目都加进来 */
	static NewMainActivity openHome() throws Exception {
		// setup() runs create, start and resume, but the tiles are added only after the room data
		// arrives, hence the wait for exactly four children.
		final NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class, new Intent()).setup().get();
		final ViewGroup box = (ViewGroup) home.findViewById(R.id.main_box);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box.getChildCount() == 4;
			}
		});
		return home;
	}

	static View tile(NewMainActivity home, int position) {
		// Positions count from 0 in the order the tiles were added to main_box.
		return ((ViewGroup) home.findViewById(R.id.main_box)).getChildAt(position);
	}

	/** 在服务器上注册用户，用应用自己的 tvlogin 请求登录，并像登录页那样保存 */
	String logIn(String user) throws Exception {
		server.register(user, "secret", user + "@mail.example");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("passwd", "secret"));
		// Throws if the response has no result.k, so a refused login fails the test at this point.
		String k = HttpHelper.doHttpPost(params, HttpHelper.URL_LOGIN).getJSONObject("result").getString("k");
		SettingHelper.setK(app, k);
		SettingHelper.setUserId(app, user);
		SettingHelper.setUserPassword(app, "secret");
		// Login type 1 is the value the login and register tests expect after success; refused
		// attempts leave it at 0.
		SettingHelper.setLoginType(app, 1);
		return k;
	}
}
