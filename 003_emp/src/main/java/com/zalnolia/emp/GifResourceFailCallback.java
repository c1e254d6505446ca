package com.zalnolia.emp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.Img$5;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;

public class GifResourceFailCallback
        extends SetBg {

    final Img$5 owner;

    public GifResourceFailCallback(Img$5 owner) {
        this.owner = owner;
    }

    @Override
    public void setBgDrawable(boolean cache,
            Bitmap bitmap) {

        Img.setDrawable(owner.this$0,
                new BitmapDrawable(bitmap));

        owner.this$0.setImageDrawable(
                Img.getDrawable(owner.this$0));
    }
}
