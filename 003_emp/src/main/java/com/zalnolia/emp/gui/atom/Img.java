/*
 * An image element view that reads its source, loading image and failed image from an XML element,
 * then fetches either GIF bytes or a bitmap through the shared resource loader once its layout is
 * initialised. Bitmap results become the drawable and may resize the layout from the image's
 * intrinsic size, while GIF results are shown only when their header starts with "GIF". While
 * nothing has loaded and there is no background, onDraw requests the loading image instead. Each
 * instance that starts a GIF fetch is recorded in a static list so destoryGifRes can destroy them
 * together, and a tap on a GIF toggles pause and restart when istap is set or autoplay is off.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ant.liao.GifListener;
import com.ant.liao.GifView;
import com.zalnolia.emp.BgResourceFailCallback;
import com.zalnolia.emp.GifResourceFailCallback;
import com.zalnolia.emp.ImageResultHandler;
import com.zalnolia.emp.UiThreadRunnable;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.RowLayout;
import com.zalnolia.emp.gui.GUISelfClickHandler;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * @category com.zalnolia.emp.gui.atom.Img
 */
public class Img extends GifView implements XmlInitializable, GUISelfClickHandler, GUIView, Property {
    /**
     * Set by the "istap" property; together with autoPlay it decides whether a tap on a GIF
     * toggles its playback.
     */
    private boolean istap = true;
    private boolean autoPlay = true; //auto start gif play,default true
    private String src = null; //src
    public Layout mLayout = null; //style layout
    private Drawable drawable = null; //Drawable object

    /**
     * Raw bytes from the last GIF fetch; once non-null, onDraw stops requesting the loading image
     * even if the bytes were not displayed.
     */
    private byte[] gifData = null;

    private Element element = null;


    private String loadingImg = ControlConfig.Img.DEF_LOADING_IMG;
    private String failedImg = ControlConfig.Img.DEF_FAILED_IMG;

    /**
     * Playback state that selfClick flips; it starts true and is set false when the "autoplay"
     * property is false.
     */
    private boolean gifPlaying = true;

    /**
     * the list of gif
     */
    private static ArrayList gifViewList = null;

    public Img(Context context) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setScaleType(ImageView.ScaleType.FIT_XY);
        // Loops the GIF by default; a "loop" value of -1 restores this after a finite count.
        setLoopAnimation();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each draw with no content requests the loading image again until its callback sets
        // drawable, which stops further requests.
        if (drawable == null && gifData == null && getBackground() == null) {
            final Resources resources = AndroidResources.getInstance();
            resources.getStyleImage(loadingImg, new SetBg() {
                public void setBgDrawable(boolean bg, Bitmap bitmap) {
                    drawable = new BitmapDrawable(bitmap);
                    setImageDrawable(drawable);
                }
            });
        }

    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Views whose src ends in "gif" also pass the visibility on to GIF playback.
        if (!Utils.isEmpty(src) && src.endsWith("gif")) {
            super.setVisibilityGif(visibility);
        }
    }

    public void init(Element element) {
        this.element = element;
        if (element.hasAttribute("src")) {
            src = element.getAttribute("src");
        }
        if (element.hasAttribute("failed")) {
            failedImg = element.getAttribute("failed");
        }
        if (element.hasAttribute("loading")) {
            loadingImg = element.getAttribute("loading");
        }
        // The fetch is started from the layout's own init, so src must already be set by this
        // method; the default size comes from ControlConfig scaled to the screen.
        mLayout = new ComplexLayout(
                Utils.defaultToScreenPositive(ControlConfig.Img.DEF_WIDTH),
                Utils.defaultToScreenPositive(ControlConfig.Img.DEF_HEIGHT)) {
            public void init(EMPRender empRender, Element element) {
                super.init(empRender, element);
                if (!Utils.isEmpty(Img.this.src)) {
                    if (Img.this.src.endsWith("gif")) {
                        getGif(Img.this.src, mLayout);
                    } else {
                        getImage(Img.this.src, mLayout);
                    }
                }
            }
        };
        BgStyle border = new BgStyle(8);
        mLayout.setStyle(border);
    }

    public void onBindElement(Element element) {

    }

    public Layout onBuildLayout() {
        return mLayout;
    }

    public boolean setPropertyByName(String name, String value) {
        // Only a non-null src that differs from the current one starts a fetch; setting the same
        // value again does nothing.
        if (name.equals("src") && value != null && !value.equals(src)) {
            src = value;
            if (src.endsWith("gif")) {
                getGif(src, mLayout);
            } else {
                getImage(src, mLayout);
            }
        } else if (name.equals("loop")) {
            // A non-numeric value makes parseInt throw; 0 and values below -1 leave looping
            // unchanged.
            int loop = Integer.parseInt(value);
            if (loop == -1) {
                setLoopAnimation();
            } else if (loop > 0) {
                setLoopNumber(loop);
            }
        } else if ("autoplay".equals(name)) {
            // Boolean.valueOf gives true only for "true" in any case, so any other text turns
            // autoplay off.
            autoPlay = Boolean.valueOf(value);
            if (autoPlay) {
                gifPlaying = true;
            } else {
                gifPlaying = false;
                // The listener pauses on a frame count of 1 while no positive gifEnd value has
                // been reported, so a non-autoplay GIF stops at its first frame.
                setListener(new GifListener() {
                    int lastEnd = 0;

                    public void gifEnd(int currentEnd) {
                        lastEnd = currentEnd;
                    }

                    public void frameCount(int count) {
                        if (lastEnd <= 0 && count == 1) {
                            pauseGifAnimation();
                        }
                    }
                }, 3);
            }

            /* down is img istap property,and the variable istap is true by default */
        } else if ("istap".equals(name)) {
            istap = Boolean.valueOf(value);
        }
        // Returns false in every branch, including handled properties.
        return false;
    }

    /**
     * deal img src property,add the property w and h to url
     */
    protected String dealSrc(String src, Layout layout) {
        //if img src is http or local request add w=xxx&h=xxx paramertes
        if (src.startsWith("http") || src.startsWith("ewp_local")) {
            // -1 marks a size not found; both sizes must end up positive to be appended.
            int w = -1;
            int h = -1;
            String regex = "(http|https|ewp_local)(:\\/\\/)([\\w\\W]*)(\\?)(((&|&amp;){0,1}[wh]=)([\\d]*))*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(src);
            // if src url has w=xxx&h=xxx, apply them to the layout and strip the query
            if (matcher.matches()) {
                String regex1 = "([wh]=)([\\d]*)";
                Pattern pattern_1 = Pattern.compile(regex1);
                Matcher matcher_1 = pattern_1.matcher(src);
                // Each w= or h= pair is converted with defaultToScreen; a later pair of the same
                // letter overrides an earlier one.
                while (matcher_1.find()) {
                    String str2 = src.substring(matcher_1.start(), matcher_1.end());
                    if (str2.startsWith("w=")) {
                        w = Utils.defaultToScreen(Integer.parseInt(str2.substring(2)));
                    } else if (str2.startsWith("h=")) {
                        h = Utils.defaultToScreen(Integer.parseInt(str2.substring(2)));
                    }
                }
                // Sizes from the URL only fill width and height not already in the style
                // repository, and are marked with the "nat" suffix.
                if (!layout.checkInRepository("width") && w != -1) {
                    layout.setStyleByName("width", String.valueOf(w) + "nat");
                }
                if (!layout.checkInRepository("height") && h != -1) {
                    layout.setStyleByName("height", String.valueOf(h) + "nat");
                }
                // Drops the query from '?' on, so the loader gets the bare path plus any sizes
                // appended below.
                src = src.substring(0, src.indexOf("?"));
            } else {
                // Without sizes in the URL, a fixed-size RowLayout supplies its CSS screen width
                // and height.
                if (layout.fixSize() && layout instanceof RowLayout) {
                    w = ((RowLayout) layout).getCssScreenWidth();
                    h = ((RowLayout) layout).getCssScreenHeight();
                }
            }
            // For example w=200 and h=100 append "&w=200&h=100"; if either is not positive nothing
            // is appended.
            if (w > 0 && h > 0) {
                src += "&w=" + w + "&h=" + h;
            }
        }
        // Sources not starting with "http" or "ewp_local" come back unchanged.
        return src;
    }


    /**
     * Get the image
     */
    public void getImage(String src, final Layout layout) {
        if (!Utils.isEmpty(src)) {

            // A null layout skips URL sizing and, later, the size update in UpdateWH.
            if (layout != null) {//fixed url
                src = dealSrc(src, layout);
            }

            //(background)request background image
            final Resources resources = AndroidResources.getInstance();
            resources.getStyleImage(src, new SetBg() {
                public void setBgDrawable(boolean bg, Bitmap bitmap) {
                    drawable = new BitmapDrawable(bitmap);
                    UpdateWH(layout);
                    // Thread id 1 is treated as the UI thread; from any other thread the drawable
                    // is applied through a UiThreadRunnable posted to the activity.
                    if (Thread.currentThread().getId() == 1L) {
                        setImageDrawable(drawable);
                    } else {
                        AndroidEMPBuilder.getActivity(resources.getEMPRender()).runOnUiThread(
                                new UiThreadRunnable(Img.this));
                    }
                }

                /**
                 * handle when request back pictures of complete failure:
                 * load the failed image instead
                 */
                @Override
                public void handleResOnFail(boolean success) {
                    // On failure the failed image is requested instead, handled by
                    // BgResourceFailCallback.
                    resources.getStyleImage(failedImg,
                            new BgResourceFailCallback(Img.this, resources));

                }
            });
        }
    }


    /**
     * Get the Gif
     */
    public void getGif(String src, final Layout layout) {
        if (!Utils.isEmpty(src)) {
            //add the current object to list
            Img.addGifViewToList(Img.this);
            final Resources resources = AndroidResources.getInstance();
            resources.getStyleImage(src,
                    new ImageResultHandler() {
                        public void onDataLoaded(boolean success, byte[] data) {
                            gifData = data;
                            if (gifData != null) {
                                String type = "";
                                // This reads up to the first six header bytes and shows the data
                                // only when they start with "GIF".
                                for (int i = 0; i < 6 && i < data.length; ++i) {
                                    type += (char) data[i];
                                }
                                // Data that does not start with "GIF" stays in gifData but is
                                // never shown.
                                if (type.startsWith("GIF")) {
                                    setGifImage(gifData);
                                }
                            }
                        }

                        /**
                         * handle the failure response: load the failed image instead
                         */
                        public void handleResOnFail(boolean success) {
                            // On failure the failed image is requested instead, handled by
                            // GifResourceFailCallback.
                            resources.getStyleImage(failedImg,
                                    new GifResourceFailCallback(Img.this));

                        }
                    });
        }
    }


    /**
     * Update layout parameters
     */
    public void UpdateLayoutParams() {
        // Runs as a queued GUI task, so drawable and mLayout's render must be set by then; both
        // width and height are taken from the drawable's intrinsic size.
        mLayout.getEMPRender().getGUIFactory().addGUITask(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = Utils.screenToOptimal(drawable.getIntrinsicWidth());
                lp.height = Utils.screenToOptimal(drawable.getIntrinsicHeight());
                invalidate();
            }
        });
    }

    /**
     * Update body width and height according to layout
     *
     * @param layout
     */
    public void UpdateWH(Layout layout) {
        // If layout is not empty deal wide attrubute
        if (layout != null) {
            // Each dimension not fixed by the style is written from the drawable, e.g. an
            // intrinsic width of 120 becomes screenToOptimal(120), and each one queues its own
            // layout update.
            if (!layout.fixWidth()) {
                layout.setStyleByName("width",
                        String.valueOf(Utils.screenToOptimal(drawable.getIntrinsicWidth())));
                UpdateLayoutParams();
            }
            if (!layout.fixHeight()) {
                layout.setStyleByName("height",
                        String.valueOf(Utils.screenToOptimal(drawable.getIntrinsicHeight())));
                UpdateLayoutParams();
            }
        }
    }


    public String getPropertyValue(String name) {
        // No property is readable; always returns null.
        return null;
    }


    /**
     * This is a static method that destroys all gifs
     */
    public static void destoryGifRes() {
        // A failure destroying one view is printed and the loop continues; the list is cleared
        // afterwards either way.
        if (gifViewList != null) {
            GifView gifView = null;
            for (Object obj : gifViewList) {
                gifView = (GifView) obj;
                if (gifView != null) {
                    try {
                        gifView.destroy();
                    } catch (Exception e) {
                        Utils.printException(e);
                    }
                }
            }
            gifViewList.clear();
        }
    }

    /**
     * save Gif Img Object list
     *
     * @param img
     */
    public static void addGifViewToList(GifView img) {
        if (gifViewList == null) {
            gifViewList = new ArrayList();
        }
        gifViewList.add(img);
    }

    /**
     * Returns the drawable of the given image (for the image-loading callbacks).
     */
    public static Drawable getDrawable(Img img) {
        return img.drawable;
    }

    /**
     * Sets the drawable of the given image (for the image-loading callbacks).
     */
    public static void setDrawable(Img img, Drawable drawable) {
        img.drawable = drawable;
    }


    public void selfClick(EMPRender hooker) {
        // Same condition handleClick reports: a GIF source with istap set or autoplay off.
        if (!Utils.isEmpty(src) && src.endsWith("gif")
                && (this.istap || !this.autoPlay)) {
            if (gifPlaying) {
                // stop
                gifPlaying = !gifPlaying;
                pauseGifAnimation();
            } else {
                // play
                gifPlaying = !gifPlaying;
                restartGifAnimation();
            }
        }
    }

    public boolean handleClick() {
        if (!Utils.isEmpty(src) && src.endsWith("gif")
                && (this.istap || !this.autoPlay)) {
            return true;
        }
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view reports touches as not handled.
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(event);
    }


}
