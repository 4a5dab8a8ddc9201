/*
 * Collects a username, password and email, posts them to a registration endpoint on a background
 * thread, and handles the JSON reply on the UI thread through a Handler. The inRegister flag is
 * shared by the click handler, the worker thread's messages and the reply handling, so a second
 * tap is refused while a request is outstanding. On success, the returned key and face URL and the
 * entered credentials are stored through SettingHelper, and the app returns to NewMainActivity
 * with the "isRecreate" extra. The back key takes the same route.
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
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    View btnConfirm;
    EditText editEmail;
    EditText editPassword;
    EditText editUsername;
    String emailString;
    String passwordString;
    String usernameString;
    /**
     * Guards against duplicate submissions. It is set before the worker thread starts and cleared
     * only when the reply message (what 1) arrives.
     */
    boolean inRegister = false;
    /**
     * Runs on the thread that created the activity, so the worker thread posts here instead of
     * showing toasts or starting activities itself. Message 0 marks a request as started; message
     * 1 carries the JSONObject reply.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    RegisterActivity.this.inRegister = true;
                    return;
                case 1:
                    RegisterActivity.this.inRegister = false;
                    JSONObject jObject = (JSONObject) msg.obj;
                    try {
                        // The reply has two levels of status. Outer status 0 means "result" is an
                        // object with its own status. Outer status 1 means "result" is an error
                        // string shown directly. Any other value is ignored without feedback.
                        switch (jObject.getInt("status")) {
                            case 0:
                                JSONObject jResult = jObject.getJSONObject("result");
                                // Inner status 0 is success. Inner status 1 carries a server
                                // message in "msg" that is shown unchanged.
                                switch (jResult.getInt("status")) {
                                    case 0:
                                        SettingHelper.setK(RegisterActivity.this.mContext, jResult.getString("k"));
                                        SettingHelper.setFaceUrl(RegisterActivity.this.mContext, jResult.getString("face"));
                                        // Login type 1 is recorded alongside the username and
                                        // password typed on this screen.
                                        SettingHelper.setLoginType(RegisterActivity.this.mContext, 1);
                                        SettingHelper.setUserId(RegisterActivity.this.mContext, RegisterActivity.this.usernameString);
                                        SettingHelper.setUserPassword(RegisterActivity.this.mContext, RegisterActivity.this.passwordString);
                                        RegisterActivity.this.showToast("注册成功");
                                        Intent intent = new Intent(RegisterActivity.this.mContext, NewMainActivity.class);
                                        // Uses the same extra as the back-key path. finish() then
                                        // removes this screen, so back navigation from the main
                                        // screen does not return to the form.
                                        intent.putExtra("isRecreate", true);
                                        RegisterActivity.this.startActivity(intent);
                                        RegisterActivity.this.finish();
                                        return;
                                    case 1:
                                        RegisterActivity.this.showToast(jResult.getString("msg"));
                                        return;
                                    default:
                                        return;
                                }
                            case 1:
                                RegisterActivity.this.showToast(jObject.getString("result"));
                                return;
                            default:
                                return;
                        }
                    } catch (JSONException e) {
                        // A missing or mistyped field only logs. inRegister was already cleared
                        // above, so the user can tap again to retry.
                        e.printStackTrace();
                        return;
                    }
                default:
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        this.editUsername = (EditText) findViewById(R.id.register_edit_username);
        // All three fields reuse LoginActivity's static focus listener.
        this.editUsername.setOnFocusChangeListener(LoginActivity.editFocusChangeListener);
        this.editPassword = (EditText) findViewById(R.id.register_edit_password);
        this.editPassword.setOnFocusChangeListener(LoginActivity.editFocusChangeListener);
        this.editEmail = (EditText) findViewById(R.id.register_edit_email);
        this.editEmail.setOnFocusChangeListener(LoginActivity.editFocusChangeListener);
        this.btnConfirm = findViewById(R.id.register_confirm);
        this.btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_confirm:
                // The flag stays true from the tap until the reply arrives, so repeated taps only
                // show a toast.
                if (!this.inRegister) {
                    doRegister();
                    return;
                } else {
                    showToast("不要重复注册！");
                    return;
                }
            default:
                return;
        }
    }

    private void doRegister() {
        // The field values are copied here, and the handler later stores these same strings. Edits
        // made while the request runs therefore do not change what is saved.
        this.usernameString = this.editUsername.getText().toString();
        this.passwordString = this.editPassword.getText().toString();
        this.emailString = this.editEmail.getText().toString();
        // Checks run in the order username, password, email, and only the first empty field is
        // reported. For example, an empty password with an empty email shows only the password
        // message.
        if (this.usernameString != null && !this.usernameString.equals("")) {
            if (this.passwordString != null && !this.passwordString.equals("")) {
                if (this.emailString != null && !this.emailString.equals("")) {
                    final ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("user", this.usernameString));
                    params.add(new BasicNameValuePair("passwd", this.passwordString));
                    params.add(new BasicNameValuePair("email", this.emailString));
                    // Set synchronously before the thread starts, so a fast second click is
                    // rejected even before message 0 is handled.
                    this.inRegister = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegisterActivity.this.mHandler.sendEmptyMessage(0);
                            // Blocking network call, which is why it runs on this worker thread
                            // and not on the UI thread.
                            JSONObject jObject = HttpHelper.doHttpPost(params, "http://i.service.example/reg");
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = jObject;
                            RegisterActivity.this.mHandler.sendMessage(msg);
                        }
                    }).start();
                    return;
                }
                showToast("邮箱不能为空！");
                return;
            }
            showToast("密码不能为空！");
            return;
        }
        showToast("用户名不能为空！");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back does not simply pop this activity. It opens NewMainActivity with the same
        // "isRecreate" extra as a successful registration.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this.mContext, NewMainActivity.class);
            intent.putExtra("isRecreate", true);
            startActivity(intent);
            finish();
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return false;
    }
}
