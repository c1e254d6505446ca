/*
 * Takes a photo for a page through the system camera and reports its path to a script callback.
 * open builds a dated .jpg path on the SD card, asks the camera app to write there and starts it
 * with request code 1001. The static onActivityResult turns that result into message 1 or 2 for
 * EMPJs.mCameraHandler, the handler built by getCallbackHandler, which saves the photo and calls
 * the page. imgPath holds the most recent path either step produced.
 */
package com.zalnolia.emp.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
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
			// The WebView's context must be an Activity to start the camera for a result; if it is
			// not, the cast throws and the exception is only logged.
			Activity activity = (Activity) webView.getContext();
			if(FileManager.isSDCardExists()){
				imgPath = FileManager.getSDCardRoot().concat("emppic/")
				+ DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date()).toString()
				+ ".jpg";
				File myCaptureFile = new File(imgPath);
				// Only the parent folder is created; the file itself is left for the camera app to
				// write.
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

	/**
	 * The handler CameraActivity answers through, on the main thread. what 1 carries the photo (a
	 * Bitmap) as obj: it is saved as a JPEG under the context's files, emppic/<date>.jpg, and the
	 * page's callback gets callback(0, 'path'). what 2 (no photo), a photo that cannot be saved or a
	 * context already gone give callback(1, '').
	 */
	public Handler getCallbackHandler(final String callback, final WeakReference<Context> context) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String result = tagOne.concat(", ''");
				Context ctx = context.get();
				if (msg.what == 1 && msg.obj instanceof Bitmap && ctx != null) {
					try {
						File photo = new File(ctx.getFilesDir(), "emppic/"
								+ DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date()).toString() + ".jpg");
						photo.getParentFile().mkdirs();
						// close runs in finally so the stream is released even if compress throws;
						// an IOException from either leaves the failure result in place.
						FileOutputStream out = new FileOutputStream(photo);
						try {
							((Bitmap) msg.obj).compress(Bitmap.CompressFormat.JPEG, 100, out);
						} finally {
							out.close();
						}
						imgPath = photo.getPath();
						// The path is escaped because it is placed inside single quotes in the
						// script.
						result = "0, '".concat(Utils.escapeJSComponent(imgPath)).concat("'");
					} catch (IOException e) {
						Utils.printException(e);
					}
				}
				if (!Utils.isEmpty(callback)) {
					webView.loadUrl("javascript: var cameracallback = ".concat(callback)
							.concat("; cameracallback(").concat(result).concat(");"));
				}
			}
		};
	}

	// 捕获相机事件并处理
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code open uses. Other results are ignored, and so is every result
		// while no handler is set.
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
