/*
 * Holds one pubsub event item, meaning its node, item id and entry fields, and serializes it back
 * to an event element in the pubsub#event namespace. PubSubEventParser fills it through the
 * setters while it reads an incoming stanza, and toXML rebuilds the same nested event, items, item
 * and entry shape from the getters. Every field starts as an empty string, so toXML writes empty
 * elements for anything that was never set.
 */
package com.zalnolia.emp;

import org.jivesoftware.smack.packet.PacketExtension;

public class PubSubEventExtension implements PacketExtension {

    /**
     * The parser strips the /home/ermp/ewp_pubsub/ prefix from the node id before storing it, so
     * toXML writes the short form.
     */
    private String itemId = "";
    private String nodeId = "";
    private String title = "";
    private String summary = "";
    private String type = "";
    /**
     * This holds the raw updated text, which the parser stores in the time column of pubsub_items.
     */
    private String updated = "";
    private String content = "";


    @Override
    public String getElementName() {
        // The element name and namespace returned here match the outer element that toXML writes.
        return "event";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/pubsub#event";
    }

    @Override
    public String toXML() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<event xmlns='http://jabber.org/protocol/pubsub#event'> ");
        buffer.append("<items node='").append(getNodeId()).append("'> ");
        buffer.append("<item id='").append(getItemId()).append("'> ");
        buffer.append("<entry> ");
        buffer.append("<title>").append(getTitle()).append("</title> ");
        buffer.append("<summary>").append(getSummary()).append("</summary> ");
        buffer.append("<type>").append(getType()).append("</type> ");
        buffer.append("<updated>").append(getUpdated()).append("</updated> ");
        buffer.append("<content>").append(getContent()).append("</content> ");
        buffer.append("</entry></item></items></event>");
        return buffer.toString();
    }


    public String getItemId() {
        return itemId;
    }

    public void setItemId(String aItemId) {
        itemId = aItemId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String aNodeId) {
        nodeId = aNodeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String aSummary) {
        summary = aSummary;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        type = aType;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String aUpdated) {
        updated = aUpdated;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String aContent) {
        content = aContent;
    }
}
