/*
 * Turns downloaded image bytes into a Bitmap for subclasses, which only supply setBgDrawable.
 * handleResOnSuccess caches the bytes under their path and prefers the cached Bitmap. If that is
 * null, it decodes the bytes directly. If that also gives null, it calls handleResOnFail, which
 * does nothing unless overridden.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.graphics.Bitmap;

import com.zalnolia.emp.tool.BitmapManager;

/** @description 处理下载结果的接口,用于设置drawable */
public abstract class SetBg implements HandleRes {

	public abstract void setBgDrawable(boolean bgOrSelectedBg, Bitmap bitmap);

	@Override
	public void handleResOnFail(boolean bgOrSelectedBg) {
	}

	public void handleResOnSuccess(boolean bgOrSelectedBg, String filepath, byte[] resData) {
		// 缓存下要缓存的数据
		BitmapManager.cacheImgData(filepath, resData);
		// 获取缓存
		Bitmap bitmap = BitmapManager.getCacheBitmap(filepath);
		if (bitmap != null) {
			this.setBgDrawable(bgOrSelectedBg, bitmap);
		} else {
			bitmap = BitmapManager.createBitmap(filepath, resData);
			if (bitmap != null) {
				this.setBgDrawable(bgOrSelectedBg, bitmap);
			} else {
				// Reached only when neither the cache nor direct decoding gave a Bitmap.
				this.handleResOnFail(bgOrSelectedBg);
			}
		}
	}
}
