/*
 * Keeps an H5 descriptor as a JSON object alongside the inherited descriptor store, loading it
 * from the "h5.desc" record on construction. Callers edit it at the top level or one or two
 * sections deep, and the snapshot splices it in as an "h5" member. Edits and replacement of the
 * whole object are synchronized on this instance.
 */
package com.zalnolia.emp;

import android.content.Context;

import com.zalnolia.emp.tool.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class H5Descriptor extends CachedDescStore
{
    private final String h5Key = "h5.desc";
    public JSONObject h5Desc;

    public H5Descriptor(Context context, OfflineStore2 cache)
    {
        super(context, cache);

        if (h5Desc == null)
        {
            h5Desc = descLoader.readRevJson(h5Key, descLoader.singleStore);
        }
    }

    @Override
    public String getDescSnapshot()
    {
        StringBuffer descSnapshot = new StringBuffer(super.getDescSnapshot());
        // length() counts top-level keys, so an empty descriptor leaves the inherited snapshot
        // untouched.
        if (h5Desc.length() != 0)
        {
            String h5Snapshot = ",\"h5\"" + ":" + h5Desc.toString();
            // Inserts before the last character, expected to be the closing brace: {"a":1} becomes
            // {"a":1,"h5":{...}}.
            descSnapshot.insert(descSnapshot.length() - 1, h5Snapshot);
        }
        return descSnapshot.toString();
    }

    /**
     * 添加平级属性
     *
     * @param key   ：key值
     * @param value ：需要放入的值
     */
    public void putTopLevel(String key, String value)
    {
        // A null section sends the call through to putNested's top-level branch.
        putInSection(null, key, value);
    }

    /**
     * 添加节点类型 （一层）
     *
     * @param section ：父key值
     * @param key     ：key值
     * @param value   ：需要放入的值
     */
    public void putInSection(String section, String key, String value)
    {
        // The single section is passed as subSection, which putNested treats as a direct child of
        // the root.
        putNested(null, section, key, value);
    }

    /**
     * 添加节点类型 （二层）
     *
     * @param section    ：父key值
     * @param subSection ：子key值
     * @param key        ：key值
     * @param value      ：需要放入的值
     */
    public synchronized void putNested(String section, String subSection, String key, String value)
    {
        try
        {
            // A section that does not exist makes getJSONObject throw; the exception is printed
            // and nothing is stored, so parents must exist first.
            if (!Utils.isEmpty(section))
            {

                h5Desc.getJSONObject(section).getJSONObject(subSection).put(key, value);
            }
            else if (!Utils.isEmpty(subSection))
            {
                h5Desc.getJSONObject(subSection).put(key, value);

            }
            else
            {
                h5Desc.put(key, value);
            }
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
    }

    public synchronized void setDescriptor(JSONObject h5Desc)
    {
        this.h5Desc = h5Desc;
    }

    /**
     * 删除属性
     */
    public void removeTopLevel(String key)
    {
        removeNested(null, null, key);
    }

    /**
     * 删除属性
     */
    public synchronized void removeNested(String section, String subSection, String key)
    {
        try
        {
            // Same routing as putNested; only JSONException is caught here.
            if (!Utils.isEmpty(section))
            {

                h5Desc.getJSONObject(section).getJSONObject(subSection).remove(key);
            }
            else if (!Utils.isEmpty(subSection))
            {
                h5Desc.getJSONObject(subSection).remove(key);

            }
            else
            {
                h5Desc.remove(key);
            }
        }
        catch (JSONException e)
        {
            Utils.printException(e);
        }
    }

    public boolean hasKey(String key)
    {
        return h5Desc.has(key);
    }

    public boolean hasDescriptor()
    {
        // Saves the current descriptor under the "h5.desc" key, as saveClientDesc does for
        // "client.desc"; the constructor reads it back from there.
        return descLoader.saveSingleRecord(h5Key, h5Desc);
    }

}
