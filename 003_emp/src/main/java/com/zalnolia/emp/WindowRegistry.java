/*
 * Registry of GUIWindow objects keyed by integer window id, with a parallel map of StyleRepository
 * objects under the same ids. Windows are created on first request and removed together with their
 * DOM element and style repository. A window is found by walking up an element's ancestors. Both
 * maps are static, unsynchronized HashMaps shared by all callers.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.dom.StyleRepository;
import com.zalnolia.emp.gui.dialog.GUIWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WindowRegistry {
	
	private static HashMap windows = new HashMap();
	
	private static HashMap styleRepositories = new HashMap();
	
	/**
	 * An existing window for the id is returned unchanged, and windowElement and onBottom are not
	 * applied to it.
	 */
	public static GUIWindow getOrCreateWindow(EMPDocument empDoc, Element windowElement, int windowId, boolean onBottom) {
		GUIWindow guiWindow = (GUIWindow) windows.get(windowId);
		if(guiWindow==null){
			guiWindow = new GUIWindow(windowElement, onBottom);
			guiWindow.setWindowId(windowId);
			windows.put(windowId, guiWindow);
		}
		return guiWindow;
	}
	
	public static GUIWindow removeWindow(EMPDocument empDoc, int windowId) {
		GUIWindow guiWindow = (GUIWindow) windows.remove(windowId);
		if(guiWindow!=null){
			Document document = empDoc.getDocument();
			Element oldWindowElement = guiWindow.getWindowElement();
			Node branch = oldWindowElement.getParentNode();
			// The element and style repository are removed only when the window's element is a
			// direct child of the document root. The window leaves the map in either case. A
			// StyleRepository must exist under the id when this branch runs.
			if(branch!=null&&branch.equals(document.getDocumentElement())){
				branch.removeChild(oldWindowElement);
				StyleRepository sr = (StyleRepository) styleRepositories.get(windowId);
				sr.clear();
				styleRepositories.remove(windowId);
			}
		}
		
		return guiWindow;
	}
	
	public static HashMap getWindows() {
		return windows;
	}

	public static HashMap getStyleRepositories() {
		return styleRepositories;
	}
	
	/**
	 * Returns a new list in HashMap iteration order, which is unspecified, so findWindow has no
	 * fixed priority between windows.
	 */
	public static ArrayList getWindowList(){
		
		ArrayList list = new ArrayList();
		
		Iterator it = windows.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			GUIWindow app = (GUIWindow) entry.getValue();
			list.add(app);
		}
		return list;
	}
	
	/**
	 * Windows are tested in getWindowList order; null when self lies under none of them.
	 */
	public static GUIWindow findWindow(Element self){
		
		if(getWindowList()==null){
			return null;
		}
		
		Iterator it = getWindowList().iterator();
		while (it.hasNext()) {
			GUIWindow window = (GUIWindow) it.next();
			/* each registered window is checked: walk up from self until its element or the top of the element tree */
			Element windowElement = window.getWindowElement();
			
			// Walks up from self through element parents, comparing by identity with this window's
			// element.
			for (Element temp = self; temp != null; temp = (Element) temp.getParentNode()) {
				if (temp == windowElement) {
					return window;
				}
				// Stops before casting a parent that is not an element, such as the Document node.
				// e.g. for self under body under html, the walk ends at html when html is not this
				// window's element.
				if (temp.getParentNode().getNodeType() != Element.ELEMENT_NODE) {
					break;
				}
			}
		}
		return null;
	}
	
	public static boolean containsWindow(int id){
		return windows.containsKey(id);
	}
}
