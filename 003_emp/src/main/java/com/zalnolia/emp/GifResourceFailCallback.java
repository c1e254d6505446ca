/*
 * Wraps a bitmap from the SetBg callback in a BitmapDrawable, stores it on the owner Img and sets
 * it as the image directly. There is no thread switch, so this must be called on the UI thread.
 */
package com.zalnolia.emp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;

public class GifResourceFailCallback
        extends SetBg {

    final Img owner;

    public GifResourceFailCallback(Img owner) {
        this.owner = owner;
    }

    @Override
    public void setBgDrawable(boolean cache,
            Bitmap bitmap) {

        Img.setDrawable(owner,
                new BitmapDrawable(bitmap));

        owner.setImageDrawable(
                Img.getDrawable(owner));
    }
}
