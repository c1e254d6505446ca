/*
 * Static bridge methods that Lua code calls with a renderer index and a callback id: a TLS
 * handshake that loads the server's first page, password encryption, Base64 and URI helpers, and
 * an app verification request. The index is resolved through EMPLuaFactory to both the Lua
 * environment and its EMPRender. Network work runs as EMPThreadPool tasks on that renderer, and
 * results go back through callbackAndDispose. State is shared through static fields on
 * ClientHello, HttpManager, Encryptor and AndroidEMPBuilder.
 */
package com.zalnolia.emp.lua;

import android.app.Activity;
import android.content.Context;

import com.zalnolia.emp.PushRegistrar;
import com.zalnolia.emp.WindowCloseListener;
import com.zalnolia.emp.WindowCloseListener2;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.AppVerify;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.Encryptor;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class LuaUtility {

	/**
	 * 建立TLS连接
	 * 
	 * @param entity
	 *            客户端参数
	 * @param renderId
	 *            渲染器id
	 * @param callbackId
	 *            连接成功后的回调id
	 */
	public static void tls(final CLEntity entity, final int renderId,
			final int callbackId) {
		// The same renderId selects the Lua environment, and through it the renderer and Activity
		// that the handshake and its handlers use.
		final EMPLua emplua = EMPLuaFactory.getEMPLua(renderId);
		final EMPRender render = emplua.getEMPRender();
		final Activity activity = AndroidEMPBuilder.getActivity(render);
		// The handshake runs as a pool task, and its outcome is handled by onSuccess or onFailure.
		render.runTask(new EMPThreadPool.Task(0) {

			@Override
			public void doRun() throws Exception {
				// 服务端信息
				String messageToServer = (entity == null) ? "" : entity.toString();

				new ClientHello(activity, messageToServer, false);
			}

			@Override
			public void onSuccess() {
				// The upgrade flag is checked before anything else; while it is set, the Lua
				// callback, page load, cache entry and push registration are all skipped.
				if (HttpManager.mIsAppUpgrading) {
					// 应用程序升级中
					render.alert(new WindowCloseListener(renderId),
							EMPTips.getHttpAppUpgrading());
				} else {
					if (callbackId != 0) {
						emplua.callbackAndDispose(callbackId);
					}
					
					// The Lua callback fires before the page text is loaded, so Lua code runs
					// before the new content replaces the page.
					Utils.appStartupTimes();
					//更新离线首页
					if(ClientHello.mConnectTimes <= 1  && EMPConfig.newInstance().isUpdateOfflineRes()) {
						//每次启动只在第一次获取首页信息时更新离线首页资源
						AndroidResources.Offline.onResume();
						
					}
					
					// The text ClientHello holds after the handshake is both rendered and recorded
					// in the renderer's URL cache.
					String text = ClientHello.getText();
					render.load(text);

					// 加入url缓存列表
					EMPRender.get(renderId).mCache.add(text);

					if (EMPConfig.newInstance().isUsePush()) {
						PushRegistrar.register(render);
					}
				}
			}

			@Override
			public void onFailure() {
				// 提示失败
				render.alert(new WindowCloseListener2(renderId), getErrorMessage());
			}
		});
	}

	/**
	 * 密码加密方式
	 * 
	 * @param keys
	 *            加密后密码列表对应的key
	 * @param values
	 *            密码列表
	 * @param entity
	 *            渲染器id
	 * @param callbackId
	 *            加密完毕之后的回调id
	 */
	public static void passwordEncryption(CLEntity keys, CLEntity values,
			int entity, int callbackId) {
		// Entries are paired by position, not by name. For keys {pwd:"abc"} and values
		// {pwd:"123"}, entry 0 calls encryptValue(context, "123", "abc", null), and the escaped
		// result is returned under "pwd".
		List<String> plainTextKeyArray = new ArrayList<String>();
		List<String> plainTextList = new ArrayList<String>();
		String ivtemp = "";// 初始向量
		String keytemp = "";// 密钥

		for (int i = 0; i < keys.getSize(); i++) {
			String key = keys.getKey(i);
			String value;
			Object object = keys.getObjectValue(i);
			value = object.toString();
			plainTextKeyArray.add(key);
			plainTextList.add(value);
		}

		List<String> keysList = new ArrayList<String>();
		List<String> valuesList = new ArrayList<String>();

		// This loop is bounded by keys.getSize(), so values must hold at least as many entries as
		// keys; its own key names are collected but never read afterwards.
		for (int i = 0; i < keys.getSize(); i++) {
			String key;
			String value;
			key = values.getKey(i);
			Object object = values.getObjectValue(i);
			value = object.toString();
			keysList.add(key);
			valuesList.add(value);
		}

		List<String> encryptedValues = new ArrayList<String>(
				plainTextKeyArray.size());
		int keySize = plainTextKeyArray.size();

		// The reset happens before the loop, so every value in this batch starts from a cleared
		// Encryptor state.
		Encryptor.IVTEMP = null;
		Encryptor.KEYTEMP = null;// 清空缓存的初始向量和密钥

		try {
			Context context = AndroidEMPBuilder.mContext;
			for (int i = 0; i < keySize; i++) {
				// Encrypt
				String encrypted = Encryptor.encryptValue(context,
						valuesList.get(i), plainTextList.get(i), null);
				// Each ciphertext is URI-escaped so it can be carried as a URL component.
				encryptedValues.add(Utils.escapeURIComponent(encrypted));
			}
			// Build callback data
			CLEntity enrity = new CLEntity();
			for (int i = 0; i < keySize; i++) {
				enrity.put(plainTextKeyArray.get(i), encryptedValues.get(i));
			}

			// A callbackId of 0 still runs the encryption but returns nothing. Any exception is
			// only logged, so Lua gets no callback at all.
			if (callbackId != 0) {
				EMPLua emplua = EMPLuaFactory.getEMPLua(entity);
				emplua.callbackAndDispose(callbackId, enrity);
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Base64编码
	 * 
	 * @param content
	 *            编码内容
	 * @return 编码后的内容
	 */
	public static String base64Encode(String content) {

		return Base64.encode(content.getBytes());
	}

	/**
	 * 对字节数组进行Base64编码
	 * 
	 * @param data
	 *            字节数组
	 * @return 编码后的字符串
	 */
	public static String base64Encode(byte[] data) {

		return Base64.encode(data);
	}

	/**
	 * 将字符串进行Base64解码
	 * 
	 * @param content
	 *            编码的内容
	 * @return 解码后的结果
	 */
	public static String base64Decode(String content) {
		String decodeContent = "";
		try {

			decodeContent = Base64.decodeToString(content);
		} catch (Exception e) {
			Utils.printException(e);
		}

		// A decode failure and a null result both become "", so callers never receive null.
		return decodeContent == null ? "" : decodeContent;
	}

	/**
	 * 将字符串解码成字节数组
	 * 
	 * @param content
	 *            编码的内容
	 * @return 解码后的结果
	 */
	public static byte[] base64DecodeToBytes(String content) {
		byte[] bytesArr = null;
		try {
			bytesArr = Base64.decodeToBytes(content);
		} catch (Exception e) {
			Utils.printException(e);
		}
		if (bytesArr == null) {
			// A failed or null decode returns a zero-length array instead of null.
			return "".getBytes();
		}
		return bytesArr;
	}

	/**
	 * uri字符串编码
	 * 
	 * @param content
	 *            编码内容
	 * @return 编码后的内容
	 */
	public static String escapeURI(String content) {

		return Utils.escapeURIComponent(content);
	}

	/**
	 * uri字符串解码
	 * 
	 * @param content
	 *            解码内容
	 * @return 解码后的内容
	 */
	public static String unescapeURI(String content) {

		return Utils.unescapeURIComponent(content);
	}

	/**
	 * APP校验
	 * 
	 * @param renderId
	 *            渲染器的id
	 * @param callbackId
	 *            回调的id
	 */
	public static void appVerify(final int renderId, final int callbackId) {

		final EMPLua emplua = EMPLuaFactory.getEMPLua(renderId);
		EMPRender empRender = emplua.getEMPRender();
		String result = AppVerify.verifyAndEncode(ClientHello.mPMS,
				AndroidEMPBuilder.mContext);
		// An empty or null signature is sent as "0", and the value is escaped before it goes into
		// the query.
		if (null == result || result.equals("")) {
			result = "0";
		}

		result = Utils.escapeURIComponent(result);

		final Context mContext = AndroidEMPBuilder.mContext;
		// The version name appears twice in the path. For version "2.1" the path contains
		// ota_version=AD-UMP-2.1-080901, and clientinfo is android-<target>-2.1-<client id>.
		String mVersionName = Utils.getVersionName(mContext);

		// 访问后台的路径
		final String path = "/user/appverify?"
				.concat("&ota_version=")
				.concat("AD-UMP-")
				.concat(mVersionName)
				.concat("-080901")
				.concat("&clientinfo=")
				.concat("android-")
				.concat(Utils.getPhoneTarget())
				.concat("-")
				.concat(mVersionName)
				.concat("-")
				.concat(Utils.getClientID())

				.concat("&sign=").concat(result);

		// 访问后台，获得返回信息
		try {

			// Only failures while scheduling the task reach this catch block; errors inside doRun
			// stay within the task.
			empRender.runTask(new EMPThreadPool.Task(0) {

				@Override
				public void doRun() throws Exception {

					// The path is appended to the configured server URI and posted with an empty
					// body; the flag is true while the negotiated TLS version is at most
					// TLS_VERSION_1_3.
					CryptoHttpManager cryptoHttpManager = new CryptoHttpManager(
							mContext);
					// 返回数据
					Object obj = cryptoHttpManager.sendPostRequest(EMPConfig
							.newInstance().getServerUri().concat(path), "",
							ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3,
							null, null);
					// A null response produces no callback.
					if (null != obj) {
						String responseBody = "";
						// A String body is used as is and a byte array is decoded as UTF-8; any
						// other type leaves the body empty.
						if (obj instanceof String) {
							responseBody = (String) obj;
						} else {
							if (obj instanceof byte[]) {
								byte[] objBytes = (byte[]) obj;
								responseBody = new String(objBytes, "UTF-8");
							}
						}

						// 返回执行信息
						CLEntity respBodyAndCode = new CLEntity();

						// 后台返回的消息体
						respBodyAndCode.put("responseBody", responseBody);

						// 后台返回的消息码
						respBodyAndCode.put("responseCode",
								cryptoHttpManager.mResponseCode);

						// 后台返回的消息头
						CLEntity headers = new CLEntity();
						// When there is no HTTP response object, responseHeader is still returned
						// as an empty entity.
						if (cryptoHttpManager.getHttpResponse() != null) {
							Header[] hsyRespHeaders = cryptoHttpManager
									.getHttpResponse().getAllHeaders();
							if (null != hsyRespHeaders
									&& hsyRespHeaders.length > 0) {
								for (int i = 0; i < hsyRespHeaders.length; i++) {
									headers.put(hsyRespHeaders[i].getName(),
											hsyRespHeaders[i].getValue());
								}
							}
						}
						// Lua receives one entity with responseBody, responseCode and
						// responseHeader.
						respBodyAndCode.put("responseHeader", headers);

						// 回调，返回数据
						emplua.callbackAndDispose(callbackId, respBodyAndCode);
					}
				}
			});
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

}
