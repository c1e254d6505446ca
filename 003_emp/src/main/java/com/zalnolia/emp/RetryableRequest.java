/*
 * Holds the fields of a request (url, data, tag, key, parameters, priority and flags) and counts
 * how many retries it has used.
 */
package com.zalnolia.emp;

import java.util.HashMap;

public class RetryableRequest
{

    /**
     * With this limit, canRetry returns true for its first two calls only.
     */
    private final int maxRetries = 2;
    protected String url;
    protected String data;
    protected String tag;
    protected String key;
    protected boolean enabled = false;
    protected int priority = 1;
    protected boolean visible = true;
    protected HashMap params;
    protected int retryCount = 0;

    public RetryableRequest()
    {
    }

    public RetryableRequest(String key)
    {
        this.key = key;
    }

    /**
     * This class never reports itself done; subclasses may override it.
     */
    public boolean isDone()
    {
        return false;
    }

    public boolean canRetry()
    {
        // Counting happens on every call, so asking uses up a retry: calls 1 and 2 give retryCount
        // 1 and 2 (true), call 3 gives 3 > 2 (false), and nothing here resets it.
        retryCount++;
        boolean can = retryCount <= maxRetries;
        return can;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public HashMap getParams()
    {
        return params;
    }

    public void setParams(HashMap params)
    {
        this.params = params;
    }

}
