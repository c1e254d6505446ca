/*
 * Receives a bitmap through the SetBg callback, wraps it in a BitmapDrawable, stores it on the
 * owner Img and shows it as the owner's image. The call may come from any thread, so the view
 * update either happens directly or is posted to the activity's UI thread.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;

public class BgResourceFailCallback
        extends SetBg {

    final Img owner;
    final Resources resources;

    public BgResourceFailCallback(Img owner, Resources resources) {
        this.owner = owner;
        this.resources = resources;
    }

    @Override
    public void setBgDrawable(boolean cache,
            Bitmap bitmap) {

        Img.setDrawable(owner,
                new BitmapDrawable(bitmap));

        // Thread id 1 is treated as the UI thread. On it the view is updated directly; on any
        // other thread the update is posted through the activity obtained from the render, so the
        // view is only touched on the UI thread.
        if (Thread.currentThread().getId() == 1) {

            owner.setImageDrawable(
                    Img.getDrawable(owner));
        } else {

            Activity activity = AndroidEMPBuilder.getActivity(
                    resources.getEMPRender());

            activity.runOnUiThread(new Runnable() {

                public void run() {

                    owner.setImageDrawable(
                            Img.getDrawable(
                                    owner));
                    // Only the posted path invalidates the view to force a redraw after the image
                    // changes.
                    owner.invalidate();
                }
            });
        }
    }
}
