/*
 * Contract for a cache of offline resources. Callers check that it is available, count or look up
 * entries by request or params, read stored bytes either plain or encrypted, and remove, flush,
 * validate or clear entries.
 */
package com.zalnolia.emp;

import java.util.HashMap;

public interface OfflineStore { // 离线数据管理器

    public boolean isAvailable(); // 存储是否可以使用

    public int count(HashMap params); // 根据条件统计出缓存的数目

    public void load(String key);

    public void flush();

    public String buildKey(HashMap params);

    public boolean exists(RetryableRequest request);

    public boolean isStale(NamedItem request);

    public boolean contains(NamedItem request);

    public boolean isComplete(RetryableRequest record);

    public byte[] read(RetryableRequest request); // 返回保存的资源

    public byte[] readEncrypted(RetryableRequest request);

    public void remove(String id);

    public boolean validate(RetryableRequest record);

    public abstract void setParams(HashMap params);

    public abstract void clear();

}
