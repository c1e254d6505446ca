/*
 * Loads two named drawable resources, scales both bitmaps to one shared height while keeping each
 * one's aspect ratio, and wraps them in a StateListDrawable. The list shows checkedDrawable when
 * its state id is present and uncheckedDrawable otherwise. The constructor takes the starting
 * height from the smaller of the two sources. updateTargetHeight can lower that height and then
 * builds a new list, so getStateListDrawable must be called again after it.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.zalnolia.emp.tool.Utils;

/**
 * 
 * 
 * @fileName CheckedStatesDrawable.java
 * 
 * @description  缩放StateListDrawable
 */
public class CheckedStatesDrawable {
	
	//定义状态集合资源
	StateListDrawable stateListDrawable = null;
	//当前视图上下文
	private Context context;
	//原始资源drawable对象
	private Drawable checkedDrawable = null;
	private Drawable uncheckedDrawable = null;
	//缩放后的高,宽
	private int targetHeight = 0;
	private int scaledWidth = 0;
	//原资源能显示的最小高度
	private int minHeight = 1000;
	
	/**
	 * 构造函数
	 * @param context
	 * @param uncheckedDrawable
	 * @param checkedDrawable
	 */
	public CheckedStatesDrawable(Context context,String uncheckedDrawable ,String checkedDrawable) {
		this.context = context;
		//初始化
		this.uncheckedDrawable = context.getResources().getDrawable(Utils.getResourcesId(context, uncheckedDrawable, "drawable"));
		this.checkedDrawable = context.getResources().getDrawable(Utils.getResourcesId(context, checkedDrawable, "drawable"));
		computeMinHeight();
		//从中找到尺寸较小的资源作为缩放的参考对象。
		minHeight = Utils.screenToOptimal(minHeight);
		targetHeight = minHeight;
		this.uncheckedDrawable = this.scaleDrawable(this.uncheckedDrawable);
		this.checkedDrawable = this.scaleDrawable(this.checkedDrawable);
		//添加到集合中
		this.createStateList(this.uncheckedDrawable, this.checkedDrawable);
	}
	
	/**
	 * 设置透明度
	 */
	public void setAlpha(int alpha){
		// Only the current list is affected; updateTargetHeight replaces it, so alpha must be set
		// again after that call.
		stateListDrawable.setAlpha(alpha);
	}
	
	//取得能显示的最小高度
	private void computeMinHeight(){
		float ratio = context.getResources().getDisplayMetrics().density;
		// Pixel height is divided by display density and rounded half up; e.g. 96 px and 90 px at
		// density 1.5 give 64 and 60, so minHeight becomes 60.
		int uncheckedHeight = (int)(uncheckedDrawable.getIntrinsicHeight() / ratio + 0.5F);
		int checkedHeight = (int)(checkedDrawable.getIntrinsicHeight() / ratio + 0.5F);
		minHeight = ((uncheckedHeight < checkedHeight) ? uncheckedHeight : checkedHeight);
	}
	
	//创建StateList
	private void createStateList(Drawable uncheckedDrawable, Drawable checkedDrawable) {
		this.stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the negated id matches when that
		// state is absent, and the empty set placed last catches any state list not matched above.
		this.stateListDrawable.addState(new int[]{-16842912}, uncheckedDrawable);
		this.stateListDrawable.addState(new int[]{16842912}, checkedDrawable);
		this.stateListDrawable.addState(new int[0], uncheckedDrawable);
	}
	
	/**
	 * 缩放通用资源文件
	 * @param drawable
	 * @return
	 */
	private Drawable scaleDrawable(Drawable drawable){
		if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// Width follows the bitmap's aspect ratio with integer division, e.g. target 40 on a
			// 120x60 bitmap gives 80; scaledWidth keeps the width of the last bitmap scaled, which
			// is checkedDrawable in both callers, while non-bitmap drawables pass through without
			// touching it.
			scaledWidth = (this.targetHeight * bitmap.getWidth() / bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, this.scaledWidth, this.targetHeight, true);
			return new BitmapDrawable(this.context.getResources(), bitmap);
		}
		return drawable;
	}

	/**
	 * @return the targetHeight
	 */
	public int getTargetHeight() {
		return targetHeight;
	}

	/**
	 * @param targetHeight the targetHeight to set
	 */
	public void updateTargetHeight(int targetHeight, boolean couldFixed) {
		// A request is applied only when it is below minHeight: with minHeight 48, (30, true) sets
		// 30, (30, false) sets 48, and (60, either) keeps the current target.
		if (this.minHeight > targetHeight){
			if (couldFixed){
				this.targetHeight = targetHeight;
			}else{
				this.targetHeight = this.minHeight;
			}
		}
		// Rescaling starts from the drawables as already scaled, not from the loaded resources.
		this.uncheckedDrawable = this.scaleDrawable(this.uncheckedDrawable);
		this.checkedDrawable = this.scaleDrawable(this.checkedDrawable);
		this.createStateList(uncheckedDrawable, checkedDrawable);
	}

	/**
	 * @return the scaledWidth
	 */
	public int getScaledWidth() {
		return scaledWidth;
	}

	/**
	 * @return the stateListDrawable
	 */
	public StateListDrawable getStateListDrawable() {
		return stateListDrawable;
	}
}
