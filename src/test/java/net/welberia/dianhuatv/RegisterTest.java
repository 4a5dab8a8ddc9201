/*
 * Drives RegisterActivity with a username, password and email against the server. A new name
 * registers, is stored in SettingHelper as logged in and reopens home with isRecreate set. Empty
 * fields and an already registered name give toasts and leave the login type at 0, and back
 * returns home.
 */
package net.welberia.dianhuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import net.welberia.dianhuatv.util.SettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestSupport {

	RegisterActivity register;

	void submit(String user, String passwd, String email) {
		// Each call builds a fresh activity and keeps it in register for the later assertions.
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.register_edit_username)).setText(user);
		((EditText) register.findViewById(R.id.register_edit_password)).setText(passwd);
		((EditText) register.findViewById(R.id.register_edit_email)).setText(email);
		register.findViewById(R.id.register_confirm).performClick();
	}

	@Test
	public void registerLogsTheNewUserInAndOpensHome() throws Exception {
		submit("小李", "abc123", "li@mail.example");
		waitForToast("注册成功");
		// The toast is awaited before the started intent is read.
		Intent home = waitForStarted(register);
		assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isRecreate", false));
		assertTrue(register.isFinishing());
		// The same login state as after LoginActivity: type 1, the user id and password, and a
		// 32-character key.
		assertEquals(1, SettingHelper.getLoginType(app));
		assertEquals("小李", SettingHelper.getUserId(app));
		assertEquals("abc123", SettingHelper.getUserPassword(app));
		assertEquals(32, SettingHelper.getK(app).length());
	}

	@Test
	public void emptyFieldsAndTakenNameShowToasts() throws Exception {
		// Empty checks run during the click in the order username, password, email, so each toast
		// is read without waiting.
		submit("", "abc123", "li@mail.example");
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		submit("小李", "", "li@mail.example");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		submit("小李", "abc123", "");
		assertEquals("邮箱不能为空！", ShadowToast.getTextOfLatestToast());
		// The name is taken first with a different password and email, so the server refuses the
		// same name.
		server.register("小李", "xyz", "other@mail.example");
		submit("小李", "abc123", "li@mail.example");
		waitForToast("用户名已被注册");
		assertEquals(0, SettingHelper.getLoginType(app));
	}

	@Test
	public void backReturnsHome() throws Exception {
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Back is handled on key-up and starts the home screen.
		register.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent home = waitForStarted(register);
		assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(register.isFinishing());
	}
}
