/*
 * Holds one course (id, name, two face strings and its grid row) together with a normal and a
 * focused background, and swaps between them on focus. The nested CourseAdapter turns the flat
 * course list into rows of four cells. Each cell is tied to its CourseInfo through the view tag. A
 * click posts the stored key and the course id in the background, reads "purl" from the reply and
 * starts PlayerActivity with the id and purl.
 */
package net.welberia.dianhuatv.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.welberia.dianhuatv.BaseActivity;
import net.welberia.dianhuatv.PlayerActivity;
import net.welberia.dianhuatv.R;
import net.welberia.dianhuatv.http.HttpHelper;
import net.welberia.dianhuatv.util.SettingHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CourseInfo implements OnFocusChangeListener{
	
	String id;
	String name;
	String face1;
	String face2;
	int position;
	View view;
	Drawable drawableNormal;
	Drawable drawableFocused;
	
	/**
	 * Both backgrounds start as the packaged default drawables, and the setters can replace them
	 * later.
	 */
	public CourseInfo(Context context) {
		this.drawableNormal = context.getResources().getDrawable(R.drawable.course_item_default_normal);
		this.drawableFocused = context.getResources().getDrawable(R.drawable.course_item_default_focused);
	}
	
	/**
	 * 设置view
	 * @param view
	 */
	public void setView(View view){
		// The tag lets onFocusChange find the backgrounds. Registering this object replaces any
		// focus listener set before.
		this.view = view;
		view.setBackground(getDrawableNormal());
		view.setFocusable(true);
		view.setOnFocusChangeListener(this);
		view.setTag(this);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取view
	 * @return
	 */
	public View getView(){
		return view;
	}
	
	/**
	 * 设置view的背景
	 */
	public void setViewDrawable(){
		if(view!=null){
			// Used after the drawables are replaced, so the view shows the one that matches its
			// current focus.
			if(view.hasFocus()==true){
				view.setBackground(drawableFocused);
			}else{
				view.setBackground(drawableNormal);
			}
		}
	}
	
	/**
	 * 设置position
	 * @param position
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * 获取position
	 * @return
	 */
	public int getPosition() {
		return position;
	}
	
	/**
	 * 设置课程ID
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * 获取课程ID
	 * @return
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 设置课程名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 获取课程名称
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 设置face1
	 * @param face1
	 */
	public void setFace1(String face1) {
		this.face1 = face1;
	}
	
	/**
	 * 获取face1
	 * @return
	 */
	public String getFace1() {
		return face1;
	}
	
	/**
	 * 设置face2
	 * @param face2
	 */
	public void setFace2(String face2) {
		this.face2 = face2;
	}
	
	/**
	 * 获取face2
	 * @return
	 */
	public String getFace2() {
		return face2;
	}
	
	/**
	 * 设置获取焦点时的drawable
	 * @param drawableFocused
	 */
	public void setDrawableFocused(Drawable drawableFocused) {
		this.drawableFocused = drawableFocused;
	}
	
	/**
	 * 获取获取焦点时的drawable
	 * @return
	 */
	public Drawable getDrawableFocused() {
		return drawableFocused;
	}
	
	/**
	 * 设置默认的drawable
	 * @param drawableNormal
	 */
	public void setDrawableNormal(Drawable drawableNormal) {
		this.drawableNormal = drawableNormal;
	}
	
	/**
	 * 获取默认的drawable
	 * @return
	 */
	public Drawable getDrawableNormal() {
		return drawableNormal;
	}
	
	@Override
	public String toString(){
		// String.valueOf turns a null id into "null": id null and name "Math" give "null|Math".
		return new StringBuilder(String.valueOf(id)).append("|").append(name).toString();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reads the tag instead of using this, so the backgrounds come from whichever CourseInfo
		// last tagged the view.
		CourseInfo info = (CourseInfo) v.getTag();
		if(hasFocus){
			v.setBackground(info.getDrawableFocused());
		}else{
			v.setBackground(info.getDrawableNormal());
		}
	}
	
	/**
	 * 课程列表的adapter;
	 * 一行显示4个item，本类主要负责整合CourseInfo
	 */
	@SuppressLint({ "ViewHolder", "InflateParams" })
	public static class CourseAdapter extends BaseAdapter implements OnFocusChangeListener,OnClickListener{
		BaseActivity baseActivity;
		// Must match the four cell ids read in getView.
		static final int N = 4;//每一行item的个数
		List<CourseInfo> dataArray;
		ListView listView;
		boolean hasClicked = false;
		
		public CourseAdapter(BaseActivity baseActivity,List<CourseInfo> dataArray,ListView listView) {
			this.baseActivity = baseActivity;
			this.dataArray = dataArray;
			this.listView = listView;
		}
		
		@Override
		public int getCount() {			
			// Ceiling division: 9 courses give 9%4=1, so 9/4+1 = 3 rows.
			return dataArray.size()%N == 0?dataArray.size()/N:dataArray.size()/N+1; 
		}

		@Override
		public CourseInfo[] getItem(int position) {
			CourseInfo[] infos = new CourseInfo[N];
			for(int i=0;i<N;i++){
				if(position*N+i<dataArray.size()){
					infos[i] = dataArray.get(position*N+i);
				}else{
					infos[i] = null;
				}
			}			
			return infos;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each call binds
			// new cell views.
			convertView = baseActivity.getLayoutInflater().inflate(R.layout.item_course_list, null);
			View[] itemViews = { convertView.findViewById(R.id.item_course_list_item0),
					 			 convertView.findViewById(R.id.item_course_list_item1),
					 			 convertView.findViewById(R.id.item_course_list_item2),
					 			 convertView.findViewById(R.id.item_course_list_item3) };
			CourseInfo[] infos = getItem(position);
			for(int i=0;i<N;i++){
				if(infos[i]!=null){
					infos[i].setPosition(position);				
					itemViews[i].setBackground(infos[i].getDrawableNormal());
					itemViews[i].setFocusable(true);
					itemViews[i].setOnFocusChangeListener(this);
					itemViews[i].setTag(infos[i]);
					itemViews[i].setVisibility(View.VISIBLE);
					itemViews[i].setOnClickListener(this);
					// setView repeats the setup above and registers the CourseInfo as focus
					// listener in place of the adapter. Both listeners swap backgrounds the same
					// way.
					infos[i].setView(itemViews[i]);
				}else{
					// Empty cells become invisible but keep their space, and are made unfocusable
					// so key navigation skips them.
					itemViews[i].setFocusable(false);
					itemViews[i].setVisibility(View.INVISIBLE);
				}
			}			
			return convertView;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			CourseInfo info = (CourseInfo) v.getTag();
			if(hasFocus){
				v.setBackground(info.getDrawableFocused());
			}else{
				v.setBackground(info.getDrawableNormal());
			}
		}
		
		@Override
		public void onClick(View v) {
			// Clicks are dropped while a request is running. The worker clears the flag when it
			// finishes.
			if(hasClicked){
				return;
			}
			hasClicked = true;
			CourseInfo data = (CourseInfo) v.getTag();
			final String id = data.getId();		
			// The network call runs on a new thread, and the activity is started from that thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					ArrayList<NameValuePair> pairs = new ArrayList<>();
					pairs.add(new BasicNameValuePair("k", SettingHelper.getK(baseActivity)));
					pairs.add(new BasicNameValuePair("id", id));
					try {
						JSONObject jObject = HttpHelper.doHttpPost(pairs, HttpHelper.URL_GET_PLAY_URL);
						// On status 1 nothing opens, and the click lock is simply released.
						if (jObject.getInt("status") == 0) {							
							// A reply without "purl" throws JSONException, which is printed, and
							// no player opens.
							String purl = jObject.getJSONObject("result").getString("purl");
							Intent intent = new Intent(baseActivity,PlayerActivity.class);
							intent.putExtra("id", id);
							intent.putExtra("purl",purl);
							baseActivity.startActivity(intent);
						}
					} catch (Error e2) {
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					hasClicked = false;
				}
			}).start();
		}

	}			
}
