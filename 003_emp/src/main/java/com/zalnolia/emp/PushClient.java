/*
 * Keeps the one XMPP connection in static fields shared by all instances, so a new PushClient only
 * replaces the context. connect works on a thread of its own: it drops any old connection through
 * stop, installs the pubsub parsers, connects and calls login. register may come before or after
 * connect. Whichever call finds both an open connection and an account does the login, which is
 * synchronized and checks that the connection is still the current one. After login, the
 * connection and JID are published in XmppGlobals and the sync starts; shutdown ends all of it.
 */
package com.zalnolia.emp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zalnolia.emp.tool.Utils;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The push client: one XMPP connection to the push server, shared by every instance. connect
 * opens it and, once register has given the account, registers that account in-band (an existing
 * one is kept), logs in and starts the publish-subscribe sync; new items arrive as pubsub events,
 * whose SHOW_NOTIFICATION broadcast becomes a notification that starts LaunchService when tapped.
 */
public class PushClient {

    /** The broadcast PubSubEventParser sends for a new item. */
    private static final String ACTION_SHOW_NOTIFICATION = "com.zalnolia.tools.androidpn.client.SHOW_NOTIFICATION";
    /** Domain of the push server; PubSubSync talks to its service pubsub.ermp. */
    private static final String SERVICE_NAME = "ermp";
    /**
     * Resource part of the JID, so fullJid ends in /emp.
     */
    private static final String RESOURCE = "emp";
    /**
     * Id of the notification channel, which is created before each notification on Android 8 and
     * later.
     */
    private static final String CHANNEL_ID = "push";

    /**
     * Holds the application context, so the static field never holds an activity; each new
     * instance replaces it.
     */
    private static Context context;
    private static int icon;
    /**
     * volatile because register writes these fields on the caller's thread while login reads them
     * on a worker thread.
     */
    private static volatile String username;
    private static volatile String password;
    /**
     * Set only after connect succeeds and cleared by stop. login compares against it to drop a
     * connection that has been replaced.
     */
    private static volatile XMPPConnection connection;
    private static BroadcastReceiver notificationReceiver;
    /**
     * The context the receiver was registered on, kept so that it can be unregistered there even
     * if context changes later.
     */
    private static Context receiverContext;

    public PushClient(Context aContext) {
        // Every instance overwrites the shared context, so the last one wins.
        context = aContext.getApplicationContext();
    }

    /**
     * Sets the drawable shown in push notifications.
     */
    public void setIcon(int aIcon) {
        icon = aIcon;
    }

    /**
     * Sets the account the connection logs in with (the user id is also the uid of the local
     * subscription rows), and logs in at once when already connected.
     */
    public void register(String user, String aPassword) {
        username = user;
        password = aPassword;
        LuaCallbackIds.uid = user;
        final XMPPConnection current = connection;
        // Only a connected but not yet logged-in connection triggers a login here. If connect is
        // still running, its own login call picks up the new account.
        if (current != null && current.isConnected() && !current.isAuthenticated()) {
            // Login does network I/O, so it is moved off the caller's thread.
            new Thread(new Runnable() {
                public void run() {
                    login(current);
                }
            }, "PushClient").start();
        }
    }

    /**
     * Connects to the push server at host:port on a thread of its own, closing any earlier
     * connection; a failure is logged.
     */
    public void connect(final String host, final String port) {
        // Registered on the caller's thread, before the connection exists, so the receiver is in
        // place before any event can arrive.
        registerReceiver();
        new Thread(new Runnable() {
            public void run() {
                // Runs first, so the old connection and sync state are gone before the new
                // connection is published.
                stop();
                try {
                    // Installed before connecting, so the first pubsub replies and events go
                    // through the app's parsers.
                    registerProviders();
                    ConnectionConfiguration config = new ConnectionConfiguration(host,
                            Integer.parseInt(port.trim()), SERVICE_NAME);
                    config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                    config.setCompressionEnabled(false);
                    XMPPConnection newConnection = new XMPPConnection(config);
                    newConnection.connect();
                    // Published only once connected, so login and stop never see a half-opened
                    // connection.
                    connection = newConnection;
                    Utils.printLog("XMPP", "connected to " + host + ":" + port);
                    login(newConnection);
                } catch (Exception e) {
                    Utils.printLog("XMPP", "connect to " + host + ":" + port + " failed: " + e);
                    Utils.printException(e);
                }
            }
        }, "PushClient").start();
    }

    /**
     * Disconnects and ends the sync; false when no connection was open.
     */
    public static boolean stop() {
        // Sync state is reset even when no connection is open, so a failed connect still leaves
        // nothing behind.
        PubSubSync.syncReady = false;
        PubSubSync.syncingNodes.clear();
        PubSubSync.syncingItemNodes.clear();
        XmppGlobals.xmppConnection = null;
        XmppGlobals.fullJid = null;
        // The connection is read and cleared before disconnecting, so a concurrent login finds it
        // is no longer current.
        XMPPConnection current = connection;
        connection = null;
        if (current == null) {
            return false;
        }
        current.disconnect();
        Utils.printLog("XMPP", "disconnected");
        return true;
    }

    /**
     * Stops the client and forgets its account and notification receiver.
     */
    public static void shutdown() {
        stop();
        username = null;
        password = null;
        if (notificationReceiver != null) {
            // Unregistered from the context it was registered on, which may differ from the
            // current one.
            receiverContext.unregisterReceiver(notificationReceiver);
        }
        notificationReceiver = null;
    }

    private static void registerProviders() {
        ProviderManager providers = ProviderManager.getInstance();
        providers.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new PubSubIQProvider());
        providers.addIQProvider("query", "http://jabber.org/protocol/disco#items", new NodeIQProvider());
        providers.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event",
                new PubSubEventParser());
    }

    /**
     * Registers the account (an existing one answers conflict), logs in, starts the sync and
     * reports the push token.
     */
    private static synchronized void login(XMPPConnection current) {
        String user = username;
        String pass = password;
        // Returns when there is no account, when stop or a newer connect has replaced the
        // connection, or when the connection is already logged in. Because the method is
        // synchronized, a register thread and the connect thread cannot both log in.
        if (user == null || current != connection || current.isAuthenticated()) {
            return;
        }
        try {
            try {
                // Creates the account on first use. An existing account answers 409 (conflict),
                // which is expected and not logged. Any other error, or one without an XMPP error,
                // is logged, and login is still tried.
                new AccountManager(current).createAccount(user, pass);
            } catch (XMPPException e) {
                if (e.getXMPPError() == null || e.getXMPPError().getCode() != 409) {
                    Utils.printLog("XMPP", "account registration: " + e);
                }
            }
            // A failed login throws and skips all the sync setup below, which leaves XmppGlobals
            // unset.
            current.login(user, pass, RESOURCE);
            XmppGlobals.xmppConnection = current;
            XmppGlobals.fullJid = current.getUser();
            Utils.printLog("XMPP", "logged in as " + XmppGlobals.fullJid);
            // Each login creates a new database helper and replaces the shared instance.
            PubSubDatabaseHelper.instance = new PubSubDatabaseHelper(context, "xmpppubsub.db");
            PubSubSync.syncReady = true;
            // The sync begins with the user's subscriptions and then fetches the tree from the
            // root node.
            PubSubSync.requestSubscriptions();
            PubSubSync.requestNode(PubSubDatabaseHelper.rootNodeId);
            // The push token is the user name.
            PushRegistrar.token = user;
            PushRegistrar.uploadToken();
        } catch (Exception e) {
            Utils.printLog("XMPP", "login as " + user + " failed: " + e);
            Utils.printException(e);
        }
    }

    /**
     * Registers the receiver of SHOW_NOTIFICATION once per application context.
     */
    private static synchronized void registerReceiver() {
        // A second connect with the same application context reuses the receiver already
        // registered.
        if (notificationReceiver != null && receiverContext == context) {
            return;
        }
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                showNotification(intent.getStringExtra("NOTIFICATION_ID"),
                        intent.getStringExtra("NODE_ID"),
                        intent.getStringExtra("NOTIFICATION_TITLE"),
                        intent.getStringExtra("NOTIFICATION_MESSAGE"));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SHOW_NOTIFICATION);
        // From API 33, a receiver registered at runtime must say whether it is exported; not
        // exported limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(notificationReceiver, filter);
        }
        receiverContext = context;
    }

    /**
     * Shows one notification per item; tapping it starts LaunchService with the node and item id.
     */
    private static void showNotification(String itemId, String nodeId, String title, String message) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = new Intent(context, LaunchService.class);
        launch.putExtra("nodeId", nodeId);
        launch.putExtra("itemId", itemId);
        // The id is derived from node and item, e.g. "news/42".hashCode(). The same item replaces
        // its own notification, while different items get separate PendingIntents. A null id
        // becomes "null".
        int id = String.valueOf(nodeId).concat("/").concat(String.valueOf(itemId)).hashCode();
        PendingIntent tap = PendingIntent.getService(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists only updates its name, so the channel is
            // created before every notification instead of being tracked.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Without a set icon the app's own icon is used, because a notification needs a small
        // icon.
        builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(tap);
        // Uses the same id as the PendingIntent, so a repeat of the same node and item replaces
        // the notification on screen.
        manager.notify(id, builder.build());
    }
}
