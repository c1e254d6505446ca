/*
 * Turns a bitmap delivered through the background callback into the owning image getter's drawable
 * and sets its bounds. Each dimension starts from the bitmap's converted intrinsic size and is
 * replaced only when the matching width or height string is non-empty.
 */
package com.zalnolia.emp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.emp.gui.atom.RichText;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.tool.Utils;

public class BackgroundSizer extends SetBg {
	
	final String width;
	final String height;

	final RichText.SizedImageGetter owner;

	public BackgroundSizer(final RichText.SizedImageGetter owner, String width, String height){
		super();
		this.owner = owner;
		this.width = width;
		this.height = height;
	}
	@Override
	public void setBgDrawable(boolean flag, Bitmap bm) {
		owner.drawable = new BitmapDrawable(bm);
		if (owner.drawable!=null){
			int w2 = Utils.screenToOptimal(owner.drawable.getIntrinsicWidth());
			int h2 = Utils.screenToOptimal(owner.drawable.getIntrinsicHeight());
			// Width and height are checked separately, so one can be given while the other keeps
			// the bitmap's own size.
			if(!Utils.isEmpty(width)){
				w2 = Utils.defaultToScreen(Utils.getNumberFromValue(width));
			}
			if(!Utils.isEmpty(height)){
				h2 = Utils.defaultToScreen(Utils.getNumberFromValue(height));
			}
			owner.drawable.setBounds(0, 0, w2, h2);
		}
	}
}
