/*
 * Keeps a local database cache of an XMPP publish-subscribe node tree, the user's subscriptions
 * and each node's items in step with one fixed pubsub service, and serves item pages to Lua
 * scripts. Each request method builds an IQ with a fresh random packet id, registers a one-shot
 * listener filtered on that id, and then sends. The listener removes itself, handles ERROR or
 * RESULT, writes rows to pubsub_nodes, pubsub_subscriptions or pubsub_items, and may start further
 * requests: a collection child starts another node request, and a subscription starts an item
 * fetch. Static lists and flags record which fetches are in flight, and isSyncIdle reads them so
 * callers can avoid overlapping syncs. Lua results go back through EMPLuaFactory callbacks keyed
 * by script index and callback id.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.EMPLuaFactory;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与服务器同步订阅树、订阅项信息的类
 */
public class PubSubSync {

	/** 全局模块开关 */
	public static boolean syncReady = false;
	/** 同步订阅关系是否结束 */
	public static boolean finishSubscriptionsSync = false;
	/** 正在同步的节点信息 防止重复同步 */
	public static List syncingNodes = new ArrayList();
	/** 正在同步的节点下的条目信息 */
	public static List syncingItemNodes = new ArrayList();

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubling each single quote lets the value sit inside a single-quoted SQL literal, so
		// O'Brien becomes O''Brien. A null input stays null, and StringBuffer.append then writes
		// the four letters null into the statement.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 请求某一个节点的子节点信息
	 * 
	 * @param nodeID
	 *            获取的结点名称
	 */
	public static void requestNode(final String nodeID) {
		// The id is added to syncingNodes here and removed only when the reply listener finishes,
		// so a second call for the same node while its reply is pending returns at once.
		// Collection children are requested from inside the parent's listener before the parent is
		// removed. Because of that, syncingNodes stays non-empty until the whole subtree has
		// answered, which is what isSyncIdle type 1 relies on.
		if (syncingNodes.contains(nodeID))
			return;
		syncingNodes.add(nodeID);
		Utils.printLog("XMPP", "======开始同步节点====== " + nodeID + ", size :"
				+ syncingNodes.size());
		// The query asks the pubsub service for the children of nodeID. Its id comes from
		// generatePacketId so the listener below picks out exactly this reply.
		DiscoItemsRequest nodeIQ = new DiscoItemsRequest(nodeID);
		nodeIQ.setType(IQ.Type.GET);
		nodeIQ.setFrom(XmppGlobals.fullJid);
		nodeIQ.setTo("pubsub.ermp");
		nodeIQ.setPacketID(generatePacketId());

		// PacketTypeFilter over Packet.class accepts every packet, so in practice the packet id
		// alone selects the reply.
		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				nodeIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				// Removing itself first makes the listener one-shot; otherwise it would stay
				// registered on the shared connection and see later traffic.
				XmppGlobals.xmppConnection.removePacketListener(this);
				if (packet instanceof DiscoItemsRequest) {
					try {
						DiscoItemsRequest discoIQ = (DiscoItemsRequest) packet;
						// 错误处理
						if (discoIQ.getType() == IQ.Type.ERROR) {
							// 如果是409的错误，所添加的节点已经存在，不需要做任何处理
							if (discoIQ.getError().toString().contains("409")) {
							}
							else {
								// Errors whose text lacks 409 are only logged; neither error
								// branch writes to the database or retries.
								Utils.printLog(
										"XMPP",
										"Unknown error while requestNode:"
												+ discoIQ.getError()
														.getCondition());
							}
						}// 请求成功处理
						else if (discoIQ.getType() == IQ.Type.RESULT) {
							StringBuffer sqlString = new StringBuffer();
							JSONArray tmpJsonArray = null;
							Utils.printLog(
									"XMPP",
									nodeID + "======所有子节点数======"
											+ discoIQ.items.size());
							// Each child is upserted into pubsub_nodes: a SELECT on node_id
							// chooses between INSERT and UPDATE, and the one buffer is cleared
							// before each statement.
							for (int i = 0; i < discoIQ.items.size(); i++) {
								NodeInfo tmpNode = (NodeInfo) discoIQ.items
										.get(i);
								if (sqlString.length() > 0) {
									sqlString.delete(0, sqlString.length());
								}
								if (!Utils.isEmpty(tmpNode.nodeId)) {
									// A child reported without a parent is attached to the node
									// that was queried, so asking for node A gives its direct
									// children parent_id A.
									if (Utils.isEmpty(tmpNode.parentId))
										tmpNode.parentId = nodeID;
									Utils.printLog("XMPP", nodeID
											+ "======子节点ID：" + tmpNode.nodeId);
									sqlString.append("SELECT ")
											.append("node_id")
											.append(" FROM ")
											.append("pubsub_nodes")
											.append(" WHERE ")
											.append("node_id")
											.append(" = '")
											.append(escapeSql(tmpNode.nodeId))
											.append("' ");
									tmpJsonArray = PubSubDatabaseHelper
											.instance.queryToJson(
													sqlString.toString());
									// No matching row means the node is new locally, so it gets a
									// full row including its name.
									if (tmpJsonArray.length() < 1) {
										sqlString.delete(0, sqlString.length());
										sqlString
												.append("INSERT INTO ")
												.append("pubsub_nodes")
												.append(" (")
												.append("node_id")
												.append(", ")
												.append("node_name")
												.append(", ")
												.append("parent_id")
												.append(", ")
												.append("type")
												.append(") VALUES ('")
												.append(escapeSql(tmpNode.nodeId))
												.append("', '")
												.append(escapeSql(tmpNode.nodeName))
												.append("', '")
												.append(escapeSql(tmpNode.parentId))
												.append("', '")
												.append(escapeSql(tmpNode.type))
												.append("')");

									} else {
										// An existing row keeps its stored node_name; only
										// parent_id and type are refreshed.
										sqlString.delete(0, sqlString.length());
										// 添加节点父ID
										sqlString
												.append("UPDATE ")
												.append("pubsub_nodes")
												.append(" SET ")
												.append("parent_id")
												.append(" = '")
												.append(escapeSql(tmpNode.parentId))
												.append("' ,")
												.append("type")
												.append(" = '")
												.append(escapeSql(tmpNode.type))
												.append("'")
												.append(" WHERE ")
												.append("node_id")
												.append(" = '")
												.append(escapeSql(tmpNode.nodeId))
												.append("'");
									}
									PubSubDatabaseHelper.instance.execSql(
											sqlString.toString());
									// Only collection nodes are queried for children, so the
									// recursion stops at leaves. The child is registered in
									// syncingNodes before this parent's id is removed below.
									if ("collection"
											.equalsIgnoreCase(tmpNode.type))
										requestNode(tmpNode.nodeId);
								}
							}
						}
					} catch (Exception e) {
						// An exception on one child also skips the remaining children of this
						// reply, but the removal below still runs.
						Utils.printException(e);
					}
				} else {
					Utils.printLog("XMPP",
							"requestNode return Packet is not NodeIQ");
				}
				// Runs for every reply, whether error, result or an unexpected packet type, so a
				// node is never left marked as syncing once any answer arrives.
				syncingNodes.remove(nodeID);
				Utils.printLog("XMPP", "============结束同步节点============"
						+ nodeID + " : " + syncingNodes.size());
			}
		};
		// Adding the listener before sending means a fast reply cannot arrive before anything is
		// listening for it.
		XmppGlobals.xmppConnection.addPacketListener(packetListener,
				andFilter);
		Utils.printLog("XMPP", "requestNode send Packet is:"
				+ nodeIQ.toXML());
		// 发送
		XmppGlobals.xmppConnection.sendPacket(nodeIQ);
	}

	/****************************************************************************
	 * 
	 * 订阅树、订阅项同步
	 * 
	 ***************************************************************************/
	/**
	 * 订阅节点
	 * 
	 * @param nodeID
	 *            订阅点的名称
	 */
	public static void subscribeNode(final String nodeID, final int as_index,
			final int callbackId) {
		// On success the subscription is recorded locally, status 1 is reported and the node's
		// items are refreshed; on a server error status 0 is reported.
		Utils.printLog("XMPP", "subscribeNode ..." + nodeID);
		// The bare JID is everything before the first slash of fullJid, so name@domain/res gives
		// name@domain. fullJid must contain a slash, since indexOf returns -1 otherwise and
		// substring throws.
		SubscribeRequest subscribeIQ = new SubscribeRequest(nodeID,
				XmppGlobals.fullJid.substring(0, XmppGlobals.fullJid
						.indexOf("/")), true);
		subscribeIQ.setType(IQ.Type.SET);
		subscribeIQ.setFrom(XmppGlobals.fullJid);
		subscribeIQ.setTo("pubsub.ermp");
		subscribeIQ.setPacketID(generatePacketId());

		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				subscribeIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				XmppGlobals.xmppConnection.removePacketListener(this);
				Utils.printLog("XMPP", "subscribeNode reback ..."
						+ packet.toXML());
				if (packet instanceof SubscribeRequest) {
					try {
						SubscribeRequest subscribeIQ = (SubscribeRequest) packet;
						// 错误处理
						if (subscribeIQ.getType() == IQ.Type.ERROR) {
							// The Lua callback fires only when as_index is not -1 and callbackId
							// is not 0; either of those values means the caller wants no reply.
							if (as_index != -1 && callbackId != 0)
								EMPLuaFactory.getEMPLua(as_index).callback(
										callbackId, nodeID, 0);
							// 如果是409的错误，所订阅的节点已经添加过，不需要刷新
							if (subscribeIQ.getError().toString()
									.contains("409")) {

							}
							else {
								Utils.printLog(
										"XMPP",
										"Unknown error while subscribeNode:"
												+ subscribeIQ.getError()
														.getCondition());
							}

						}
						// 请求成功处理
						else if (subscribeIQ.getType() == IQ.Type.RESULT) {
							// The row pairs nodeID with the current LuaCallbackIds.uid;
							// applySubscriptions looks for exactly this pair to decide whether a
							// node is already subscribed.
							StringBuffer sqlString = new StringBuffer();
							// 订阅成功添加订阅节点信息，并请求数据
							sqlString
									.append("INSERT INTO ")
									.append("pubsub_subscriptions")
									.append(" (")
									.append("node_id")
									.append(", ")
									.append("uid")
									.append(") VALUES ('")
									.append(escapeSql(nodeID))
									.append("', '")
									.append(escapeSql(LuaCallbackIds.uid)).append("')");
							PubSubDatabaseHelper.instance.execSql(
									sqlString.toString());
							if (as_index != -1 && callbackId != 0)
								EMPLuaFactory.getEMPLua(as_index).callback(
										callbackId, nodeID, 1);
							// Items are fetched after the callback, so the script hears of the
							// subscription before the node's items reach pubsub_items.
							requestItemsOfNode(nodeID);
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
				} else {
					Utils.printLog("XMPP",
							"subscribeNode return Packet is not SubScribeNodeIQ.......");
					if (packet instanceof PubSubItemsRequest) {
						Utils.printLog("XMPP",
								"subscribeNode return Packet is ItemIQ........");
					}
				}
			}
		};
		XmppGlobals.xmppConnection.addPacketListener(packetListener,
				andFilter);
		Utils.printLog("XMPP", "subscribeNode send Packet :"
				+ subscribeIQ.toXML());
		// 发送
		XmppGlobals.xmppConnection.sendPacket(subscribeIQ);
	}

	/**
	 * 请求节点下的所有条目信息
	 * 
	 * @param subId
	 *            节点ID
	 */
	public static void requestItemsOfNode(final String subId) {
		// Replaces the cached items of one node with what the server returns for it.
		Utils.printLog("XMPP", "requestItemsOfNode :" + subId);
		// The delete runs before the duplicate check below. A call made while a fetch for the same
		// node is pending therefore still empties that node's items, and only the pending fetch
		// refills them.
		PubSubDatabaseHelper.instance.execSql(
				"DELETE FROM pubsub_items WHERE node_id == '"
						+ escapeSql(subId)
						+ "'");
		// syncingItemNodes holds nodes whose item fetch is in flight; isSyncIdle type 3 reports a
		// node as busy while it is listed.
		if (syncingItemNodes.contains(subId))
			return;
		syncingItemNodes.add(subId);
		Utils.printLog("XMPP", "======开始节点的条目信息====== " + subId);
		// pruneOldItems also uses 30 as the number of items it keeps per node.
		PubSubItemsRequest itemIQ = new PubSubItemsRequest(subId, 30);
		itemIQ.setType(IQ.Type.GET);
		itemIQ.setFrom(XmppGlobals.fullJid);
		itemIQ.setTo("pubsub.ermp");
		itemIQ.setPacketID(generatePacketId());

		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				itemIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		PacketListener itemPacketListener = new PacketListener() {
			public void processPacket(Packet packet) {
				XmppGlobals.xmppConnection.removePacketListener(this);
				if (packet instanceof PubSubItemsRequest) {
					try {
						PubSubItemsRequest itemIQ = (PubSubItemsRequest) packet;
						// 错误处理
						if (itemIQ.getType() == IQ.Type.ERROR) {
							// 如果是409的错误，所要更新的节点已经更新过，不需要再刷新
							if (itemIQ.getError().toString().contains("409")) {
							} else {
								Utils.printLog(
										"XMPP",
										"Unknown error while requestItemsOfNode:"
												+ itemIQ.getError()
														.getCondition());
							}
						}
						// 如果是成功，需要请求并解析订阅项数据
						else if (itemIQ.getType() == IQ.Type.RESULT) {
							// 解析条目信息
							StringBuffer sqlString = new StringBuffer();
							JSONArray tmpArr = null;
							Utils.printLog("XMPP", subId
									+ "######订阅节点 的发布项数目######"
									+ itemIQ.items.size());
							// Items with an empty itemId are skipped. The rest are upserted by
							// item_id, and a SELECT is still needed because the delete above
							// removed only this node's rows, so the same id may exist under
							// another node.
							for (int i = 0; i < itemIQ.items.size(); i++) {
								ItemInfo tmpItem = (ItemInfo) itemIQ.items
										.get(i);
								if (!Utils.isEmpty(tmpItem.itemId)) {
									Utils.printLog("XMPP", subId
											+ "######订阅节点的发布项ID：" + tmpItem.itemId);
									sqlString.delete(0, sqlString.length());
									sqlString
											.append("SELECT ")
											.append("item_id")
											.append(" FROM ")
											.append("pubsub_items")
											.append(" WHERE ")
											.append("item_id")
											.append(" = '").append(escapeSql(tmpItem.itemId))
											.append("' ");
									tmpArr = PubSubDatabaseHelper.instance
											.queryToJson(sqlString.toString());
									if (tmpArr.length() < 1) {
										sqlString.delete(0, sqlString.length());
										sqlString
												.append("INSERT INTO ")
												.append("pubsub_items")
												.append(" (")
												.append("item_id")
												.append(", ")
												.append("node_id")
												.append(", ")
												.append("title")
												.append(", ")
												.append("time")
												.append(", ")
												.append("content")
												.append(", ")
												.append("type")
												.append(", ")
												.append("summary")
												.append(") VALUES ('")
												.append(escapeSql(tmpItem.itemId))
												.append("', '")
												.append(escapeSql(subId))
												.append("', '")
												.append(escapeSql(tmpItem.title))
												.append("', '")
												.append(escapeSql(tmpItem.time))
												.append("', '")
												.append(escapeSql(tmpItem.content))
												.append("', '")
												.append(escapeSql(tmpItem.type))
												.append("', '")
												.append(escapeSql(tmpItem.summary))
												.append("')");

									} else {
										// The UPDATE also rewrites node_id, so an item stored
										// under another node moves to subId.
										sqlString.delete(0, sqlString.length());
										sqlString
												.append("UPDATE ")
												.append("pubsub_items")
												.append(" SET ")
												.append("node_id")
												.append(" = '").append(escapeSql(subId))
												.append("', ")
												.append("title")
												.append(" = '").append(escapeSql(tmpItem.title))
												.append("', ")
												.append("time")
												.append(" = '").append(escapeSql(tmpItem.time))
												.append("', ")
												.append("content")
												.append(" = '").append(escapeSql(tmpItem.content))
												.append("', ")
												.append("type")
												.append(" = '").append(escapeSql(tmpItem.type))
												.append("', ")
												.append("summary")
												.append(" = '").append(escapeSql(tmpItem.summary))
												.append("'")
												.append(" WHERE ")
												.append("item_id")
												.append(" = '").append(escapeSql(tmpItem.itemId))
												.append("'");
									}
									PubSubDatabaseHelper.instance.execSql(
											sqlString.toString());
								}
							}
						}
					} catch (Exception e) {
						// An exception on one item skips the rest of this reply, but the node is
						// still released from syncingItemNodes below.
						Utils.printException(e);
					}
				} else {
					Utils.printLog("XMPP",
							"requestItemsOfNode reback Packet is not ItemIQ.......");
				}
				// Released for every reply type, so the node can be fetched again once any answer
				// has arrived.
				syncingItemNodes.remove(subId);
				Utils.printLog("XMPP", "======结束同步节点的条目信息====== " + subId);
			}
		};

		XmppGlobals.xmppConnection.addPacketListener(itemPacketListener,
				andFilter);
		Utils.printLog("XMPP", "requestItemsOfNode send packet :"
				+ itemIQ.toXML());
		// 发送
		XmppGlobals.xmppConnection.sendPacket(itemIQ);
	}

	/**
	 * 请求某个节点下一页条目信息
	 * 
	 * @param subId
	 *            节点ID
	 * @param afterId
	 *            条目起始处ID
	 * @param as_index
	 * @param callbackId
	 */
	public static void requestRecentItems(final String subId,
			final String afterId, final int as_index, final int callbackId) {
		// Fetches one page after afterId straight from the server and returns it to the Lua caller
		// without touching the database.
		Utils.printLog("XMPP", "requestItemsOfNode :" + subId);
		// Nothing is added to syncingItemNodes here, so isSyncIdle does not see these page
		// requests.
		PubSubItemsRequest itemIQ = new PubSubItemsRequest(subId, 10, afterId);
		itemIQ.setType(IQ.Type.GET);
		itemIQ.setFrom(XmppGlobals.fullJid);
		itemIQ.setTo("pubsub.ermp");
		itemIQ.setPacketID(generatePacketId());

		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				itemIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				XmppGlobals.xmppConnection.removePacketListener(this);
				Utils.printLog("XMPP", "requestItemsOfNode reback packet = " + packet.toXML());
				if (packet instanceof PubSubItemsRequest) {
					try {
						PubSubItemsRequest requestResult = (PubSubItemsRequest) packet;
						// 错误处理
						if (requestResult.getType() == IQ.Type.ERROR) {
							// 如果是409的错误，所要更新的节点已经更新过，不需要再刷新
							if (requestResult.getError().toString()
									.contains("409")) {

							} else {
								Utils.printLog(
										"XMPP",
										"Unknown error while requestItemsOfNode:"
												+ requestResult.getError()
														.getCondition());
							}
							// On error the callback receives null items and a null afterId, and
							// unlike subscribeNode there is no check of as_index or callbackId
							// first.
							EMPLuaFactory.getEMPLua(as_index).callback(
									callbackId, null, null);
						}
						// 成功后返回订阅节点的订阅项
						else if (requestResult.getType() == IQ.Type.RESULT) {
							EMPLua empLua = EMPLuaFactory.getEMPLua(as_index);
							// convertItems builds a 1-based Lua table. The afterId from the server
							// goes back with it so the script can ask for the following page.
							CLEntity lvTable = convertItems(subId,
									requestResult.items);
							empLua.callback(callbackId, lvTable,
									requestResult.afterId);
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
				} else {
					Utils.printLog("XMPP",
							"requestItemsOfNode reback Packet is not ItemIQ........");
				}
			}
		};
		XmppGlobals.xmppConnection.addPacketListener(packetListener,
				andFilter);
		Utils.printLog("XMPP", "requestItemsOfNode send packet :"
				+ itemIQ.toXML());
		// 发送
		XmppGlobals.xmppConnection.sendPacket(itemIQ);
	}

	/**
	 * 产生IQ包的id
	 */
	public static String generatePacketId() {
		// A random UUID with its hyphens removed gives 32 hex characters, distinct per request, so
		// each listener's PacketIDFilter matches only its own reply.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * 批量对订阅关系做修改操作
	 * 
	 * @param mapNodes
	 *            key->订阅点(INT的关联数组的key是字符串)字段说明：要进行修改的节点<br>
	 *            value->0/1 订阅状态， 0代表未订阅，1代表已订阅
	 * @param as_index
	 * @param callbackId
	 */
	public static void applySubscriptions(HashMap mapNodes, final int as_index,
			final int callbackId) {
		// Nothing happens when fullJid is empty or mapNodes is null. Each key is a node name and
		// each value a string parsed as a float. A value of 0 means the node should end
		// unsubscribed and 1 means subscribed; any other number matches neither branch and is
		// ignored.
		if (!Utils.isEmpty(XmppGlobals.fullJid) && mapNodes != null) {
			Iterator iter = mapNodes.keySet().iterator();
			while (iter.hasNext()) {
				try {
					// The lookup uses the trimmed key, so a key with surrounding spaces finds no
					// value. The resulting exception, like a value that is not a String or not a
					// number, is caught below and skips only that entry.
					String nodeName = ((String) iter.next()).trim();
					float status = Float.valueOf(((String) mapNodes
							.get(nodeName)).trim());
					// 节点在数据库存放位置
					JSONArray nodeArrays = PubSubDatabaseHelper.instance
							.queryToJson(
									new StringBuilder()
											.append("select * from ")
											.append("pubsub_subscriptions")
											.append(" where ")
											.append("uid")
											.append(" = '")
											.append(escapeSql(LuaCallbackIds.uid))
											.append("' AND ")
											.append("node_id")
											.append(" = '")
											.append(escapeSql(nodeName)).append("'")
											.toString());
					// With status 0 and a stored row an unsubscribe is sent, and its listener
					// reports the outcome. With no row the node is already unsubscribed, so status
					// 1 is reported at once.
					if (status == 0) {
						if (nodeArrays.length() > 0) {
							requestUnsubscribeNode(nodeName, as_index,
									callbackId);
							continue;
						}
						if (as_index != -1 && callbackId != 0) {
							EMPLuaFactory.getEMPLua(as_index).callback(
									callbackId, nodeName, 1);
						}
						continue;
					}
					// With status 1 and no stored row the node is subscribed. With a row it is
					// already subscribed, so status 1 is reported and its items are refreshed.
					if (status == 1) {
						if (nodeArrays.length() < 1) {
							subscribeNode(nodeName, as_index, callbackId);
						} else {
							if (as_index != -1 && callbackId != 0)
								EMPLuaFactory.getEMPLua(as_index).callback(
										callbackId, nodeName, 1);
							requestItemsOfNode(nodeName);
						}
						continue;
					}
				} catch (Exception e) {
					Utils.printException(e);
				}
			}
		}
	}

	/**
	 * 请求取消订阅某个节点
	 * 
	 * @param nodeName
	 * @param as_index
	 * @param callbackId
	 */
	public static void requestUnsubscribeNode(final String nodeName,
			final int as_index, final int callbackId) {
		// On success the local subscription row is deleted and status 1 is reported; a server
		// error reports status 0.
		Utils.printLog("XMPP", "requestUnsubscribeNode......" + nodeName);
		// As in subscribeNode, fullJid must contain a slash or substring throws.
		SubscribeRequest subscribeIQ = new SubscribeRequest(nodeName,
				XmppGlobals.fullJid.substring(0, XmppGlobals.fullJid
						.indexOf("/")), false);
		subscribeIQ.setType(IQ.Type.SET);
		subscribeIQ.setFrom(XmppGlobals.fullJid);
		subscribeIQ.setTo("pubsub.ermp");
		subscribeIQ.setPacketID(generatePacketId());

		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				subscribeIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				XmppGlobals.xmppConnection.removePacketListener(this);
				Utils.printLog("XMPP",
						"requestUnsubscribeNode reback packet......"
								+ packet.toXML());
				// A reply parsed as SubscribeRequest is acted on only when it is an ERROR. The
				// delete below runs only for a RESULT reply that is some other IQ.
				if (packet instanceof SubscribeRequest) {
					try {
						SubscribeRequest subscribeIQ = (SubscribeRequest) packet;
						// 错误处理
						if (subscribeIQ.getType() == IQ.Type.ERROR) {
							if (as_index != -1 && callbackId != 0)
								EMPLuaFactory.getEMPLua(as_index).callback(
										callbackId, nodeName, 0);
							if (subscribeIQ.getError().toString()
									.contains("409")) {
							}
							else {
								Utils.printLog(
										"XMPP",
										"Unknown error while requestUnsubscribeNode:"
												+ subscribeIQ.getError()
														.getCondition());
							}
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
				} else if (packet instanceof IQ) {
					IQ iq = (IQ) packet;
					if (iq.getType() == IQ.Type.RESULT) {
						StringBuffer sqlString = new StringBuffer();
						// 用户id是否为数字
						boolean isMemoryUID = false;
						try {
							// A uid that parses as an int is written unquoted, so 42 gives uid =
							// 42 while abc gives uid = 'abc'. A failed parse leaves the quoted
							// form in use.
							Integer.parseInt(LuaCallbackIds.uid);
							isMemoryUID = true;
						} catch (NumberFormatException e) {
						}
						if (isMemoryUID) {
							sqlString.append("DELETE FROM ")
									.append("pubsub_subscriptions")
									.append(" WHERE ")
									.append("uid")
									.append(" = ")
									.append(LuaCallbackIds.uid)
									.append(" AND ")
									.append("node_id")
									.append(" = '").append(escapeSql(nodeName))
									.append("'");
						} else {
							sqlString.append("DELETE FROM ")
									.append("pubsub_subscriptions")
									.append(" WHERE ")
									.append("uid")
									.append(" = '")
									.append(escapeSql(LuaCallbackIds.uid))
									.append("' AND ")
									.append("node_id")
									.append(" = '").append(escapeSql(nodeName))
									.append("'");
						}
						PubSubDatabaseHelper.instance.execSql(
								sqlString.toString());
						// Status 1 is sent only after the delete, so a script reading
						// pubsub_subscriptions afterwards no longer finds the node.
						if (as_index != -1 && callbackId != 0)
							EMPLuaFactory.getEMPLua(as_index).callback(
									callbackId, nodeName, 1);
					}
				} else {
					Utils.printLog("XMPP",
							"requestUnsubscribeNode return Packet is not IQ");
				}
			}
		};
		XmppGlobals.xmppConnection.addPacketListener(packetListener,
				andFilter);
		Utils.printLog("XMPP", "requestUnsubscribeNode send Packet is:"
				+ subscribeIQ.toXML());
		// 发送
		XmppGlobals.xmppConnection.sendPacket(subscribeIQ);
	}

	/**
	 * 请求已订阅的节点
	 * 
	 */
	public static void requestSubscriptions() {
		// Resets the flag that isSyncIdle type 2 reads; it turns true again only once the reply
		// listener has run.
		finishSubscriptionsSync = false;
		Utils.printLog("XMPP",
				"xxxxxx开始订阅关系同步xxxxxx ;  mIsFinishSyncSubscriptionsIng:"
						+ finishSubscriptionsSync);
		SubscriptionList subscriptionIQ = new SubscriptionList();
		subscriptionIQ.setType(IQ.Type.GET);
		subscriptionIQ.setFrom(XmppGlobals.fullJid);
		subscriptionIQ.setTo("pubsub.ermp");
		subscriptionIQ.setPacketID(generatePacketId());

		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				subscriptionIQ.getPacketID()), new PacketTypeFilter(
				Packet.class));

		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				XmppGlobals.xmppConnection.removePacketListener(this);
				if (packet instanceof SubscriptionList) {
					try {
						SubscriptionList nodeIQ = (SubscriptionList) packet;
						// 错误处理
						if (nodeIQ.getType() == IQ.Type.ERROR) {
							// 如果是409的错误，所有要获取的节点已经存在本地了，不需要做任何处理
							if (nodeIQ.getError().toString().contains("409")) {
							}
							else {
								Utils.printLog(
										"XMPP",
										"Unknown error while requestSubscriptions:"
												+ nodeIQ.getError()
														.getCondition());
							}
						}
						// 请求成功处理
						else if (nodeIQ.getType() == IQ.Type.RESULT) {
							// 将请求返回的节点存放到数据库中
							StringBuffer sqlString = new StringBuffer();
							NodeInfo tmpNode = null;
							Utils.printLog("XMPP", "xxxxxx已订阅节点个数xxxxxx "
									+ nodeIQ.items.size());
							// Each subscribed node is inserted without checking for an existing
							// row, and then its items are refreshed.
							for (int i = 0; i < nodeIQ.items.size(); i++) {
								tmpNode = (NodeInfo) nodeIQ.items.get(i);
								sqlString.delete(0, sqlString.length());
								sqlString
										.append("INSERT INTO ")
										.append("pubsub_subscriptions")
										.append(" (")
										.append("uid")
										.append(", ")
										.append("node_id")
										.append(") VALUES ('")
										.append(escapeSql(LuaCallbackIds.uid))
										.append("', '").append(escapeSql(tmpNode.nodeId))
										.append("')");
								PubSubDatabaseHelper.instance.execSql(
										sqlString.toString());
								// These item fetches are asynchronous, so finishSubscriptionsSync
								// becomes true below while they may still be running; isSyncIdle
								// type 3 tracks them separately.
								requestItemsOfNode(tmpNode.nodeId);
							}
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
				} else {
					Utils.printLog("XMPP",
							"requestSubscriptions return Packet is not NodeIQ");
				}
				// Set for every reply, including errors and unexpected packet types, so a failed
				// sync still counts as finished. If no reply arrives, the flag stays false.
				finishSubscriptionsSync = true;

				Utils.printLog("XMPP", "xxxxxxxxxxxx订阅关系同步结束xxxxxxxxxxxx;"
						+ "   mIsFinishSyncSubscriptionsIng "
						+ finishSubscriptionsSync);
			}
		};
		XmppGlobals.xmppConnection.addPacketListener(packetListener,
				andFilter);
		Utils.printLog("XMPP", "requestSubscriptions send Packet is:"
				+ subscriptionIQ.toXML());
		// 发送
		XmppGlobals.xmppConnection.sendPacket(subscriptionIQ);
	}

	/**
	 * 获取订阅节点历史消息
	 * 
	 * @param nodeId
	 *            要获取节点item的节点
	 * @param afterId
	 *            从这个节点往前获取
	 * @param as_index
	 * @param callbackId
	 */
	public static void fetchItemsOfNode(String nodeId, String afterId,
			int as_index, int callbackId) {
		// An empty nodeId does nothing and makes no callback.
		if (!Utils.isEmpty(nodeId)) {
			// 如果afterId是空的，那么就从数据库里查询最早一条数据的条目id，以它请求后面的数据
			if (Utils.isEmpty(afterId)) {
				// Without afterId, the first item_id of the node ordered by ascending time is the
				// starting point for requestItemsPage. If the node has no cached items, nothing is
				// requested and the Lua callback never fires.
				String oldestItemId = null;
				try {
					// Opens its own helper on xmpppubsub.db with the Android context, separate
					// from PubSubDatabaseHelper.instance.
					oldestItemId = new PubSubDatabaseHelper(
							AndroidEMPBuilder.mContext, "xmpppubsub.db").queryFirstValue(new StringBuilder()
									.append("select item_id from pubsub_items where node_id = '")
									.append(escapeSql(nodeId))
									.append("'")
									.append(" order by ")
									.append("time")
									.append(" asc").toString());
					if (!Utils.isEmpty(oldestItemId)) {
						requestItemsPage(nodeId, oldestItemId, as_index,
								callbackId);
					}
				} catch (Exception e) {
					Utils.printException(e);
				}
			} else {
				requestRecentItems(nodeId, afterId, as_index, callbackId);
			}

		}
	}

	/**
	 * 同步某个节点下条目信息
	 * 
	 * @param nodeId
	 *            要同步的节点id
	 */
	public static void syncItemsOfNode(String nodeId) {
		// An empty nodeId is ignored; otherwise this is requestItemsOfNode.
		if (!Utils.isEmpty(nodeId)) {
			requestItemsOfNode(nodeId);
		}
	}

	/**
	 * 将条目列表转换为Lua表
	 * 
	 * @param items
	 * @return
	 */
	private static CLEntity convertItems(String nodeId, List items) {
		// Builds a table keyed 1, 2, 3 and so on, as Lua arrays expect, with one entry for each
		// item whose itemId is not empty.
		CLEntity array = new CLEntity();
		ItemInfo itemInfo = null;
		CLEntity item = null;
		String tmpValue = null;
		for (int i = 0; i < items.size(); i++) {
			itemInfo = (ItemInfo) items.get(i);
			if (!Utils.isEmpty(itemInfo.itemId)) {
				try {
					item = new CLEntity();
					// 条目标题
					tmpValue = Utils.isEmpty(itemInfo.title) ? "" : itemInfo.title;
					item.put("title", tmpValue);
					// 条目简介
					tmpValue = Utils.isEmpty(itemInfo.summary) ? "" : itemInfo.summary;
					item.put("summary", tmpValue);
					// 条目类型
					tmpValue = Utils.isEmpty(itemInfo.type) ? "" : itemInfo.type;
					item.put("type", tmpValue);
					// 条目时间戳
					tmpValue = Utils.isEmpty(itemInfo.time) ? "" : itemInfo.time;
					item.put("time", tmpValue);
					// 条目ID
					tmpValue = Utils.isEmpty(itemInfo.itemId) ? "" : itemInfo.itemId;
					item.put("item_id", tmpValue);
					// 节点ID
					tmpValue = Utils.isEmpty(itemInfo.nodeId) ? nodeId : itemInfo.nodeId;
					item.put("node_id", tmpValue);
					// Keys follow list position, so a skipped item leaves a gap: items a, one
					// without an id, and c become keys 1 and 3.
					array.put(i + 1, item);

				} catch (Exception e) {
					Utils.printException(e);
				}
			}
		}
		return array;
	}

	/**
	 * 同步服务可以使用
	 * 
	 * @param as_type
	 *            要同步的类型 2. 同步订阅关系树（包括订阅数据）3. 同步某节点（nodeId=同步某节点） 此时这个args参数时同步的节点id
	 * @param args
	 *            参数，其实是同步的某个节点的id
	 * @return false是不能使用，true是能使用
	 */
	public static boolean isSyncIdle(int as_type, String args) {
		// Returns false while syncReady is false. Type 1 is idle when no node tree request is
		// pending. Type 2 is idle once the last subscription sync has finished. Type 3 is idle
		// when args is not empty and that node's items are not being fetched. Any other type, or
		// type 3 with empty args, gives false.
		boolean result = false;
		if (syncReady) {
			if (as_type == 1) {
				result = syncingNodes.isEmpty() ? true : false;
			} else if (as_type == 2) {
				result = finishSubscriptionsSync == true ? true : false;
			} else if (as_type == 3) {
				if (!Utils.isEmpty(args)) {
					if (syncingItemNodes.isEmpty()) {
						result = true;
					} else if (syncingItemNodes.contains(args)) {
						result = false;
					} else {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps at most 30 items per node, deleting the oldest by time. Returns true for an empty
	 * nodeId, when nothing needs deleting, or when every delete returned an empty value. An
	 * exception is logged and leaves the result as it stood.
	 */
	public static boolean pruneOldItems(String nodeId) {
		boolean result = true;
		if (!Utils.isEmpty(nodeId)) {
			PubSubDatabaseHelper dbHelper = null;
			try {
				dbHelper = new PubSubDatabaseHelper(
						AndroidEMPBuilder.mContext, "xmpppubsub.db");
				StringBuffer sqlBuf = new StringBuffer();
				sqlBuf.append("Select count(*)");
				sqlBuf.append(" From ").append("pubsub_items");
				sqlBuf.append(" Where ")
						.append("node_id")
						.append(" = '").append(escapeSql(nodeId)).append("'");
				int itemsCount = Integer.parseInt(dbHelper
						.queryFirstValue(sqlBuf.toString()));
				// For example, 45 stored items give 15 to delete; with 30 or fewer nothing is
				// deleted.
				int needDeleteNumber = itemsCount - 30;
				if (itemsCount <= 30) {
				} else {
					sqlBuf.delete(0, sqlBuf.length());
					sqlBuf.append("Select ")
							.append("item_id");
					sqlBuf.append(" From ").append(
							"pubsub_items");
					sqlBuf.append(" Where ")
							.append("node_id")
							.append(" = '").append(escapeSql(nodeId));
					sqlBuf.append("' Order By ").append(
							"time");
					// limit 0, n takes the first n rows after ascending time order, which are the
					// oldest.
					sqlBuf.append(" asc limit 0, ").append(needDeleteNumber);
					JSONArray itemArray = dbHelper.queryToJson(sqlBuf
							.toString());
					JSONObject item = null;
					String itemId = "";
					for (int i = 0; i < itemArray.length(); i++) {
						item = (JSONObject) itemArray.get(i);
						// Each row holds only the selected item_id column, so this inner loop runs
						// once per row.
						for (Iterator iter = item.keys(); iter.hasNext();) {
							itemId = item.getString((String) iter.next());
							// 删除数据表中的数据
							sqlBuf.delete(0, sqlBuf.length());
							sqlBuf.append("Delete From ").append(
									"pubsub_items");
							sqlBuf.append(" Where ")
									.append("item_id")
									.append(" = '").append(escapeSql(itemId)).append("'");
							// A non-empty return from execSql marks the whole prune false, but the
							// remaining deletes still run.
							if (!Utils.isEmpty((String) dbHelper.execSql(sqlBuf
									.toString()))) {
								result = false;
							}
						}
					}
				}
			} catch (Exception e) {
				Utils.printException(e);
			} finally {
				try {
					// The helper is opened per call and closed here; if its constructor threw,
					// dbHelper is null and the resulting exception is swallowed.
					dbHelper.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * 请求某个节点下一页条目信息
	 * 
	 * @param subId
	 *            节点ID
	 * @param afterId
	 *            条目起始处ID
	 */
	public static void requestItemsPage(final String subId, String afterId,
			final int as_index, final int callbackId) {
		// Stores nothing locally. If the reply carries an afterId, no result is returned from
		// here; requestRecentItems is called with that id instead, and its listener makes the Lua
		// callback. Only a reply without an afterId is converted and returned directly.
		Utils.printLog("XMPP", "requestItemsOfNode :" + afterId);
		PubSubItemsRequest itemIQ = new PubSubItemsRequest(subId, afterId);
		itemIQ.setType(IQ.Type.GET);
		itemIQ.setFrom(XmppGlobals.fullJid);
		itemIQ.setTo("pubsub.ermp");
		itemIQ.setPacketID(generatePacketId());

		AndFilter andFilter = new AndFilter(new PacketIDFilter(
				itemIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				XmppGlobals.xmppConnection.removePacketListener(this);
				Utils.printLog("XMPP", "requestItemsOfNode reback packet = " + packet.toXML());
				if (packet instanceof PubSubItemsRequest) {
					try {
						PubSubItemsRequest requestResult = (PubSubItemsRequest) packet;
						// 错误处理
						if (requestResult.getType() == IQ.Type.ERROR) {
							// 如果是409的错误，所要更新的节点已经更新过，不需要再刷新
							if (requestResult.getError().toString()
									.contains("409")) {

							} else {
								Utils.printLog(
										"XMPP",
										"Unknown error while requestItemsOfNode:"
												+ requestResult.getError()
														.getCondition());
							}
							// On error the callback receives null items and a null afterId, with
							// no check of as_index or callbackId.
							EMPLuaFactory.getEMPLua(as_index).callback(
									callbackId, null, null);
						}
						// 成功后以返回的起始条目ID请求下一页数据
						else if (requestResult.getType() == IQ.Type.RESULT
								&& !Utils.isEmpty(requestResult.afterId)) {
							String afterItemId = requestResult.afterId;
							requestRecentItems(subId, afterItemId, as_index,
									callbackId);
						} else if (requestResult.getType() == IQ.Type.RESULT) {
							EMPLuaFactory.getEMPLua(as_index).callback(
									callbackId,
									convertItems(subId, requestResult.items),
									requestResult.afterId);
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
				} else {
					Utils.printLog("XMPP",
							"requestItemsOfNode reback Packet is not ItemIQ............");
				}
			}
		};
		XmppGlobals.xmppConnection.addPacketListener(packetListener,
				andFilter);
		// 发送
		XmppGlobals.xmppConnection.sendPacket(itemIQ);
	}
}
