/*
 * Gives page scripts file access with status-code callbacks. write and remove act only on paths
 * that resolveInRoot keeps inside the write-resources folder under FILEROOT. read and isExist go
 * through the renderer's readLocalFile. When a callback is given, each method assigns it to a
 * script variable and calls it with a status code, 0 for success, through evaluateJs on the UI
 * thread.
 */
package com.zalnolia.emp.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class JsFile {
	final String tagOne = "1";
	final String tagTwo = "2";
	final String tagThree = "3";
	final String tagFour = "4";
	private WebView webView = null;
	private EMPRender render = null;

	public JsFile(WebView webView, EMPRender render) {
		this.webView = webView;
		this.render = render;
	}
	
	@JavascriptInterface
	public void write(final String filePath, final String writeData, String writeMP) {
		boolean write = true;
		if (filePath == null || writeData == null) write = false;
		try {
			if (write) {
				String fileRoot = FileManager.FILEROOT.concat("write-resources/");				
				// getBytes uses the platform's default charset.
				byte[] src = writeData.getBytes();
				String target = resolveInRoot(fileRoot, filePath);
				// A path that leaves the root, such as ../x, gives status 1, as does a null
				// argument or any exception.
				if (target == null) {
					write = false;
				} else {
					FileManager.saveFileByEncrypt(target, src);
				}
			}
		} catch (Exception e) {
			write = false;
			Utils.printException(e);
		}
		if(!Utils.isEmpty(writeMP)){
			String cbStr = "var writemp = " + writeMP + "; ";
			if (write) {
				cbStr += " writemp(0);";
			}else{
				cbStr += " writemp(" + tagOne + ");";
			}; 
			evaluateJs(cbStr);
		}
	}
	
	@JavascriptInterface
	public void read(String filePath, String encode, String readMP) {
		// Status codes: 1 for a null path, 2 for an empty path, 3 when readLocalFile returns null,
		// 4 for a text decoding failure, 0 otherwise.
		String nullLogType = "0";
		String str = null;
		String cbStr = null;
		byte[] b = null;
		if (filePath == null) {
			nullLogType = tagOne;
			cbStr = " readtmp(" + tagOne + " , '');";
		} else if (Utils.isEmpty(filePath)) {
			nullLogType = tagTwo;
			cbStr = " readtmp(" + tagTwo + " , '');";
		} else {
			b = render.getResources().readLocalFile(filePath);
			if (b != null) {
				// With encode "text" the bytes become a UTF-8 string escaped into single quotes.
				// Any other encode sends a JavaScript array from Arrays.toString, so bytes 72 and
				// 105 arrive as [72, 105], and bytes above 127 arrive as negative numbers.
				if(encode != null && encode.equals("text")){
					try{
						str = new String(b,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						nullLogType = "4";
						Utils.printException(e);
					}
					cbStr = " readtmp(" + nullLogType + " , '" + Utils.escapeJSComponent(str) + "');";
				}else{
					cbStr = " readtmp(" + nullLogType + " , " + Arrays.toString(b) + ");";
				}
			} 
			else {
				nullLogType = tagThree;
				cbStr = " readtmp(" + tagThree + " , '');";
			}
		}
		if(!Utils.isEmpty(readMP)){
			cbStr = "var readtmp = " + readMP + "; " + cbStr;
			evaluateJs(cbStr);
		}
	}

	@JavascriptInterface
	public void remove(String filePath, String removeMP) {
		// Always reports 0 for a non-null path, whether or not anything was deleted.
		String nullLogType = "0";
		String cbStr = null;
		if (filePath == null){
			nullLogType = tagOne;
		} else {
			String fileRoot = FileManager.FILEROOT.concat("write-resources/");		
			try {
				String target = resolveInRoot(fileRoot, filePath);
				if (target != null) {
					File file = new File(target);
					if (file.exists()) {
						file.delete();
					}
				}
			} catch (IOException e) {
				Utils.printException(e);
			}
		}
		if(!Utils.isEmpty(removeMP)){
			cbStr = "var removetmp = " + removeMP + "; " + "removetmp(" + nullLogType + ");";
			evaluateJs(cbStr);
		}
	}

	@JavascriptInterface
	public void isExist(String contactId, String isExistMP) {
		// contactId is a file path read through readLocalFile. A missing file gives (0, false),
		// and a null or empty path gives (1, false) or (2, false).
		boolean isexist = true;
		String nullLogType = "0";
		String cbStr = null;
		if(contactId == null) {
			isexist = false;
			nullLogType = tagOne;
		}else if (Utils.isEmpty(contactId)) {
			isexist = false;
			nullLogType = tagTwo;
		}else{
			byte[] data = render.getResources().readLocalFile(contactId);
			if(data == null){
				isexist = false;
			}
		}
		if(!Utils.isEmpty(isExistMP)){
			cbStr = "var isexistmp = " + isExistMP + "; ";
			if (isexist) {
				cbStr += " isexistmp(" + nullLogType + " ,true);";
				evaluateJs(cbStr);
			}else{
				cbStr += " isexistmp(" + nullLogType + " ,false);";
				evaluateJs(cbStr);
			}
		}
	}

	private static String resolveInRoot(String root, String filePath) throws IOException {
		// Compares canonical paths so that .. segments cannot step out of root. The separator is
		// re-added because getCanonicalPath drops it, which keeps a sibling such as
		// write-resources2 from passing the prefix test.
		String basePath = new File(root).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String targetPath = new File(root + filePath).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			return null;
		}
		// Returns the joined path, not the canonical one.
		return root + filePath;
	}

	private void evaluateJs(final String s) {
		if (Utils.isEmpty(s))
			return;
		// The WebView's context must be an Activity for runOnUiThread.
		Activity activity = (Activity) webView.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String strEvent = "javascript:" + s;
				webView.loadUrl(strEvent);
			}
		});
	}
}
