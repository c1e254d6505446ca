/*
 * A WebView that enables JavaScript, file access and DOM storage, shows page alert and confirm
 * dialogs as native dialogs, can answer requests from bundled H5 resources, and draws a spinning
 * arc while a page loads. The constructor sets up the paint, settings and both clients before
 * loadContent starts the first navigation, so that load already passes through the interceptor and
 * the spinner. onPageStarted and onPageFinished flip the shared loading flag that onDraw reads.
 * onScrollChanged stores the scroll offset, which onDraw adds so the spinner stays centred in the
 * visible area. offlineMode is read again for every intercepted request.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolia.emp.JsAlertOkListener;
import com.zalnolia.emp.JsCancelListener;
import com.zalnolia.emp.JsConfirmOkListener;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.js.EMPJs;
import com.zalnolia.emp.js.EMPJsFactory;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayInputStream;
import java.net.URL;

@SuppressLint("SetJavaScriptEnabled")
public class GUIWebView extends WebView {
    /**
     * Built in the constructor by EMPJsFactory from this view and the render that was passed in.
     */
    private EMPJs js;
    private String url;
    private Context context;
    /**
     * When true, shouldInterceptRequest answers requests from local H5 resources instead of the
     * network. It starts false.
     */
    private boolean offlineMode = false;

    public GUIWebView(Context context, EMPRender render, String url) {
        super(context);
        this.context = context;
        this.url = url;

        // 画笔
        paint = new Paint();
        // Field initializers run right after super(context), so strokeWidth already holds its
        // scaled value on the line below.
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // 加载等待动画的矩形
        arcRect = new RectF();

        // 设置WEBVIEW
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setSavePassword(false);
        this.initWebChromeClient();
        this.initWebViewClient();
        this.js = EMPJsFactory.newEMPJs(this, render);
        // 设置缩放（动态）
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        // Zoom is chosen by screen density. For example, 320 dpi gives FAR, 160 gives MEDIUM, and
        // 120 or lower gives CLOSE. Together the three branches cover every int value.
        if (densityDpi > 240) {// 240就是HDPI
            this.getSettings().setDefaultZoom(
                    android.webkit.WebSettings.ZoomDensity.FAR);
        } else if (densityDpi > 120 && densityDpi <= 240) {// 120就是LDPI
            this.getSettings().setDefaultZoom(
                    android.webkit.WebSettings.ZoomDensity.MEDIUM);
        } else if (densityDpi <= 120) {
            this.getSettings().setDefaultZoom(
                    android.webkit.WebSettings.ZoomDensity.CLOSE);
        }
        // Runs last, once the settings, both clients and the js object are in place.
        this.loadContent();
    }


    /**
     * Takes effect on the next request that shouldInterceptRequest sees.
     */
    public void setOfflineMode(boolean offlineMode){
        this.offlineMode = offlineMode;
    }


    private void initWebChromeClient() {
        this.setWebChromeClient(new WebChromeClient() {
            // Returning true tells WebView that the dialog is handled here. The JsResult goes to
            // the OK listener, and the dialog can't be cancelled, so the page gets an answer only
            // through that button.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // alert框继承
                new AlertDialog.Builder(GUIWebView.this.context).setTitle("提示")
                        .setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new JsAlertOkListener(this, result))
                        .show();
                return true;
            }

            // Same as the alert, with a second Cancel button. Each button gets its own listener,
            // and each listener holds the same JsResult.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(GUIWebView.this.context).setTitle("提示")
                        .setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new JsConfirmOkListener(this, result))
                        .setNegativeButton(android.R.string.cancel, new JsCancelListener(this, result))
                        .show();
                return true;
            }
        });
    }

    private void initWebViewClient() {
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.printLog("DivWebView", "shouldOverrideUrlLoading");
                // Only logs the call. Navigation keeps the default behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @SuppressLint("NewApi")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                Utils.printLog("DivWebView", "shouldInterceptRequest request:" + url);

                if(offlineMode){
                    WebResourceResponse response = null;
                    try {
                        URL requestURL = new URL(url);
                        String fileName = requestURL.getPath();
                        if(fileName.startsWith("/")){
                            fileName = fileName.substring(1);
                        }
                        byte[] data = AndroidResources.getInstance().readResFileH5(fileName);
                        if(data != null) {
                            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
                            String mime = AndroidResources.Offline.getMimeType(fileName);
                            response = new WebResourceResponse(mime, "UTF-8", byteInputStream);
                        }else {
                            response = new WebResourceResponse(null, "UTF-8", null);
                        }
                    }catch (Exception e){
                        Utils.printException(e);
                    }
                    return response;
                }
                // Online mode keeps WebView's default request handling.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Turns the spinner on and schedules a redraw so that onDraw starts drawing it.
                GUIWebView.this.loading = true;
                GUIWebView.this.postInvalidate();
                Utils.printLog("DivWebView", "onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the flag. The next onDraw draws no spinner and stops asking for further
                // frames.
                GUIWebView.this.loading = false;
                GUIWebView.this.postInvalidate();

                Utils.printLog("DivWebView", "OnPageFinished");
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * 控制view滚动后的位置
     */
    private int scrollX, scrollY;

    /**
     * Keeps the latest scroll offset, because onDraw draws in content coordinates and must shift
     * the spinner into the visible area.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        scrollX = l;
        scrollY = t;
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * 显示加载等待动画
     */
    private boolean loading = true;
    /**
     * Reused each frame, so no new rectangle is allocated per draw.
     */
    private RectF arcRect = null;
    /**
     * Starts at -1 so that the first onDraw while loading always draws a frame.
     */
    private long lastFrameTime = -1;

    private Paint paint = null;

    private int arcColor = Color.BLACK;
    /**
     * Grey full circle drawn as the track under the black arc.
     */
    private int circleColor = 0xff999999;
    private int strokeWidth = Utils.defaultToScreen(3);
    /**
     * Minimum number of milliseconds between drawn frames.
     */
    private long frameInterval = 5L;
    /**
     * Degrees added per drawn frame. At 3 degrees, one full turn takes 120 frames.
     */
    private int angleStep = 3;
    private int startAngle = 0;
    private int sweepAngle = 60;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loading) {
            // 画动态效果
            float padding = Math.min(getWidth(), getHeight()) / 3;
            float left = (getWidth() - padding) / 2 + scrollX;
            float top = (getHeight() - padding) / 2 + scrollY;
            float right = left + padding;
            float bottom = top + padding;
            arcRect.set(left, top, right, bottom);

            // abs keeps frames coming if the clock moves backwards. When less than frameInterval
            // ms have passed, this pass draws no spinner and the angle does not advance.
            if (Math.abs(System.currentTimeMillis() - lastFrameTime) >= frameInterval) {
                paint.setColor(circleColor);
                canvas.drawCircle(left + (right - left) / 2,
                        top + (bottom - top) / 2, (float) arcRect.width() / 2,
                        paint);

                paint.setColor(arcColor);
                canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
                startAngle += angleStep;

                // Wraps the angle, so 357 + 3 = 360 resets to 0.
                if (startAngle >= 360) {
                    startAngle = 0;
                }

                lastFrameTime = System.currentTimeMillis();
            }

            // Requests another pass while loading is true, which keeps the animation running until
            // onPageFinished clears the flag.
            postInvalidate();
        }
    }
    /**
     * 加载rul内容
     */
    private void loadContent() {
        // For "local:page.html", the path "page.html" is read as a string and loaded as HTML with
        // a null base URL. Any other URL that starts with "/" gets the configured server URI in
        // front of it. After that, only http or https URLs are loaded, and anything else loads
        // nothing.
        final String tmpUrl = url.trim();
        if (tmpUrl.startsWith("local:")) {// 如果是内部资源引用
            final String path = tmpUrl.substring(6);
            String urlcontent = AndroidResources.getInstance()
                    .readLocalFileToStr(path);
            // 加载一个html代码进来
            this.loadDataWithBaseURL(null, urlcontent, "text/html", "utf-8", "");
        } else {
            String newUrl = tmpUrl;
            if(newUrl.startsWith("/")){
            	newUrl = EMPConfig.newInstance().getServerUri().concat(newUrl);
            }

            if (URLUtil.isNetworkUrl(newUrl)) {
                loadUrl(newUrl);
                this.invalidate();
            }
        }
    }

    /**
     * 解决webview的touch问题
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the scaled content is taller than the view, for example 1000 * 1.5 = 1500 against
        // 800, the page can scroll. From DOWN until UP or CANCEL, the parent is told not to
        // intercept, so an enclosing scroll container does not take the vertical drag.
        int contentHeight = getContentHeight();
        float contentScale = getScale();
        int tmpHeight = (int) (contentHeight * contentScale);
        if (tmpHeight > getHeight()) {
            final ViewParent parent = getParent();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
