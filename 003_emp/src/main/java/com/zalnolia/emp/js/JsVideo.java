/*
 * Connects a page's JavaScript to a native video player. load asks the render object for a
 * GUIVideo and saves a callback name. play reads x, y, width and height from a JSON string and
 * shows the video in that rectangle. The other calls stop, pause, resume or release it. When
 * playback finishes, the saved callback runs in the WebView. load must come first, since every
 * other call uses the video it sets.
 */
package com.zalnolia.emp.js;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.OnFinishListener;
import com.zalnolia.emp.gui.video.GUIVideo;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import org.json.JSONObject;

public class JsVideo {

    final String codeOne = "1";
    final String codeTwo = "2";
    final String codeThree = "3";
    final String codeFour = "4";
    final String codeFive = "5";
    final String codeSix = "6";

    private String callbackName = null;
    private WebView webView = null;
    private EMPRender render = null;
    private GUIVideo video = null;

    public JsVideo(WebView webView, EMPRender render) {
        super();
        this.webView = webView;
        this.render = render;
    }

    @JavascriptInterface
    public Object load(String url, String callback) {
        video = render.loadVideo(url);
        callbackName = callback;
        // Returns true only when render produced a video; the callback name is stored either way.
        return video != null;
    }

    @JavascriptInterface
    public void play(String ads) {
        // Each bound stays 0 when its key is missing or its value is not an Integer, so
        // {"x":10,"y":"5"} gives x=10 and y=0.
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        try {
            JSONObject jsonObject = new JSONObject(ads);
            if (jsonObject.has("x")) {
                Object object = jsonObject.get("x");
                if (object instanceof Integer) {
                    x = (Integer) object;
                }
            }
            if (jsonObject.has("y")) {
                Object object = jsonObject.get("y");
                if (object instanceof Integer) {
                    y = (Integer) object;
                }
            }
            if (jsonObject.has("width")) {
                Object object = jsonObject.get("width");
                if (object instanceof Integer) {
                    width = (Integer) object;
                }
            }
            if (jsonObject.has("height")) {
                Object object = jsonObject.get("height");
                if (object instanceof Integer) {
                    height = (Integer) object;
                }
            }
        } catch (Exception e) {
            // Malformed JSON is only logged; bounds parsed before the failure still reach
            // setBounds.
            Utils.printException(e);
        }
        setBounds(x, y, width, height);
    }

    private void setBounds(int x, int y, int width, int height) {
        video.show(x, y, width, height, new OnFinishListener() {
            @Override
            public void onFinish() {
                // The name is read when playback finishes, so a callback set by a later load
                // replaces this one.
                if (getCallbackName(JsVideo.this) != null) {
                    // For the callback "onEnd" this loads javascript:onEnd(); which calls it with
                    // no arguments.
                    String url = "javascript:";
                    url = url.concat(getCallbackName(JsVideo.this))
                            .concat("();");
                    getWebView(JsVideo.this).loadUrl(url);
                }
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        video.stop();

    }

    @JavascriptInterface
    public void pause() {
        video.pause();
    }

    @JavascriptInterface
    public void resume() {
        // Calls the player's play directly, without reading new bounds as the JavaScript play
        // does.
        video.play();
    }

    @JavascriptInterface
    public void dispose() {
        video.release();
    }

    /**
     * These static accessors give the anonymous listener access to the instance's fields.
     */
    public static String getCallbackName(JsVideo jsVideo) {
        return jsVideo.callbackName;
    }

    public static WebView getWebView(JsVideo jsVideo) {
        return jsVideo.webView;
    }
}
