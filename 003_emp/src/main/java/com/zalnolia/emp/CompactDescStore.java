/*
 * Rewrites resource descriptors into a compact form: each ".zip" key becomes {"r":rev,"c":desc},
 * and each other key becomes its bare rev string. applyClientDesc converts whatever object it is
 * given in place. applyDescFlag rebuilds optionDesc or clientDesc as a new object, and
 * getDescSnapshot wraps clientDesc under "l" for sending.
 */
package com.zalnolia.emp;

import android.content.Context;

import com.zalnolia.emp.tool.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精简描述文件实现。
 * 将完整的描述（含 rev、desc 等字段）压缩为只含 r、c 字段的精简格式。
 */
public class CompactDescStore extends DescStore {

	/**
	 * 构造方法。
	 * 
	 * @param context 应用上下文。
	 * @param descLoader 离线存储加载器实例。
	 */
	public CompactDescStore(Context context, OfflineStore2 descLoader) {
		super(context, descLoader);
	}

	@Override
    public String getDescSnapshot() {
		// An example: a clientDesc of {"a.js":"3"} gives {"l":{"a.js":"3"}}, and an empty
		// clientDesc gives just "{}".
		StringBuffer res = new StringBuffer();
		res.append("{");
		if (clientDesc.length() != 0)
			res.append("\"l\":" + clientDesc.toString());
		res.append("}");
		return res.toString();
	}

	@Override
    public synchronized void applyClientDesc(JSONObject json) {
		try {
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject entry = json.optJSONObject(key);
				// Values that are not objects, or objects with no "rev" such as an already
				// compacted string, are left unchanged.
				if (entry == null || !entry.has("rev"))
					continue;
				if (key.endsWith(".zip")) {
					JSONObject res = new JSONObject();
					res.put("r", json.getJSONObject(key).getString("rev"));
					if (json.getJSONObject(key).has("desc")) {
						res.put("c", json.getJSONObject(key)
								.getJSONObject("desc"));
					}
					// Each entry is replaced in place while keys() iterates. Zips become
					// {"r":rev,"c":desc} and plain files become the rev string. A second pass
					// skips them, because the entries no longer hold a rev.
					json.put(key, res);
				} else {
					// An example: "index.html":{"rev":"5"} becomes "index.html":"5".
					json.put(key, json.getJSONObject(key).getString("rev"));
				}
			}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}

	@Override
    public synchronized void applyDescFlag(boolean isOption) {
		Iterator<String> iterator = null;
		JSONObject json = null, temp = null;
		try {
			if (isOption) {
				// The descriptor is copied by re-parsing its text, and the loop reads that copy.
				// The field is then replaced before the loop runs, so a JSONException partway
				// through leaves it holding only the entries converted so far.
				json = new JSONObject(optionDesc.toString());
				optionDesc = new JSONObject();
				temp = optionDesc;
			} else {
				json = new JSONObject(clientDesc.toString());
				clientDesc = new JSONObject();
				temp = clientDesc;
			}

				iterator = json.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONObject entry = json.optJSONObject(key);
					// Entries with no rev are copied across unchanged, so plain values such as a
					// session string survive the rebuild.
					if (entry == null || !entry.has("rev")) {
						temp.put(key, json.get(key));
						continue;
					}
					if (key.endsWith(".zip")) {
						JSONObject res = new JSONObject();
						res.put("r", json.getJSONObject(key).getString("rev"));
						if (json.getJSONObject(key).has("desc")) {
							res.put("c", json.getJSONObject(key)
									.getJSONObject("desc"));
						}
						temp.put(key, res);
					} else {
						temp.put(key, json.getJSONObject(key).getString("rev"));
					}
				}
		} catch (JSONException e) {
			Utils.printException(e);
		}
	}
}
