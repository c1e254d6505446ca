/*
 * Static shared state: PushClient sets both fields on login and clears them in stop, so readers
 * test them for null.
 */
package com.zalnolia.emp;

import org.jivesoftware.smack.Connection;

/**
 * The push connection, once logged in, and the full JID (user@domain/resource) it logged in as;
 * both are set by PushClient and null while it is not logged in.
 */
public class XmppGlobals {

    public static String fullJid = null;
    public static Connection xmppConnection = null;
}
