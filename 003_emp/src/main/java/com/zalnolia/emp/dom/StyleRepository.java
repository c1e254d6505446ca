/*
 * Collects CSS rules from style text and applies them to element layouts. addStyle stores each
 * rule in a map keyed by selector. For each element, onFillStyle joins the tag rule, the class
 * rules and the inline style into one declaration string, and applyDeclarations passes each
 * property to the Layout. When this map has no rule for a key, lookups fall back to the
 * StyleSheetRepository singleton. Class names are also recorded against the element in the
 * document's class index.
 */
package com.zalnolia.emp.dom;

import com.zalnolia.emp.StyleSheetRepository;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class StyleRepository {
	protected final String TAG = "StyleRepository";

	/**
	 * Matches one rule such as ".btn{color:red;}": a dot, the selector, an opening brace, a body
	 * without '}', and the closing brace.
	 */
	private final String classRulePattern = "\\.([^\\.]+)(\\{)([^\\}]+)\\}";

	private final String selectorPattern = "\\.[^\\.]+(\\{)+";

	/**
	 * Matches one name:value declaration that ends in ';' or '}'; the value may contain ':' but
	 * not ';' or braces.
	 */
	private final String declarationPattern = "[A-Za-z]+(|[-_])[A-Za-z]+(?:[-_][A-Za-z]+)*:([^\\;\\{\\}]+)(\\;|\\})";

	/**
	 * Maps a selector without its dot, such as "btn" or "btn:active", to its rule text minus the
	 * closing brace; a later rule for the same selector replaces the earlier one.
	 */
	private HashMap styleMap = new HashMap();

	public  void clear() {
		styleMap.clear();
		System.gc();
	}

	public   void addStyle(String styleStr) {
		if (Utils.isEmpty(styleStr))
			return;
		Pattern classPattern = Pattern.compile(classRulePattern);
		Matcher matcher = classPattern.matcher(styleStr);
		while (matcher.find()) {
			String classDefine = matcher.group();
			String classTitle = extractSelector(classDefine);
			if (Utils.isEmpty(classTitle))
				continue;
			// The stored text keeps its ".btn{" head, which the declaration pattern does not match
			// because '{' follows instead of ':'.
			if (classDefine.endsWith("}"))
				classDefine = classDefine.substring(0, classDefine.length() - 1);
			styleMap.put(classTitle, classDefine);
		}
	}

	/**
	 * 获取CSS标题
	 * 
	 * @param classDefine
	 */
	private String extractSelector(String classDefine) {
		Pattern classPattern = Pattern.compile(selectorPattern);
		Matcher matcher = classPattern.matcher(classDefine.trim());
		if (matcher.find()) {
			String classTitle = matcher.group();
			// Example: ".btn{" loses its first and last characters and becomes "btn".
			classTitle = classTitle.substring(1, classTitle.length() - 1);
			return classTitle.trim();
		}
		return null;
	}

	/**
	 * With a pseudo state, each name gets a suffix, so "color" becomes "color_active". When a name
	 * repeats, the last value wins, so inline style, which buildStyleText appends last, overrides
	 * class and tag rules.
	 */
	private   void applyDeclarations(String declarationStr, Layout layout,PseudoState pseudoState) {
		HashMap declarationMap = new HashMap();
		Pattern declarationPattern = Pattern.compile(this.declarationPattern);
		Matcher matcher = declarationPattern.matcher(declarationStr.trim());
		while (matcher.find()) {
			String declaration = matcher.group();
			if (declaration != null) {
				String subDeclaration = declaration;
				if (subDeclaration.endsWith(";"))
					subDeclaration = subDeclaration.substring(0, subDeclaration.length() - 1);
				String[] keyValuePair = subDeclaration.split(":");
				if (keyValuePair.length >= 2) {
					if(pseudoState!=null){
						String stateAffix="_"+pseudoState.name();
						keyValuePair[0]=keyValuePair[0].trim()+stateAffix;
					}
					
					// Splitting on ':' also cuts values that contain colons, so the parts are
					// joined again: "background:url(a:b)" splits into "background", "url(a" and
					// "b)", and the value becomes "url(a:b)".
					StringBuffer strBuff = new StringBuffer();
					for (int i = 1; i < keyValuePair.length; i++) {
						String str = keyValuePair[i];
						strBuff.append(str);
						strBuff.append(":");
					}
					String attribute = strBuff.substring(0, strBuff.lastIndexOf(":")).trim();
					declarationMap.put(keyValuePair[0], attribute);
				}
			}
		}

		// 调整声明次序
		if (declarationMap.containsKey("border")) {
			// border, background-color and filter reach the layout before the other properties;
			// suffixed names such as "border_active" do not match these keys and go with the rest,
			// in HashMap order.
			String key = "border";
			layout.setStyleByName(key, (String) declarationMap.get(key), true);
			declarationMap.remove(key);
		}
		if (declarationMap.containsKey("background-color")) {
			String key = "background-color";
			layout.setStyleByName(key, (String) declarationMap.get(key), true);
			declarationMap.remove(key);
		}
		if (declarationMap.containsKey("filter")) {
			String key = "filter";
			layout.setStyleByName(key, (String) declarationMap.get(key), true);
			declarationMap.remove(key);
		}
		for (Map.Entry entry:(Set<Map.Entry>)declarationMap.entrySet()) {
			layout.setStyleByName((String)entry.getKey(), (String)entry.getValue(),true);
		}
		declarationMap.clear();
	}

	/**
	 * 构建style属性
	 * 
	 * @param element
	 * @param pseudoState
	 * @param doc
	 */
	private   String buildStyleText(Element element,PseudoState pseudoState,EMPDocument doc) {
		// The pseudo state becomes a ":active" or ":inactive" suffix on lookup keys, which matches
		// selectors stored as "btn:active".
		String stateAffix="";
		if(pseudoState!=null)
			stateAffix=":"+pseudoState.name();
		StringBuffer buff = new StringBuffer();
		String nodeName = element.getNodeName();
		if (!Utils.isEmpty(nodeName)) {
			nodeName=nodeName+stateAffix;
			String tagStyle = (String) styleMap.get(nodeName);
			if (Utils.isEmpty(tagStyle))
				tagStyle = StyleSheetRepository.getInstance().getStyle(nodeName);
			if (!Utils.isEmpty(tagStyle))
				buff.append(ensureSemicolon(tagStyle));
		}

		// 样式扩展，考虑是否可以继承类样式
		if (element.hasAttribute("no_class")) {
			// Only the first of no_class, class and extra_class found is used: no_class only
			// registers the element, class registers it and appends the rules, and extra_class
			// only appends them.
			String no_class = element.getAttribute("no_class");
			if (!Utils.isEmpty(no_class)) {
				String[] classTitles = no_class.split(",");
				for (String classTitle : classTitles) {
					registerElement(classTitle, element,doc);
				}
			}
		} else if (element.hasAttribute("class")) {
			String classAttr = element.getAttribute("class");
			if(!Utils.isEmpty(classAttr)){
				String[] classTitles = classAttr.split(",");
				for (String classTitle : classTitles) {
					registerElement(classTitle, element,doc);
					appendStyle(stateAffix, buff, classTitle);
				}
			}
		} else if (element.hasAttribute("extra_class")) {
			String classAttr = element.getAttribute("extra_class");
			if(!Utils.isEmpty(classAttr)){
				String[] classTitles = classAttr.split(",");
				for (String classTitle : classTitles) {
					appendStyle(stateAffix, buff, classTitle);
				}
			}
		}

		// 内联样式应用于自身，不牵涉伪对象
		if (pseudoState == null) {
			String inlineStyle = element.getAttribute("style");
			if (!Utils.isEmpty(inlineStyle)) {
				buff.append(ensureSemicolon(inlineStyle));
			}
		}
		return buff.toString();
	}

	private void appendStyle(String stateAffix, StringBuffer buff, String classTitle) {
		classTitle = classTitle.trim();
		classTitle=classTitle+stateAffix;
		String classStyle = (String) styleMap.get(classTitle);
		if (Utils.isEmpty(classStyle))
			classStyle = StyleSheetRepository.getInstance().getStyle(classTitle);
		if (!Utils.isEmpty(classStyle))
			buff.append(ensureSemicolon(classStyle));
	}

	/**
	 * No element is listed twice, because onFillStyle can build style text up to three times for
	 * the same element.
	 */
	private  void registerElement(String classTitle, Element element,EMPDocument doc) {
		if (!doc.getElementQuery().getClassElements().containsKey(classTitle)) {
			ArrayList elemList = new ArrayList();
			elemList.add(element);
			doc.getElementQuery().getClassElements().put(classTitle, elemList);
		} else {
			List elemList = (List) doc.getElementQuery().getClassElements().get(classTitle);
			if (!elemList.contains(element)){
				elemList.add(element);
				doc.getElementQuery().getClassElements().put(classTitle, elemList);
			}	
		}
	}

	/**
	 * Keeps concatenated blocks apart: "color:red" followed by "width:10" gives
	 * "color:red;width:10;".
	 */
	private   String ensureSemicolon(String styleAttr) {
		String styleStr = styleAttr.trim();
		if (!styleStr.endsWith(";"))
			styleStr = styleStr + ";";
		return styleStr;
	}

	/**
	 * Pseudo-class variants run only for layouts that support them, and are skipped when no rule
	 * produced text.
	 */
	public   void onFillStyle(Element node, Layout layout,EMPDocument doc) {
		String styleText= buildStyleText(node,null,doc);	
		applyDeclarations(styleText, layout,null);
		
		if(layout.isSupportPseudoClass()){
			styleText= buildStyleText(node,PseudoState.active,doc);	
			if(!Utils.isEmpty(styleText)){
				applyDeclarations(styleText, layout,PseudoState.active);
			}
			styleText= buildStyleText(node,PseudoState.inactive,doc);	
			if(!Utils.isEmpty(styleText)){
				applyDeclarations(styleText, layout,PseudoState.inactive);
			}
		}
	}
	
	public   enum PseudoState{
		active ,inactive
	}
}
