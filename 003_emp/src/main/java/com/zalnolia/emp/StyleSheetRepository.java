/*
 * Keeps style rules from several style files in one process-wide instance. loadStyles parses a
 * file's text into a map from style name to rule and records the file's load order. getStyle
 * searches the files newest first, so a later or reloaded file overrides earlier ones, and
 * clearStyles empties everything.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyleSheetRepository {
	protected final String repositoryName = "GlobalStyleRepository";

	private static StyleSheetRepository instance = null;

	/**
	 * Maps a file id to a HashMap from style name to rule text.
	 */
	private HashMap styleMaps = new HashMap();
	/**
	 * File ids in load order; the last entry wins in getStyle.
	 */
	private List styleOrder = new ArrayList();

	/**
	 * Matches a dot, a run without dots, an opening brace, a run without closing braces and a
	 * closing brace; the rule body may therefore contain dots.
	 */
	private final String styleRulePattern = "\\.([^\\.]+)(\\{)([^\\}]+)\\}";
	private final String classNamePattern = "\\.[^\\.]+(\\{)+";

	private StyleSheetRepository() {
	}

	public static StyleSheetRepository getInstance() {
		if (instance == null) {
			instance = new StyleSheetRepository();
		}
		return instance;
	}

	/**
	 * Load style sheet.
	 * 
	 * @param fileId
	 *            id of the style description file.
	 * @param styleData
	 *            style data.
	 */
	public void loadStyles(String fileId, String styleData) {
		if (Utils.isEmpty(fileId) || Utils.isEmpty(styleData)) {
			Utils.printLog(null,
					" ========== global style data error. ========== ");
			return;
		}

		HashMap styleMap = new HashMap();

		Pattern pattern = Pattern.compile(styleRulePattern);
		Matcher matcher = pattern.matcher(styleData);
		String styleRule = null;
		String styleName = null;

		// E.g. ".title{color:red}" gives the name "title" and the stored rule ".title{color:red"
		// with the closing brace dropped; a later rule with the same name in the same data
		// replaces it.
		while (matcher.find()) {
			styleRule = matcher.group();
			styleName = extractStyleName(styleRule);

			if (!Utils.isEmpty(styleName)) {
				if (styleRule.endsWith("}")) {
					styleRule = styleRule.substring(0, styleRule.length() - 1);
				}
				styleMap.put(styleName, styleRule);
			}
		}

		// Style sheet loaded over.
		styleMaps.put(fileId, styleMap);

		// A reloaded file moves to the end, so its rules again take priority.
		if (styleOrder.contains(fileId)) {
			styleOrder.remove(fileId);
		}
		styleOrder.add(fileId);
	}

	public void clearStyles() {
		Set set = styleMaps.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			HashMap hashMap = (HashMap) styleMaps.get(iterator.next());
			hashMap.clear();
		}
		styleMaps.clear();
		styleOrder.clear();
		System.gc();
	}

	/**
	 * 获取全局Style，后加载的样式文件优先。
	 * 
	 * @param key
	 *            样式名
	 * @return 样式规则；未找到时返回null
	 */
	public String getStyle(String key) {
		if (Utils.isEmpty(key)) {
			return null;
		}

		String styleRule = null;
		HashMap styleMap = null;
		String styleFileId = null;
		int count = styleOrder.size();

		// If files A then B both define "title", B's rule is returned; reloading A makes A's win.
		for (int i = count - 1; i >= 0; i--) {
			styleFileId = (String) styleOrder.get(i);
			styleMap = (HashMap) styleMaps.get(styleFileId);
			if (styleMap != null && styleMap.containsKey(key)) {
				styleRule = (String) styleMap.get(key);
				break;
			}
		}
		return styleRule;
	}

	/**
	 * Extract style name from style rule. If style rule data is illegal, then
	 * the method will return null.
	 */
	private String extractStyleName(String styleRule) {
		Pattern pattern = Pattern.compile(classNamePattern);
		Matcher matcher = pattern.matcher(styleRule.trim());

		String styleName = null;
		if (matcher.find()) {
			styleName = matcher.group();
			// Drops the leading dot and the final brace from the match, then trims spaces.
			styleName = styleName.substring(1, styleName.length() - 1);
			styleName = styleName.trim();
		}
		return styleName;
	}
}
