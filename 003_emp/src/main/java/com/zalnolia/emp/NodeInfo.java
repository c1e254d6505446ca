/*
 * Plain holder for one node. All fields start as empty strings, so fields left unset read as "".
 */
package com.zalnolia.emp;

/**
 * One pubsub node as the server lists it: its id without the "/home/ermp/ewp_pubsub/" prefix,
 * display name, parent node and node type ("leaf" or "collection").
 */
public class NodeInfo {

    public String nodeId = "";
    public String nodeName = "";
    public String parentId = "";
    public String type = "";
}
