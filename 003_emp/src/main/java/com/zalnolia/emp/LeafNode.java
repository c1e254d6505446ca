/*
 * A RetryableRequest that counts as done only when its key, url and data are all non-empty and its
 * enabled flag, false by default, has been set to true.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

public class LeafNode extends RetryableRequest {

    public LeafNode() {
        super();
    }

    public LeafNode(String argKey) {
        super(argKey);
    }

    protected boolean enabled3 = false;

    @Override
    public boolean isDone() {
        return Utils.isEmpty(key) || Utils.isEmpty(url) || Utils.isEmpty(data) ? false : enabled3;
    }

    public boolean getEnabled() {
        return enabled3;
    }

    public void setEnabled3(boolean enabled3) {
        this.enabled3 = enabled3;
    }

}
