/*
 * Plain holder filled from one pubsub item. Every field starts as an empty string, so absent parts
 * read as "" rather than null.
 */
package com.zalnolia.emp;

/**
 * One published pubsub item: its id, the node it belongs to and the fields of its entry; time is
 * the updated stamp, else the published one.
 */
public class ItemInfo {

    public String itemId = "";
    public String nodeId = "";
    public String type = "";
    public String content = "";
    public String title = "";
    public String summary = "";
    public String published = "";
    public String updated = "";
    public String time = "";
}
