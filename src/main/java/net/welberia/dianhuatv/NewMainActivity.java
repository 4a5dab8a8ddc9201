/*
 * Home screen that shows the user's name and icon, a login, register and website button, and a box
 * of folder tiles loaded from the server. onCreate wires the buttons and starts getRoomList on a
 * new thread. That thread turns the response's folder list into RoomInfo objects and sends each to
 * mHandler, which adds its view to mainBox. Each onResume with a nonzero login type logs in again
 * on a thread, storing the key, face URL, login type and per-folder pay flags, then loading the
 * rounded user icon. Clicks on folder tiles open the course list, the login screen or a pay page,
 * depending on login state and item id. Results from login, register and pay call recreate(), and
 * the isRecreate flag keeps the update check to the first launch.
 */
package net.welberia.dianhuatv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.info.RoomInfo;
import net.welberia.dianhuatv.util.LOG;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMainActivity extends BaseActivity implements View.OnClickListener{

	View btnWebsite;
	View btnLogin;
	View btnRegister;
	
	RelativeLayout mainBox;
	
	TextView userName;
	ImageView userIcon;
	/**
	 * Filled by the getRoomList thread, one entry per folder in response order.
	 */
	ArrayList<RoomInfo> roomInfos;
	
	/**
	 * Shared by both click listeners, so a click is dropped while another is being handled.
	 */
	boolean hasClicked = false;
	
	/**
	 * Request codes that onActivityResult uses to tell the login, register and pay results apart.
	 */
	final static int REQUEST_LOGIN = 1;
	final static int REQUEST_REGISTER = 2;
	final static int REQUEST_PAY = 3;
	
	/**
	 * Message codes for mHandler, sent by the worker threads.
	 */
	final static int MSG_USER_ICON = 1;
	final static int MSG_CHECK_PAY = 2;
	final static int MSG_LOGIN = 3;
	final static int MSG_GET_FREE = 4;
	final static int MSG_GET_ROOM_LIST = 5;
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_ROOM_LIST:
				RoomInfo roomInfo = (RoomInfo) msg.obj;
				// RoomInfo builds its own view, and the room listener reads the RoomInfo back from
				// that view's tag.
				View child = roomInfo.getView(mContext);
				child.setOnClickListener(onRoomClickListener);
				mainBox.addView(child);
				break;
			case MSG_LOGIN:
				// After login the stored user id is shown as the name and the login button gets
				// the switch background.
				userName.setText(SettingHelper.getUserId(mContext));
				btnLogin.setBackgroundResource(R.drawable.main_switch);
				break;
			case MSG_USER_ICON:
				Drawable drawable = (Drawable) msg.obj;
				userIcon.setImageDrawable(drawable);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_main);
		
		btnWebsite = findViewById(R.id.main_website);
		btnWebsite.setOnClickListener(this);
		
		btnLogin = findViewById(R.id.main_login);
		btnLogin.setOnClickListener(this);
		btnLogin.requestFocus();
		btnRegister = findViewById(R.id.main_register);
		btnRegister.setOnClickListener(this);
		
		mainBox = (RelativeLayout) findViewById(R.id.main_box);
		
		userName = (TextView) findViewById(R.id.main_user_name);
		userIcon = (ImageView) findViewById(R.id.main_user_icon);
		
		// Runs after onCreate returns; the request itself goes to its own thread.
		mainBox.post(new Runnable() {
			@Override
			public void run() {
				new Thread(getRoomList).start();
			}
		});
		// The update check runs only on a fresh start, since recreate() sets isRecreate on this
		// same intent first.
		if(!getIntent().getBooleanExtra("isRecreate", false)){
			checkUpdate();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A nonzero login type means credentials are stored, so login runs again on every resume
		// to refresh the key and pay flags.
		if(SettingHelper.getLoginType(mContext)!=0){
			doLogin();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back opens the exit dialog instead of going to the default key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showExitDialog();
			return false;
		}else{
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void recreate() {
		// The recreated activity gets this same intent, so its onCreate sees the flag and skips
		// checkUpdate.
		getIntent().putExtra("isRecreate", true);
		super.recreate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A successful login rebuilds the screen so the folders and user info reflect the new
		// state.
		case REQUEST_LOGIN:
			if(resultCode == Activity.RESULT_OK){
				recreate();
			}
			break;
		case REQUEST_REGISTER:
			// Register recreates the screen only when its result is not OK.
			if(resultCode != Activity.RESULT_OK){
				recreate();
			}
			break;
		case REQUEST_PAY:
			if(resultCode == Activity.RESULT_OK){
				// The pay flag is read only for an OK result and defaults to false; on success the
				// screen is rebuilt.
				boolean pay_result = data.getBooleanExtra("pay_result", false);
				if(pay_result){
					showToast("支付成功");
					recreate();
				}else
					showToast("支付失败");
			}
			break;
		}
	}
	
	public void doLogin(){
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user",SettingHelper.getUserId(mContext)));
		params.add(new BasicNameValuePair("passwd",SettingHelper.getUserPassword(mContext)));
		params.add(new BasicNameValuePair("rid",SettingHelper.RID));
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
				JSONObject jObject = HttpHelper.doHttpPost(params,"http://i.tvservice.example/tvlogin");
				try {
					int statusCode = jObject.getInt("status");
					// Both the outer status and the result's inner status must be 0; any other
					// value stores nothing and leaves the screen unchanged.
					switch(statusCode){
					case 0:
						JSONObject jResult = jObject.getJSONObject("result");
						int resultCode = jResult.getInt("status");
						switch(resultCode){
						case 0:
							SettingHelper.setK(mContext, jResult.getString("k"));
							SettingHelper.setFaceUrl(mContext, jResult.getString("face"));
							SettingHelper.setLoginType(mContext, 1);
							JSONArray jArray = jResult.getJSONArray("flist");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jItem = jArray.getJSONObject(i);
								// Keyed by folder name: itemid above 0 is saved as false and 0 or
								// below as true. For example, an item with itemid 12 is saved as
								// false.
								if(jItem.getInt("itemid")>0){
									SettingHelper.setPayStatus(mContext, jItem.getString("name"), false);
								}else{
									SettingHelper.setPayStatus(mContext, jItem.getString("name"), true);
								}
							}
							// The icon loads on its own thread while the name update is posted
							// right away.
							showUserIcon();
							mHandler.sendEmptyMessage(MSG_LOGIN);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Loads the user icon from a local cache named by the MD5 of its URL. On a miss it downloads,
	 * rounds and saves the image, then reads it back as a drawable.
	 */
	private void showUserIcon(){
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				final String urlStr = SettingHelper.getFaceUrl(mContext);
				String fileName = SettingHelper.md5(urlStr);
				Drawable drawable = SettingHelper.getDrawableImage(mContext, fileName);
				if(drawable == null){
					// download, round and cache the icon, then reload it
					SettingHelper.loadImageFromUrl(mContext, urlStr);
					Bitmap bitmap = SettingHelper.getBitmapImage(mContext, fileName);
					bitmap = SettingHelper.getRoundBitmap(bitmap);
					SettingHelper.saveBitmapImage(mContext, bitmap, fileName);
					// The rounded bitmap is already saved, so it is recycled and the drawable
					// comes from the saved file.
					bitmap.recycle();
					drawable = SettingHelper.getDrawableImage(mContext, fileName);
				}
				Message msg = Message.obtain();
				msg.what = MSG_USER_ICON;
				msg.obj = drawable;
				mHandler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	@Override
	public void onClick(View v) {
		if(!hasClicked){
			hasClicked = true;
			switch(v.getId()){
			case R.id.main_website:
				Uri uri = Uri.parse(getString(R.string.website));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				hasClicked = false;
				break;
			case R.id.main_guohua:
			case R.id.main_yingbi:
			case R.id.main_maobi:
			case R.id.main_yingbi_xiaoxue:
				// These tiles open login for a result only when no one is logged in.
				if(SettingHelper.getLoginType(this)==0){
					intent = new Intent(this, LoginActivity.class);
					intent.putExtra("from", v.getId());
					startActivityForResult(intent, REQUEST_LOGIN);
					hasClicked = false;
				}
				break;
			case R.id.main_login:
				intent = new Intent(this, LoginActivity.class);
				intent.putExtra("from", v.getId());
				startActivity(intent);
				// The home screen finishes, leaving only the login screen open.
				finish();
				hasClicked = false;
				break;
			case R.id.main_register:
				intent = new Intent(this, RegisterActivity.class);
				startActivity(intent);
				finish();
				hasClicked = false;
				break;
			// Free-tile ids take no action in this listener.
			case R.id.main_guohua_free:
			case R.id.main_yingbi_free:
			case R.id.main_maobi_free:
			case R.id.main_yingbi_xiaoxue_free:
				break;
			default:hasClicked = false;break;
			}
		}
	}
	
	/**
	 * Routes a folder tile click by login state and item id. Logged out: item id 0 opens the
	 * course list, any other opens login with the tile position. Logged in: item id above 0 opens
	 * the pay page, anything else opens the course list.
	 */
	View.OnClickListener onRoomClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!hasClicked){
				hasClicked = true;
				RoomInfo roomInfo = (RoomInfo) v.getTag();
				if(SettingHelper.getLoginType(mContext)==0){
					if(roomInfo.getItemId() == 0){
						Intent intent = new Intent(mContext, NewCourseActivity.class);
						LOG.D("fid", roomInfo.getFid()+"");
						intent.putExtra("fid", roomInfo.getFid()+"");
						intent.putExtra("titlepic", roomInfo.getTitlepic());
						startActivity(intent);
					}else{
						Intent intent = new Intent(mContext, LoginActivity.class);
						intent.putExtra("position", roomInfo.getPosition());
						startActivityForResult(intent, REQUEST_LOGIN);
					}
				}else{
					if(roomInfo.getItemId() > 0){
						Intent intent = new Intent(mContext, PayWebActivity.class);
						// The stored key is URL-encoded because it is placed in the page's query
						// string.
						intent.putExtra("url", "http://wap.tvservice.example/ibuy/"+roomInfo.getItemId()+".html?sid="+roomInfo.getSid()+"&client=3&k="+URLEncoder.encode(SettingHelper.getK(mContext)));
						NewMainActivity.this.startActivityForResult(intent, REQUEST_PAY);
					}else{
						Intent intent = new Intent(mContext, NewCourseActivity.class);
						LOG.D("fid", roomInfo.getFid()+"");
						intent.putExtra("fid", roomInfo.getFid()+"");
						intent.putExtra("titlepic", roomInfo.getTitlepic());
						startActivity(intent);
					}
				}
					
				// Cleared at once because every branch above only starts another activity.
				hasClicked = false;
			}
		}
	};
	Runnable getRoomList = new Runnable() {
		
		@Override
		public void run() {
			// Created on the first run and cleared on each run, so a rerun does not keep old
			// folders.
			if(roomInfos==null){
				roomInfos = new ArrayList<RoomInfo>();
			}
			roomInfos.clear();
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			if(SettingHelper.getLoginType(mContext)==0){
				params.add(new BasicNameValuePair("k", "33e3rnLotGrPZBXWZ/zgNJ55Q1y046LTSiQ3J0X3VPAjh2/PyBM1eDoODm5I7ANGZaYEkGfHUs6sy0yRUuwrMKP6LvZtOOuZTeqYMHIjJRX5IaR5Hip48P4UACb8g1M"));
			}else{
				params.add(new BasicNameValuePair("k", SettingHelper.getK(mContext)));
			}
			params.add(new BasicNameValuePair("rid", SettingHelper.RID));
			JSONObject jObject = HttpHelper.doHttpPost(params, "http://i.tvservice.example/tvfolder");
			try {
				// Status is not checked here: a missing result or folder list throws
				// JSONException, and any folders already posted stay on screen.
				JSONArray jArray = jObject.getJSONObject("result").getJSONArray("flist");
				for (int i = 0; i < jArray.length(); i++) {
					RoomInfo roomInfo = new RoomInfo();
					JSONObject jData = jArray.getJSONObject(i);
					roomInfo.setFid(jData.getInt("fid"));
					roomInfo.setItemId(jData.getInt("itemid"));
					roomInfo.setName(jData.getString("name"));
					roomInfo.setFace1(jData.getString("face1"));
					roomInfo.setFace2(jData.getString("face2"));
					roomInfo.setFace3(jData.getString("face3"));
					roomInfo.setFace4(jData.getString("face4"));
					roomInfo.setSid(jData.getInt("sid"));
					roomInfo.setTitlepic(jData.getString("titlepic"));
					// The drawables are built on this worker thread before the room is posted, so
					// the UI thread only adds the view.
					roomInfo.createDrawable(mContext);
					// The position is the folder's index in the list and is passed to login when a
					// logged-out user clicks a paid tile.
					roomInfo.setPosition(i);
					roomInfos.add(roomInfo);
					Message msg = Message.obtain();
					msg.what = MSG_GET_ROOM_LIST;
					msg.obj = roomInfo;
					mHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LOG.D(jObject.toString());
		}
	};
}
