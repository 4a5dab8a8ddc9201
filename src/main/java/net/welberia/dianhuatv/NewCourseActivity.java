/*
 * Shows the courses of one folder as rows of up to four tiles, and moves a focus frame to
 * whichever tile gains focus. onCreate reads the folder id and title image URL from the intent,
 * loads the title background on an AsyncTask, and posts getCourseList. That method queries the
 * server on a worker thread, inflates one row per four courses, fills dataArray with one
 * NewCourseInfo per course and sends each row to mHandler, which adds it on the main thread.
 * getItemImage then downloads each course image on a second thread and posts each item back so its
 * drawable is applied. A tile click fetches the course's play URL on another thread and opens
 * PlayerActivity, with hasClicked stopping a second request while one runs.
 */
package net.welberia.dianhuatv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.info.NewCourseInfo;
import net.welberia.dianhuatv.util.LOG;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NewCourseActivity extends BaseActivity implements View.OnClickListener{
	
	LinearLayout courseListView;
	/**
	 * Focus frame. It stays GONE until the first row arrives, and its tag holds the view it last
	 * moved to.
	 */
	View focus;
	TranslateAnimation animation;
	FocusMoveListener focusMoveListener;
	/**
	 * Filled by the loading thread, then walked by the image thread started afterwards; it is
	 * cleared before a refill so a reload does not duplicate entries.
	 */
	List<NewCourseInfo> dataArray;
	ScrollView scrollView;
	/**
	 * Set on the first click and reset by the request thread when it ends, whatever the result.
	 */
	boolean hasClicked;
	
	String fid;
	String titlepic;
	View titleView;
	
	TextView test;
	
	final static int MSG_GET_COURSE_LIST = 1;
	final static int MSG_UPDATE_ITEM_IMAGE = 2;
	
	/**
	 * Worker threads post all UI changes here so views are only touched on the main thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_COURSE_LIST:
				// Every list message hides the loading view, including the final one that carries
				// no row, so the spinner goes away with the first row or on failure.
				hideLoadingView();
				View row = (View)msg.obj;
				if(row!=null){
					courseListView.addView(row);
					courseListView.invalidate();
					// Only for the first row: the frame is shown and animated from its own spot to
					// the whole row, which also stores that row as its tag so onFocusChange can
					// move it later.
					if(focus.getVisibility() == View.GONE){
						focus.setVisibility(View.VISIBLE);
						focusMoveTo(focus, row);
					}
				}
				break;
			case MSG_UPDATE_ITEM_IMAGE:
				NewCourseInfo info = (NewCourseInfo)msg.obj;
				// Applies the drawable that the image thread already downloaded into this item.
				info.setViewDrawable();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_course);
		
		fid = getIntent().getStringExtra("fid");
		titlepic = getIntent().getStringExtra("titlepic");
		
		titleView = findViewById(R.id.course_title);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		courseListView = (LinearLayout) scrollView.findViewById(R.id.course_list);
		dataArray = new LinkedList<NewCourseInfo>();
		focus = findViewById(R.id.course_focus);
		focusMoveListener = new FocusMoveListener();
		focus.setVisibility(View.GONE);
		
		// Runs on the main thread after onCreate returns; getCourseList then moves the network
		// work to its own thread.
		courseListView.post(new Runnable() {
			@Override
			public void run() {
				getCourseList();
			}
		});
		
		hasClicked = false;
		
		// Downloads the folder's title image off the main thread and sets it as the title
		// background once it is ready.
		new AsyncTask<Void, Void, Drawable>(){
			@Override
			protected Drawable doInBackground(Void... params) {
				return SettingHelper.loadImageFromUrl(mContext, titlepic);
			}
			@Override
			protected void onPostExecute(Drawable result) {
				titleView.setBackground(result);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Animates the frame between window positions of two views. For example, a move from (100,
	 * 200) to (400, 200) translates from x 100 to x 400 over 200 ms. A null fromView starts the
	 * move at (0, 0).
	 */
	private void focusMoveTo(View fromView,View toView){
		int[] locationFrom = new int[2];
		int[] locationTo = new int[2];
		
		if(fromView == null){
			locationFrom[0] = 0;
			locationFrom[1] = 0;
		}else{
			fromView.getLocationInWindow(locationFrom);
		}
		
		toView.getLocationInWindow(locationTo);
		
		animation = new TranslateAnimation(
				locationFrom[0], locationTo[0], 
				locationFrom[1], locationTo[1]);
		animation.setDuration(200);
		// Without fillAfter the frame would jump back to its layout position when the 200 ms
		// animation ends.
		animation.setFillAfter(true);
		
		focusMoveListener.setView(focus);
		focusMoveListener.setEndX(locationTo[0]);
		focusMoveListener.setEndY(locationTo[1]);
		animation.setAnimationListener(focusMoveListener);
		
		// The stored target is read back as fromView on the next focus change.
		focus.setTag(toView);
		focus.startAnimation(animation);
	}
	
	public void getCourseList() {
		showLoadingView();
		Runnable getCourseData = new Runnable() {
			
			@Override
			public void run() {
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// Login type 0 sends the fixed key; any other type sends the key saved at login.
				if(SettingHelper.getLoginType(mContext)==0){
					params.add(new BasicNameValuePair("k", "33e3rnLotGrPZBXWZ/zgNJ55Q1y046LTSiQ3J0X3VPAjh2/PyBM1eDoODm5I7ANGZaYEkGfHUs6sy0yRUuwrMKP6LvZtOOuZTeqYMHIjJRX5IaR5Hip48P4UACb8g1M"));
				}else{
					params.add(new BasicNameValuePair("k", SettingHelper.getK(mContext)));
				}
				params.add(new BasicNameValuePair("fid", fid));
				LOG.D("fid",fid);
				params.add(new BasicNameValuePair("rid", SettingHelper.RID));
				JSONObject jObject = HttpHelper.doHttpPost(params, "http://i.tvservice.example/tvfolder");
				LOG.D(jObject.toString());
				JSONArray jArray;
				try {
					int statusCode = jObject.getInt("status");
					// Only status 0 builds rows; any other status falls through to the final
					// message, which only hides the loading view.
					if(statusCode == 0){
						JSONObject jResult = jObject.getJSONObject("result");
						jArray = jResult.getJSONArray("clist");
						if (dataArray.size()>0) {
							dataArray.clear();
						}
						// one row view per four courses
						for (int i = 0; i < jArray.length(); i+=4) {
							
							// For 10 courses i takes 0, 4 and 8, giving three rows; the last row
							// fills slots 0 and 1 with courses 8 and 9 and hides slots 2 and 3.
							View view = getLayoutInflater().inflate(R.layout.item_course_list, null);
							View[] itemViews = new View[4];
							itemViews[0] = view.findViewById(R.id.item_course_list_item0);
							itemViews[1] = view.findViewById(R.id.item_course_list_item1);
							itemViews[2] = view.findViewById(R.id.item_course_list_item2);
							itemViews[3] = view.findViewById(R.id.item_course_list_item3);
							
							for(int j=0;j<itemViews.length;j++){
								if(i+j < jArray.length()){
									NewCourseInfo data = new NewCourseInfo(mContext);
									JSONObject jData = jArray.getJSONObject(i+j);
									data.setId(jData.getString("id"));
									data.setName(jData.getString("name"));
									data.setFace(jData.getString("face2"));
									data.setView(itemViews[j]);
									data.setOnFocusChangeListener(onFocusChangeListener);
									data.setOnClickListener(NewCourseActivity.this);
									// Only the very first course's tile asks for focus, so the
									// remote starts there.
									if(i+j == 0){
										itemViews[j].requestFocus();
									}
									dataArray.add(data);
								}else{
									// INVISIBLE rather than GONE keeps the empty slots' space, so
									// the tiles in a short last row line up with the rows above.
									itemViews[j].setVisibility(View.INVISIBLE);
								}
							}
							// Each row is posted as soon as it is built, so rows appear one by
							// one.
							Message msg = Message.obtain();
							msg.what = MSG_GET_COURSE_LIST;
							msg.obj = view;
							mHandler.sendMessage(msg);
						}
						// Started only after every row's items are in dataArray.
						getItemImage();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// without a view this only hides the loading view
				Message msg = Message.obtain();
				msg.what = MSG_GET_COURSE_LIST;
				mHandler.sendMessage(msg);
			}
		};
		
		new Thread(getCourseData).start();
	}
	
	/**
	 * Downloads the images one at a time in list order and posts one update message per course.
	 */
	public void getItemImage() {
		Runnable getImage = new Runnable() {
			
			@Override
			public void run() {
				for (NewCourseInfo data : dataArray) {
					data.setDrawable(SettingHelper.loadImageFromUrl(mContext, data.getFace()));
					Message msg = Message.obtain();
					msg.what = MSG_UPDATE_ITEM_IMAGE;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			}
		};
		
		new Thread(getImage).start();
	}
	
	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Tag is null until the first row arrives, and focus loss is ignored, so the frame
			// only follows tiles that gain focus.
			View fromView = (View) focus.getTag();
			if(fromView!=null && hasFocus){
				focusMoveTo(fromView, v);
			}
		}
	};
	
	@Override
	public void onClick(final View v) {
		if(!hasClicked){
			hasClicked = true;
			
			// The clicked view's tag is read as its NewCourseInfo.
			final NewCourseInfo data = (NewCourseInfo) v.getTag();
			final String id = data.getId();
			
			Runnable getPlayUrl = new Runnable() {
				
				@Override
				public void run() {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					if(SettingHelper.getLoginType(mContext)==0){
						params.add(new BasicNameValuePair("k", "33e3rnLotGrPZBXWZ/zgNJ55Q1y046LTSiQ3J0X3VPAjh2/PyBM1eDoODm5I7ANGZaYEkGfHUs6sy0yRUuwrMKP6LvZtOOuZTeqYMHIjJRX5IaR5Hip48P4UACb8g1M"));
					}else{
						params.add(new BasicNameValuePair("k", SettingHelper.getK(mContext)));
					}
					params.add(new BasicNameValuePair("id", id));
					JSONObject jObject;
					try {
						jObject = HttpHelper.doHttpPost(params, "http://i.tvservice.example/course");
						int statusCode = jObject.getInt("status");
						// On status 0 the course id and its play URL go to PlayerActivity; any
						// other status opens nothing.
						if(statusCode == 0){
							JSONObject jResult = jObject.getJSONObject("result");
							final String purl = jResult.getString("purl");
							Intent intent = new Intent(mContext, PlayerActivity.class);
							intent.putExtra("id", id);
							intent.putExtra("purl", purl);
							startActivity(intent);
						}
					} catch(Error e){
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Cleared after success, failure or a JSON error, so another tile can then be
					// clicked.
					hasClicked = false;
				}
			};
			
			new Thread(getPlayUrl).start();
		}
	}
	
	/**
	 * Records the frame's target and end point, and keeps isMoving true from the start to the end
	 * of the current animation.
	 */
	class FocusMoveListener implements Animation.AnimationListener{

		boolean isMoving = false;
		View view;
		float endX;
		float endY;
		
		public void setView(View view) {
			this.view = view;
		}
		
		public void setEndX(float endX){
			this.endX = endX;
		}
		
		public void setEndY(float endY){
			this.endY = endY;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			isMoving = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			isMoving = true;
		}
		
	}
	
}
