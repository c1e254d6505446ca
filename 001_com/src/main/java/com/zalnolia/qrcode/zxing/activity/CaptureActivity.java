/*
 * Runs a camera preview on a full-screen SurfaceView and scans it for a QR code. onResume gets the
 * camera permission if needed and opens the camera. The preview starts once both the camera and
 * the surface exist, whichever of openCamera or surfaceCreated comes second. Each frame arrives
 * through a one-shot callback and is decoded on a background HandlerThread. Only a failed decode
 * re-arms the callback on the UI thread, so at most one frame is in flight at a time. A found code
 * sets mDone on the UI thread, which stops further frames and any camera reopening before the
 * activity finishes.
 */
package com.zalnolia.qrcode.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalnolia.emp.tool.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR-code scanner: shows the camera preview and decodes its frames with zxing until one holds a
 * QR code, then finishes with RESULT_OK and the text as extra "result". Back, a refused camera
 * permission or a camera that cannot be opened finish with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/** Extra of the result intent holding the decoded text. */
	public static final String EXTRA_RESULT = "result";

	/**
	 * Request code matched in onRequestPermissionsResult; any value works as long as the two
	 * agree.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private SurfaceView mSurfaceView = null;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; openCamera starts the preview only
	 * while it is true.
	 */
	private boolean mSurfaceReady = false;
	/**
	 * onResume runs again once the permission dialog closes, so this keeps it from asking a second
	 * time while the answer is pending.
	 */
	private boolean mPermissionRequested = false;
	private Camera mCamera = null;
	/** Frames are decoded off the main thread, one at a time. */
	private HandlerThread mDecodeThread = null;
	private Handler mDecodeHandler = null;
	/**
	 * Set on the UI thread once a result is delivered. Later frames and openCamera check it so
	 * that no second result or camera is started.
	 */
	private boolean mDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSurfaceView = new SurfaceView(this);
		mSurfaceView.getHolder().addCallback(this);
		setContentView(mSurfaceView);
		mDecodeThread = new HandlerThread("qrcode-decode");
		mDecodeThread.start();
		// Runnables posted here run in order on the decode thread, never on the UI thread.
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asked once; the answer comes back in onRequestPermissionsResult, and onResume runs
			// again afterwards.
			if (!mPermissionRequested) {
				mPermissionRequested = true;
				requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}
			return;
		}
		// Also reached on the resume after a granted request. openCamera ignores a second call
		// while the camera is already open.
		openCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant needs no action here, because onResume runs afterwards and opens the camera. An
		// empty grantResults, as from a cancelled dialog, counts as a refusal.
		if (requestCode == REQUEST_CAMERA_PERMISSION
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Closing the camera before super.onPause frees it for other apps; onResume reopens it.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the decode thread's looper; messages still queued there are not run.
		mDecodeThread.quit();
		super.onDestroy();
	}

	private void openCamera() {
		if (mCamera != null || mDone) {
			return;
		}
		try {
			// Returns null when there is no back-facing camera and throws when the camera is busy
			// or unavailable; both cases end at the null check below.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Utils.printException(e);
		}
		if (mCamera == null) {
			// No (back) camera or it is in use: nothing to scan with.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		// Continuous focus keeps a held-up code sharp without autoFocus calls. Devices without it
		// keep their default focus mode.
		if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
				.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		// If the surface is not ready yet, surfaceCreated starts the preview instead.
		if (mSurfaceReady) {
			startPreview(mSurfaceView.getHolder());
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared first so that no frame arrives for a camera about to be
			// released. A decode already posted later sees mCamera != camera and does not re-arm
			// it.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// Each request yields one frame and is renewed only after that frame failed to decode,
			// so frames never pile up on the decode thread.
			mCamera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			// The error is only logged, and the activity stays open without a preview.
			Utils.printException(e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera keeps running until onPause. Clearing the flag only stops a later openCamera
		// from starting a preview on the destroyed surface.
		mSurfaceReady = false;
	}

	/**
	 * A preview frame (NV21, the preview's default format): decoded on the decode thread; if it
	 * holds no code, the next frame is asked for.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		// Read here, on the thread the callback comes on, rather than on the decode thread, where
		// the camera might already be released.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!handleFrame(data, size.width, size.height)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Since the frame was taken, the camera may have been closed by
							// onPause, replaced by a reopened one, or a code may have been found.
							// Re-arming would then target a released camera or extend a finished
							// scan.
							if (mCamera == camera && !mDone) {
								camera.setOneShotPreviewCallback(CaptureActivity.this);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Decodes one frame (YUV: NV21 or another planar format whose first width*height bytes are the
	 * luminance); if it holds a QR code, finishes with RESULT_OK and the text. Returns whether it
	 * did.
	 */
	public boolean handleFrame(byte[] yuv, int width, int height) {
		// Runs on the decode thread; only the delivery of the result below moves to the UI thread.
		final String text = decode(yuv, width, height);
		if (text == null) {
			return false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Guards against a second successful frame posting its result before finish takes
				// effect.
				if (mDone) {
					return;
				}
				mDone = true;
				Intent data = new Intent();
				data.putExtra(EXTRA_RESULT, text);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		return true;
	}

	/**
	 * The text of the QR code in the frame's luminance plane, or null if none is found.
	 */
	public static String decode(byte[] yuv, int width, int height) {
		// The crop covers the whole frame from left 0 and top 0 and is not mirrored. For a 640x480
		// preview, the first 307200 bytes are read as luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only QR codes are looked for, and TRY_HARDER spends more time on each frame; other
		// barcode types are never reported.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		MultiFormatReader reader = new MultiFormatReader();
		try {
			Result result = reader.decode(bitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
