/*
 * Parses a pubsub IQ payload into one of three results: a SubscriptionList when a subscriptions
 * element appears, a PubSubItemsRequest when an items element appears, and a SubscribeRequest
 * otherwise. Events are pulled until the closing pubsub tag. An item start tag opens an ItemInfo
 * that later child elements fill with their text, and the closing item tag sets its time and adds
 * it to the items list. After the loop a subscribe result is returned ahead of an items result,
 * and when neither exists SubscribeRequest(false) is returned.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PubSubIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        ItemInfo item = null;
        PubSubItemsRequest pubsubIQ = null;
        SubscribeRequest subscribeIQ = null;
        SubscriptionList subIQ = null;
        // The tags must arrive in order. Child fields such as type or content need an item tag
        // first, and last, count and a closing item need an items tag first; otherwise item or
        // pubsubIQ is null and the assignment throws NullPointerException.
        while (!done) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("subscriptions".equals(parser.getName())) {
                        Utils.printLog("XMPP", "^^^订阅关系^^^^");
                        subIQ = new SubscriptionList();
                    } else if ("subscription".equals(parser.getName())) {
                        if (subIQ != null) {
                            String node = "";
                            String sub = "";
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if ("node".equals(parser.getAttributeName(i))) {
                                    node = parser.getAttributeValue(i);
                                } else if ("subscription".equals(parser.getAttributeName(i))) {
                                    sub = parser.getAttributeValue(i);
                                } else if ("jid".equals(parser.getAttributeName(i))) {
                                }
                            }
                            // Only entries that name a node and whose subscription attribute is
                            // exactly subscribed are kept. For example, node
                            // "/home/ermp/ewp_pubsub/news" marked subscribed becomes nodeId
                            // "news", while a pending entry is skipped. The jid attribute is read
                            // past and not stored.
                            if (!Utils.isEmpty(node) && !Utils.isEmpty(sub) && "subscribed".equals(sub)) {
                                NodeInfo info = new NodeInfo();
                                node = node.replace("/home/ermp/ewp_pubsub/", "");
                                info.nodeId = node;
                                subIQ.items.add(info);
                            }
                        } else {
                            // 订阅节点
                            Utils.printLog("XMPP", "^^^订阅节点^^^^");
                            subscribeIQ = new SubscribeRequest(true);
                        }
                    } else if ("items".equals(parser.getName())) {
                        // 获取发布项列表
                        Utils.printLog("XMPP", "^^^获取发布项^^^^");
                        pubsubIQ = new PubSubItemsRequest();
                    } else if ("item".equals(parser.getName())) {
                        // 一条发布项信息
                        item = new ItemInfo();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("id".equals(parser.getAttributeName(i))) {
                                item.itemId = parser.getAttributeValue(i);
                            }
                        }
                    } else if ("type".equals(parser.getName())) {
                        // 发布信息类型
                        item.type = parser.nextText();
                    } else if ("content".equals(parser.getName())) {
                        // 发布信息内容
                        item.content = parser.nextText();
                        // Single quotes are doubled, as in SQL string literals, so it's becomes
                        // it''s.
                        item.content = item.content.replace("'", "''");
                    } else if ("title".equals(parser.getName())) {
                        // 标题
                        item.title = parser.nextText();
                    } else if ("summary".equals(parser.getName())) {
                        // 摘要
                        item.summary = parser.nextText();
                    } else if ("published".equals(parser.getName())) {
                        // 发布时间
                        item.published = parser.nextText();
                    } else if ("updated".equals(parser.getName())) {
                        // 更新时间
                        item.updated = parser.nextText();
                    } else if ("last".equals(parser.getName())) {
                        // 前一条发布项
                        pubsubIQ.afterId = parser.nextText();
                    } else if ("count".equals(parser.getName())) {
                        // 当前发布列表总条数
                        pubsubIQ.description = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("item".equals(parser.getName())) {
                        if (item != null) {
                            // time takes updated when it is non-empty and published otherwise.
                            if (!Utils.isEmpty(item.updated)) {
                                item.time = item.updated;
                            } else {
                                item.time = item.published;
                            }
                            pubsubIQ.items.add(item);
                        }
                    } else if ("pubsub".equals(parser.getName())) {
                        // A subscription list is returned right at the closing pubsub tag, ahead
                        // of any subscribe or items result.
                        done = true;
                        if (subIQ != null) {
                            return subIQ;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        if (subscribeIQ != null) {
            return subscribeIQ;
        } else if (pubsubIQ != null) {
            return pubsubIQ;
        } else {
            subscribeIQ = new SubscribeRequest(false);
            return subscribeIQ;
        }
    }
}
