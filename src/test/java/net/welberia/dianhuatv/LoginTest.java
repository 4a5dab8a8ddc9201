/*
 * Drives LoginActivity by filling in the username and password and pressing confirm, against
 * accounts registered on the server. A successful login stores the session in SettingHelper, shows
 * a toast and reopens home with isRecreate set. Empty fields are rejected on the click itself,
 * refusals come back from the server as toasts, a second press during a running login is refused,
 * and back returns home.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import net.welberia.dianhuatv.util.SettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestSupport {

	LoginActivity login;

	void submit(String user, String passwd) {
		// Each call builds a fresh activity and keeps it in login, so later assertions and clicks
		// target that screen.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_edit_username)).setText(user);
		((EditText) login.findViewById(R.id.login_edit_password)).setText(passwd);
		login.findViewById(R.id.login_confirm).performClick();
	}

	@Test
	public void loginSavesTheUserAndOpensHome() throws Exception {
		server.register("老王", "123456", "wang@mail.example");
		server.pay("老王", "毛笔书法基础班");
		submit("老王", "123456");
		// 登录线程做完之前，提示不在它那里显示，而是交给主线程
		long end = System.currentTimeMillis() + 10000;
		// Only real sleeps are used here and the main looper is not idled, so anything the login
		// thread posts stays queued; the next assertion relies on that.
		while (!login.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(login.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Idling the looper inside waitForToast now delivers the toast that was posted.
		waitForToast("登录成功");
		Intent home = waitForStarted(login);
		assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isRecreate", false));
		assertTrue(login.isFinishing());
		assertEquals(1, SettingHelper.getLoginType(app));
		assertEquals("老王", SettingHelper.getUserId(app));
		assertEquals("123456", SettingHelper.getUserPassword(app));
		// The stored key is 32 characters long.
		assertEquals(32, SettingHelper.getK(app).length());
		assertTrue(SettingHelper.getFaceUrl(app).startsWith("http://i.tvcourse.example/img/user"));
		// Pay status is stored per course from the login response: the course paid on the server
		// is true, and any other course is false.
		assertTrue(SettingHelper.getPayStatus(app, "毛笔书法基础班"));
		assertTrue(!SettingHelper.getPayStatus(app, "硬笔书法基础班"));
	}

	@Test
	public void emptyFieldsAndRefusedLoginsShowToasts() throws Exception {
		// The empty-field checks happen during the click itself, so the toast is read without
		// waiting.
		submit("", "123456");
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		submit("老王", "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		submit("没有这个人", "123456");
		waitForToast("当前用户不存在或已被禁用");
		server.register("老王", "123456", "wang@mail.example");
		submit("老王", "654321");
		waitForToast("用户名密码错误，请重新登录");
		// Refused logins leave the login type at 0.
		assertEquals(0, SettingHelper.getLoginType(app));
	}

	@Test
	public void secondPressWhileLoggingInIsRefused() throws Exception {
		server.register("老王", "123456", "wang@mail.example");
		submit("老王", "123456");
		// This press comes before the first login thread has finished, so it is refused at once
		// while the first login still succeeds.
		login.findViewById(R.id.login_confirm).performClick();
		assertEquals("不要重复登录！", ShadowToast.getTextOfLatestToast());
		waitForToast("登录成功");
	}

	@Test
	public void backReturnsHome() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent home = waitForStarted(login);
		assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
