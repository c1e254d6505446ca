// Stand-in for the GifView library (com.ant.liao, a plain GifView.jar that no package registry
// serves; the copies around lack setVisibilityGif). Written from the callers in
// com.zalnolia.emp.gui.atom.Img, decoding with the own GifDecoder so it runs alike on devices and
// under Robolectric.
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ImageView that plays an animated GIF given as bytes. Frames are composed into one mutable
 * bitmap shown as the image drawable, so the usual ImageView scaling applies. Playback runs on
 * the main thread; it stops while paused, hidden through {@link #setVisibilityGif(int)}, detached
 * from its window, or after the set number of loops.
 */
public class GifView extends ImageView {

    /** Listener mode bit: report the end of each loop through {@link GifListener#gifEnd(int)}. */
    private static final int LISTEN_END = 1;
    /** Listener mode bit: report each shown frame through {@link GifListener#frameCount(int)}. */
    private static final int LISTEN_FRAME = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Raised by every setGifImage and destroy, so a late decode result is dropped. */
    private final AtomicInteger generation = new AtomicInteger();

    private GifDecoder gif = null;
    private Bitmap frameBitmap = null;
    private int current = -1;
    private int loopsDone = 0;
    /** Loops to play; -1 plays without end. */
    private int loopNumber = -1;

    private boolean paused = false;
    private boolean hidden = false;
    private boolean detached = false;
    private boolean finished = false;

    private GifListener listener = null;
    private int listenerMode = 0;

    private final Runnable nextFrame = new Runnable() {
        public void run() {
            advance();
        }
    };

    public GifView(Context context) {
        super(context);
    }

    /**
     * Plays the animation in an endless loop.
     */
    public void setLoopAnimation() {
        loopNumber = -1;
    }

    /**
     * Plays the animation number times, then stays on its last frame; a number below 1 loops
     * without end.
     */
    public void setLoopNumber(int number) {
        loopNumber = number > 0 ? number : -1;
    }

    /**
     * Follows a visibility change of the view: playback stops while not VISIBLE and goes on when
     * VISIBLE again (unless paused). The view's own visibility is left to the caller.
     */
    public void setVisibilityGif(int visibility) {
        hidden = visibility != VISIBLE;
        if (hidden) {
            handler.removeCallbacks(nextFrame);
        } else {
            scheduleNext();
        }
    }

    /**
     * Sets the listener for playback events.
     *
     * @param mode 1 reports loop ends, 2 reports shown frames, 3 both
     */
    public void setListener(GifListener listener, int mode) {
        this.listener = listener;
        this.listenerMode = mode;
    }

    /**
     * Holds the animation on the frame now shown.
     */
    public void pauseGifAnimation() {
        paused = true;
        handler.removeCallbacks(nextFrame);
    }

    /**
     * Goes on playing after {@link #pauseGifAnimation()}; an animation that has played all its
     * loops starts again from the first frame.
     */
    public void restartGifAnimation() {
        paused = false;
        if (gif == null) {
            return;
        }
        if (finished) {
            finished = false;
            loopsDone = 0;
            showFrame(0);
        }
        scheduleNext();
    }

    /**
     * Shows the GIF in data and starts playing it. Data that is no readable GIF is shown as a still
     * image when BitmapFactory can decode it, else the view keeps what it showed. May be called on
     * any thread; the view is updated on the main thread.
     */
    public void setGifImage(byte[] data) {
        final int request = generation.incrementAndGet();
        final GifDecoder decoded = GifDecoder.parse(data);
        Bitmap still = null;
        if (decoded == null && data != null && data.length > 0) {
            still = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        final Bitmap stillImage = still;
        Runnable install = new Runnable() {
            public void run() {
                if (generation.get() == request) {
                    install(decoded, stillImage);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            install.run();
        } else {
            handler.post(install);
        }
    }

    /**
     * Stops playback and drops the decoded GIF; the frame last shown stays as the image.
     */
    public void destroy() {
        generation.incrementAndGet();
        handler.removeCallbacks(nextFrame);
        gif = null;
        current = -1;
        loopsDone = 0;
        finished = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        handler.removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    private void install(GifDecoder decoded, Bitmap still) {
        handler.removeCallbacks(nextFrame);
        gif = decoded;
        current = -1;
        loopsDone = 0;
        finished = false;
        if (decoded == null) {
            frameBitmap = null;
            if (still != null) {
                setImageBitmap(still);
            }
            return;
        }
        frameBitmap = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888);
        setImageBitmap(frameBitmap);
        showFrame(0);
        scheduleNext();
    }

    /** Moves to the next frame, counting a loop at the wrap to the first frame. */
    private void advance() {
        GifDecoder playing = gif;
        if (playing == null) {
            return;
        }
        int next = current + 1;
        if (next >= playing.frameCount()) {
            loopsDone++;
            if (listener != null && (listenerMode & LISTEN_END) != 0) {
                listener.gifEnd(loopsDone);
                if (gif != playing) {
                    // the listener destroyed the view or gave it another image
                    return;
                }
            }
            if (loopNumber > 0 && loopsDone >= loopNumber) {
                finished = true;
                return;
            }
            next = 0;
        }
        showFrame(next);
        if (gif == playing) {
            scheduleNext();
        }
    }

    private void showFrame(int index) {
        gif.render(index, frameBitmap);
        current = index;
        invalidate();
        if (listener != null && (listenerMode & LISTEN_FRAME) != 0) {
            listener.frameCount(index + 1);
        }
    }

    /** Queues the next frame after the current frame's delay, when playback may run. */
    private void scheduleNext() {
        handler.removeCallbacks(nextFrame);
        if (gif != null && current >= 0 && gif.frameCount() > 1
                && !paused && !hidden && !detached && !finished) {
            handler.postDelayed(nextFrame, gif.delayOf(current));
        }
    }
}
