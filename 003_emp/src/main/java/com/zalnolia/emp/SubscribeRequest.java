/*
 * An XMPP IQ that writes a pubsub subscribe or unsubscribe element for one node and jid. The node
 * gets the fixed pubsub path prefix when it is missing. getChildElementXML writes either a
 * subscribe element with a data form asking for delivery, or a plain unsubscribe element,
 * depending on the subscribe flag.
 */
package com.zalnolia.emp;

import org.jivesoftware.smack.packet.IQ;

public class SubscribeRequest extends IQ {

    private String node = "";
    private String jid = "";
    public boolean subscribe = true;

    /**
     * Leaves node and jid empty; PubSubIQProvider uses this constructor to represent a parsed
     * reply.
     */
    public SubscribeRequest(boolean sub) {
        subscribe = sub;
    }

    public SubscribeRequest(String newNode, String newJid, boolean sub) {
        // Example: "news" becomes "/home/ermp/ewp_pubsub/news", and a node that already starts
        // with the prefix is kept as is. A null newNode throws NullPointerException.
        if (!newNode.startsWith("/home/ermp/ewp_pubsub/")) {
            newNode = "/home/ermp/ewp_pubsub/" + newNode;
        }
        this.node = newNode;
        this.jid = newJid;
        subscribe = sub;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer bf = new StringBuffer();
        bf.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'> ");
        if (subscribe) {
            bf.append("<subscribe ");
            bf.append("node = '").append(node).append("' ");
            bf.append("jid = '").append(jid).append("' /> ");
            bf.append("<options> <x xmlns='jabber:x:data' type='submit'> ");
            bf.append(
                    "<field var='FORM_TYPE' type='hidden'>  <value>http://jabber.org/protocol/pubsub#subscribe_options</value> </field> ");
            // pubsub#deliver set to 1 asks the service to deliver published items to this
            // subscription.
            bf.append("<field var='pubsub#deliver'><value>").append("1").append("</value></field> ");
            bf.append("</x> </options> ");
        } else {
            bf.append("<unsubscribe ");
            bf.append("node='").append(node).append("' ");
            bf.append("jid='").append(jid).append("' /> ");
        }
        bf.append("</pubsub>");
        return bf.toString();
    }
}
