/*
 * Descriptor store that wraps each saved descriptor, and the client snapshot, in an object under a
 * "resources" key.
 */
package com.zalnolia.emp;

import android.content.Context;

public class ResourceDescriptor extends DescStore
{
    public ResourceDescriptor(Context context, OfflineStore2 cache)
    {
        super(context, cache);
    }

    @Override
    public synchronized boolean saveClientDesc()
    {
        // Example: clientDesc {"a":1} is saved as {"resources":{"a":1}}.
        String descText = "{\"resources\":" + clientDesc.toString() + "}";
        return saveClientDescText(descText);
    }

    @Override
    public synchronized boolean saveOptionDesc()
    {
        String descText = "{\"resources\":" + optionDesc.toString() + "}";
        return super.saveOptionDescText(descText);
    }

    @Override
    public synchronized boolean saveOptionServerDesc()
    {
        String descText = "{\"resources\":" + optionServerDesc.toString() + "}";
        return super.saveOptionServerDescText(descText);
    }

    @Override
    public String getDescSnapshot()
    {
        StringBuffer descSnapshot = new StringBuffer();

        // A client descriptor that already has a top-level "resources" key is returned as is;
        // otherwise it is wrapped, so the snapshot has that key either way.
        if (clientDesc.has("resources"))
        {
            descSnapshot.append(clientDesc.toString());
        }
        else
        {
            descSnapshot.append("{");
            descSnapshot.append("\"resources\":" + clientDesc.toString());
            descSnapshot.append("}");
        }

        return descSnapshot.toString();
    }
}
