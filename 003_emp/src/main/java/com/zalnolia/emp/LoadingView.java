/*
 * Shows a child view as a spinner inside an absolute layout. Background calls on the layout are
 * redirected to the child, which is sized to the image and not applied to the container itself.
 * startSpin centres the child and rotates it forever with a linear 1.5 second turn, and stopSpin
 * cancels the rotation.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.tool.Utils;

import java.io.IOException;
import java.io.InputStream;

public class LoadingView extends AbsoluteLayout {
    /**
     * The only child. It carries the spinner image and the rotation.
     */
    private View spinnerView;

    private Context context;

    /**
     * Copied from the container's layout params whenever startSpin builds a new rotation.
     */
    public int originalWidth = 0;

    public int originalHeight = 0;

    public LoadingView(Context context) {
        super(context);
        this.context = context;
        spinnerView = new View(context);
        this.addView(spinnerView);
        // This calls the overridden setBackgroundResource, so the default image goes onto the
        // child. That is why context and spinnerView must be assigned first.
        this.setBackgroundResource(Utils.getResourcesId(context,
                "progress1", "drawable"));
    }

    @Override
    public void setBackgroundResource(int resId) {
        // inJustDecodeBounds reads only the image dimensions without decoding pixels. outWidth and
        // outHeight then size the child to the image as stored in the resource.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream is = context.getResources().openRawResource(resId);
        BitmapFactory.decodeStream(is, null, opts);
        try {
            is.close();
        } catch (IOException e) {
            Utils.printException(e);
        }
        // These plain layout params carry no position; startSpin later replaces them with
        // AbsoluteLayout params that add x and y.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                opts.outWidth,
                opts.outHeight);

        spinnerView.setLayoutParams(params);
        spinnerView.setBackgroundResource(resId);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // The child is sized to the drawable's intrinsic width and height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                d.getIntrinsicWidth(),
                d.getIntrinsicHeight());

        spinnerView.setLayoutParams(params);
        spinnerView.setBackgroundDrawable(d);
    }

    public void startSpin() {
        // A new rotation is built unless the child already holds a Rotate3DAnimation. The
        // container must already have layout params with numeric sizes, because they are used to
        // centre the child.
        if (spinnerView.getAnimation() == null ||
                !(spinnerView.getAnimation() instanceof Rotate3DAnimation)) {
            // set up the rotation
            ViewGroup.LayoutParams containerParams =
                    this.getLayoutParams();
            originalWidth = containerParams.width;
            originalHeight = containerParams.height;
            ViewGroup.LayoutParams spinnerParam =
                    spinnerView.getLayoutParams();
            // center spinnerView within this layout
            int cx = (containerParams.width - spinnerParam.width) >> 1;
            int cy = (containerParams.height - spinnerParam.height) >> 1;

            spinnerView.setLayoutParams(
                    new LayoutParams(spinnerParam.width,
                            spinnerParam.height,
                            cx,
                            cy));

            // Rotates 0 to 360 degrees about the child's own centre.
            RotateAnimation spinAnimation = new RotateAnimation(
                    0f,
                    360f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            // set time to rotate a circle
            spinAnimation.setDuration(1500);
            // set repeat to loop
            spinAnimation.setRepeatCount(RotateAnimation.INFINITE);
            // set how to transact from current rotate value to next
            spinAnimation.setInterpolator(new LinearInterpolator());
            spinnerView.setAnimation(spinAnimation);
        }
        // Starts whatever animation the child now holds, either the new rotation or an existing
        // one.
        spinnerView.startAnimation(spinnerView.getAnimation());
    }


    public void stopSpin() {
        // Call only after the child has an animation, for example after startSpin; getAnimation
        // returns null otherwise.
        spinnerView.getAnimation().cancel();
    }

}
