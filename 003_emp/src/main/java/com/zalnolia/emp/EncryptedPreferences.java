/*
 * Stores strings in the SharedPreferences held by PreferenceDB through one editor created in the
 * constructor and reused by every method. Each write method commits, so changes reach storage
 * before it returns. putEncryptedStrings encrypts values first, while the module removals delete
 * keys of the form "module/..." together with "module.zip".
 */
package com.zalnolia.emp;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalnolia.emp.data.PreferenceDB;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EncryptedPreferences extends PreferenceDB {
	protected SharedPreferences.Editor editor = null;

	public EncryptedPreferences(Context context, String name) {
		super(context, name);
		// The editor is shared, so anything put but not committed, for example after an exception
		// mid-batch, is written by the next commit of any method.
		editor = preferences.edit();
	}

	@Override
	public boolean putString(String key, String value) {
		// Stores the value as given, without encryption; gives false when commit fails or an
		// exception is logged.
		boolean result = false;
		try {
			editor.putString(key, value);
			result = editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
		}
		return result;
	}
	
	public void putEncryptedStrings(Map map){
		if(map ==null || map.isEmpty()) return;
		try{
			Iterator<String> it = map.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				String value = (String)map.get(key);
				// Values are encrypted with AESAdapter under AESCipher.customerKey_ and
				// customerIv_, then Base64-encoded; a null value is put as null unchanged.
				if(value !=null){
					value = Base64.encode(AESAdapter.encrypt(value.getBytes(),
						AESCipher.customerKey_, AESCipher.customerIv_));
				}
				editor.putString(key,value);
			}
			editor.commit();
		}
		catch(Exception e){
			Utils.printException(e);
		}
	}

	@Override
	public boolean remove(String key) {
		try {
			editor.remove(key);
			return editor.commit();
		} catch (Exception e) {
			Utils.printException(e);
		}
		return false;
	}

	public void removeModule(String zipFileName) {
		if (!Utils.isEmpty(zipFileName)) {
			String moduleName = "";
			String key = "";
			Set<String> keys = preferences.getAll().keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				key = it.next();
				// A key belongs to a module when its text before the first "/" equals the name:
				// removing "news" drops "news/list.xml" and "news.zip" but keeps "newsfeed/a.xml".
				if (key != null && key.contains("/")) {
					moduleName = key.substring(0, key.indexOf("/"));
					if (moduleName.equals(zipFileName)) {
						editor.remove(key);
					}
				}
			}
			editor.remove(zipFileName + ".zip");
			editor.commit();
		}
	}
	
	public void removeKeys(List keys){
		if(keys !=null){
			Iterator<String> it = keys.iterator();
			while(it.hasNext()){
				editor.remove(it.next());
			}
			editor.commit();
		}
	}

	public void removeModules(List moduleNames) {
		if (moduleNames != null) {
			String moduleName = "";
			String key = "";
			Set<String> keys = preferences.getAll().keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				key = it.next();
				if (key != null && key.contains("/")) {
					moduleName = key.substring(0, key.indexOf("/"));
					if (moduleNames.contains(moduleName)) {
						editor.remove(key);
					}
				}
			}

			// The ".zip" key is removed for every listed name, whether or not any "name/..." key
			// was found.
			it = moduleNames.iterator();
			String zipName;
			while (it.hasNext()) {
				zipName = it.next();
				editor.remove(zipName + ".zip");
			}
			editor.commit();
		}
	}

	public void clearAll() {
		editor.clear();
		editor.commit();
	}
}
