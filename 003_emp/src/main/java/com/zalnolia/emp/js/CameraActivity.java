/*
 * Runs one capture per start. onCreate either asks for the permission, whose answer arrives in
 * onRequestPermissionsResult, or goes straight to openCamera, and the camera's answer arrives in
 * onActivityResult. Every path, including a refusal and a missing camera app, ends in deliver,
 * which answers the static handler and finishes the activity.
 */
package com.zalnolia.emp.js;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import com.zalnolia.emp.tool.Utils;

/**
 * Takes one photo with the system camera (ACTION_IMAGE_CAPTURE, asking for the CAMERA permission
 * first where it is granted at run time) and hands it to imageCameraHandler: what 1 with the photo
 * (the Bitmap the camera returns in its "data" extra) as obj, what 2 when none came back. It then
 * finishes with RESULT_OK or RESULT_CANCELED.
 */
public class CameraActivity extends Activity {
	/**
	 * Set by the starter (EMPJs) right after it starts this activity; used for one answer.
	 */
	public static Handler imageCameraHandler;

	/**
	 * The two codes tell the capture result apart from the permission answer.
	 */
	private static final int CAPTURE_REQUEST_CODE = 1;
	private static final int PERMISSION_REQUEST_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A re-created activity is already waiting for the camera's result.
		if (savedInstanceState != null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != PERMISSION_REQUEST_CODE) {
			return;
		}
		// An empty grantResults, as when the request is interrupted, counts as a refusal and
		// answers with what 2.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			deliver(null);
		}
	}

	private void openCamera() {
		try {
			// Thrown when no installed app handles ACTION_IMAGE_CAPTURE; the caller still gets
			// what 2.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Utils.printException(e);
			deliver(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != CAPTURE_REQUEST_CODE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		Bitmap photo = null;
		// Each check guards one way of getting no photo: the user cancelled, no intent came back,
		// it has no extras, or "data" is not a Bitmap; any of them sends what 2.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap) {
			photo = (Bitmap) data.getExtras().get("data");
		}
		deliver(photo);
	}

	private void deliver(Bitmap photo) {
		// The handler is read and cleared before sending, so only the first deliver of a start
		// answers; a later one only sets the result and finishes.
		Handler handler = imageCameraHandler;
		imageCameraHandler = null;
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(photo != null ? 1 : 2, photo));
		}
		// The result code follows the same choice as what: RESULT_OK exactly when a photo was
		// sent.
		setResult(photo != null ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
