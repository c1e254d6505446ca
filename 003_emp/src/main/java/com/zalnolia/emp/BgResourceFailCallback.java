package com.zalnolia.emp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.Img$4;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;

public class BgResourceFailCallback
        extends SetBg {

    final Img$4 owner;

    public BgResourceFailCallback(Img$4 owner) {
        this.owner = owner;
    }

    @Override
    public void setBgDrawable(boolean cache,
            Bitmap bitmap) {

        Img.setDrawable(owner.this$0,
                new BitmapDrawable(bitmap));

        if (Thread.currentThread().getId() == 1) {

            owner.this$0.setImageDrawable(
                    Img.getDrawable(owner.this$0));
        } else {

            Activity activity = AndroidEMPBuilder.getActivity(
                    owner.val$a$.getEMPRender());

            activity.runOnUiThread(new Runnable() {

                public void run() {

                    owner.this$0.setImageDrawable(
                            Img.getDrawable(
                                    owner.this$0));
                    owner.this$0.invalidate();
                }
            });
        }
    }
}
