/*
 * Walks a DOM element tree to register id attributes in the render's element query and to stamp
 * each child element with an ElementPosition chain under the user-data key
 * "user_data_element_index". indexElements recurses depth first, numbering element children from 1
 * and skipping text and other non-element nodes; the sibling helpers skip such nodes the same way.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementIndexer {
	/**
	 * Recurses past text, comment and other non-element siblings; returns null when no element
	 * lies before the node.
	 */
	public static Element previousElementSibling(Node nd) {
		Node node = nd.getPreviousSibling();
		if (node == null) {
			return null;
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			return (Element) node;
		} else {
			return ElementIndexer.previousElementSibling(node);
		}
	}

	public static Element nextElementSibling(Node nd) {
		Node node = nd.getNextSibling();
		if (node == null) {
			return null;
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			return (Element) node;
		} else {
			return ElementIndexer.nextElementSibling(node);
		}
	}

	/**
	 * 判断元素是否是唯一。
	 * 
	 * @param elements
	 *            元素集合
	 * @return true 某个节点是元素；false另外一种情况
	 */
	public static boolean isSingleElementList(NodeList elements) {
		// True only when the list holds exactly one node and that node is an element; a null list
		// gives false.
		if (elements == null || elements.getLength() != 1
				|| elements.item(0).getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}

		return true;
	}

	/**
	 * 索引元素。
	 * 
	 * @param render
	 *            渲染接口
	 * @param element
	 *            元素实例对象
	 * @param position
	 *            元素位置
	 */
	public static void indexElements(EMPRender render, Element element,
			ElementPosition position) {
		// index id
		String idAttribute = element.getAttribute("id");
		// The first element indexed with a given id keeps the entry; a later duplicate is reported
		// only in development mode and is otherwise ignored.
		if (!Utils.isEmpty(idAttribute)) {
			if (render.getEMPDocument().getElementQuery().getIdElements()
					.containsKey(idAttribute)) {
				if (EMPConfig.newInstance().isDevelopmentMode()) {
					render.errorAlert("id不唯一：" + idAttribute);
				}
			} else {
				render.getEMPDocument().getElementQuery().getIdElements()
						.put(idAttribute, element);
			}
		}

		// index element
		NodeList list = element.getChildNodes();
		int length = list.getLength();
		Node node = null;
		ElementPosition eIndex = null;
		int indexNumber = 0;
		for (int i = 0; i < length; i++) {
			node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Only element nodes advance the count: children text, div, text, span give div
				// index 1 and span index 2, each parented to this element's position.
				indexNumber++;
				eIndex = new ElementPosition(position, indexNumber);
				node.setUserData("user_data_element_index", eIndex, null);

				// The child is stamped before its subtree is indexed, so descendants chain their
				// positions from it.
				ElementIndexer
						.indexElements(render, (Element) node, eIndex);
			}
		}
	}
}
