package com.zalnolia.emp.data;

import android.graphics.Bitmap;

import com.zalnolia.emp.gui.atom.atomrela.HandleRes;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;

/**
 * Resource access contract used by rendering, covering server, local and packaged files plus
 * bitmaps.
 */
public interface Resources {
	/**
	 * 从网络获取数据
	 * 
	 * @param url
	 */
	byte[] readServerFile(String url);

	/**
	 * 读取文件进内存
	 * 
	 * @param fullUrl
	 *            带协议的全路径
	 */
	String readServerFileToStr(String fullUrl);

	/**
	 * 读取本地文件进内存
	 * 
	 * @param fileName
	 */
	String readLocalFileToStr(String fileName);

	/**
	 * 读取本地文件进内存
	 * 
	 * @param fileName
	 */
	byte[] readLocalFile(String fileName);

	/**
	 * 读取资源文件内容为字符串格式.
	 * 
	 * @param resUrl
	 */
	String readResFileToStr(String resUrl);

	/**
	 * 读取资源文件内容为字符串格式.
	 * 
	 * @param resUrl
	 */
	String readResFileH5ToStr(String resUrl);

	/**
	 * 读取资源文件内容.
	 * 
	 * @param resUrl
	 */
	byte[] readResFile(String resUrl);

	/**
	 * 读取资源文件内容.
	 * 
	 * @param resUrl
	 */
	byte[] readResFileH5(String resUrl);

	/**
	 * 下载并保存文件返回文件路径.
	 * 
	 * @param serverUrl
	 * @param localPath
	 */
	String downloadAndSaveFile(String serverUrl, String localPath);

	/**
	 * 获取本地文件的路径：手机或SD卡 不带/
	 * 
	 * @param fileName 相对路径
	 */
	Object getLocalFilePath(String fileName);

	/**
	 * 获取本地文件的路径：手机或SD卡 不带/; 不存在时为空，存在时不带/
	 * 
	 * @param fileName 相对路径
	 */
	String getLocalFilePathToStr(String fileName);

	/**
	 * iconName is used as given. Scaling variants take a scale factor and the screen density.
	 */
	Bitmap getBitmap(String iconName);

	Bitmap getBitmap(String iconName, float scale, float screenDensity);

	/**
	 * cache says whether the loaded result should be kept for reuse.
	 */
	InstructTask createLoadTask(String iconName, boolean cache);

	/**
	 * 获取样式图片
	 * 
	 * @param url
	 * @param done
	 */
	void getStyleImage(final String url, final HandleRes done);

	EMPRender getEMPRender();
}
