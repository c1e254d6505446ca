/*
 * Walks a parsed XML page once, during construction. Inline and external scripts go into
 * mScriptList, style text goes into mStyle, and the element that GUIRepository recognises as a
 * view is indexed and kept in mElementView. External script and CSS text can come from
 * caller-supplied cache maps, and each cached entry is removed once it is used. Every external
 * source that gets resolved is recorded in the out-link maps exposed by the getters, so they can
 * serve as the cache for a later Analysis. The parent constructor analyses a fragment under an
 * existing element, continuing that element's index and not flagging its id as a duplicate.
 */
package com.zalnolia.emp.dom;

import com.zalnolia.emp.BufferEntry;
import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.ElementPosition;
import com.zalnolia.emp.SharedInstance;
import com.zalnolia.emp.StyleSheetRepository;
import com.zalnolia.emp.gui.GUIRepository;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Analysis {
	private EMPRender render = null;
	/**
	 * Entries are kept in document order. Inline scripts carry a null name, external ones their
	 * unescaped src.
	 */
	public List mScriptList = new ArrayList();
	/**
	 * Each style piece is followed by a newline. Global linked styles go to StyleSheetRepository
	 * instead and are not appended here.
	 */
	public StringBuffer mStyle = new StringBuffer();
	public Element mElementView = null;
	private SharedInstance attributeProcessor;
	Map elementMap = new HashMap();

	public Map getOutLinkScriptList() {
		return outLinkScriptMap;
	}

	public Map getOutLinkCSSList() {
		return outLinkCSSMap;
	}

	/**
	 * Every constructor runs the whole analysis. Fields that initDocument reads (parent, caches)
	 * must be assigned before that call.
	 */
	private Analysis(EMPRender render, Document document) {
		this.render = render;
		attributeProcessor = SharedInstance.getInstance();
		mElementView = initDocument(document.getDocumentElement());
	}

	/**
	 * Set only by the parent constructor. It supplies the base position for indexing and the id
	 * exempted from the duplicate alert.
	 */
	private Element parentElement = null;
	/**
	 * Created on the first external script or CSS. It stays null when the page has none, so the
	 * getters can return null.
	 */
	private Map outLinkScriptMap = null;
	private Map outLinkCSSMap = null;
	/**
	 * The caller's own maps, not copies: consumed entries are removed from them.
	 */
	private Map scriptCache = null;
	private Map cssCache = null;

	private Analysis(EMPRender render, Document document, Element parent) {
		parentElement = parent;
		this.render = render;
		attributeProcessor = SharedInstance.getInstance();
		mElementView = initDocument(document.getDocumentElement());
	}

	private Analysis(EMPRender render, Document document, Map outLinkScriptMap) {
		scriptCache = outLinkScriptMap;
		this.render = render;
		attributeProcessor = SharedInstance.getInstance();
		mElementView = initDocument(document.getDocumentElement());
	}

	private Analysis(EMPRender render, Document document, Map outLinkCSSMap,
			Map outLinkScriptMap) {
		cssCache = outLinkCSSMap;
		scriptCache = outLinkScriptMap;
		this.render = render;
		attributeProcessor = SharedInstance.getInstance();
		mElementView = initDocument(document.getDocumentElement());
	}

	/**
	 * Each factory returns null for a null document instead of constructing.
	 */
	public static Analysis analysisDocument(EMPRender render,
			Document document, Element parent) {
		if (document == null) {
			return null;
		}
		return new Analysis(render, document, parent);
	}

	public static Analysis analysisDocument(EMPRender render, Document document) {
		if (document == null) {
			return null;
		}
		return new Analysis(render, document);
	}

	public static Analysis analysisDocument(EMPRender render,
			Document document, Map outLinkScriptMap) {
		if (document == null) {
			return null;
		}
		return new Analysis(render, document, outLinkScriptMap);
	}

	public static Analysis analysisDocument(EMPRender render,
			Document document, Map outLinkCSSMap, Map outLinkScriptMap) {
		if (document == null) {
			return null;
		}
		return new Analysis(render, document, outLinkCSSMap, outLinkScriptMap);
	}

	/**
	 * Recursively registers every attribute with the shared processor, records ids in the
	 * document's id map (first element wins), and unescapes attribute values and non-empty text in
	 * place. Each child element gets an ElementPosition under "user_data_element_index". Only
	 * element nodes are counted, starting at 1, so in <a/>text<b/> a gets 1 and b gets 2.
	 */
	private void indexElement(Element parent, ElementPosition parentNodeIndex) {
		NamedNodeMap attr = parent.getAttributes();
		for (int i = 0, len = attr.getLength(); i < len; i++) {
			Node nd = attr.item(i);
			String tmpName = nd.getNodeName();
			String attValue = nd.getNodeValue();
			attributeProcessor.addElement(tmpName, parent);
			if ("id".equals(tmpName)) {
				if (!(render.getEMPDocument().getElementQuery().getIdElements()
						.containsKey(attValue))) {
					render.getEMPDocument().getElementQuery().getIdElements()
							.put(attValue, parent);
				} else {
					// A duplicate id raises an alert only in development mode, and not when it
					// matches the parent element's id (case-insensitive).
					if (EMPConfig.newInstance().isDevelopmentMode()
							&& !(parentElement != null && parentElement != null && parentElement
									.getAttribute("id").equalsIgnoreCase(
											attValue))) {
						render.errorAlert("id不唯一：" + attValue);
					}
				}
			}
			// Unescaping happens after the id was stored, so the id map key is the raw attribute
			// value.
			parent.setAttribute(tmpName, Utils.insteadOfSpecillCharacter(
					attValue, false));
		}

		NodeList list = parent.getChildNodes();
		for (int i = 0, j = 0, len = list.getLength(); i < len; i++) {
			final Node nd = list.item(i);
			final short ndTp = nd.getNodeType();
			if (ndTp == Node.ELEMENT_NODE) {
				ElementPosition ep = new ElementPosition(parentNodeIndex,
						++j);
				nd.setUserData("user_data_element_index", ep, null);
				indexElement((Element) nd, ep);
			} else if (ndTp == Node.TEXT_NODE
					&& !Utils.isEmpty(nd.getNodeValue())) {
				nd.setNodeValue(Utils.insteadOfSpecillCharacter(
						nd.getNodeValue(), false));
			}
		}
	}

	/**
	 * Dispatches on tag name. Script, style and link are consumed and yield null. A recognised
	 * view element is indexed and returned without descending into it. Any other element searches
	 * its element children and keeps the last non-null result.
	 */
	public Element initDocument(final Element e) {
		String tagName = e.getNodeName();
		if (tagName.equals("script")) {
			String src = e.getAttribute("src");
			if (Utils.isEmpty(src)) {// 非外链脚本
				String script = Utils.insteadOfSpecillCharacter(
						e.getTextContent(), false);
				mScriptList.add(new BufferEntry(null, script.getBytes()));
			} else {// 外链脚本
				src = Utils.insteadOfSpecillCharacter(src, false);
				byte[] bytes = null;
				String script = null;
				// Cached text takes precedence over reading the resource, and removing the entry
				// means each cached source is used once.
				if (scriptCache != null && scriptCache.get(src) != null) {
					script = (String) scriptCache.get(src);
					mScriptList.add(new BufferEntry(src, script.getBytes()));
					scriptCache.remove(src);
				} else {
					bytes = render.getResources().readResFile(src);
					// An unreadable resource adds no script entry but is still recorded in the
					// out-link map with a null value.
					if (bytes != null) {
						script = new String(bytes);
						mScriptList.add(new BufferEntry(src, bytes));
					}
					// Sources beginning with "RYTL" are not logged.
					if (!src.startsWith("RYTL")) {
						Utils.printLog("Analysis-lua-src",
								"~~~~~~~~~~~~~~~~~src:" 
								+ src
								+ "--script:begin--~~~~~~~~~~~~~" 
								+ "\n" 
								+ (bytes == null ? "NULL" : (script))
								+ "\n" 
								+ "~~~~~~~~~~~~~~~~~~~~~script:end~~~~~~~~~~~~~~~~~~~~~");
					}
				}
				if (outLinkScriptMap == null) {
					outLinkScriptMap = new HashMap();
				}
				outLinkScriptMap.put(src, script);
			}
		} else if (tagName.equals("style")) {
			String style = null;
			String src = e.getAttribute("src");
			if (Utils.isEmpty(src)) {
				style = Utils.insteadOfSpecillCharacter(e.getTextContent(),
						false);
			} else {
				src = Utils.insteadOfSpecillCharacter(src, false);
				if (cssCache != null && cssCache.get(src) != null) {
					style = (String) cssCache.get(src);
					cssCache.remove(src);
				} else {
					style = render.getResources().readResFileToStr(src);
				}
				if (outLinkCSSMap == null) {
					outLinkCSSMap = new HashMap();
				}
				outLinkCSSMap.put(src, style);
			}
			if (!Utils.isEmpty(style)) {
				// In development mode, a full-width semicolon (checked first) or colon triggers an
				// alert showing the rule around it. Example: for ".a{color：red}", split is
				// ".a{color" (8 chars) and content is "：red}". start is max(0, 0-1) = 0 and end is
				// 4+8+1 = 13, so the whole rule is shown.
				if ((style.contains("；") || style.contains("："))
						&& EMPConfig.newInstance().isDevelopmentMode()) {
					String temp = "；";
					int index = style.indexOf(temp);
					if (index == -1) {
						temp = "：";
						index = style.indexOf(temp);
					}
					String split = style.substring(0, index);
					String content = style.substring(index);
					int start = Math.max(0, split.lastIndexOf(".") - 1);
					int end = content.indexOf("}") + split.length() + 1;
					String errAlert = "样式有误：" + "'" + temp + "'" + "\n"
							+ style.substring(start, end);
					render.errorAlert(errAlert);
				}
				// The style is appended even after an alert.
				mStyle.append(style).append("\n");
			}
		} else if (tagName.equals("link")) {
			// A link counts only when both ref and type are present and type is exactly text/css.
			String src = e.getAttribute("ref");
			String type = e.getAttribute("type");
			if (!Utils.isEmpty(src) && !Utils.isEmpty(type)
					&& type.equals("text/css")) {
				src = Utils.insteadOfSpecillCharacter(src, false);
				String global = e.getAttribute("global");
				// A global sheet is loaded into the shared repository under its src and is not
				// added to this page's mStyle.
				if ("true".equals(global)) {
					String style = "";
					StyleSheetRepository pool = StyleSheetRepository
							.getInstance();
					if (cssCache != null && cssCache.get(src) != null) {
						style = (String) cssCache.get(src);
						cssCache.remove(src);
						pool.loadStyles(src, style);
					} else {
						style = render.getResources().readResFileToStr(src);
						pool.loadStyles(src, style);
					}
					if (outLinkCSSMap == null) {
						outLinkCSSMap = new HashMap();
					}
					outLinkCSSMap.put(src, style);
					Utils.printLog("Analysis-global-style-ref",
							"~~~~~~~~~~~~~~~~~global-ref:" 
							+ src
							+ "--global-style:begin--~~~~~~~~~~~~~" + "\n" + style + "\n"
							+ "~~~~~~~~~~~~~~~~~~~~~global-style:end~~~~~~~~~~~~~~~~~~~~~");
				} else {
					String style = "";
					if (cssCache != null && cssCache.get(src) != null) {
						style = (String) cssCache.get(src);
						cssCache.remove(src);
					} else {
						style = render.getResources().readResFileToStr(src);
					}
					if (outLinkCSSMap == null) {
						outLinkCSSMap = new HashMap();
					}
					outLinkCSSMap.put(src, style);
					Utils.printLog("Analysis-style-ref", "~~~~~~~~~~~~~~~~~ref:" 
							+ src
							+ "--style:begin--~~~~~~~~~~~~~" 
							+ "\n"
							+ style
							+ "\n" 
							+ "~~~~~~~~~~~~~~~~~~~~~style:end~~~~~~~~~~~~~~~~~~~~~");
					mStyle.append(style).append("\n");
				}
			}
		} else {
			if (GUIRepository.get(e) != null) {
				ElementPosition view_p = null;
				// With a parent, the view reuses the parent's stored position as its base and gets
				// no user data of its own. Otherwise it becomes root position 1.
				if (parentElement != null) {
					view_p = (ElementPosition) parentElement
							.getUserData("user_data_element_index");
				} else {
					view_p = new ElementPosition(null, 1);
					e.setUserData("user_data_element_index", view_p, null);
				}
				indexElement(e, view_p);
				return e;
			}
			Element tmpElemnt = null;
			NodeList list = e.getChildNodes();
			final int listLen = list.getLength();
			// A single-node child list is searched only if ElementIndexer.isSingleElementList
			// accepts it.
			if (listLen > 1 || ElementIndexer.isSingleElementList(list)) {
				for (int i = 0, len = listLen; i < len; i++) {
					Node nd = list.item(i);
					if (nd.getNodeType() == Node.ELEMENT_NODE) {
						Element tm = initDocument((Element) nd);
						if (tm != null) {
							tmpElemnt = tm;
						}
					}
				}
			}
			return tmpElemnt;
		}
		return null;
	}

	/**
	 * Drops references and requests a collection. mStyle becomes null, so any later append throws,
	 * while mScriptList and the out-link maps are kept.
	 */
	public void clear() {
		render = null;
		mStyle.setLength(0);
		mStyle = null;
		mElementView = null;
		System.gc();
	}
}
