/*
 * Runs HTTP POSTs for Lua. postAsyn builds an EMPThreadPool task, submitted through
 * render.runTask, that posts with NetRequest. Success and failure both end in handleResult, which
 * first reports progress to the listener from setListener and then queues a Lua callback carrying
 * body, code, headers and reachability. The static HttpManager flags act as global signals, each
 * reset when consumed: an upgrade flag makes the render load the bundled upgrade page instead of
 * calling back, and a timeout flag swaps the bundled timeout page in as the body. postSyn makes
 * the request on the calling thread and returns the text.
 */
package com.zalnolia.emp.lua;

import android.content.Context;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.net.NetRequest;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;
import com.zalnolia.emp.track.EMPTrackPage;

import java.io.IOException;

public class LuaHttp
{
    /**
     * -1 until postAsyn runs; setListener needs it to find the Lua state when disposing the old
     * callback.
     */
    private int luaIndex = -1;
    /**
     * Zero means no progress listener, and invokeCallback then does nothing.
     */
    private int callbackId = 0;
    /**
     * Only the newest task is kept, so after a second postAsyn, abort reaches just that one.
     */
    private EMPThreadPool.Task task = null;

    public void postAsyn(final CLEntity params,
                         final String url,
                         final String body,
                         final int index,
                         final int listener,
                         final int __jsessionid)
    {
        Utils.print("LuaHttp", "postAsyn",
                params + " " + url + "   " + body + " " + index + " " + listener + "  " + __jsessionid);
        luaIndex = index;
        final EMPRender render = EMPRender.get(index);
        task = new EMPThreadPool.Task(0)
        {
            // Created inside doRun, so onFailure can see null when the run fails before the
            // request exists.
            NetRequest request = null;

            @Override
            public void doRun() throws Exception
            {
                if (url == null)
                {
                    throw new Exception("网络请求输入的url地址为空");
                }
                request = new NetRequest();
                NetRequest.post(request, url, body, params, this);
            }

            @Override
            public void onSuccess()
            {
                String result = "true";
            	Context context = AndroidEMPBuilder.mContext;
                // In the upgrade case forwardResult is never called, so neither the progress
                // listener nor the Lua listener fires. If the asset cannot be read, the request's
                // existing content is loaded instead.
                if (HttpManager.mIsAppUpgrading)
                {
                	HttpManager.mIsAppUpgrading = false;
                    try
                    {
                        request.mContent = FileManager.readAssetFileToStr(context, "app-upgrading.xml");
                    }
                    catch (IOException e)
                    {
                        Utils.printException(e);
                    }
                    EMPLuaFactory.getEMPLua(index).getEMPRender().load(request.mContent);
                }
                else
                {
                	// The timeout page still goes to the listener with status "true", so Lua sees
                	// a reachable response with progress 100.
                	if (HttpManager.mIsTimeout)
                	{
                		HttpManager.mIsTimeout = false;
                        try
                        {
                            request.mContent = FileManager.readAssetFileToStr(context, "timeout.xml");
                        }
                        catch (IOException e)
                        {
                            Utils.printException(e);
                        }
                	}
                	
                    if (EMPConfig.newInstance().isPerfTestOn() || EMPConfig.newInstance().isTrack())
                    {
                        // For page fetches, the page name is taken from the "name=" value up to
                        // the next "&", or to the end of the body when there is none.
                        if (url != null && body != null && "/test_s/get_page".equals(url.toString()))
                        {
                            // Example: the body name=channels%2fhome&x=1 gives channels%2fhome,
                            // then channels/home after %2f is replaced, then home after channels/
                            // is removed.
                            String bodystr = body.toString();
                            String pageName = null;
                            if (bodystr.contains("name"))
                            {
                                int start = bodystr.indexOf("name=") + "name=".length();
                                int end = bodystr.indexOf("&", start);
                                pageName = bodystr.substring(start, end < 0 ? bodystr.length() : end);
                                pageName = pageName.replace("%2f", "/").replace("channels/", "");
                            }
                            if (pageName != null)
                            {
                                try
                                {
                                    // As in LuaFile.read, the page id is the SHA-1 of the content,
                                    // so identical pages share one id.
                                    String pageID = new String(HMacAdapter.SHA1(request.mContent.getBytes()));
                                    EMPTrackPage.getInstance().putPageID(pageID, pageName);
                                }
                                catch (Exception e)
                                {
                                    Utils.printException(e);
                                }
                            }
                        }
                    }
                    
                    forwardResult(LuaHttp.this, result, request, index, listener, __jsessionid);
                }
                // Dropped after delivery so the task does not keep the response alive.
                request = null;
            }

            @Override
            public void onFailure()
            {
                String result = "false";
                // A request that was never created is replaced by an empty NetRequest, so
                // handleResult still gets default code and content fields.
                forwardResult(LuaHttp.this, result, request != null ? request : new NetRequest(), index, listener,
                        __jsessionid);
                request = null;
            }
        };

        render.runTask(task);
    }

    /**
     * The old progress callback is disposed only after postAsyn has set the index; before that it
     * is just overwritten.
     */
    public void setListener(int _callbackId)
    {
        if(luaIndex != -1 && callbackId != 0)
        {
            EMPLua lua = EMPLuaFactory.getEMPLua(luaIndex);
            lua.disposeCallback(callbackId);
        }
        callbackId = _callbackId;
    }

    /**
     * Only sets the stop mark on the latest task; nothing happens when no task has been started.
     */
    public void abort()
    {
        if (task != null)
        {
            task.setStop(true);
        }
    }

    /**
     * Status "true" maps to progress 100 and reachable; any other status maps to 0 and
     * unreachable. The progress listener is called directly, while the Lua listener is run later
     * through the render's Lua queue via callbackTableAndDispose together with the session id.
     */
    private void handleResult(String runStatus, NetRequest request, int index, final int listener,
                              final int __jsessionid)
    {
        boolean isReachable = false;
        int progress = 0;
        if (runStatus.equals("true"))
        {
            progress = 100;
            isReachable = true;
        }
        else
        {
            progress = 0;
            isReachable = false;
        }
        invokeCallback(index, request.mResponseCode, progress, isReachable);
        if (listener != 0)
        {
            // Logs the full response body.
            Utils.printLog("LuaHttp", request.mContent);

            CLEntity realParams = new CLEntity();
            realParams.put("responseBody", request.mContent);
            realParams.put("isReachable", isReachable);
            realParams.put("responseCode", request.mResponseCode);
            realParams.put("progress", progress);
            realParams.put("responseHeader", request.mResponseHeader);

            final EMPLua lua = EMPLuaFactory.getEMPLua(index);
            final CLEntity entity = realParams;
            lua.getEMPRender().addLuaQueueTask(new InstructTask<String>(null)
            {
                @Override
                public String execute(String data)
                {
                    lua.callbackTableAndDispose(listener, __jsessionid, entity);
                    return null;
                }
            });
        }
    }

    /**
     * Called directly and without disposing, so the same progress listener can fire for each
     * request.
     */
    private void invokeCallback(int index, int responseCode, int progress, boolean isReachable)
    {
        if (callbackId == 0)
        {
            return;
        }
        CLEntity realParams = new CLEntity();
        realParams.put("isReachable", isReachable);
        realParams.put("responseCode", responseCode);
        realParams.put("progress", progress);
        final EMPLua lua = EMPLuaFactory.getEMPLua(index);
        final CLEntity entity = realParams;
        lua.callback(callbackId, entity);
    }

    /**
     * Blocks the caller. Returns null when the request fails or the content contains "Error";
     * timeout content from the bundled page is returned as the body.
     */
    public static String postSyn(CLEntity params, String url, String data)
    {
        // Logs the URL, parameters and full request data.
        Utils.print("LuaHttp", "postSyn", params + "  " + url + "  " + data);
        String result = null;
        NetRequest httpRequest = new NetRequest();
        try
        {
            // No task is passed, since nothing runs asynchronously here.
            NetRequest.post(httpRequest, url, data, params, null);
            if (HttpManager.mIsTimeout)
            {
                // 将超时状态位还原
                HttpManager.mIsTimeout = false;
                Context context = AndroidEMPBuilder.mContext;
                httpRequest.mContent = FileManager.readAssetFileToStr(context, "timeout.xml");
            }
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
        // A failed request leaves mContent null and gives null, as an error reply does.
        if (httpRequest.mContent != null && !httpRequest.mContent.contains("Error"))
        {
            result = httpRequest.mContent;
        }
        return result;
    }

    /**
     * Static entry point that lets the anonymous task call the private handleResult.
     */
    public static void forwardResult(LuaHttp http, String runStatus, NetRequest request, int index, int listener,
                                     int __jsessionid)
    {
        http.handleResult(runStatus, request, index, listener, __jsessionid);
    }
}
