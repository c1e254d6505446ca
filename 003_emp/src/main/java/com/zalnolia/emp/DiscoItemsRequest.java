/*
 * Builds an XMPP service-discovery items query for one pubsub node, and Smack wraps the returned
 * child element in the IQ stanza. The node path is always placed under the /home/ermp/ewp_pubsub/
 * prefix, except in the no-argument form, which leaves the node empty.
 */
package com.zalnolia.emp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class DiscoItemsRequest extends IQ {

    public List items = new ArrayList();
    private String nodeId = "";

    public DiscoItemsRequest(String aNodeId) {
        // The prefix is added only when it is missing, so "news" becomes
        // "/home/ermp/ewp_pubsub/news" and a full path is kept as is; a null id throws
        // NullPointerException here.
        if(!aNodeId.startsWith("/home/ermp/ewp_pubsub/")) {
            aNodeId = "/home/ermp/ewp_pubsub/"+aNodeId;
        }
        nodeId = aNodeId;
    }

    public DiscoItemsRequest() {
        nodeId = "";
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<query xmlns='http://jabber.org/protocol/disco#items' node='").append(nodeId).append("' >");
        buffer.append("<item jid='' name='' node=''/>");
        buffer.append("</query>");

        return buffer.toString();
    }
}
