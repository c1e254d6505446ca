/*
 * Exposes HTTP helpers to JavaScript running in a WebView. httpPostASync queues a task on the
 * render's thread pool. The task posts the target url and optional params to the configured
 * server's /ebank_s/get_html5 endpoint. It then reports success or failure by posting a
 * javascript: command back to the WebView. isReachable sends a GET request on the calling thread
 * and reports the status code to a callback the same way. Both methods reach the WebView through
 * getWebView.
 */
package com.zalnolia.emp.js;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.LoadUrlRunnable;
import com.zalnolia.emp.LoadUrlTask;
import com.zalnolia.emp.net.NetRequest;
import com.zalnolia.emp.net.NetUtils;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class JsHttp {

    /**
     * The WebView that JavaScript commands are posted to. It is set once in the constructor.
     */
    private WebView webView = null;
    private EMPRender render = null;

    public JsHttp(WebView webView, EMPRender render) {
        super();
        this.webView = webView;
        this.render = render;
    }

    @JavascriptInterface
    public void httpPostASync(final String url, final String callback,
            final String params) {
        // The task's fields live only for one request. The task fills request in doRun, reads it
        // in onSuccess, and nulls it in both completion handlers.
        EMPThreadPool.Task task = new EMPThreadPool.Task(0) {
            NetRequest request = null;

            @Override
            public void doRun() throws Exception {
                // Null and empty urls fail here before any network work starts, which routes the
                // task to onFailure.
                if (Utils.isEmpty(url)) {
                    throw new Exception("网络请求输入的url地址为空");
                }
                request = new NetRequest();
                String postUrl = EMPConfig.newInstance().getServerUri()
                        .concat("/ebank_s/get_html5");
                // The target url travels as a form field, escaped for a URI. For example, url "a
                // b" with params "k=1" gives roughly "url=a%20b&params=k%3D1", depending on
                // Utils.escapeURIComponent.
                String postData = "url=".concat(Utils.escapeURIComponent(url));
                if (!Utils.isEmpty(params)) {
                    postData = postData.concat("&params=").concat(
                            Utils.escapeURIComponent(params));
                }
                NetRequest.post(request, postUrl, postData, null, this);
            }

            @Override
            public void onSuccess() {
                // Without a callback the response is dropped. The content is escaped for
                // JavaScript because it is placed inside single quotes.
                if (!Utils.isEmpty(callback)) {
                    String content = Utils.escapeJSComponent(request.mContent);
                    String jsCommand = "javascript: state='0'; ";
                    // A callback containing "function" is treated as an inline function
                    // expression, so it is wrapped in parentheses and invoked. For example,
                    // "onDone" gives "javascript: state='0'; onDone('0', '...');" while
                    // "function(s,d){...}" gives "(function(s,d){...})('0', '...');".
                    if (callback.contains("function")) {
                        jsCommand = jsCommand.concat("(").concat(callback)
                                .concat(")('0', '").concat(content)
                                .concat("');");
                    } else {
                        jsCommand = jsCommand.concat(callback)
                                .concat("('0', '").concat(content).concat("');");
                    }
                    // WebView calls must run on its UI thread, while this handler runs on a pool
                    // thread, so the command is posted.
                    getWebView(JsHttp.this).post(
                            new LoadUrlTask(JsHttp.this, jsCommand));
                }
                request = null;
            }

            @Override
            public void onFailure() {
                if (!Utils.isEmpty(callback)) {
                    String errorMessage = Utils
                            .escapeJSComponent(getErrorMessage());
                    // This branch has the same shape as success, but passes state '1' and the
                    // escaped error message from getErrorMessage.
                    String jsCommand = "javascript: state='1'; ";
                    if (callback.contains("function")) {
                        jsCommand = jsCommand.concat("(").concat(callback)
                                .concat(")('1', '").concat(errorMessage)
                                .concat("');");
                    } else {
                        jsCommand = jsCommand.concat(callback)
                                .concat("('1', '").concat(errorMessage)
                                .concat("');");
                    }
                    getWebView(JsHttp.this).post(
                            new LoadUrlRunnable(JsHttp.this, jsCommand));
                }
                request = null;
            }
        };
        render.runTask(task);
    }

    @JavascriptInterface
    public void isReachable(String url, String callback) {
        // reContent is passed to the callback unquoted. It is "0" when the url is empty or the
        // response is 200, the HTTP status code for any other response, and "1" when an
        // IOException occurs.
        String reContent = "0";
        boolean isReach = true;
        try {
            if (!Utils.isEmpty(url)) {
                HttpClient httpClient = NetUtils.getNewHttpClient();
                url = url.trim();
                HttpGet get = new HttpGet(url);
                HttpResponse response = httpClient.execute(get);
                int code = response.getStatusLine().getStatusCode();
                // Any status other than 200 counts as unreachable. For example, a 404 ends as
                // isreach(404,false).
                if (code != HttpStatus.SC_OK) {
                    isReach = false;
                    reContent = String.valueOf(code);
                }
            }
        } catch (IOException e) {
            // A network failure reports code 1 with false, so the script can tell it apart from an
            // HTTP status.
            isReach = false;
            reContent = "1";
            Utils.printException(e);
        }
        if (!Utils.isEmpty(callback)) {
            boolean reachable = true, unreachable = false;
            // The callback text is assigned to a variable and then called. For example, callback
            // "cb" with a 200 response gives "var isreach = cb;  isreach(0,true);".
            String jsBody = "var isreach = ".concat(callback)
                    .concat(";  isreach(").concat(reContent).concat(",")
                    .concat((isReach ? reachable : unreachable) + "").concat(");");
            String js = "javascript:".concat(jsBody);
            // The command is posted so that loadUrl runs on the WebView's thread and not on the
            // JavaScript bridge thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    getWebView(JsHttp.this).loadUrl(js);
                }
            });
        }
    }

    public static WebView getWebView(JsHttp jsHttp) {
        return jsHttp.webView;
    }
}
