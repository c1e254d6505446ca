/*
 * Frame-by-frame drawable animation whose frames are image names, loaded asynchronously through a
 * render's resources and then added in list order with equal durations. setRepeatCount chooses
 * looping, and selectDrawable enforces a positive repeat count by counting passes over the last
 * frame and scheduling stop once the count is used up. Optional start and stop callbacks receive
 * the animation id and a time value. setFrameNames must run before loadFrames, or loadFrames does
 * nothing.
 */
package com.zalnolia.emp;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.render.EMPRender;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FrameAnimationDrawable extends AnimationDrawable
{
    public static List allAnimations = new ArrayList();
    
    /**
     * Set by setFrameBounds; right and bottom hold the width and height arguments as given,
     * truncated to int.
     */
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;

    private List frameNames = null;
    private int frameCount = 0;
    private boolean repeating = false;
    /**
     * Passes left before stopping; counts down only after setRepeatCount received a positive
     * value.
     */
    private int remainingRepeats = -1;

    private int animationId = -1;
    private int startTime = 0;
    private int stopTime = 0;
    private AnimationCallback startCallback = null;
    private AnimationCallback stopCallback = null;

    @Override
    public void start()
    {        
        // The start callback fires before super.start, the stop callback after super.stop.
        if (startCallback != null)
        {
            startCallback.onAnimationEvent(this, animationId, startTime);
        }
        super.start();
    }

    @Override
    public void stop()
    {
        super.stop();
        if (stopCallback != null)
        {
            stopCallback.onAnimationEvent(this, animationId, stopTime);
        }
    }

    public void setFrameNames(List frameNames)
    {
        this.frameNames = frameNames;
    }

    public void setFrameBounds(float x, float y, float width, float height)
    {
        this.left = (int) x;
        this.top = (int) y;
        this.right = (int) width;
        this.bottom = (int) height;
    }

    public void loadFrames(int renderId, final int frameDuration)
    {
        if (frameNames == null || frameNames.isEmpty())
        {
            return;
        }

        final EMPRender render = EMPRender.get(renderId);
        final Resources resources = render.getResources();
        final GUIFactory guiFactory = render.getGUIFactory();

        frameCount = frameNames.size();
        // Example: frameDuration 2 with 4 names gives 2000 / 4 = 500 per frame; integer division
        // drops the rest, so 1 with 3 names gives 333 each. frameCount cannot be zero here because
        // of the empty check above.
        int duration = frameDuration * 1000;
        final int durationPerSecond = duration / frameCount;
        String tmpStr = null;
        SetBg setBg = null;
        final Drawable[] frames = new Drawable[frameCount];
        final int[] loadedCount = { 0 };

        for (int i = 0; i < frameCount; i++)
        {
            final int index = i;
            tmpStr = (String) frameNames.get(i);
            tmpStr = tmpStr.trim();
            // Images load asynchronously; each frame is kept at its list index on the GUI task
            // queue, and the frames are added in list order once all of them have loaded.
            resources.getStyleImage(tmpStr, setBg = new SetBg()
            {
                public void handleResOnFail(boolean discard)
                {
                    // A failed load takes the same path as a success with a null bitmap, so it
                    // still counts toward the total.
                    setBgDrawable(discard, null);
                }

                public void setBgDrawable(boolean discard, final Bitmap bitmap)
                {
                    guiFactory.addGUITask(new Runnable()
                    {
                        public void run()
                        {
                            if (bitmap == null)
                            {
                                // A blank ColorDrawable fills the slot so frame positions stay
                                // aligned with the name list.
                                frames[index] = new ColorDrawable();
                            }
                            else
                            {
                                frames[index] = new BitmapDrawable(bitmap);
                            }
                            loadedCount[0]++;
                            // addFrame runs only when every slot has reported; if any load never
                            // calls back, the animation gets no frames.
                            if (loadedCount[0] == frames.length)
                            {
                                for (int j = 0; j < frames.length; j++)
                                {
                                    addFrame(frames[j], durationPerSecond);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public void setRepeatCount(int repeatCount)
    {
        // Positive counts loop with a countdown, -1 loops without limit, and 0 or any other
        // negative plays once.
        repeating = false;
        if (repeatCount > 0)
        {
            repeating = true;
            remainingRepeats = repeatCount;
            setOneShot(false);
        }
        else if (repeatCount == -1)
        {
            setOneShot(false);
        }
        else
        {
            setOneShot(true);
        }
    }

    @Override
    public boolean selectDrawable(int idx)
    {
        if (repeating)
        {
            // Example with repeat count 2: the countdown drops at each request for the last frame,
            // 2 to 1 to 0, and the next request after that schedules stop and keeps the current
            // frame.
            if (remainingRepeats <= 0)
            {
                // stop runs on a Timer thread 10 ms later rather than inside this call; true is
                // returned without changing the frame.
                Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        stop();
                    }
                }, 10);

                return true;
            }
            else if (frameCount - 1 <= idx)
            {
                // Any index at or past the last frame counts as one completed pass.
                remainingRepeats--;
            }
        }
        return super.selectDrawable(idx);
    }

    public void setStartCallback(int animationId, int startTime,
            AnimationCallback startCallback)
    {
        this.animationId = animationId;
        this.startTime = startTime;
        this.startCallback = startCallback;
    }

    public void setStopTime(int animationId, int stopTime)
    {
        // Overwrites the id given to setStartCallback, so both callbacks report whichever id was
        // set last.
        this.animationId = animationId;
        this.stopTime = stopTime;
    }

    public void setStopCallback(AnimationCallback stopCallback)
    {
        this.stopCallback = stopCallback;
    }
}
