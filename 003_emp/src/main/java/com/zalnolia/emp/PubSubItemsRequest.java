/*
 * Builds a pubsub items retrieval IQ for one node, paired with a result-set-management block that
 * limits how many items come back and, optionally, where paging starts. The constructor chooses
 * the mode. A count with an optional after id pages through the node, and an item id with max 1
 * fetches a single item. The no-argument form leaves the node empty with a limit of 10. Node ids
 * get the same /home/ermp/ewp_pubsub/ prefix that DiscoItemsRequest adds.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class PubSubItemsRequest extends IQ {

    public List items = new ArrayList();
    private String nodeId = "";
    private String itemId = "";
    public String afterId = "";
    private int maxCount = 10;
    public String description;

    public PubSubItemsRequest(String aNodeId, int aCount, String aAfterId) {
        if(!aNodeId.startsWith("/home/ermp/ewp_pubsub/")) {
            aNodeId = "/home/ermp/ewp_pubsub/"+aNodeId;
        }
        nodeId = aNodeId;
        itemId = "";
        // An empty afterId leaves out the after element, so the first page is requested.
        afterId = aAfterId;
        maxCount = aCount;
    }

    public PubSubItemsRequest(String aNodeId, int aCount) {
        if(!aNodeId.startsWith("/home/ermp/ewp_pubsub/")) {
            aNodeId = "/home/ermp/ewp_pubsub/"+aNodeId;
        }
        nodeId = aNodeId;
        itemId = "";
        afterId = "";
        maxCount = aCount;
    }

    public PubSubItemsRequest(String aNodeId, String aItemId) {
        if(!aNodeId.startsWith("/home/ermp/ewp_pubsub/")) {
            aNodeId = "/home/ermp/ewp_pubsub/"+aNodeId;
        }
        nodeId = aNodeId;
        itemId = aItemId;
        afterId = "";
        // A single-item request still sends max 1 in the set block, alongside the item id.
        maxCount = 1;
    }

    public PubSubItemsRequest() {
        nodeId = "";
        itemId = "";
        afterId = "";
        maxCount = 10;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'> ");
        buffer.append("<items node='").append(nodeId).append("'> ");
        // With an item id, the request names that item inside items. Without one, for example with
        // max 10 and after abc, it asks for up to ten items following abc.
        if(!Utils.isEmpty(itemId))
            buffer.append("<item id='").append(itemId).append("'/>");
        buffer.append("</items>");
        buffer.append("<set xmlns='http://jabber.org/protocol/rsm'>");
        // maxCount is written unchecked, so zero or a negative count is sent to the server as is.
        buffer.append("<max>").append(maxCount).append("</max>");
        if(!Utils.isEmpty(afterId))
            buffer.append("<after>").append(afterId).append("</after>");
        buffer.append("</set>");
        buffer.append("</pubsub> ");
        return buffer.toString();
    }


}
