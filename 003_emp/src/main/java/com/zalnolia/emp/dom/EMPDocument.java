/*
 * Holds the currently loaded DOM Document, the element its analysis chose as current, and a
 * StyleRepository, and routes element queries and event-handler updates to helper objects. Each
 * load method runs Analysis over a Document and replaces the document, the current element and the
 * repository's styles only when the analysis yields an element view; otherwise the earlier state
 * stays. Queries by id, name, tag, class key or CLEntity go to an ElementLookup bound to the
 * renderer, while the list-based searches walk the elements kept by the SharedInstance singleton
 * and wrap each match as a Metatable. Every method that reads or replaces the document field is
 * synchronized on this instance, whereas isInCurrentElement reads currentElement without locking.
 */
package com.zalnolia.emp.dom;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.ElementLookup;
import com.zalnolia.emp.SharedInstance;
import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.WindowRegistry;
import com.zalnolia.emp.gui.GUIRepository;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 文档模型：持有当前Document、当前元素及样式仓库，并提供元素查询
 */
public class EMPDocument {
	
	/**
	 * Passed to Analysis, ElementLookup and LuaMetatable.getInstance, so analyses, queries and
	 * wrapped elements all use the same renderer.
	 */
	private EMPRender renderer = null;
	
	private Resources resources = null;
	
	/**
	 * Singleton that supplies the element list walked by getElementList and the attribute
	 * searches, and that receives the event set and clear calls.
	 */
	private SharedInstance elementHolder;
	
	/**
	 * Built once in the constructor; every by-id, name, tag, key and property query and every
	 * cache refresh goes through this one instance.
	 */
	private ElementLookup elementQuery;
	
	/**
	 * Stays null until an analysis yields an element view; while null, createElement returns null
	 * and appendElement and removeElement do nothing.
	 */
	private Document document = null;
	
	/**
	 * Reset to the analysis's element view on each successful load; isInCurrentElement uses it as
	 * the root of the subtree it tests.
	 */
	private Element currentElement = null;
	
	/**
	 * Style text of the last successful load; loadDocumentWithId reads it, so that method expects
	 * an earlier successful load to have set it.
	 */
	private String styleText = null;
	
	/**
	 * Cleared and refilled on each successful load, so it holds only the current document's styles
	 * plus anything added through addStyle since then.
	 */
	private StyleRepository styleRepository = new StyleRepository();
	
	public EMPDocument(EMPRender renderer, Resources resources) {
		this.renderer = renderer;
		this.resources = resources;
		
		// The singleton is fetched once here, so every EMPDocument shares the same element list
		// and event state.
		this.elementHolder = SharedInstance.getInstance();
		this.elementQuery = new ElementLookup(this.renderer);
	}
	
	/**
	 * 获得文档模型
	 * 
	 * @return Document
	 */
	public synchronized Document getDocument() {
		return this.document;
	}
	
	public ElementLookup getElementQuery() {
		return this.elementQuery;
	}
	
	/**
	 * 加载Document
	 * 
	 * @param doc Document
	 */
	public synchronized Analysis loadDocument(Document doc) {
		// A null document returns null with no analysis, so callers must handle a null result as
		// well as an analysis whose element view is null.
		if (doc == null) {
			return null;
		}
		
		Analysis analysis = Analysis.analysisDocument(this.renderer, doc);
		// A failed analysis is still returned for the caller to inspect, but it leaves the
		// previous document, current element and styles untouched.
		if (analysis.mElementView != null) {
			this.document = null;
			this.document = doc;
			
			this.currentElement = null;
			this.currentElement = analysis.mElementView;
			
			// Clearing first keeps the previous document's styles out: after loading A and then B,
			// the repository holds only B's style.
			this.styleRepository.clear();
			
			this.styleText = analysis.mStyle.toString();
			this.addStyle(analysis.mStyle.toString());
		}
		
		return analysis;
	}
	
	/**
	 * 加载Document,带参数
	 * 
	 * @param doc Document
	 * @param map Map
	 */
	
	public synchronized Analysis loadDocumentWithMap(Document doc, Map map) {
		if (doc == null) {
			return null;
		}
		// Same flow as loadDocument; the map is only forwarded to the analysis.
		Analysis analysis = Analysis.analysisDocument(this.renderer, doc, map);
		if (analysis.mElementView != null) {
			this.document = null;
			this.document = doc;
			
			this.currentElement = null;
			this.currentElement = analysis.mElementView;
			
			this.styleRepository.clear();
			
			this.styleText = analysis.mStyle.toString();
			this.addStyle(analysis.mStyle.toString());
		}
		
		return analysis;
	}
	
	/**
	 * 加载带参数的 Document
	 * 
	 * @param doc Document
	 * @param param Map
	 * @param deb Map
	 */
	public synchronized Analysis loadDocumentWithMaps(Document doc, Map param, Map deb) {
		if (doc == null) {
			return null;
		}
		
		// Same flow as loadDocument; both maps are only forwarded to the analysis.
		Analysis analysis = Analysis.analysisDocument(this.renderer, doc, param, deb);
		if (analysis.mElementView != null) {
			this.document = null;
			this.document = doc;
			
			this.currentElement = null;
			this.currentElement = analysis.mElementView;
			
			this.styleRepository.clear();
			
			this.styleText = analysis.mStyle.toString();
			this.addStyle(analysis.mStyle.toString());
		}
		
		return analysis;
	}
	
	/**
	 * 加载Document，其样式登记到id对应的样式仓库，并把新元素插入当前文档
	 * 
	 * @param doc Document
	 * @param id int
	 */
	
	public synchronized Analysis loadDocumentWithId(Document doc, int id) {
		if (doc == null) {
			return null;
		}
		Analysis analysis = Analysis.analysisDocument(this.renderer, doc);
		// A fresh repository is registered under id and receives the current document's style
		// first and the new document's style second; this instance's own styleRepository, document
		// and current element are not changed.
		StyleRepository sr = new StyleRepository();
		WindowRegistry.getStyleRepositories().put(id, sr);
		sr.addStyle(this.styleText.toString());
		sr.addStyle(analysis.mStyle.toString());
		Element current = analysis.mElementView;
		
		// The new element is merged only when it belongs to another document. The current element
		// is detached, the new element is appended to the root, and the old current element is
		// appended after it, so a root with children [X, cur] becomes [X, new, cur].
		if (this.document != null && current != null && !current.getOwnerDocument().equals(this.document)) {
			Element temp = this.currentElement;
			this.removeElement(this.currentElement);
			this.appendElement(current);
			this.appendElement(temp);
		}
		return analysis;
	}
	
	/**
	 * 获得style Repository
	 * 
	 * @return StyleRepository
	 */
	public StyleRepository getStyleRepository() {
		return this.styleRepository;
	}
	
	/**
	 * 添加样式
	 * 
	 * @param style String
	 */
	public void addStyle(String style) {
		this.styleRepository.addStyle(style);
	}
	
	/**
	 * 创建EMPElement对象
	 * 
	 * @param tagName String
	 * @param type String
	 * @return Element
	 */
	public synchronized Element createElement(String tagName, String type) {
		if (this.document != null) {
			// The element name is the key GUIRepository builds from tag and type, not the bare tag
			// name.
			String name = GUIRepository.assembledKey(tagName, type);
			return this.document.createElement(name);
		} else {
			return null;
		}
	}
	
	/**
	 * 根据CLEntity条件，返回查找到的精确符合的所有元素
	 * 
	 * @param ecl CLEntity
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementsByProperty(CLEntity ecl) {
		// Searches always run against the current document, so results change after each
		// successful load.
		return this.elementQuery.findMatching(this.document, ecl);
	}
	
	/**
	 * 根据name，返回查找到的与传入参数相等的元素们
	 * 
	 * @param name String
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementsByName(String name) {
		return this.elementQuery.findByName(this.document, name);
	}
	
	/**
	 * 根据tagName，返回查找到的与传入参数相等的元素们，使用document进行查询
	 * 
	 * @param tagName String
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementsByTagName(String tagName) {
		return this.elementQuery.findByTagName(this.document, tagName);
	}
	
	/**
	 * 根据key，返回查找到的与传入参数相等的元素们
	 * 
	 * @param key String
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementsByKey(String key) {
		return this.elementQuery.findByClass(this.document, key);
	}
	
	/**
	 * 根据id查找元素
	 * 
	 * @param id String
	 * @return Metatable
	 */
	public synchronized Metatable getElementById(String id) {
		return this.elementQuery.findById(this.document, id);
	}
	
	/**
	 * 刷新指定element元素在class、id缓存中的记录；element为空时清空全部缓存
	 * 
	 * @param element Element
	 * @return void
	 */
	public void refreshElement(Element element, boolean byTagName) {
		// A null element clears both the class and the id cache; otherwise only that element's
		// entries are removed, with byTagName passed through to the lookup.
		if (element == null) {
			this.elementQuery.clearClassCache();
			this.elementQuery.clearIdCache();
		} else {
			this.elementQuery.removeFromClassCache(element, byTagName);
			this.elementQuery.removeFromIdCache(element, byTagName);
		}
	}
	
	/**
	 * 获得主体元素数组
	 * 
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementList() {
		Metatable[] tables = null;
		
		// Returns null rather than an empty array when the holder's list is null or empty;
		// otherwise the array keeps the list's order.
		List elements = this.elementHolder.getElements();
		if (elements != null && elements.size() > 0) {
			tables = new Metatable[elements.size()];
			for (int i = 0; i < elements.size(); i++) {
				Element element = (Element) elements.get(i);
				tables[i] = LuaMetatable.getInstance(this.renderer, element);
			}
		}
		return tables;
	}
	
	/**
	 * 是否存在属性值
	 * 
	 * @param attrName String
	 * @param value String
	 * @param element Element
	 * @return boolean
	 */
	private boolean hasAttributeValue(String attrName, String value, Element element) {
		// A missing attribute never matches, and the value is compared with String.equals, so the
		// match is exact and case-sensitive and a null value matches nothing.
		if (element.hasAttribute(attrName)) {
			if (element.getAttribute(attrName).equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 查找onclick、onchange、onfocus或onblur属性值与参数相同的元素对象
	 * 
	 * @param elementType String
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementsWithEventHandler(String elementType) {
		Metatable[] tables = null;
		
		List elements = this.elementHolder.getElements();
		if (elements != null && elements.size() > 0) {
			List beTables = new ArrayList();
			for (int i = 0; i < elements.size(); i++) {
				Element element = (Element) elements.get(i);
				// The four checks are OR-ed into one flag before a single add, so an element
				// appears at most once: with onclick="f" and onblur="f", a search for "f" returns
				// it once.
				boolean isTrue = false;
				if (this.hasAttributeValue(Entity.NODE_ATTRIBUTE_ONCLICK, elementType, element)) {
					isTrue = true;
				}
				if (this.hasAttributeValue(Entity.NODE_ATTRIBUTE_ONCHANGE, elementType, element)) {
					isTrue = true;
				}
				if (this.hasAttributeValue(Entity.NODE_ATTRIBUTE_ONFOCUS, elementType, element)) {
					isTrue = true;
				}
				if (this.hasAttributeValue(Entity.NODE_ATTRIBUTE_ONBLUR, elementType, element)) {
					isTrue = true;
				}
				if (isTrue) {
					beTables.add(LuaMetatable.getInstance(this.renderer, element));
				}
			}
			
			// Returns null instead of an empty array when no element matches.
			if (beTables.size() > 0) {
				tables = (Metatable[]) beTables.toArray(new Metatable[beTables.size()]);
			}
		}
		return tables;
	}
	
	/**
	 * 根据name属性查找有相同属性值的元素对象
	 * 
	 * @param elementName String
	 * @return Metatable[]
	 */
	public synchronized Metatable[] getElementsByNameAttribute(String elementName) {
		Metatable[] tables = null;
		
		List elements = this.elementHolder.getElements();
		if (elements != null && elements.size() > 0) {
			List beTables = new ArrayList();
			for (int i = 0; i < elements.size(); i++) {
				Element element = (Element) elements.get(i);
				boolean isTrue = false;
				// Only the name attribute is checked, with the same exact match as
				// hasAttributeValue.
				if (this.hasAttributeValue(Entity.NODE_ATTRIBUTE_NAME, elementName, element)) {
					isTrue = true;
				}
				if (isTrue) {
					beTables.add(LuaMetatable.getInstance(this.renderer, element));
				}
			}
			
			if (beTables.size() > 0) {
				tables = (Metatable[]) beTables.toArray(new Metatable[beTables.size()]);
			}
		}
		return tables;
	}
	
	/**
	 * 设置onchange事件
	 * 
	 * @param index int
	 * @return void
	 */
	public void setOnChangeHandler(int index) {
		// The index is passed unchanged with the event attribute name; what it selects is decided
		// inside SharedInstance.
		this.elementHolder.setEventValue(Entity.NODE_ATTRIBUTE_ONCHANGE, index);
	}
	
	/**
	 * 设置onblur事件
	 * 
	 * @param index int
	 * @return void
	 */
	public void setOnBlurHandler(int index) {
		this.elementHolder.setEventValue(Entity.NODE_ATTRIBUTE_ONBLUR, index);
	}
	
	/**
	 * 设置onfocus事件
	 * 
	 * @param index int
	 * @return void
	 */
	public void setOnFocusHandler(int index) {
		this.elementHolder.setEventValue(Entity.NODE_ATTRIBUTE_ONFOCUS, index);
	}
	
	/**
	 * 设置onclick事件
	 * 
	 * @param index int
	 * @return void
	 */
	public void setOnClickHandler(int index) {
		this.elementHolder.setEventValue(Entity.NODE_ATTRIBUTE_ONCLICK, index);
	}
	
	/**
	 * 删除onclick事件
	 * 
	 * @return void
	 */
	public void clearOnClickHandler() {
		// Only the attribute name is passed; the holder decides which element's handler is
		// removed.
		this.elementHolder.removeEvent(Entity.NODE_ATTRIBUTE_ONCLICK);
	}
	
	/**
	 * 删除onchange事件
	 * 
	 * @return void
	 */
	public void clearOnChangeHandler() {
		this.elementHolder.removeEvent(Entity.NODE_ATTRIBUTE_ONCHANGE);
	}
	
	/**
	 * 删除onfocus事件
	 * 
	 * @return void
	 */
	public void clearOnFocusHandler() {
		this.elementHolder.removeEvent(Entity.NODE_ATTRIBUTE_ONFOCUS);
	}
	
	/**
	 * 删除onblur事件
	 * 
	 * @return void
	 */
	public void clearOnBlurHandler() {
		this.elementHolder.removeEvent(Entity.NODE_ATTRIBUTE_ONBLUR);
	}
	
	/**
	 * 获得当前进行中的元素
	 * 
	 * @return Element
	 */
	public synchronized Element getCurrentElement() {
		return this.currentElement;
	}
	
	/**
	 * 将NewElement追加到现有元素中的末尾
	 * 
	 * @param newElement Element
	 */
	public synchronized void appendElement(Element newElement) {
		if (this.document != null && newElement != null) {
			// adoptNode moves the element and its subtree into this document, which appendChild
			// needs for a node from another document; the element becomes the root's last child.
			Element adpoElement = (Element) this.document.adoptNode(newElement);
			this.document.getDocumentElement().appendChild(adpoElement);
		}
	}
	
	/**
	 * 判断元素是否是当前元素内的元素
	 * 
	 * @param e Element
	 * @return boolean
	 */
	public boolean isInCurrentElement(Element e) {
		// Walks up the parent chain from e and returns true once it reaches currentElement itself,
		// so e equal to the current element also counts. The walk stops with false at null or at
		// any node that is not an element (node type 1 is ELEMENT_NODE), so it never climbs past
		// the Document node.
		Element current = this.currentElement;
		if (this.currentElement != null) {
			Node node = e;
			while (true) {
				if (node == current) {
					return true;
				}
				if (node == null) {
					return false;
				}
				if (node.getNodeType() == 1) {
					node = node.getParentNode();
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 移除指定的Element元素
	 * 
	 * @param e Element
	 */
	public synchronized void removeElement(Element e) {
		if (this.document != null && e != null) {
			// Elements of another document are ignored; for this document, removeChild on the root
			// element expects e to be a direct child of it, and under the DOM standard it throws
			// otherwise.
			if (e.getOwnerDocument().equals(this.document)) {
				this.document.getDocumentElement().removeChild(e);
			}
		}
	}
	
	/**
	 * 获得当前元素之前的那个元素
	 * 
	 * @param node Node
	 * @return Element
	 */
	public static Element getPreviousElement(Node node) {
		// Both sibling lookups are delegated to ElementIndexer.
		return ElementIndexer.previousElementSibling(node);
	}
	
	/**
	 * 获得当前元素之后的那个元素
	 * 
	 * @param node Node
	 * @return Element
	 */
	public static Element getNextElement(Node node) {
		return ElementIndexer.nextElementSibling(node);
	}
	
	/**
	 * 判断是否有且仅有一个Element
	 * 
	 * @param list NodeList
	 * @return boolean
	 */
	public static boolean isHasChildElement(NodeList list) {
		// Delegates the check to ElementIndexer.
		return ElementIndexer.isSingleElementList(list);
	}
}
