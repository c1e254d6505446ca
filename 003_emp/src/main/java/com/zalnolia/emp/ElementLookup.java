/*
 * Answers element queries for a rendered document and wraps each hit in a LuaMetatable. findById
 * and findByClass read the id and class caches exposed through the getters, which
 * removeFromIdCache and removeFromClassCache prune subtree by subtree; findByTagName and
 * findMatching search the DOM directly. When the dirty flag is set, findByClass first re-sorts the
 * requested class list into document order using the ElementPosition user data on each element.
 * The find methods synchronize on this instance.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.gui.GUIRepository;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementLookup {
	private EMPRender render;
	/**
	 * Maps a class name to a List of Elements; findByClass sorts these lists in place.
	 */
	private Map classElements = new HashMap();
	/**
	 * Maps an id to a single Element.
	 */
	private Map idElements = new HashMap();
	/**
	 * When true, the next findByClass call sorts the list it was asked for and then clears the
	 * flag.
	 */
	private boolean dirty = false;

	public ElementLookup(EMPRender render) {
		this.render = render;
	}

	public Map getClassElements() {
		return classElements;
	}

	public Map getIdElements() {
		return idElements;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public synchronized Metatable[] findMatching(Document document,
			CLEntity condition) {
		// A null document or condition, or a condition with no pairs, gives null.
		if (document == null || condition == null || condition.getSize() <= 0) {
			return null;
		}

		ArrayList matches = new ArrayList();
		NodeList list = document.getDocumentElement().getChildNodes();
		Node node = null;
		Element element = null;
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Only top-level children that have a GUIRepository entry are searched; the others
				// and their subtrees are skipped.
				if (GUIRepository.get((Element) node) == null) {
					continue;
				}

				element = (Element) node;
				collectMatches(element, condition, matches);
			}
		}

		// No match gives null rather than an empty array, unlike findByTagName.
		length = matches.size();
		if (length > 0) {
			Metatable[] elements = new Metatable[length];
			matches.toArray(elements);
			return elements;
		}

		return null;
	}

	private void collectMatches(Element element, CLEntity condition,
			ArrayList matches) {
		// Pre-order: the element is tested before its children, so results follow document order
		// within each subtree.
		if (matchesAttributes(element, condition)) {
			matches.add(LuaMetatable.getInstance(render, element));
		}

		NodeList list = element.getChildNodes();
		int length = list.getLength();

		if (length > 0) {
			Node node = null;
			for (int i = 0; i < length; i++) {
				node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					collectMatches((Element) node, condition, matches);
				}
			}
		}
	}

	private boolean matchesAttributes(Element element, CLEntity condition) {
		// The condition keeps its own cursor and is reused for every element, so it must be
		// rewound before each test.
		condition.reset();
		String name = null, value = null;
		String attributeValue = null;
		while (condition.next()) {
			name = condition.getKey();
			value = condition.getValue();
			attributeValue = element.getAttribute(name);
			// Every pair must match, with values compared without case; the first mismatch ends
			// the test, so a condition name=Login matches name="login".
			if (attributeValue == null
					|| !attributeValue.equalsIgnoreCase(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据元素name定义索引。
	 * 
	 * @param document
	 *            索引元素范围。
	 * @param nameAttribute
	 *            name属性
	 * @return 索引结果
	 */
	public synchronized Metatable[] findByName(Document document,
			String nameAttribute) {
		// Single-pair condition, so the result and its null cases are those of findMatching.
		CLEntity condition = new CLEntity();
		condition.put("name", nameAttribute);
		return findMatching(document, condition);
	}

	/**
	 * 根据元素tagname定义索引。
	 * 
	 * @param document
	 *            索引元素范围
	 * @param tagName
	 *            tagname属性
	 * @return 索引结果
	 */
	public synchronized Metatable[] findByTagName(Document document,
			String tagName) {
		if (document == null) {
			return null;
		}

		ArrayList elements = new ArrayList();
		Metatable gElement = null;
		Node node = null;
		Element element = null;
		// getElementsByTagName yields descendants in document order; no match gives an empty
		// array, not null.
		NodeList list = document.getElementsByTagName(tagName);
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				element = (Element) node;
				gElement = LuaMetatable.getInstance(render, element);
				elements.add(gElement);
			}
		}

		Metatable[] allvalue = new Metatable[elements.size()];
		elements.toArray(allvalue);
		return allvalue;
	}

	/**
	 * 根据元素class定义检索索引。
	 * 
	 * @param document
	 *            索引元素范围。
	 * @param classAttribute
	 *            class属性
	 * @return 索引结果
	 */
	public synchronized Metatable[] findByClass(Document document,
			String classAttribute) {
		if (document == null || classAttribute == null) {
			return null;
		}

		if (classElements.containsKey(classAttribute)) {
			ArrayList elements = new ArrayList();
			List allElements = (List) classElements.get(classAttribute);

			// 按元素在文档中的位置做插入排序
			if (dirty) {
				for (int i = 1; i < allElements.size(); i++) {
					for (int j = i; j > 0; j--) {
						ElementPosition front = (ElementPosition) ((Element) allElements
								.get(j - 1)).getUserData("user_data_element_index");
						ElementPosition next = (ElementPosition) ((Element) allElements
								.get(j)).getUserData("user_data_element_index");
						if (front.compareTo(next) > 0) {
							Element temp = (Element) allElements.get(j);
							allElements.set(j, allElements.get(j - 1));
							allElements.set(j - 1, temp);
						} else{
							break;
						}
					}
				}
				dirty = false;
			}

			Metatable gElement = null;
			Element element = null;
			int length = allElements.size();
			// An empty cached list, like an unknown class name, gives null.
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					element = (Element) allElements.get(i);
					gElement = LuaMetatable.getInstance(render, element);
					elements.add(gElement);
				}

				Metatable[] allvalue = new Metatable[length];
				elements.toArray(allvalue);
				return allvalue;
			}
		}
		return null;
	}

	/**
	 * 根据元素id定义检索索引。
	 * 
	 * @param document
	 *            索引元素范围。
	 * @param idAttribute
	 *            id 属性。
	 * @return 索引结果。
	 */
	public synchronized Metatable findById(Document document, String idAttribute) {
		if (document == null || idAttribute == null) {
			return null;
		}

		// The lookup uses only the cache; the document argument serves just the null check.
		if (idElements.containsKey(idAttribute)) {
			Element element = (Element) idElements.get(idAttribute);
			if (element != null) {
				return LuaMetatable.getInstance(render, element);
			}
		}
		return null;
	}

	public void clearClassCache() {
		classElements.clear();
	}

	public void removeFromClassCache(Element e, boolean includeSelf) {
		if (e == null) {
			return;
		}

		if (includeSelf) {
			String currentClassValue = e.getAttribute("class");
			if (!Utils.isEmpty(currentClassValue)) {
				// Names are split on commas exactly as written, so each piece must equal a cache
				// key to be removed.
				String[] classNames = currentClassValue
						.split(",");
				int length = classNames.length;

				for (int i = 0; i < length; i++) {
					if (classElements.containsKey(classNames[i])) {
						((List) classElements.get(classNames[i])).remove(e);
					}
				}
			}
		}

		// Descendants are always pruned with includeSelf true, so includeSelf false clears only
		// the subtree below e.
		NodeList list = e.getChildNodes();
		int length = list.getLength();
		Node node = null;
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					removeFromClassCache((Element) node, true);
				}
			}
		}
	}

	public void clearIdCache() {
		idElements.clear();
	}

	public void removeFromIdCache(Element e, boolean includeSelf) {
		if (e == null) {
			return;
		}

		if (includeSelf) {
			String currentIdValue = e.getAttribute("id");
			// The id entry is removed whichever element it maps to.
			if (!Utils.isEmpty(currentIdValue)
					&& idElements.containsKey(currentIdValue)) {
				idElements.remove(currentIdValue);
			}
		}

		NodeList list = e.getChildNodes();
		int length = list.getLength();
		Node node = null;
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				node = list.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					removeFromIdCache((Element) node, true);
				}
			}
		}
	}
}
