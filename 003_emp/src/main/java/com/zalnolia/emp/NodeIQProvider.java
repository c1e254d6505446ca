/*
 * Parses a disco-items style IQ result into a DiscoItemsRequest that holds a list of NodeInfo
 * entries. It pulls parser events until the closing query tag. A query start tag supplies the
 * parent node id, and each item start tag becomes a NodeInfo carrying that parent, its name
 * attribute and its node attribute. The fixed pubsub path prefix is removed from node ids, so they
 * keep only the part after it.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class NodeIQProvider implements IQProvider {// 获取订阅节点

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        DiscoItemsRequest iq = new DiscoItemsRequest();
        NodeInfo info;
        // parent starts empty, so an item seen before any query tag gets an empty parent id.
        String parent = "";

        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                Utils.printLog("XMPP", "NodeIQProvider parser name...:" + parser.getName());
                if ("item".equals(parser.getName())) {
                    info = new NodeInfo();
                    info.parentId = parent;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Example: a node attribute "/home/ermp/ewp_pubsub/news/sports" is stored
                        // as nodeId "news/sports"; attributes other than name and node are
                        // ignored.
                        if ("name".equals(parser.getAttributeName(i))) {
                            // 节点名称
                            info.nodeName = parser.getAttributeValue(i);
                        } else if ("node".equals(parser.getAttributeName(i))) {
                            // 节点URL
                            info.nodeId = parser.getAttributeValue(i).replace("/home/ermp/ewp_pubsub/", "");
                        }
                    }
                    iq.items.add(info);
                } else if ("query".equals(parser.getName())) {
                    // 父节点
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("node".equals(parser.getAttributeName(i))) {
                            parent = parser.getAttributeValue(i);
                            parent = parent.replace("/home/ermp/ewp_pubsub/", "");
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Parsing ends only at a closing query tag, which leaves the parser just past that
                // tag for the caller.
                if ("query".equals(parser.getName())) {
                    done = true;
                }
            }
        }
        return iq;
    }

}
