/*
 * Describes one section tile (name, ids, grid position and face image strings) and builds its own
 * TextView for a RelativeLayout. createDrawable loads the two backgrounds through SettingHelper
 * and picks the image pair by itemId. It must run before getView(Context), because the view takes
 * drawableNormal when it is created. The object also serves as the tile's focus listener and swaps
 * backgrounds on focus.
 */
package net.welberia.dianhuatv.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welberia.dianhuatv.util.SettingHelper;

@SuppressLint("NewApi")
public class RoomInfo implements OnFocusChangeListener{
	
	String name;//栏目的名字
	int fid;//栏目的id
    int itemId;//记录栏目数量里面的id
	int sid;//学校的id
	Drawable drawableNormal;//item未获得焦点状态的背景
	Drawable drawableFocused;//item获得焦点状态的背景
    String face1,face2,face3,face4,titlepic; //face2,face4为默认状态的时候的背景,face1,face3为获得焦点时的背景
    int position;//item默认状态下的位置
    View view;
    
    public void setTitlepic(String titlepic) {
		this.titlepic = titlepic;
	}
    
    public String getTitlepic() {
		return titlepic;
	}
	
	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getSid() {
		return sid;
	}

	public void setPosition(int position) {
		this.position=position;
	}
	
	public int getPosition(){
		return this.position;
	}
	
	public void setFace1(String face1) {
		this.face1 = face1;
	}
	
	public void setFace2(String face2) {
		this.face2 = face2;
	}

	public void setFace3(String face3) {
		this.face3 = face3;
	}

	public void setFace4(String face4) {
		this.face4 = face4;
	}
	
	public int getItemId() {
		return itemId;
	}
	
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	public void setFid(int fid){
		this.fid = fid;
	}
	
	public int getFid(){
		return this.fid;
	}

	public void setName(String name){
		this.name=name;
	}
	
	public String getName(){
		return this.name;
	}
	
    public void setDrawableFocused(Drawable drawableFocused) {
		this.drawableFocused = drawableFocused;
	}
	
	public Drawable getDrawableFocused() {
		return drawableFocused;
	}
	
    public void setDrawableNormal(Drawable drawableNormal) {
		this.drawableNormal = drawableNormal;
	}
	
	public Drawable getDrawableNormal() {
		return drawableNormal;
	}
	public void createDrawable(Context context){
		// itemId 0 uses face4 as normal and face3 as focused, and any other itemId uses face2 and
		// face1.
		if(itemId==0){
			drawableNormal = SettingHelper.loadImageFromUrl(context, face4);
			drawableFocused = SettingHelper.loadImageFromUrl(context, face3);
		}else{
			drawableNormal = SettingHelper.loadImageFromUrl(context, face2);
			drawableFocused = SettingHelper.loadImageFromUrl(context, face1);
		}
	}
	
	public View getView(Context context){
		// The view is built once and cached, so later position changes do not move it.
		if(view==null){
			view = new TextView(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(513, 999);
			// Tiles are 513 pixels wide and step by 417, so neighbours overlap by 96: position 0
			// starts at 524, position 2 at 524+834=1358.
			lp.leftMargin=524+417*position;
			view.setLayoutParams(lp);
			view.setFocusable(true);
			view.setOnFocusChangeListener(this);
			view.setBackground(drawableNormal);
			view.setTag(this);
		}
		return view;
	}
	
	public View getView() {
		// Stays null until getView(Context) has built the view.
		return view;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The tag set in getView(Context) supplies the tile whose backgrounds apply.
		RoomInfo roomInfo = (RoomInfo) v.getTag();
		if(hasFocus){
			v.setBackground(roomInfo.getDrawableFocused());
		}else{
			v.setBackground(roomInfo.getDrawableNormal());
		}
	}
}
