/*
 * Shows the courses of one folder: onCreate reads fid and name from the launching intent, picks a
 * title banner by name, binds an empty list to a CourseInfo.CourseAdapter and calls getCourseList.
 * That request runs on a worker thread, and its JSON reply reaches mHandler on the main thread,
 * which refills dataArray, refreshes the adapter and then calls getItemImage. The second thread
 * downloads each item's two images and posts one message per item so the views are updated on the
 * main thread.
 */
package net.welberia.dianhuatv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.info.CourseInfo;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseActivity extends BaseActivity {

	/**
	 * Message codes for mHandler: one for the list reply, then one per item whose images have
	 * loaded.
	 */
	static final int MSG_GET_COURSE_LIST 					= 1;
	static final int MSG_UPDATE_ITEM_IMAGE					= 2;
	
	CourseInfo.CourseAdapter adapter;
	TextView test;
	ListView courseListView;
	/**
	 * Shared by reference with the adapter, so changes to it are shown after notifyDataSetChanged.
	 */
	List<CourseInfo> dataArray;
	View titleView;
	
	String fid;
	String name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		

		fid			= getIntent().getStringExtra("fid");
		name		= getIntent().getStringExtra("name");
		
		titleView	= findViewById(R.id.course_title);
		// Only these three exact names choose a banner; any other name keeps the layout's default
		// background.
		if (name.equals("少儿国画基础班")){
			titleView.setBackgroundResource(R.drawable.course_title_guohua);
		}
		if (name.equals("硬笔书法基础班")){
			titleView.setBackgroundResource(R.drawable.course_title_yingbi);
		}
		if (name.equals("毛笔书法基础班")){
			titleView.setBackgroundResource(R.drawable.course_title_maobi);
		}
		
		courseListView	= (ListView) findViewById(R.id.course_list);
		dataArray	= new ArrayList<CourseInfo>();
		adapter		= new CourseInfo.CourseAdapter(this, dataArray, courseListView);
		courseListView.setAdapter(adapter);
		courseListView.setItemsCanFocus(true);
		
		getCourseList();
		
		
		test	= (TextView) findViewById(R.id.test);
		
		// Displays the fid and name received from the intent as plain text.
		test.setText("fid : " + fid + "\r\n" + "name" + name);
		
	}
	
	public void getCourseList(){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				ArrayList<NameValuePair> params	= new ArrayList<NameValuePair>();
				// Sends the stored k value, the folder id from the intent and SettingHelper.RID.
				params.add(new BasicNameValuePair("k", SettingHelper.getK(mContext)));
				params.add(new BasicNameValuePair("fid", fid));
				params.add(new BasicNameValuePair("rid", SettingHelper.RID));
				
				
				Message msg	= Message.obtain();
				msg.what	= MSG_GET_COURSE_LIST;
				msg.obj		= HttpHelper.doHttpPost(params, "http://api.app.example/tvfolder");
				
				mHandler.sendMessage(msg);
				
			}
		}).start();
	}
	
	public void getItemImage(){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Message msg;
				
				// The normal state uses face2 and the focused state face1; each item posts its own
				// message once both images load, so rows fill in one at a time.
				for (CourseInfo data : dataArray) {
					data.setDrawableNormal(SettingHelper.loadImageFromUrl(mContext, data.getFace2()));
					data.setDrawableFocused(SettingHelper.loadImageFromUrl(mContext, data.getFace1()));
					
					// A fresh Message is needed per item because each one is queued separately.
					msg			= Message.obtain();
					msg.what	= MSG_UPDATE_ITEM_IMAGE;
					msg.obj		= data;
					
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	Handler mHandler	= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			JSONObject jObject;
			
			switch (msg.what) {
			
			case MSG_GET_COURSE_LIST:
				
				jObject	= (JSONObject)msg.obj;
				
				try {
					// Only status 0 is handled; any other status leaves the current list
					// untouched.
					if (jObject.getInt("status")	== 0){
						
						JSONArray jArray	= jObject.getJSONObject("result").getJSONArray("clist");
						
						// Cleared before refilling, so a repeated request replaces the list
						// instead of appending to it.
						dataArray.clear();
						
						for (int i = 0; i < jArray.length(); i++) {
							
							CourseInfo data	= new CourseInfo(mContext);
							JSONObject item	= jArray.getJSONObject(i);
							
							data.setId(item.getString("id"));
							data.setName(item.getString("name"));
							data.setFace1(item.getString("face1"));
							data.setFace2(item.getString("face2"));
							
							dataArray.add(data);
						}
						
						adapter.notifyDataSetChanged();
						// Images are fetched only after the list is built, because the worker
						// iterates dataArray.
						getItemImage();
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				break;
				
			case MSG_UPDATE_ITEM_IMAGE:
				CourseInfo data = (CourseInfo)msg.obj;
				// The drawables were loaded on the worker thread; here they are applied to the
				// item's views on the main thread.
				data.setViewDrawable();
				break;
			
			default:
				
				break;
			
			}// switch msg.what
		
		}// handleMessage()
		
	};
}
