/*
 * A RetryableRequest whose completion is handed to a child node: isDone reads the first key of the
 * children map and asks the LeafNode stored there. It also carries its own enabled flag, which is
 * true by default.
 */
package com.zalnolia.emp;

import java.util.Map;

public class GroupNode extends RetryableRequest {

    public GroupNode() {
        super();
    }

    public GroupNode(String argKey) {
        super(argKey);
    }

    protected boolean enabled2 = true;

    public Map children;

    /**
     * Returns false when children is null or the first entry's value is null. Otherwise that value
     * must be a LeafNode. Which entry counts as first follows the map's iteration order, and an
     * empty map makes iterator().next() throw NoSuchElementException.
     */
    @Override
    public boolean isDone() {
        String key;
        if (null == children) {
            return false;
        }

        key = (String) children.keySet().iterator().next();
        if (children.get(key) == null) {
            return false;
        }

        return ((LeafNode) children.get(key)).isDone();
    }

    public boolean getEnabled() {
        return enabled2;
    }

    public void setEnabled2(boolean enabled2) {
        this.enabled2 = enabled2;
    }
}
