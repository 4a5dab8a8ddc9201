/*
 * Simpler course model with one face string and one background drawable, used for both focus
 * states. Click and focus listeners are attached by the caller through the two wrapper methods,
 * which use the stored view, so setView must come first.
 */
package net.welberia.dianhuatv.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;

import net.welberia.dianhuatv.R;

@SuppressLint("NewApi")
public class NewCourseInfo{
	String id;
	String name;
	String face;
	Drawable drawable;
	View view;
	
	public NewCourseInfo(Context context) {
		// Starts with the packaged default background until setDrawable replaces it.
		drawable = context.getResources().getDrawable(R.drawable.course_item_default_normal);
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setFace(String face) {
		this.face = face;
	}
	
	public String getFace() {
		return face;
	}
	
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	public void setView(View view){
		this.view = view;
		// Unlike CourseInfo, no focus listener is registered here, so the background does not
		// change on focus.
		view.setBackground(drawable);
		view.setFocusable(true);
		view.setTag(this);
		view.setVisibility(View.VISIBLE);
	}
	
	public View getView() {
		return view;
	}
	
	public void setViewDrawable(){
		if(view!=null){
			// Reapplies the drawable after setDrawable, and does nothing before setView.
			view.setBackground(drawable);
		}
	}
	
	public void setOnClickListener(OnClickListener onClickListener){
		view.setOnClickListener(onClickListener);
	}
	
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener){
		view.setOnFocusChangeListener(onFocusChangeListener);
	}
}
