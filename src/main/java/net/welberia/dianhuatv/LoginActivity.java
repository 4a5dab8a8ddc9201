/*
 * Signs a user in with name and password: onClick uses inLogin to refuse a second request while
 * one is running, and doLogin rejects an empty username or password before posting user, passwd
 * and SettingHelper.RID to the login endpoint on a worker thread. On a nested success status it
 * stores the returned k, face URL, login type, the entered credentials and one pay flag per flist
 * name through SettingHelper. It then reopens NewMainActivity with isRecreate and finishes. Other
 * outcomes only show a toast, and inLogin is cleared when the thread ends.
 */
package net.welberia.dianhuatv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	EditText editUsername;
	EditText editPassword;

	View editUsernameIcon;
	View editPasswordIcon;
	View btnLoginConfirm;
	View title;

	String usernameString;
	String passwordString;

	/**
	 * Set just before the request thread starts and cleared when it ends; while true, onClick
	 * shows a toast instead of logging in again.
	 */
	boolean inLogin = false;

	/**
	 * Static and shared by both fields: on gaining focus the cursor moves to the end, so a field
	 * holding "abc" gets its selection at 3.
	 */
	public static View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText e = (EditText) v;
			if (hasFocus) {
				e.setSelection(e.getText().length());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		editUsername = (EditText) findViewById(R.id.login_edit_username);
		editUsername.setOnFocusChangeListener(editFocusChangeListener);

		editPassword = (EditText) findViewById(R.id.login_edit_password);
		editPassword.setOnFocusChangeListener(editFocusChangeListener);

		btnLoginConfirm = findViewById(R.id.login_confirm);
		btnLoginConfirm.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_confirm:

			if (!inLogin) {
				doLogin();
			} else {
				showToast("不要重复登录！");
			}

			break;
		}
	}

	public void doLogin() {

		usernameString = editUsername.getText().toString();
		passwordString = editPassword.getText().toString();

		// The username is checked first, so with both fields empty only the username toast
		// appears.
		if (usernameString != null && !usernameString.equals("")) {

			if (passwordString != null && !passwordString.equals("")) {

				inLogin = true;

				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("user", usernameString));
				params.add(new BasicNameValuePair("passwd", passwordString));
				params.add(new BasicNameValuePair("rid", SettingHelper.RID));

				new Thread(new Runnable() {

					@Override
					public void run() {

						// Everything below runs on the worker thread, including the SettingHelper
						// writes and startActivity; showToast posts itself to the UI thread.
						JSONObject jObject = HttpHelper.doHttpPost(params,
								"http://api.app.example/tvlogin");
						try {
							// Outer status 1 carries a server message in result; under outer
							// status 0 the inner status means 0 success, 1 wrong credentials, -1
							// user missing or disabled.
							switch (jObject.getInt("status")) {
							case 0:

								JSONObject jResult = jObject
										.getJSONObject("result");

								switch (jResult.getInt("status")) {

								// 成功
								case 0:
									SettingHelper.setK(mContext, jResult.getString("k"));
									SettingHelper.setFaceUrl(mContext, jResult.getString("face"));
									SettingHelper.setLoginType(mContext, 1);
									
									SettingHelper.setUserId(mContext, usernameString);
									SettingHelper.setUserPassword(mContext, passwordString);

									JSONArray jArray = jResult
											.getJSONArray("flist");
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jItem = jArray
												.getJSONObject(i);
										// Keyed by item name: itemid greater than 0 stores false,
										// otherwise true, e.g. itemid 5 gives false and itemid 0
										// gives true.
										if (jItem.getInt("itemid") > 0) {
											SettingHelper.setPayStatus(mContext, jItem.getString("name"), false);
										}else{
											SettingHelper.setPayStatus(mContext, jItem.getString("name"), true);
										}
									}
									showToast("登录成功");
									
									Intent intent = new Intent(mContext, NewMainActivity.class);
									// Same extra as the back-key path, so both ways out lead to a
									// recreated NewMainActivity.
									intent.putExtra("isRecreate", true);
									startActivity(intent);
									finish();

									break;
								
								// 用户名或密码错误
								case 1:
									showToast("用户名密码错误，请重新登录");
									break;

								// 不存在或被禁用
								case -1:
									showToast("当前用户不存在或已被禁用");
									break;
								}

								break;

							case 1:
								showToast(jObject.getString("result"));
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Reached after every handled outcome and after a JSONException, so the
						// button works again.
						inLogin = false;

					}
				}).start();

			} else {
				showToast("密码不能为空！");
			}

		} else {
			showToast("用户名不能为空！");
		}

	}

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				inLogin = true;
				break;

			case 1:
				inLogin = false;

				break;
			}

		};

	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回键回到首页并重建
			Intent intent = new Intent(mContext, NewMainActivity.class);
			intent.putExtra("isRecreate", true);
			startActivity(intent);
			finish();
			// BACK is handled here by navigating home, and super.onKeyUp is not called for it.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
}
