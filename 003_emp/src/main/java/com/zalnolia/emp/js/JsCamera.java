package com.zalnolia.emp.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.util.Date;

public class JsCamera {
	private String imgPath = "";
	private WebView webView = null;

	final String tagOne = "1";
	final String tagTwo = "2";

	public JsCamera(WebView webView){
		this.webView = webView;
	}

	public String getImgPath() {
		return imgPath;
	}

	/**
	 * 打开相机
	 */
	public void open(String callBack) {
		try {
			Activity activity = (Activity) webView.getContext();
			if(FileManager.isSDCardExists()){
				imgPath = FileManager.getSDCardRoot().concat("emppic/")
				+ DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date()).toString()
				+ ".jpg";
				File myCaptureFile = new File(imgPath);
				if (!myCaptureFile.exists()) {
					myCaptureFile.getParentFile().mkdirs();
				}
				Uri uri = Uri.fromFile(myCaptureFile);

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// 相机请求码
				activity.startActivityForResult(intent,
						1001);
			}else{
				String oo = "SDCard不存在,相机功能暂时无法使用!";
				Toast.makeText(webView.getContext(), oo, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	// 捕获相机事件并处理
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1001 == requestCode) {
			if (null != EMPJs.mCameraHandler) {
				Message msg = new Message();
				if (resultCode == Activity.RESULT_OK) {
					msg.what = 1;
					EMPJs.mCameraHandler.sendMessage(msg);
				} else {
				    msg.what = 2;
				    EMPJs.mCameraHandler.sendMessage(msg);
				}
			}
		}
	}
}
