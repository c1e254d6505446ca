/*
 * Turns an incoming pubsub#event element into a PubSubEventExtension and, unless the event is a
 * retraction, stores it and notifies listeners. parseExtension pulls tokens until the closing
 * event tag, copying the node and item attributes and the text of the entry children. saveEvent
 * then sends a notification broadcast and upserts a row in pubsub_items through
 * PubSubDatabaseHelper.instance, after first selecting on item_id. Last, it calls the registered
 * Lua callback. The callback id and Lua index are static LuaCallbackIds fields, and a callback id
 * of zero turns off both the broadcast and the Lua call.
 */
package com.zalnolia.emp;

import android.content.Intent;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.tool.Utils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PubSubEventParser implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        PubSubEventExtension event = new PubSubEventExtension();
        // isBreak ends the loop only after the closing event tag, and isDelete records a retract
        // element seen anywhere before that tag.
        boolean isBreak = false;
        boolean isDelete = false;
        // Reads until the closing event tag, leaving the parser on it as Smack expects, so SHIM
        // headers after the event, if the server sends any, are parsed by Smack.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                Utils.printLog("XMPP", "~~~~parseExtension parser name...:"+parser.getName());
                // Element names are matched ignoring case, but attribute names are matched
                // case-sensitively.
                if ("items".equalsIgnoreCase(parser.getName())) {
                    for(int i=0; i<parser.getAttributeCount(); i++) {
                        if("node".equals(parser.getAttributeName(i))) {
                            event.setNodeId(parser.getAttributeValue(i));
                            // This strips the prefix that the request classes add, so
                            // "/home/ermp/ewp_pubsub/news" is stored as "news"; replace removes
                            // every occurrence, not only a leading one.
                            if(!Utils.isEmpty(event.getNodeId()))
                                event.setNodeId(event.getNodeId().replace("/home/ermp/ewp_pubsub/", ""));
                        }
                    }
                } else if ("item".equalsIgnoreCase(parser.getName())) {
                    for(int i=0; i<parser.getAttributeCount(); i++) {
                        if("id".equals(parser.getAttributeName(i))) {
                            event.setItemId(parser.getAttributeValue(i));
                        }
                    }
                } else if ("title".equalsIgnoreCase(parser.getName())) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the next call to next moves past it.
                    event.setTitle(parser.nextText());
                }  else if ("summary".equalsIgnoreCase(parser.getName())) {
                    event.setSummary(parser.nextText());
                }  else if ("type".equalsIgnoreCase(parser.getName())) {
                    event.setType(parser.nextText());
                }  else if ("updated".equalsIgnoreCase(parser.getName())) {
                    event.setUpdated(parser.nextText());
                }  else if ("content".equalsIgnoreCase(parser.getName())) {
                    event.setContent(parser.nextText());
                }  else if ("retract".equalsIgnoreCase(parser.getName())) {
                    // A retraction still returns the event with whatever fields were read, but it
                    // skips saveEvent, so no row is written and no broadcast or callback fires.
                    isDelete = true;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the end of the event element stops the loop, and the end tags of items,
                // item and entry are passed over.
                if ("event".equalsIgnoreCase(parser.getName()))
                    isBreak = true;
            }
            if (isBreak){
                if(!isDelete)// IM消息的保存
                    saveEvent(event);
                break;
            }
        }
        return event;
    }

    /**
     * 转义 SQL 字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubling each single quote keeps a value such as O'Neil inside its SQL literal as
        // 'O''Neil'. A null is passed through, and StringBuffer then appends it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private void saveEvent(PubSubEventExtension event) {
        // The broadcast goes out before the database write and regardless of whether the ids are
        // empty.
        if (LuaCallbackIds.pubSubCallbackId != 0) { // 显示通知栏
            showNotification(event);
        }
        String sql;
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT ").append("item_id").append(" FROM ").append("pubsub_items").append(" WHERE ").append("item_id").append(" = '").append(escapeSql(event.getItemId())).append("' ");
        sql = buffer.toString();
        // An empty result string from queryToJson selects INSERT, and any non-empty result selects
        // UPDATE of the existing row.
        if(PubSubDatabaseHelper.instance.queryToJson(sql).length()<1) {// 如果数据库不存在此记录则添加
            buffer.delete(0, buffer.length());
            // The content is escaped inline with the same quote doubling that escapeSql applies.
            String aElement = event.getContent().replace("\'", "\'\'");// 转义单引号
            buffer.append("INSERT INTO ").append("pubsub_items").append(" (");// 消息表
            buffer.append("item_id").append(" ,");// item_id 字段
            buffer.append("node_id").append(" ,");// node_id 字段
            buffer.append("title").append(" ,");// title 字段
            // The event's updated text is stored in the time column.
            buffer.append("time").append(" ,");// time 字段
            buffer.append("content").append(" ,");// content 字段
            buffer.append("type").append(" ,");// type 字段
            buffer.append("summary").append(") VALUES (");// summary 字段

            buffer.append("'").append(escapeSql(event.getItemId())).append("' ,");
            buffer.append("'").append(escapeSql(event.getNodeId())).append("' ,");
            buffer.append("'").append(escapeSql(event.getTitle())).append("' ,");
            buffer.append("'").append(escapeSql(event.getUpdated())).append("' ,");
            buffer.append("'").append(aElement).append("' ,");
            buffer.append("'").append(escapeSql(event.getType())).append("' ,");
            buffer.append("'").append(escapeSql(event.getSummary())).append("')");
            sql = buffer.toString();

            PubSubDatabaseHelper.instance.execSql(sql);

        } else { // 如果数据库存在此记录则更新
            buffer.delete(0, buffer.length());
            buffer.append("UPDATE ").append("pubsub_items").append(" SET ");
            buffer.append("node_id").append(" = '").append(escapeSql(event.getNodeId())).append("' ,");
            buffer.append("title").append(" = '").append(escapeSql(event.getTitle())).append("' ,");
            buffer.append("time").append(" = '").append(escapeSql(event.getUpdated())).append("' ,");
            buffer.append("content").append(" = '").append(escapeSql(event.getContent())).append("' ,");// content 字段
            buffer.append("type").append(" = '").append(escapeSql(event.getType())).append("' ,");// type 字段
            buffer.append("summary").append(" = '").append(escapeSql(event.getSummary())).append("'");// summary 字段
            // The row is matched on item_id alone, so the same item id arriving from another node
            // overwrites that row's node_id.
            buffer.append(" WHERE ").append("item_id").append(" = '").append(escapeSql(event.getItemId())).append("'");
            sql = buffer.toString();

            PubSubDatabaseHelper.instance.execSql(sql);
        }
        // 通知 lua 回调新推送的 node_id 和 item_id
        String eventNodeId = event.getNodeId();
        String eventItemId = event.getItemId();
        // Lua is called only when both ids are non-empty and a callback is registered; pubSubLuaIndex
        // picks the Lua instance.
        if(!Utils.isEmpty(eventNodeId) && !Utils.isEmpty(eventItemId) && LuaCallbackIds.pubSubCallbackId != 0) {
            EMPLuaFactory.getEMPLua(LuaCallbackIds.pubSubLuaIndex).callback(LuaCallbackIds.pubSubCallbackId, eventNodeId, eventItemId);
        }
    }

    /**
     * 显示新消息提示广播
     */
    private void showNotification(PubSubEventExtension event) {
        // The broadcast carries the item id, node id, title and summary as string extras, and the
        // receiver that handles this action decides what is shown.
        Intent intent = new Intent("com.zalnolia.tools.androidpn.client.SHOW_NOTIFICATION");
        intent.putExtra("NOTIFICATION_ID", event.getItemId());
        intent.putExtra("NODE_ID", event.getNodeId());
        intent.putExtra("NOTIFICATION_TITLE", event.getTitle());
        intent.putExtra("NOTIFICATION_MESSAGE", event.getSummary());
        // This uses the static context held by AndroidEMPBuilder, which has to be set before any
        // event with a registered callback arrives.
        AndroidEMPBuilder.mContext.sendBroadcast(intent);
    }
}
