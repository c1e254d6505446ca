/*
 * Lets page JavaScript replace the rendered content. replace fetches the new content on the
 * render's thread pool, either from an offline resource for "local:" urls or by an HTTP POST. On
 * success the content is handed to render.load; on failure a JavaScript callback receives the
 * error. replaceContent delegates loading to the render and calls back only when the page fails.
 */
package com.zalnolia.emp.js;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.JsLoadUrlRunnable;
import com.zalnolia.emp.JsReloadRunnable;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.net.NetRequest;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.render.compose.Compose;
import com.zalnolia.emp.tool.Utils;

public class JsLocation {

    private WebView webView = null;
    private EMPRender render = null;

    public JsLocation(WebView webView, EMPRender render) {
        super();
        this.webView = webView;
        this.render = render;
    }

    @JavascriptInterface
    public void replace(final String url, final String callback,
            final String params) {
        EMPThreadPool.Task task = new EMPThreadPool.Task(0) {
            // content carries the fetched text from doRun to onSuccess. Both run for the same
            // task.
            String content = "";
            NetRequest request = null;

            @Override
            public void doRun() throws Exception {
                if (null == url) {
                    throw new Exception("网络请求输入的url地址为空");
                }
                // A "local:" prefix selects the offline store. For example, "local:page/a.html"
                // looks up "page/a.html".
                if (url.startsWith("local:")) {
                    String path = url.substring("local:".length());
                    Object[] objs = AndroidResources.Offline.getItemData(path);
                    // Slot 1 of the item data must hold the resource bytes. A missing item, or
                    // missing bytes, fails the task.
                    if (null == objs || null == objs[1]) {
                        throw new Exception("资源获取失败");
                    }
                    try {
                        // The bytes are decoded as UTF-8, and any decoding error is reported as a
                        // resource failure.
                        content = new String((byte[]) objs[1], "UTF-8");
                    } catch (Exception e) {
                        throw new Exception("资源获取失败");
                    }
                } else {
                    request = new NetRequest();
                    // The params string is sent as the raw POST body. content is read from
                    // request.mContent right after the post returns.
                    NetRequest.post(request, url, params, null, this);
                    content = request.mContent;
                }
            }

            @Override
            public void onSuccess() {
                // The success callback is never invoked; the new content itself replaces the page.
                render.load(content);
                request = null;
            }

            @Override
            public void onFailure() {
                if (!Utils.isEmpty(callback)) {
                    String errorMessage = Utils
                            .escapeJSComponent(getErrorMessage());
                    String jsCommand = "javascript:";
                    // state is set to '1' only for remote or null urls, while local failures call
                    // the callback without touching state.
                    if (null == url || !url.startsWith("local:")) {
                        jsCommand = jsCommand.concat(" state = '1'; ");
                    }
                    // An inline function expression is wrapped in parentheses and invoked, and a
                    // plain name is called directly, each with '1' and the escaped message.
                    if (callback.contains("function")) {
                        jsCommand = jsCommand.concat("(").concat(callback)
                                .concat(")('1', '").concat(errorMessage)
                                .concat("');");
                    } else {
                        jsCommand = jsCommand.concat(callback)
                                .concat("('1', '").concat(errorMessage)
                                .concat("');");
                    }
                    getWebView(JsLocation.this).post(
                            new JsLoadUrlRunnable(JsLocation.this, jsCommand));
                }
                request = null;
            }

        };
        render.runTask(task);
    }

    /**
     * 加载指定页面，加载失败时以错误信息调用JS回调函数。
     * 
     * @param pageUrl
     *            页面地址
     * @param jsCallback
     *            JS回调函数名
     */
    @JavascriptInterface
    public void replaceContent(final String pageUrl, final String jsCallback) {
        // The page listener reports the loaded page's id, or an error message.
        render.load(pageUrl, new Compose.OnPageListener() {
            @Override
            public void onPageFinished(int pageId, String errorMessage) {
                // A negative pageId marks failure, and only then is the callback run. The message
                // is placed inside single quotes as given.
                if (pageId < 0) {
                    String jsCmd = "javascript: ".concat(jsCallback)
                            .concat("('").concat(errorMessage).concat("');");
                    getWebView(JsLocation.this).post(
                            new JsReloadRunnable(JsLocation.this, jsCmd));
                }
            }
        });
    }

    public static EMPRender getRender(JsLocation jsLocation) {
        return jsLocation.render;
    }

    public static WebView getWebView(JsLocation jsLocation) {
        return jsLocation.webView;
    }
}
