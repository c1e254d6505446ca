/*
 * Keeps a small record for each offline resource in three EncryptedPreferences stores (plugin,
 * single and H5), and maps resource names to their files under baseDir. Each record is a JSON
 * object holding the revision under "rev", plus an optional enabled flag, name and MIME type.
 * saveValueWithMime encrypts that record with AES using the customer key and IV, Base64-encodes it
 * and stores it under the resource path; each read method reverses those steps and returns one
 * field. A non-empty session adds "_session" to each store name and a "session/" folder to each
 * path, so sessions keep their records and files apart. Read failures are logged and become null,
 * false or an empty JSONObject.
 */
package com.zalnolia.emp;

import android.content.Context;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfflineStore2 {
	
	/**
	 * Store name prefixes: the constructor appends "_" plus the session, so session "s1" opens
	 * "emp_offline_plugin_s1", "emp_offline_single_s1" and "emp_offline_h5_s1".
	 */
	private final String pluginStoreName = "emp_offline_plugin";
	private final String singleStoreName = "emp_offline_single";
	private final String h5StoreName = "emp_offline_h5";
	public EncryptedPreferences pluginStore;
	public EncryptedPreferences singleStore;
	public EncryptedPreferences h5Store;
	/**
	 * Root the offline folders are under: FileManager.FILEROOT at construction.
	 */
	public String baseDir;
	/**
	 * "" or "session/": a session's files sit in folders of their own, as in AppOfflineSession.
	 */
	private String sessionDir = "";
	/**
	 * Field keys inside each encrypted record. saveValueWithMime writes them and the read methods
	 * look them up, so both sides must use the same names.
	 */
	private final String revKey = "rev";
	private final String enabledKey = "e";
	private final String nameKey = "n";
	private final String mimeKey = "mime";
		
	public  OfflineStore2(Context context) {
		this(context,null);
	}
	
	/**
	 * A null or empty session leaves both the store suffix and sessionDir empty, so stores and
	 * paths match those of the one-argument constructor.
	 */
	public  OfflineStore2(Context context, String session) {
		String ss = "";
		if(!Utils.isEmpty(session)){
			ss = "_"+session;
		}
		if(!Utils.isEmpty(session)){
			sessionDir = session + "/";
		}
		// Read once here, so each path built later uses the root as it was at construction.
		baseDir = FileManager.FILEROOT;
		pluginStore = new EncryptedPreferences(context, pluginStoreName+ss);
		singleStore = new EncryptedPreferences(context, singleStoreName+ss);
		h5Store = new EncryptedPreferences(context, h5StoreName+ss);
	}
		
	/**
	 * Returns the folder a zip bundle is unpacked to, e.g. "news.zip" gives
	 * FILEROOT + "plug-in-resources/news".
	 */
	public String getBundlePath(String zipName) {
		return resolvePath(zipName, baseDir);
	}

	/**
	 * Returns the path a downloaded file is saved to.
	 */
	public String getPath(String name) {
		return resolvePath(name, baseDir);
	}

	/**
	 * Resolves a resource name under root the way the offline managers save it: "x.zip" is the
	 * folder plug-in-resources/x, "x/y" the file y in it, any other name a file in
	 * offline-resources.
	 */
	public String resolvePath(String name, String root) {
		// The extension is cut at the first ".zip", so with sessionDir "s1/" the name "news.zip"
		// becomes root + "plug-in-resources/s1/news". The name must not be null.
		if (name.endsWith(".zip")) {
			return root + "plug-in-resources/" + sessionDir + name.substring(0, name.indexOf(".zip"));
		} else if (name.contains("/")) {
			// A name with a slash is a file inside an unpacked bundle: "news/index.html" becomes
			// root + "plug-in-resources/news/index.html".
			return root + "plug-in-resources/" + sessionDir + name;
		}
		// Other names, such as "logo.png", become root + "offline-resources/logo.png".
		return root + "offline-resources/" + sessionDir + name;
	}

	public boolean removeSingle(String key) {
		return singleStore.remove(key);
	}
	
	public boolean removePlugin(String key) {
		return pluginStore.remove(key);
	}
	
	public boolean removeFrom(String key, EncryptedPreferences preferences) {
		if(preferences != null) {
			return preferences.remove(key);
		}
		return false;
	}
	
	public void removeAll(List paths, EncryptedPreferences preferences) {
		if(preferences != null) {
			preferences.removeKeys(paths);
		}
	}
	
	public void removePluginEntry(String pluginName) {
		removeEntry(pluginName, pluginStore);
	}
	
	/**
	 * Removes by module name through removeModule, not by single key. A null store is ignored, as
	 * in the other bulk methods.
	 */
	private void removeEntry(String pluginName, EncryptedPreferences preferences) {
		if(preferences != null) {
			 preferences.removeModule(pluginName);
		}
	}
	
	public void clearAll(List names, EncryptedPreferences preferences) {
		if(preferences != null) {
			preferences.removeModules(names);
		}
	}
	
	public void clearStore(EncryptedPreferences preferences) {
		if(preferences != null) {
			preferences.clearAll();
		}
	}
	
	/**
	 * Every save method is synchronized on this instance, so saves through one OfflineStore2 run
	 * one at a time; the read methods are not synchronized.
	 */
	public synchronized boolean saveH5Record(String path, JSONObject record) {
		return saveValue(path, record, null, null, h5Store);
	}
	
	public synchronized boolean saveSingleRecord(String path, JSONObject obj) {
		return saveValue(path, obj, null, null, singleStore);
	}
	
	public synchronized boolean saveSingleValue(String path,  Object obj, Boolean enabled, String name) {
		return saveValue(path, obj, enabled, name, singleStore);
	}	
	
	public synchronized boolean savePluginValue(String path, String obj, Boolean enabled, String name) {
		return saveValue(path, obj, enabled, name, pluginStore);
	}
	
	public synchronized boolean saveValue(String path,  Object obj, Boolean enabled, String name, EncryptedPreferences preferences) {
		return saveValueWithMime(path, obj, enabled, name, null, preferences);
	}
	
	public synchronized void putAll(Map records, EncryptedPreferences preferences) {
		if(preferences != null) {
			preferences.putEncryptedStrings(records);
		}
	}
	
	/**
	 * Builds the record text by hand and then encrypts it. For obj "3", enabled true, name "News"
	 * and mime null, the plaintext is {"rev":"3","e":"true","n":"News"}; an empty name or mime
	 * leaves its field out. Returns putString's result, or false when the store is null or
	 * encrypting or storing throws.
	 */
	public synchronized boolean saveValueWithMime(String path,  Object obj, Boolean enabled, String name, String mime, EncryptedPreferences preferences) {
		if(preferences != null) {
			StringBuffer needsEncryptedString = new StringBuffer();
			needsEncryptedString.append("{\"").append(revKey).append("\":");
			// A String revision is written quoted and is read with readRev; a JSONObject is
			// embedded as an object and is read with readRevJson.
			if(obj instanceof String) {
				needsEncryptedString.append("\"").append(obj).append("\"");
			}else if(obj instanceof JSONObject){
				needsEncryptedString.append(obj);
			}
			// The flag is stored as the string "true" or "false", and readEnabled turns it back
			// into a boolean.
			if(enabled != null) {
				needsEncryptedString.append(",\"").append(enabledKey).append("\":")
				.append(("\"")).append(enabled.toString()).append("\"");
			}
			if(!Utils.isEmpty(name)) {
				needsEncryptedString.append(",\"").append(nameKey).append("\":")
				.append(("\"")).append(name).append("\"");
			}
			if(!Utils.isEmpty(mime)) {
				needsEncryptedString.append(",\"").append(mimeKey).append("\":")
				.append(("\"")).append(mime).append("\"");
			}
			needsEncryptedString.append("}");
			try {
				// Encoding uses the platform default charset, the same one the readers use through
				// new String, so text written and read on one device round-trips.
				return preferences.putString(path, Base64.encode(AESAdapter.encrypt(needsEncryptedString.toString().getBytes(), AESCipher.customerKey_, AESCipher.customerIv_)));
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
		return false;
	}
	
	public String getSingleRev(String path) {
		return readRev(path, singleStore);
	}
	
	public String getPluginRev(String path) {
		return readRev(path, pluginStore);
	}
	
	
	/**
	 * Returns null when the store is null, when nothing is stored under path, or when decryption,
	 * parsing or the "rev" lookup fails; failures are logged.
	 */
	public String readRev(String path, EncryptedPreferences preferences) {
		if(preferences != null) {
			String result = preferences.getString(path);
			if(!Utils.isEmpty(result)) {
				try {
					 return new JSONObject(new String(AESAdapter.decrypt(Base64.decodeToBytes(result), AESCipher.customerKey_, AESCipher.customerIv_))).getString(revKey);
				} catch (Exception e) {
					Utils.printException(e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Never returns null. A missing record or any failure gives a new empty JSONObject; this
	 * includes a revision stored as a plain string, where getJSONObject throws.
	 */
	public JSONObject readRevJson(String path, EncryptedPreferences preferences) {
		if(preferences != null) {
			String result = preferences.getString(path);
			if(!Utils.isEmpty(result)) {
				try {
					 return new JSONObject(new String(AESAdapter.decrypt(Base64.decodeToBytes(result), AESCipher.customerKey_, AESCipher.customerIv_))).getJSONObject(revKey);
				} catch (Exception e) {
					Utils.printException(e);
				}
			}
		}
		return new JSONObject();
	}
	
	
	public boolean isSingleEnabled(String path) {
		return readEnabled(path, singleStore);
	}
	
	public boolean isPluginEnabled(String path) {
		return readEnabled(path, pluginStore);
	}
	
	/**
	 * Gives false for a missing record, a record without "e" or a decryption error.
	 * Boolean.valueOf gives true only for "true", ignoring case.
	 */
	public boolean readEnabled(String path, EncryptedPreferences preferences ) {
		if(preferences != null) {
			String result = preferences.getString(path);
			if(!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(new String(AESAdapter.decrypt(Base64.decodeToBytes(result), AESCipher.customerKey_, AESCipher.customerIv_)));
					if(!json.has(enabledKey))
						return false;
					return Boolean.valueOf(json.getString(enabledKey));
				} catch (Exception e) {
					Utils.printException(e);
					return false;
				}
				
			}
		}
		return false;
	}
	
	public String getSingleName(String path) {
		return readName(path, singleStore);
	}
	
		
	public String getPluginName(String path) {
		return readName(path, pluginStore);
	}
	
	/**
	 * Returns the "n" field, or null when there is no record or no such field, or when decryption
	 * fails.
	 */
	public String readName(String path, EncryptedPreferences preferences ) {
		if(preferences != null) {
			String result = preferences.getString(path);
			if(!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(new String(AESAdapter.decrypt(Base64.decodeToBytes(result), AESCipher.customerKey_, AESCipher.customerIv_)));
					if(!json.has(nameKey))
						return null;
					else
						return json.getString(nameKey);
				} catch (Exception e) {
					Utils.printException(e);
				}
				
			}
		}
		return null;
	}
	
	/**
	 * Works like readName but for the "mime" field, which is written only when saveValueWithMime
	 * got a non-empty MIME type.
	 */
	public String readMime(String path, EncryptedPreferences preferences ) {
		if(preferences != null) {
			String result = preferences.getString(path);
			if(!Utils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(new String(AESAdapter.decrypt(Base64.decodeToBytes(result), AESCipher.customerKey_, AESCipher.customerIv_)));
					if(!json.has(mimeKey))
						return null;
					else
						return json.getString(mimeKey);
				} catch (Exception e) {
					Utils.printException(e);
				}
				
			}
		}
		return null;
	}
	
	/**
	 * Reads a different stored format: a wrapper {"r":"<Base64>"} whose inner text is cut out and
	 * decrypted, so {"r":"QUJD"} yields the decryption of "QUJD". Unlike the other readers, this
	 * one needs a non-null preferences.
	 */
	public String readPayload(String k ,EncryptedPreferences preferences) {
		String payload = preferences.getString(k);
		if(!Utils.isEmpty(payload)) {  
			try {
				String prefix = "{\"r\":\"";
				// The cut starts just after the prefix and ends just before the closing quote and
				// brace. Without the prefix, indexOf gives -1 and the cut starts at index 5.
				payload = payload.substring(payload.indexOf(prefix)+prefix.length(), payload.length() - "\"}".length());
				payload = new String(AESAdapter.decrypt(Base64.decodeToBytes(payload), AESCipher.customerKey_, AESCipher.customerIv_));
			} catch (Exception e) {
				// On failure the method returns whatever payload held at that point: the raw
				// stored string, or the cut Base64 text if only decryption failed.
				Utils.printException(e);
			}
		}
		return payload;
	}
}
