/*
 * Home screen of a TV course app: buttons open the website, login, registration, four paid courses
 * and four free trial lessons, while the user name, avatar and course button images reflect login
 * and pay state. Network calls run on plain background threads that post their results to
 * mHandler, which updates views and starts the next activity on the main thread. The hasClicked
 * flag is shared by these paths: onClick sets it, and each path clears it either at once or when
 * its result reaches the handler. Login state, the session key and per-course pay flags are stored
 * through SettingHelper and read back by onResume, onClick and checkPayStatus.
 */
package net.welberia.dianhuatv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.util.LOG;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so every button shares one onClick that dispatches on the
 * view id.
 */
@SuppressLint("HandlerLeak") public class MainActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 */
	static final int REQUEST_LOGIN = 1;
	static final int REQUEST_REGISTER = 2;
	static final int REQUEST_PAY = 3;

	/**
	 * Values of Message.what handled by mHandler; doLogin also sends what 0, which falls to the
	 * handler's default branch.
	 */
	static final int MSG_USER_ICON = 1;
	static final int MSG_CHECK_PAY = 2;
	static final int MSG_LOGIN = 3;
	static final int MSG_GET_FREE = 4;
	/**
	 * 视图类
	 */
	View btnWebsite;
	View btnLogin;
	View btnRegister;
	View btnGuohua;
	View btnYingbi;
	View btnYingbiXiaoxue;
	View btnMaobi;
	View btnGuohuaFree;
	View btnYingbiFree;
	View btnMaobiFree;
	View btnYingbiXiaoxueFree;

	TextView userName;
	ImageView userIcon;

	/*
	 * 防重复标识
	 */
	boolean hasClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		btnWebsite = findViewById(R.id.main_website);
		btnWebsite.setOnClickListener(this);

		btnLogin = findViewById(R.id.main_login);
		btnLogin.setOnClickListener(this);
		// Gives the login button initial focus.
		btnLogin.requestFocus();

		btnRegister = findViewById(R.id.main_register);
		btnRegister.setOnClickListener(this);

		btnGuohua = findViewById(R.id.main_guohua);
		btnGuohua.setOnClickListener(this);

		btnYingbi = findViewById(R.id.main_yingbi);
		btnYingbi.setOnClickListener(this);

		btnYingbiXiaoxue = findViewById(R.id.main_yingbi_xiaoxue);
		btnYingbiXiaoxue.setOnClickListener(this);

		btnMaobi = findViewById(R.id.main_maobi);
		btnMaobi.setOnClickListener(this);

		btnGuohuaFree = findViewById(R.id.main_guohua_free);
		btnGuohuaFree.setOnClickListener(this);

		btnYingbiFree = findViewById(R.id.main_yingbi_free);
		btnYingbiFree.setOnClickListener(this);

		btnMaobiFree = findViewById(R.id.main_maobi_free);
		btnMaobiFree.setOnClickListener(this);

		btnYingbiXiaoxueFree = findViewById(R.id.main_yingbi_xiaoxue_free);
		btnYingbiXiaoxueFree.setOnClickListener(this);

		userName = (TextView)findViewById(R.id.main_user_name);
		userIcon = (ImageView)findViewById(R.id.main_user_icon);
		
		/*
		 * 检测更新
		 */
		checkUpdate();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// A login type of 0 means not logged in, the same test onClick uses for paid courses; any
		// other value repeats the server login on every resume, which also refreshes the stored
		// pay flags.
		if(SettingHelper.getLoginType(mContext) != 0)
			doLogin();
	}

	@Override
	public void onClick(View v) {
		// While hasClicked is set, further clicks are dropped; the branches that only start a
		// local activity clear it at once, the async ones clear it from the handler.
		if(hasClicked){
			//防抖动
		}
		else{
			
			hasClicked = true;
			switch (v.getId()) {
			case R.id.main_website:	//官网
			{
				Uri uri = Uri.parse(getString(R.string.website));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				hasClicked = false;
			}
				break;
			case R.id.main_login:	//登录
			{
				Intent intent = new Intent(this, LoginActivity.class);
				// Passes the clicked id along; onActivityResult reads a from extra from the
				// result, defaulting to the login button id.
				intent.putExtra("from", v.getId());
				startActivityForResult(intent, REQUEST_LOGIN);
				hasClicked = false;
			}
				break;
			case R.id.main_register://注册
			{
				Intent intent = new Intent(this, RegisterActivity.class);
				startActivityForResult(intent, REQUEST_REGISTER);
				hasClicked = false;
			}
				break;
			case R.id.main_guohua:	//国画基础班
			case R.id.main_yingbi:	//硬笔基础班
			case R.id.main_maobi:	//毛笔基础班
			case R.id.main_yingbi_xiaoxue:	//硬笔小学生字同步练习
				//判断是否已经登陆
				if(SettingHelper.getLoginType(this) == 0){		//未登陆,跳转到登陆界面
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("from", v.getId());
					startActivityForResult(intent, REQUEST_LOGIN);
					hasClicked = false;
				}
				else{	//已经登陆
					// hasClicked stays set until the MSG_CHECK_PAY message is handled.
					checkPay(v.getId());
				}
				break;
				
			case R.id.main_guohua_free:		//体验课_国画
			case R.id.main_maobi_free:		//体验课_毛笔
			case R.id.main_yingbi_free:		//体验课_硬笔
			case R.id.main_yingbi_xiaoxue_free://体验课_小学生字
				// Trial lessons skip the login check; the request is keyed by the current date
				// rather than the user's session.
				doGetFree(v.getId());
				break;
			default:
				hasClicked = false;
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean result = true;
        // Back opens the exit dialog and returns false; other keys use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            showExitDialog();
            result = false;
		}else {
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
        case REQUEST_LOGIN:		//登录返回
        {
        	// On a successful login, shows the user id, switches the login button to its
        	// switch-account image, reloads the avatar and repaints course buttons from the stored
        	// pay flags.
        	if(resultCode == RESULT_OK){
            	userName.setText(SettingHelper.getUserId(MainActivity.this));
            	btnLogin.setBackgroundResource(R.drawable.main_switch);
            	showUserIcon();
            	
            	//刷新支付状态
            	checkPayStatus();
            	
            	switch(data.getIntExtra("from", R.id.main_login)){
            	case R.id.main_guohua:
            		break;
            	}
            }
        }
			break;
		case REQUEST_REGISTER:	//注册返回
			if(resultCode == RESULT_OK){
				userName.setText(SettingHelper.getUserId(MainActivity.this));
				showUserIcon();
			}
			break;
		case REQUEST_PAY:		//支付返回
			if(resultCode == RESULT_OK){
				// With RESULT_OK the pay_result extra picks the toast; any other result code shows
				// nothing.
				if(data.getBooleanExtra("pay_result", false)){
					showToast("支付成功");
					
					// Only three buttons are repainted here; the primary-school practice button
					// keeps its image until checkPayStatus next runs.
					switch(data.getIntExtra("from", 0)){
        			case R.id.main_guohua:
            			btnGuohua.setBackgroundResource(R.drawable.main_guohua);
        				break;
        			case R.id.main_yingbi:
                    	btnYingbi.setBackgroundResource(R.drawable.main_yingbi);
        				break;
        			case R.id.main_maobi:
                    	btnMaobi.setBackgroundResource(R.drawable.main_maobi);
        				break;
        			default:
        				break;
					}
				}
				else{
					showToast("支付失败");
				}
			}
			break;
		}
    }

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	@SuppressLint("HandlerLeak") Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_USER_ICON:
			{
				Drawable drawable = (Drawable)msg.obj;
				userIcon.setImageDrawable(drawable);
			}
				break;
			case MSG_CHECK_PAY:	//检查支付信息
			{
				hideLoadingView();
				// arg1 carries the id of the course button that started the check.
				int fromId = msg.arg1;
				JSONObject jObject = (JSONObject)msg.obj;
				LOG.D(jObject.toString());
				try {
					// Only status 0 is acted on; any other status, or a JSONException, just ends
					// with hasClicked cleared.
					switch(jObject.getInt("status")){
					case 0:
						JSONObject jResult = jObject.getJSONObject("result");
						
						JSONArray jArray = jResult.getJSONArray("flist");
						JSONObject item = null;
						// Picks the course whose server name matches the clicked button; if
						// several match, the last wins, and if none match nothing opens.
						for(int i=0;i<jArray.length();i++){
							JSONObject temp = jArray.getJSONObject(i);
							if(temp.getString("name").equals("硬笔书法基础班") && fromId == R.id.main_yingbi)
								item = temp;
							if(temp.getString("name").equals("毛笔书法基础班") && fromId == R.id.main_maobi)
								item = temp;
							if(temp.getString("name").equals("少儿国画基础班") && fromId == R.id.main_guohua)
								item = temp;
							if(temp.getString("name").equals("硬笔书法小学生字同步练习") && fromId == R.id.main_yingbi_xiaoxue)
								item = temp;
						}
						
						if(item!=null){
							int itemid = item.getInt("itemid");
							// itemid 0 means already paid or free, which opens the course list; a
							// nonzero itemid, say 12, opens the pay page for item 12 with the
							// course sid and the URL-encoded session key.
							if(itemid == 0){
								//已经支付或该课程免费,进入课程列表
								Intent intent = new Intent(mContext, NewCourseActivity.class);
								intent.putExtra("fid", item.getString("fid"));
								intent.putExtra("name", item.getString("name"));
								intent.putExtra("titlepic", item.getString("titlepic"));
								startActivity(intent);
							}
							else{	//未支付,进入支付页面
								Intent intent = new Intent(mContext, PayWebActivity.class);
								intent.putExtra("url", "http://wap.tvclass.example/ibuy/" + itemid + ".html?sid=" + item.getString("sid")
										+ "&client=3&k=" + URLEncoder.encode(SettingHelper.getK(mContext)));
								// from comes back in the pay result so onActivityResult knows
								// which button to enable.
								intent.putExtra("from", fromId);
								startActivityForResult(intent, REQUEST_PAY);
							}
							
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hasClicked = false;
			}
				break;
			// Sent by doLogin after it stored the session key and pay flags, so checkPayStatus
			// reads fresh values.
			case MSG_LOGIN:
				checkPayStatus();
				userName.setText(SettingHelper.getUserId(mContext));
				btnLogin.setBackgroundResource(R.drawable.main_switch);
				break;
			case MSG_GET_FREE: 		//体验课
			{
				hideLoadingView();
				// Index 0 holds the lesson id and index 1 its purl, as filled in doGetFree.
				String[] result = (String[])msg.obj;
				Intent intent = new Intent(mContext, PlayerActivity.class);
				intent.putExtra("id", result[0]);
				intent.putExtra("purl", result[1]);
				intent.putExtra("from", msg.arg1);
				startActivity(intent);
				hasClicked = false;
			}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * @param fromId 体验课对应的id号
	 */
	private void doGetFree(final int fromId){
		showLoadingView();
		new Thread(new Runnable(){

			@Override
			public void run() {
				// The date is read in the Asia/Shanghai zone, so the key follows that zone's
				// calendar day whatever the device zone.
				Time time = new Time("Asia/Shanghai");
				time.setToNow();
				int year = time.year;
				int month = time.month;
				int day = time.monthDay;
				
				// 当天日期 yyyyMMdd 的两次 md5 作为 skey
				String skey = "";
				// Time.month counts from zero, so a month index of 2 with day 5 appends "03" then
				// "05" to the year; adding the int 0 to the string appends the digit.
				skey += year;
				if(month + 1 < 10)
					skey += 0;
				skey += month + 1;
				if(day < 10)
					skey += 0;
				skey += day;
				
				skey = SettingHelper.md5(SettingHelper.md5(skey));
				
				ArrayList<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("skey", skey));
				params.add(new BasicNameValuePair("rid", SettingHelper.RID));
				JSONObject jObject = HttpHelper.doHttpPost(params, "http://api.tvclass.example/tvfree");
				LOG.D(jObject.toString());
				
				String name = null;
				try {
					// Each trial button maps to one lesson name that must equal a clist entry's
					// name exactly.
					switch(fromId){
					case R.id.main_guohua_free:
						name = "第三讲 国画体验课";
						break;
					case R.id.main_maobi_free:
						name = "第二讲 毛笔体验课";
						break;
					case R.id.main_yingbi_free:
						name = "第一讲 钢笔体验课";
						break;
					case R.id.main_yingbi_xiaoxue_free:
						name = "第四讲 小学生字同步练习";
						break;
					}
					
					JSONObject jResult = jObject.getJSONObject("result");
					JSONArray jArray = jResult.getJSONArray("clist");
					for(int i=0;i<jArray.length();i++){
						JSONObject jItem = jArray.getJSONObject(i);
						if(name.equals(jItem.getString("name"))){
							String[] result = new String[2];
							result[0] = jItem.getString("id");
							result[1] = jItem.getString("purl");
							
							Message msg = Message.obtain();
							msg.what = MSG_GET_FREE;
							msg.arg1 = fromId;
							msg.obj = result;
							
							mHandler.sendMessage(msg);
							// Returning here skips the fallback below, since MSG_GET_FREE handling
							// clears the loading view and hasClicked.
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 没有找到体验课或请求失败：收起加载视图，恢复点击
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						hideLoadingView();
						hasClicked = false;
					}
				});
			}
			
		}).start();
	}
	
	/**
	 * 显示用户头像
	 */
	private void showUserIcon() {
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				// The avatar is cached under the MD5 of its URL, so a new face URL gives a new
				// file name.
				String url = SettingHelper.getFaceUrl(mContext);
				String fileName = SettingHelper.md5(url);
				Drawable drawable = SettingHelper.getDrawableImage(mContext, fileName);
				
				if(drawable == null){	//如果本地没有头像,则下载
					SettingHelper.loadImageFromUrl(mContext, url);
					Bitmap bitmap = SettingHelper.getBitmapImage(mContext, fileName);
					
					// Rounded before saving so the cached file already holds the round image; the
					// bitmap is recycled because the drawable is reloaded from that file.
					bitmap = SettingHelper.getRoundBitmap(bitmap);
					SettingHelper.saveBitmapImage(mContext, bitmap, fileName);
					bitmap.recycle();
					
					drawable = SettingHelper.getDrawableImage(mContext, fileName);
				}
				
				Message msg = Message.obtain();
				msg.what = MSG_USER_ICON;
				msg.obj = drawable;
				
				mHandler.sendMessage(msg);
			}
			
		}).start();
	}
	
	/**
	 * 检查支付状态
	 */
	private void checkPayStatus(){
		// Uses only the flags doLogin stored locally; no request is made, so the images can be
		// stale until the next login.
		if(SettingHelper.getPayStatus(mContext, "少儿国画基础班"))
			btnGuohua.setBackgroundResource(R.drawable.main_guohua);
		else
			btnGuohua.setBackgroundResource(R.drawable.main_guohua_disable);
		
		if(SettingHelper.getPayStatus(mContext, "硬笔书法基础班"))
        	btnYingbi.setBackgroundResource(R.drawable.main_yingbi);
        else
        	btnYingbi.setBackgroundResource(R.drawable.main_yingbi_disable);
        
		if(SettingHelper.getPayStatus(mContext, "毛笔书法基础班"))
        	btnMaobi.setBackgroundResource(R.drawable.main_maobi);
        else
        	btnMaobi.setBackgroundResource(R.drawable.main_maobi_disable);
		
		if(SettingHelper.getPayStatus(mContext, "硬笔书法小学生字同步练习"))
        	btnYingbiXiaoxue.setBackgroundResource(R.drawable.main_yingbi_xiaoxue);
        else
        	btnYingbiXiaoxue.setBackgroundResource(R.drawable.main_yingbi_xiaoxue_disable);
	}
	
	/**
	 * 询问服务器支付状态
	 */
	private void checkPay(final int fromId){

		showLoadingView();
		new Thread(new Runnable(){

			@Override
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<>();
				// k is the session key saved by doLogin and sent so the server returns this user's
				// course list.
				params.add(new BasicNameValuePair("k", SettingHelper.getK(mContext)));
				params.add(new BasicNameValuePair("rid", SettingHelper.RID));

				JSONObject jObject = HttpHelper.doHttpPost(params, "http://api.tvclass.example/tvfolder");
				LOG.D(jObject.toString());
				
				Message msg = Message.obtain();
				msg.what = MSG_CHECK_PAY;
				msg.arg1 = fromId;
				msg.obj = jObject;
				
				mHandler.sendMessage(msg);
			}

		}).start();
	}
	
	/**
	 * 已登录用户进入时自动登录
	 */
	public void doLogin(){
		// Parameters are read from settings on the calling thread before the worker starts.
		final ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("user", SettingHelper.getUserId(mContext)));
		params.add(new BasicNameValuePair("passwd", SettingHelper.getUserPassword(mContext)));
		params.add(new BasicNameValuePair("rid", SettingHelper.RID));

		new Thread(new Runnable() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
				JSONObject jObject = HttpHelper.doHttpPost(params, "http://api.tvclass.example/tvlogin");
				
				LOG.D(jObject.toString());
				
				try {
					switch(jObject.getInt("status")){
					case 0:
						JSONObject jResult = jObject.getJSONObject("result");
						
						switch (jResult.getInt("status")) {
						case 0:	//登陆成功
							SettingHelper.setK(mContext, jResult.getString("k"));
							SettingHelper.setFaceUrl(mContext, jResult.getString("face"));
							// Login type 1 makes onResume and onClick treat the user as logged in.
							SettingHelper.setLoginType(mContext, 1);
							
							JSONArray jArray = jResult.getJSONArray("flist");
							for(int i=0;i<jArray.length();i++){
								JSONObject jItem = jArray.getJSONObject(i);
								
								// A positive itemid means the course still has to be bought, so it
								// is stored as unpaid; 0 or less is stored as paid.
								if(jItem.getInt("itemid") > 0)
									SettingHelper.setPayStatus(mContext, jItem.getString("name"), false);
								else
									SettingHelper.setPayStatus(mContext, jItem.getString("name"), true);
							}
							
							// Called from this worker, it starts its own thread for the avatar and
							// reports back through MSG_USER_ICON.
							showUserIcon();
							mHandler.sendEmptyMessage(MSG_LOGIN);
							break;

						default:

							break;
						}
						break;

					// A failed request or login status leaves the stored settings unchanged and
					// shows nothing to the user.
					default:

						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}
}
