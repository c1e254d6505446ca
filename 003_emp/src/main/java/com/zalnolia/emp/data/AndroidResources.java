/*
 * Resolves resource paths to bytes, strings, bitmaps or file descriptors by searching, in order,
 * offline-package data, the write-resources folder, the development temp-resources folder, APK
 * assets and raw resources, and in development mode it can also ask the server. A single instance
 * is built through newInstance, which also initializes the preference store and FileManager. The
 * static Offline controller stays null until initOffline runs, so methods that consult it depend
 * on that call. Most local readers go through loadResourceData, which returns a path and
 * byte-array pair that the public getters unpack. Style images pass through a chain of loaders
 * that report to a HandleRes callback, some from background tasks run by the render.
 */
package com.zalnolia.emp.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.zalnolia.emp.NamedItem;
import com.zalnolia.emp.RetryableRequest;
import com.zalnolia.emp.data.offline.OfflineController;
import com.zalnolia.emp.data.offstore.OffStoreDownload;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.atom.atomrela.HandleRes;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.net.HttpManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.BitmapManager;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Android应用资源管理类,实现资源读取方法
 *
 */
public class AndroidResources implements Resources {

	/**
	 * These prefixes are stripped by createLoadTask before the rest is read as a local resource.
	 */
	public static final String PATH_LOCAL = "local:";
	public final static String PATH_ASSETS = "assets:";
	
	private Context context = null;
	private EMPRender render = null;
	/**
	 * Set only by newInstance, and only when it gets a non-null context and render.
	 */
	private static AndroidResources instance = null;
	/**
	 * Both are created by initOffline and are null until then.
	 */
	public static OffStoreDownload OFFSTORED;
	public static OfflineController Offline;
	
	/**
	 * 获取Android Resources单实例对象
	 * 
	 * @return 单实例对象,未调用newInstance初始化时返回null
	 */
	public static AndroidResources getInstance() {
		if(instance == null) {
			Utils.printLog("AnroidResources", "ERROR!---AnroidResources尚未初始化,需要先调用newInstance初始化");
		}
		return instance;
	}

	/**
	 * 创建Android Resources单实例对象
	 * 
	 * @param context
	 *            Android应用Context
	 * @param render
	 *            渲染对象
	 * @return
	 */
	public static AndroidResources newInstance(Context context, EMPRender render) {
		// A null context or render leaves any earlier instance in place and returns it, which may
		// still be null.
		if (context != null && render != null) {
			instance = new AndroidResources(context, render);
		}
		return instance;
	}

	private AndroidResources(Context context, EMPRender render) {
		this.context = context;
		this.render = render;
		/**
		 * initialize AndroidPreferenceDB.java
		 */
		AndroidPreferenceDB.initialize(this.context);
		// FileManager is initialized with the same context before any read in this class uses it.
		FileManager.initialize(this.context);
	}
	
	/**
	 * Builds the offline download and controller objects, then restores saved offline flows so
	 * that later item lookups through Offline can find them.
	 */
	public static void initOffline(Activity activity, EMPRender render) {
		OFFSTORED = new OffStoreDownload(render);
		Offline = new OfflineController(activity, render);
		Offline.restoreOfflineFlows();
	}
	
	/**
	 * 创建任务,读取本地文件
	 */
	public final InstructTask createLoadTask(String src, final boolean cache){
		// No task is created for an empty source, so the caller gets null.
		if (Utils.isEmpty(src)) {
			return null;
		}
		InstructTask task = new InstructTask(src) {
			@Override
			public Object execute(Object params) {
					// execute reads the path from its params argument, not from the src captured
					// when the task was created.
					String src = (String)params;
					return loadResource(src);
			}

			public String loadResource(String src) {
				// Both prefixes are stripped, and the remainder goes through readLocalFileToStr
				// and its full lookup order. For example, "local:a/b.xml" reads "a/b.xml". Any
				// other string is returned unchanged as literal content. When cache is true, the
				// text is also added to the render's mCache.
				if(src.startsWith(PATH_LOCAL)) {
					String content = readLocalFileToStr(src.substring(PATH_LOCAL.length()));
					if(cache) {
						getRender(AndroidResources.this).mCache.add(content);
					}
					return content;
				}else if(src.startsWith(PATH_ASSETS)){
					String content = readLocalFileToStr(src.substring(PATH_ASSETS.length()));
					if(cache) {
						getRender(AndroidResources.this).mCache.add(content);
					}
					return content;
				}
				return src;
			}
		};
		return task;
	}
	
	/**
	 * 请求网络文件并本地化
	 * @param resourceUrl 网络地址
	 * @param fileName 文件名
	 * @return 本地路径
	 */
	public final String downloadAndSaveFile(String resourceUrl, String fileName) {
		
		// An empty URL or file name yields an empty path.
		if(Utils.isEmpty(resourceUrl) || Utils.isEmpty(fileName)) {
			return "";
		}
		String localPath = FileManager.FILEROOT.concat("temp-resources/").concat(fileName);
		// The canonical-path check rejects names such as "../x" that resolve outside
		// temp-resources.
		if(!isInsideFolder(FileManager.FILEROOT.concat("temp-resources/"), localPath)) {
			return "";
		}
		String resultPath = "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		try {
			HttpManager http = new HttpManager(context);
			// The whole response is buffered in memory before it is written. Any exception or
			// OutOfMemoryError leaves resultPath empty.
			byte[] resourceData = http.read(resourceUrl, bos, null);
			FileManager.saveFile(localPath, resourceData);
			resultPath = localPath;
		} catch (Exception e) {
			Utils.printException(e);
		} catch(OutOfMemoryError e) {
			Utils.printException(e);
		} finally {
			if(null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					// A failure while closing the buffer discards a path that was already saved.
					resultPath = "";
					Utils.printException(e);
				}
			}
		}
		return resultPath;
	}

	/**
	 * 获取静态资源的路径,asset文件返回AssetFileDescriptor
	 */
	public final Object getLocalFilePath(String path) {
		String local = getLocalFilePathToStr(path);
		// Paths containing FILEROOT or starting with res/ are returned as strings. Anything else
		// is treated as an asset name and opened as an AssetFileDescriptor, which is null if
		// opening fails.
		if (null != local && !local.equals("")) {
			if (local.contains(FileManager.FILEROOT)
					|| local.startsWith("res/")) {
				return local;
			} else { // asset文件
				AssetFileDescriptor afd = null;
				try {
					afd = context.getAssets().openFd(local);
				} catch (IOException e) {
					Utils.printException(e);
				}
				return afd;
			}
		}
		return null;	
	}

	/**
	 * 获取静态资源的asset文件名称或绝对路径
	 * 
	 * @return 如果获取路径返回 path 未获取到路径返回 null
	 */
	public final String getLocalFilePathToStr(String path) {
		Object[] data = loadResourceData(path);		
		// loadResourceData reports a missing file with an empty path string, so this method can
		// return "" as well as null.
		if(data[0] != null) {
			return (String) data[0];
		}
		return null;
	}
	
	/**
	 * 读取静态资源,直接返回字节流（<emp:image src=""/>）
	 * 
	 */
	public final byte[] readLocalFile(String path) {		
		Object[] data = loadResourceData(path);
		// Null means no source in the lookup order had the file.
		if(data[1] != null) {
			return (byte[]) data[1];
		}
		return null;
	}
	
	/**
	 * 读取本地资源文件
	 * 
	 */
	public final String readLocalFileToStr(String path) {		
		String result = "";
		byte[] src = readLocalFile(path);
		try {
			// A missing file shows an error alert through the render and yields an empty string.
			if(src != null) {
				result = new String(src,"UTF-8");
			} else {
				render.errorAlert("文件不存在!");
			}
		} catch (UnsupportedEncodingException e) {
			Utils.printException(e);
		}
		return result;
	}
	
	/**
	 * 读取静态资源（Screen、Instruct）的内容
	 * 读取顺序：0、离线包 1、打包目录write-resources 2、临时文件目录temp-resources（仅开发版本） 3、打包assets目录 4、res/raw目录
	 * @return Object[]{String 资源路径, byte[] 文件内容}
	 */
	private Object[] loadResourceData(String path) {		
		// An empty path, null bytes, is the result for an empty input and when every source fails.
		String localPath = "";
		byte[] saveDate = null;
		if(Utils.isEmpty(path)) {
			return new Object[]{localPath,saveDate};
		}
		
		try {
			// Offline data is used whenever its byte slot is filled; otherwise the write-resources
			// folder is tried.
			Object[] offItemData = Offline.getItemData(path);
			//缓存无有效路径，则直接从文件系统读取
			if(null == offItemData || null == offItemData[1]) {
				//1、读取APP打包静态资源文件
				localPath = FileManager.FILEROOT.concat("write-resources/").concat(path);
				// Paths escaping write-resources are skipped. Images are read as plain bytes, and
				// every other type goes through the decrypting reader.
				if(!isInsideFolder(FileManager.FILEROOT.concat("write-resources/"), localPath)) {
					saveDate = null;
				} else if(FileManager.getMIMEType(path).equals("image")) {
					saveDate = FileManager.readFile(localPath);
				} else {
					saveDate = FileManager.readFileByDecrypt(localPath);
				}
				if(saveDate == null) {
					// Clearing the path keeps a candidate path from being returned alongside null
					// bytes.
					localPath = "";
				}
			} else {//缓存有有效数据
				saveDate = (byte[]) offItemData[1];
				localPath = (String) offItemData[0];
			}
			
			if(null == saveDate) {
				//2、读取开发版本临时文件
				if(EMPConfig.newInstance().isDevelopmentMode()
						&& EMPConfig.newInstance().isCacheForDevelopment()
						&& null == saveDate) {
					localPath = FileManager.FILEROOT.concat("temp-resources/").concat(path);
					if(isInsideFolder(FileManager.FILEROOT.concat("temp-resources/"), localPath)) {
						saveDate = FileManager.readFile(localPath);
					}
					if(saveDate == null) {
						localPath = "";
					}
				}
				// Assets are grouped by type. For example, "logo.png" detected as an image is
				// looked up as images/logo.png. Audio goes under audios/, video under videos/, and
				// pdf, doc, xls and ppt under attach/. Other types get no prefix.
				if(null == saveDate && null != context) {//3、读取APK的assets文件
					String subPath = "";
					File file = new File(path);
					if (FileManager.getMIMEType(file).equalsIgnoreCase("image")) {
						subPath = "images/";
					} else if (FileManager.getMIMEType(file).equalsIgnoreCase("audio")) {
						subPath = "audios/";
					} else if (FileManager.getMIMEType(file).equalsIgnoreCase("video")) {
						subPath = "videos/";
					} else if (FileManager.getMIMEType(file).equalsIgnoreCase("pdf")
							|| FileManager.getMIMEType(file).equalsIgnoreCase("doc")
							|| FileManager.getMIMEType(file).equalsIgnoreCase("xls")
							|| FileManager.getMIMEType(file).equalsIgnoreCase("ppt")) {
						subPath = "attach/";
					}
					String assetPath = subPath + path;
					try {
						saveDate = FileManager.readAssetFile(context, assetPath);
					} catch (IOException e) {
						// If the typed folder lacks the file, the bare path is tried as an asset
						// name.
						if(!assetPath.equals(path)) {//兼容直接请求文件名
							try {
								saveDate = FileManager.readAssetFile(context, path);
							} catch (IOException ex) {
								saveDate = null;
							}
						}
					}
					if(saveDate != null) {
						 localPath = subPath + path;
					}
				}
				
				//4、读取APK的Res文件
				if(null == saveDate) {
					// This is the last resort: the path and bytes from the raw-resource lookup
					// replace the earlier values as they are.
					Object[] rawObj = FileManager.readRawResource(context, path);
					localPath = (String) rawObj[0];//如果方案1到3都不可取,尝试读res/raw文件
					saveDate = (byte[]) rawObj[1];
				}
			}
		} catch (Exception e) {
			// Any exception is logged, and the path and bytes gathered so far are returned.
			Utils.printException(e);
		}
		
		return new Object[]{localPath, saveDate};
	}
	
	/**
	 * 读取外部文件
	 * @return 文件内容
	 */
	public final String readServerFileToStr(String src) {
		String result = "";
		try {
			byte[] b = readServerFile(src);
			if(b != null) {
				result = new String(b,"UTF-8");
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
		return result;
	}
	
	/**
	 * 读取服务器地址的资源文件
	 */
	public final byte[] readServerFile(String src) {
		byte[] b = null;
		EMPConfig config = EMPConfig.newInstance();

		if(!Utils.isEmpty(src)){
			try {
				// Posts to the configured server's /test_s/get_page with the form fields name,
				// platform and resolution. For example, src "a.xml" on a 720 by 1280 screen sends
				// name=channels/a.xml and resolution=720*1280.
				String url = config.getServerUri().concat("/test_s/get_page").concat("?");
				if(!src.startsWith("/")){
					src = "/".concat(src);
				}
				String n = "channels".concat(src);
				String platform = Utils.getPlatform().toLowerCase();
				String resolution = String.valueOf(Screen.mWidth).concat("*").concat(String.valueOf(Screen.mHeight));
				
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append("name=").append(n).append("&");
				strBuffer.append("platform=").append(platform).append("&");
				strBuffer.append("resolution=").append(resolution);
				String params = strBuffer.toString();
				Utils.printLog("download from server uri", url);
				Utils.printLog("download from server body", params);
				
				CryptoHttpManager http = new CryptoHttpManager(context);
				Object result = http.sendPostRequest(url, params, true, null, null);
				if(result == null) return b;
				// A timed-out request resets the shared HttpManager timeout flag and returns null.
				// Otherwise a string result is converted with the platform default charset, and a
				// byte array is used directly.
				if(!HttpManager.mIsTimeout) {
					if(result instanceof String) {
						String resultStr = (String) result;
						if(!Utils.isEmpty(resultStr)) {
							b = resultStr.getBytes();
						}
					} else if(result instanceof byte[]) {
						b = (byte[]) result;
					}
				} else {
					HttpManager.mIsTimeout = false;
				}
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
		return b;
	}

	/**
	 * Decodes readResFile as UTF-8; null bytes or any exception give an empty string.
	 */
	public final String readResFileToStr(String src) {
		String result = "";
		try {
			byte[] b = readResFile(src);
			if(b != null) {
				result = new String(b,"UTF-8");
			}
		} catch (Exception e) {
			result = "";
			Utils.printException(e);
		}
		return result;
	}
	
	/**
	 * 读取静态资源文件,优先读取离线包,其次读取本地文件,开发模式下再从服务器读取
	 */
	public final byte[] readResFile(String src) {
		byte[] b = null;
		if(!Utils.isEmpty(src)) {
			// A finished offline item is read directly. Otherwise the local lookup runs, and in
			// development mode a null or empty result triggers a server fetch.
			RetryableRequest offItem = Offline.getItem(src);
			if(null != offItem && offItem.isDone()) {
				b = Offline.readBytes(offItem);
			} else {
				b = readLocalFile(src);
				if((null == b || b.length == 0) && EMPConfig.newInstance().isDevelopmentMode()){
					b = readServerFile(src);
					// The fetched bytes are saved to temp-resources only when development caching
					// is on and the path stays inside that folder; loadResourceData reads that
					// copy on later calls.
					if (EMPConfig.newInstance().isCacheForDevelopment()) {
						String local = FileManager.FILEROOT.concat("temp-resources/").concat(src);
						if(isInsideFolder(FileManager.FILEROOT.concat("temp-resources/"), local)) {
							FileManager.saveFile(local, b);
						}
					}
				}
			}
		}
		return b;
	}
	
	/**
	 * Looks only in offline data: a finished optional item is read, otherwise the controller's
	 * file data is used. Nothing here falls back to local files or the server.
	 */
	public final byte[] readResFileH5(String src) {
		byte[] b = null;
		if(!Utils.isEmpty(src)) {
			NamedItem offItem = Offline.getOptionalItem(src);
			if(null != offItem && offItem.isDone()) {
				b = Offline.readBytes(offItem);
			} else {
				Object[] offItemData = Offline.getFileData(src);
				if(null != offItemData && offItemData[1] != null) {
					b = (byte[]) offItemData[1];
				}
			}
		}
		return b;
	}
	
	public final String readResFileH5ToStr(String src) {
		String result = "";
		try {
			// UTF-8 view of readResFileH5; missing data or an exception gives an empty string.
			byte[] b = readResFileH5(src);
			if(b != null) {
				result = new String(b,"UTF-8");
			}
		} catch (Exception e) {
			result = "";
			Utils.printException(e);
		}
		return result;
	}
	
	/**
	 * 获取指定路径的图片Bitmap
	 */
	public final Bitmap getBitmap(String src) {
		Bitmap bitmap = null;
		if(Utils.isEmpty(src))  return bitmap;
		// The cache key is the name after getPNGName, with any leading local: stripped, so lookup
		// and creation use the same key. A cache miss reads bytes through the full local lookup
		// order.
		String pngName = BitmapManager.getPNGName(src);
		if(pngName.startsWith("local:")) {
			pngName = pngName.substring(pngName.indexOf("local:")+6).trim();
		}
		bitmap = BitmapManager.getCacheBitmap(pngName);
		if(bitmap == null) {
			byte[] b = readLocalFile(pngName);
			if(b != null) {
				bitmap = BitmapManager.createBitmap(pngName, b);
			}
		}
		return bitmap;
	}
	
	/**
	 * Works like getBitmap(String) but passes a target width and height when creating the bitmap;
	 * a cached bitmap is returned as found, whatever its size.
	 */
	public final Bitmap getBitmap(String src, float width, float height) {
		Bitmap bitmap = null;
		if(Utils.isEmpty(src))  return bitmap;
		String pngName = BitmapManager.getPNGName(src);
		if(pngName.startsWith("local:")) {
			pngName = pngName.substring(pngName.indexOf("local:")+6).trim();
		}
		bitmap = BitmapManager.getCacheBitmap(pngName);
		if(bitmap == null) {
			byte[] b = readLocalFile(pngName);
			if(b != null) {
				bitmap = BitmapManager.createBitmap(pngName, b, width , height);
			}
		}
		return bitmap;
	}
	
	/**
	 * 加载background-image样式的图片
	 * @param src
	 * @param handleRes
	 */
	public final void getStyleImage(String src, final HandleRes handleRes) {
		if(Utils.isEmpty(src)) {
			handleRes.handleResOnFail(true);
			return;
		}
		if(src.startsWith("url(")) {//background-image url(local://IMG/icon_update_gray.png)
			src = src.replace("url", "");
			src = src.substring(1, src.length()-1);
		}
		// http, https and ewp_local sources go to loadUrlImage. Other sources try the offline
		// package, then the cache or local files, then the development server. Handled means a
		// loader accepted or scheduled the request, so failure is reported only when none of them
		// did.
		if(src.startsWith("http:")||src.startsWith("https:")) {//远程图片
			loadUrlImage(src,handleRes);
		} else if(src.startsWith("ewp_local:")) {//远程图片
			loadUrlImage(src,handleRes);
		} else {
			if(src.startsWith("local:")) {
				src = src.substring(src.indexOf("local:") + 6).trim();
			}
			boolean handled = false;
			//2.1. 从本地缓存包中加载
			handled = loadOfflineFile(src, handleRes);
			//2.2. 快速读取缓存
			if(!handled){
				handled = loadFromCache(src,handleRes);
			}
			//2.3. 读取开发服务器的文件
			if(!handled) {
				handled = loadFromDevServer(src,handleRes);
			}
			//3. 加载失败
			if(!handled){
				handleRes.handleResOnFail(true);
			}
		}
	}

	/**
	 *  远程图片地址处理,远程图片走缓存策略
	 * @param src 远程图片地址
	 * @param handleRes
	 */
	private void loadUrlImage(String src, final HandleRes handleRes) {
		final String assetsFile;
		String paramsStr = null;
		if(src.contains("&w=") && src.contains("&h=")) {
			int paramsStart = src.indexOf("&w=");
			paramsStr = src.substring(paramsStart);
			src = src.substring(0, paramsStart);
		}
		{//加载服务器的文件存放到temp-resources
			// The cache key and temp file name are the text after the last slash, so different
			// URLs ending in the same name share one entry.
			assetsFile = src.substring(src.lastIndexOf("/")+1);//文件名
		}
		String saveFilePath = FileManager.FILEROOT.concat("temp-resources/").concat(assetsFile);
		
		//1.读取图片缓存
		byte[] b = BitmapManager.getCacheImgData(assetsFile);
		// Cache and temp-file hits call back at once with true; the server path calls back from
		// the task with false.
		if(b != null) {
			handleRes.handleResOnSuccess(true, assetsFile, b);
			return;
		}
		
		//2.读取本地临时文件
		b = FileManager.readFile(saveFilePath);
		if(b != null) {
			handleRes.handleResOnSuccess(true, assetsFile, b);	
			return;
		}
		
		//3.请求服务器
		final String localUrl = src;
		final String paramsStrcpy = paramsStr;
		render.runTask(new EMPThreadPool.Task(100) {
			private Object result;

			@Override
			public void doRun() throws Exception {
				// The image is fetched through the server's /map/get_pic endpoint, with the
				// original URL escaped as a parameter.
				final String url = EMPConfig.newInstance().getServerUri().concat("/map/get_pic");
				String params = "url=" + Utils.escapeURIComponent(localUrl);
				if(paramsStrcpy != null) {
					params += paramsStrcpy;
				}
				CryptoHttpManager http = new CryptoHttpManager(getContext(AndroidResources.this));
				// For TLS versions up to and including TLS_VERSION_1_3, the parameters are
				// AES-encrypted with the client key, and the response below is decrypted with the
				// server key; a string response is first Base64-decoded.
				if(ClientHello.mTlsVersion <=  ClientHello.TLS_VERSION_1_3){
					params = AESAdapter.encrypt(params, AESCipher.clientKey_, AESCipher.clientIv_);
				}
				result = http.sendPostRequest(url, params, false, null, null);
			}
			
			@Override
			public void onSuccess() {
				
				// A null result produces neither a success nor a failure callback.
				if(result != null) {
					try{
						byte[] resByte = null;
						if(result instanceof String) {
							if(ClientHello.mTlsVersion <=  ClientHello.TLS_VERSION_1_3){
								resByte = Base64.decodeToBytes((String)result);
								resByte = AESAdapter.decrypt(resByte, AESCipher.serverKey_, AESCipher.serverIv_);
							}else{
								resByte = ((String)result).getBytes("UTF-8");
							}
						} else {
							resByte = (byte[]) result;
							if(ClientHello.mTlsVersion <=  ClientHello.TLS_VERSION_1_3){
								resByte = AESAdapter.decrypt(resByte, AESCipher.serverKey_, AESCipher.serverIv_);
							}
						}
						handleRes.handleResOnSuccess(false, assetsFile, resByte);
					} catch(Exception e){
						handleRes.handleResOnFail(false);
						Utils.printException(e);
					}
				}
			}
			
			@Override
			public void onFailure(){
				handleRes.handleResOnFail(false);
			}
		});
	}

	/**
	 * 读取离线包相关文件
	 * @param src
	 * @param handleRes
	 * @return 是否已交由离线包处理
	 */
	private boolean loadOfflineFile(final String src,final HandleRes handleRes) {
		// Returns true as soon as a finished offline item exists and its read is scheduled. If
		// that read yields null, no callback fires.
		final RetryableRequest req = Offline.getItem(src);
		if (null != req && req.isDone()) {
			final HandleRes strongRef = handleRes;
			render.runTask(new EMPThreadPool.Task(100) {

				@Override
				public void doRun() throws Exception {
					byte[] b = Offline.readBytes(req);
					if(b != null) {
						strongRef.handleResOnSuccess(false, src, b);
					}
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * 读取开发版本（临时存放）资源
	 * @param src
	 * @param handleRes
	 * @return 是否处于开发模式
	 */
	private boolean loadFromDevServer(final String src,final HandleRes handleRes) {
		// In development mode this returns true once the fetch is scheduled, so getStyleImage
		// reports no failure even if the server returns nothing. A fetched file is reported and
		// then saved to temp-resources.
		if(EMPConfig.newInstance().isDevelopmentMode()){
			final String local = FileManager.FILEROOT.concat("temp-resources/").concat(src);
			final HandleRes strongRef = handleRes;
			render.runTask(new EMPThreadPool.Task(100) {

				@Override
				public void doRun() throws Exception {
					byte[] b = readServerFile(src);
					if(b != null) {
						strongRef.handleResOnSuccess(false, src, b);
						if(isInsideFolder(FileManager.FILEROOT.concat("temp-resources/"), local)) {
							FileManager.saveFile(local, b);
						}
					}
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * 从缓存队列中加载
	 * @param src
	 * @param handleRes
	 * @return 是否加载成功
	 */
	private boolean loadFromCache(String src,final HandleRes handleRes) {
		// Checks the in-memory image data cache before the full local lookup; a hit from either is
		// reported at once with true.
		byte[] b = BitmapManager.getCacheImgData(src);
		if(b == null) {
			b = readLocalFile(src);
		}
		if(b != null) {
			handleRes.handleResOnSuccess(true, src, b);
			return true;
		}
		return false;
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. For example, base
	 * /r/temp-resources and file /r/temp-resources/../x resolve to /r/x, which fails the prefix
	 * test. The added separator keeps /r/temp-resources2 from matching. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			Utils.printException(e);
			return false;
		}
	}

	public EMPRender getEMPRender() {
		return render;
	}
	
	/**
	 * Static accessors let the anonymous task classes reach the outer instance's render and
	 * context.
	 */
	public static EMPRender getRender(AndroidResources ar) {
		return ar.render;
	}
	
	public static Context getContext(AndroidResources ar) {
		return ar.context;
	}

}
