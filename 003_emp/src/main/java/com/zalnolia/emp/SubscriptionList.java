/*
 * As a request, getChildElementXML writes the fixed subscriptions query; items starts empty and is
 * filled from the reply.
 */
package com.zalnolia.emp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ asking the pubsub service for the user's subscriptions; as a reply it holds one NodeInfo per
 * subscribed node.
 */
public class SubscriptionList extends IQ {

    /**
     * A raw List with no element type; its entries are NodeInfo, so readers must cast.
     */
    public List items = new ArrayList();

    @Override
    public String getChildElementXML() {
        return "<pubsub xmlns='http://jabber.org/protocol/pubsub'><subscriptions/></pubsub>";
    }
}
