/*
 * Process-wide caches and helpers for decoding, reshaping and framing bitmaps. Decoded bitmaps and
 * raw image bytes sit in two static maps whose values are soft references registered with
 * reference queues, so the garbage collector may clear them under memory pressure.
 * purgeStaleEntries later drops the map entries whose references were enqueued. The decoding
 * helpers can sample large images down by height, and the gray and rounded variants are cached
 * under keys built from the caller's key plus the transform parameters. addBorder wraps a bitmap
 * in a drawable that asks BorderHandler to paint a frame on every draw.
 */
package com.zalnolia.emp.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapManager {

    /**
     * Maps a caller key to an ImgDataRef; a key that is present can still yield null bytes once
     * the collector has cleared the referent.
     */
    private static HashMap imgDataCache = new HashMap();

    /**
     * imgdata的缓冲队列，GC时自动回收
     */
    private static ReferenceQueue imgDataQueue = new ReferenceQueue();

    /**
     * Soft reference to cached image bytes that also keeps its map key. After clearing, get()
     * returns null, so this stored key is the only way purgeStaleEntries can find the entry to
     * remove.
     */
    static class ImgDataRef extends SoftReference {
        private String key = "";

        public ImgDataRef(byte[] bitmap, ReferenceQueue q, String s) {

            super(bitmap, q);
            key = s;
        }
    }

    /**
     * Bitmap的缓冲队列，GC时自动回收
     */
    private static ReferenceQueue bitmapQueue = new ReferenceQueue();

    /**
     * Bitmap的缓冲区
     */
    private static HashMap bitmapCache = new HashMap();

    /**
     * Bitmap的缓冲引用实体类
     */
    static class BitmapRef extends SoftReference {
        /**
         * Copy of the map key, read by purgeStaleEntries once this reference has been enqueued.
         */
        private String key = "";

        public BitmapRef(Bitmap bitmap, ReferenceQueue q, String s) {

            super(bitmap, q);
            key = s;
        }
    }

    /**
     * @param key key of the cached bitmap
     * @return bitmap in cache
     */
    public static final synchronized Bitmap getCacheBitmap(String key) {
        BitmapRef bitmap = null;
        Bitmap result = null;

        // Returns null both when the key was never cached and when its soft reference has been
        // cleared, so callers must treat null as a miss and rebuild the bitmap.
        if (bitmapCache.containsKey(key)) {
            bitmap = (BitmapRef) bitmapCache.get(key);
            result = (Bitmap) bitmap.get();
        }

        return result;
    }

    /**
     * Drops only the map entry; nothing here recycles the bitmap, so anyone still holding it can
     * keep using it.
     */
    public final static synchronized void removeCacheBitmap(String key) {

        if (bitmapCache.containsKey(key)) {
            bitmapCache.remove(key);
        }
    }

    /**
     * 静态函数，将BITMAP插入缓冲区
     *
     * @param key    cache key
     * @param bitmap bitmap to cache
     */
    private static synchronized void putCacheBitmap(String key, Bitmap bitmap) {

        // Sweeping enqueued references before each insert keeps both maps from filling up with
        // entries whose bitmaps or bytes the collector has already freed.
        purgeStaleEntries();
        BitmapRef ref = new BitmapRef(bitmap, bitmapQueue, key);
        bitmapCache.put(key, ref);
        return;
    }

    /**
     * @param key key of the cached imgdata
     * @return imgdata in cache
     */
    public static final synchronized byte[] getCacheImgData(String key) {
        byte[] result = null;

        // Same miss rule as getCacheBitmap: an absent key and a cleared reference both give null.
        if (imgDataCache.containsKey(key)) {
            result = (byte[]) ((ImgDataRef) (imgDataCache.get(key))).get();
        }
        return result;
    }

    public final static synchronized void removeCacheImgData(String key) {

        if (imgDataCache.containsKey(key)) {
            imgDataCache.remove(key);
        }
    }

    /**
     * 静态函数，将imgData插入缓冲区
     *
     * @param key     cache key
     * @param imgData imgData to cache
     */
    public synchronized static void cacheImgData(String key, byte[] imgData) {
        // 生成一个SoftReference对象，
        ImgDataRef ref = new ImgDataRef(imgData, imgDataQueue, key);
        // 放入缓存集合
        imgDataCache.put(key, ref);
    }

    /**
     * 清除缓冲队列与缓冲区
     */
    private static synchronized void purgeStaleEntries() {
        ImgDataRef ref = null;
        BitmapRef ref2 = null;

        // A reference reaches its queue only after the collector clears it, so each polled entry
        // names a key whose value is gone; both queues are drained completely on every call.
        while ((ref2 = (BitmapRef) bitmapQueue.poll()) != null) {
            bitmapCache.remove(ref2.key);
        }

        while ((ref = (ImgDataRef) imgDataQueue.poll()) != null) {
            imgDataCache.remove(ref.key);
        }
    }

    /**
     * 清空缓存区域
     */
    public synchronized void clearCache() {
        // Drains the queues first, then empties both maps and asks the runtime to collect and
        // finalize, so softly held bitmaps and bytes that nothing else references can be
        // reclaimed.
        purgeStaleEntries();
        bitmapCache.clear();
        imgDataCache.clear();

        System.gc();
        System.runFinalization();
    }

    /**
     * Decodes as RGB_565 (two bytes per pixel, no alpha channel) with the purgeable and
     * input-sharing options. Null or empty data gives null without decoding, and any exception is
     * logged and also yields null. Only a successful decode with a non-null key is cached.
     */
    public static final Bitmap createBitmap(String key, byte[] data) {
        Bitmap b = null;
        if (data != null && data.length > 0) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (key != null && b != null) {
                    putCacheBitmap(key, b);
                }
            } catch (Exception e) {
                Utils.printException(e);
                return null;
            }
        }
        return b;
    }

    public static final Bitmap createBitmap(String key, byte[] data,
                                            float bigW, float bigH) {
        Bitmap b = null;
        if (data != null && data.length > 0) {
            try {
                // 计算大小。
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // This bounds pass allocates no pixels; it only fills opts with the image size for
                // the sampling calculation below.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                opts.inJustDecodeBounds = false;
                // The sample factor is the decoded height divided by bigH, truncated: a
                // 1000-pixel-tall image with bigH 300 gives 3. With bigH 2000 the result is 0,
                // which becomes 1, so the image is never enlarged.
                int be = (int) (opts.outHeight / bigH);
                if (be <= 0) {
                    be = 1;
                }
                opts.inSampleSize = be;
                b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (b != null && key != null) {
                    putCacheBitmap(key, b);
                }
            } catch (Exception e) {
                Utils.printException(e);
                return null;
            }
        }
        return b;
    }

    /**
     * Results are cached under the key plus "_gray", so the same key with a different source
     * bitmap keeps returning the first gray copy until that entry is removed or collected.
     */
    public static Bitmap getGrayBitmap(String key, Bitmap bm) {
        key += "_gray";
        Bitmap result = getCacheBitmap(key);
        if (result == null) {
            result = toGrayBitmap(bm);
            putCacheBitmap(key.toString(), result);
        }
        return result;
    }

    /**
     * 转换bitmap为灰阶bitmap
     *
     * @param bm
     * @return grayBitmap
     */
    private static Bitmap toGrayBitmap(Bitmap bm) {
        if (null == bm) {
            return null;
        }
        Bitmap grayBitmap = null;
        int h = bm.getHeight();
        // Draws the source onto a same-sized ARGB_8888 bitmap through a colour matrix with
        // saturation 0, which turns each pixel into its gray level while keeping its alpha.
        grayBitmap = Bitmap.createBitmap(bm.getWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        // 创建一个灰阶颜色矩阵
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        // 绘制结果bitmap
        canvas.drawBitmap(bm, 0, 0, paint);
        return grayBitmap;
    }

    /**
     * @param key    key of the cached bitmap
     * @param bm     Bitmap
     * @param w      size
     * @param h      size
     * @param corner corner radii: top-left, top-right, bottom-right, bottom-left; all 0 shows a rect, else rounded corners
     * @return roundbitmap
     */
    public static Bitmap getRoundBitmap(String key, Bitmap bm, int w, int h, int[] corner) {
        // The cache key appends the size and every corner value, so each shape of the same image
        // is cached separately. For example, key "icon" at 80x60 with corners {8,8,0,0} gives
        // "icon_80_60_8_8_0_0".
        StringBuffer buffer = new StringBuffer(key);
        buffer.append("_").append(w).append("_").append(h);
        if (corner != null) {
            for (int i = 0; i < corner.length; i++) {
                buffer.append("_").append(corner[i]);
            }
        }
        Bitmap result = getCacheBitmap(buffer.toString());
        if (result == null) {
            result = toRoundBitmap(bm, w, h, corner);
            putCacheBitmap(buffer.toString(), result);
        } else {
            Utils.printLog("BitmapManager", "use cache----------------");
        }
        return result;
    }

    /*
     * reshape the bitmap according to the parameters
     *
     * @param bm the src bitmap to reshape
     *
     * @param w the new width
     *
     * @param h the new height
     *
     * @param corner the corner raius
     *
     * @return the reshaped bitmap
     */
    public static Bitmap toRoundBitmap(Bitmap bm, int w, int h, int[] corner) {
        // A null source or a non-positive size returns null. A corner array that is not of length
        // 4, or that holds four zeros, returns just the scaled copy, and any negative radius
        // returns null.
        if (bm == null || w <= 0 || h <= 0) {
            return null;
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(bm, w, h, true);
        Bitmap tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        if (corner == null || corner.length != 4) {
            // nothing to round
            return newBitmap;
        } else {
            int src = 0;
            for (int i = 0; i < corner.length; i++) {
                if (corner[i] < 0) {
                    return null;
                }
                src += corner[i];
            }
            if (src == 0) {
                return newBitmap;
            }
            Canvas canvas = new Canvas(tempBitmap);
            Paint tempPaint = new Paint();
            tempPaint.setColor(Color.RED);
            Rect src_rect = new Rect(0, 0, w, h);
            tempPaint.setAntiAlias(true);
            // Radii are clamped separately to half the width and half the height. On an 80x60
            // target a radius of 40 stays 40 horizontally but becomes 30 vertically, giving an
            // elliptical corner.
            int wPercent = w / 2;
            int hPercent = h / 2;
            int topL_x = Math.min(wPercent, corner[0]);
            int topL_y = Math.min(hPercent, corner[0]);
            int topR_x = Math.min(wPercent, corner[1]);
            int topR_y = Math.min(hPercent, corner[1]);
            int bottomL_x = Math.min(wPercent, corner[2]);
            int bottomL_y = Math.min(hPercent, corner[2]);
            int bottomR_x = Math.min(wPercent, corner[3]);
            int bottomR_y = Math.min(hPercent, corner[3]);
            // Each corner gets the full oval of twice its clamped radius, whose quarter forms the
            // curve, and a square of the radius itself tucked into that corner. By position,
            // corner[2] shapes the bottom-right corner and corner[3] the bottom-left.
            RectF topLRectF = new RectF(0f, 0f, topL_x * 2, topL_y * 2);
            RectF topLRectDisF = new RectF(0f, 0f, topL_x, topL_y);

            RectF topRRectF = new RectF(w - topR_x * 2, 0f, w, topR_y * 2);
            RectF topRRectDisF = new RectF(w - topR_x, 0f, w, topR_y);

            RectF bottomRRectF = new RectF(w - bottomL_x * 2, h - bottomL_y * 2, w, h);
            RectF bottomRRectDisF = new RectF(w - bottomL_x, h - bottomL_y, w, h);

            RectF bottomLRectF = new RectF(0f, h - bottomR_y * 2, bottomR_x * 2, h);
            RectF bottomLRectDisF = new RectF(0f, h - bottomR_y, bottomR_x, h);

            // Step one paints opaque squares into the four corners; the red colour matters only
            // for its alpha.
            canvas.drawRect(topLRectDisF, tempPaint);
            canvas.drawRect(topRRectDisF, tempPaint);
            canvas.drawRect(bottomRRectDisF, tempPaint);
            canvas.drawRect(bottomLRectDisF, tempPaint);

            // DST_OUT erases the destination under each pie-shaped quarter, so only the sliver of
            // each square that lies outside the curve stays opaque.
            tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // pasting圆角矩形
            canvas.drawArc(topLRectF, 180, 90, true, tempPaint);
            canvas.drawArc(topRRectF, 270, 90, true, tempPaint);
            canvas.drawArc(bottomRRectF, 0, 90, true, tempPaint);
            canvas.drawArc(bottomLRectF, 90, 90, true, tempPaint);

            // set xfermode Src_out 获取倒置圆角矩形
            tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            // SRC_OUT paints the whole rectangle except where those slivers are opaque, which
            // leaves an opaque rounded-rectangle mask with transparent corners.
            canvas.drawRect(0, 0, w, h, tempPaint);

            // set xfermode src_in 获取交集
            tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // SRC_IN keeps the scaled image only where the mask is opaque, so the result is the
            // image clipped to the rounded shape.
            canvas.drawBitmap(newBitmap, src_rect, src_rect, tempPaint);
        }
        return tempBitmap;
    }

    /*
     * 添加边框效果
     */
    public static Drawable addBorder(Bitmap layer, final int color, final int[] borderData, final int[] corner) {
        if (layer == null) {
            return null;
        }
        // Any negative width, or a total of zero, returns the bitmap in a plain drawable with no
        // frame.
        int border = 0;
        for (int i = 0; i < borderData.length; i++) {
            if (borderData[i] < 0) {
                return new BitmapDrawable(layer);
            }
            border += borderData[i];
        }
        if (border == 0) {
            return new BitmapDrawable(layer);
        }

        // The frame is painted after the bitmap on every draw call, so it covers the image's edges
        // rather than sitting outside them.
        BitmapDrawable drawable = new BitmapDrawable(layer) {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                super.draw(canvas);
                BorderHandler.drawBorder(canvas, color, borderData, corner);
            }
        };
        return drawable;
    }

    /**
     * Forces a ".png" extension. The name is trimmed, kept as is if it already ends in ".png", and
     * otherwise cut from its first dot. So "bg.9.jpg" becomes "bg.png", "icon" becomes "icon.png",
     * and "a.PNG" becomes "a.png" because the check is case-sensitive.
     */
    public static final String getPNGName(String resName) {
        String name = resName.trim();
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        if (!name.endsWith(".png")) {
            if (name.indexOf(".") != -1) {
                buffer.delete(name.indexOf("."), name.length());
            }
            buffer.append(".png");
        }
        return buffer.toString();
    }

    /**
     * Decodes a raw resource in RGB_565 without sampling or caching; a failure to close the stream
     * is only logged.
     */
    public static final Bitmap getBitmap(int rawResId, Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // 缩小SIZE
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        InputStream is = context.getResources().openRawResource(rawResId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        try {
            is.close();
        } catch (IOException e) {
            Utils.printException(e);
        }
        return bitmap;
    }

    public static final Bitmap getBitmap(int rawResId, Context context,
                                         float bigW, float bigH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // 计算大小。
        opts.inJustDecodeBounds = true;
        // The bounds pass reads from this stream, which is why the pixel decode below may need a
        // freshly opened one.
        InputStream is = context.getResources().openRawResource(rawResId);
        BitmapFactory.decodeStream(is, null, opts);
        opts.inJustDecodeBounds = false;
        // Uses the same sampling rule as the byte-array version: height divided by bigH,
        // truncated, with a minimum of 1.
        int be = (int) (opts.outHeight / bigH);
        if (be <= 0) {
            be = 1;
        }
        opts.inSampleSize = be;

        try {
            // The first three characters of the version string are parsed as a number, so "4.4.2"
            // gives 4.4. At 4.4 or above the resource is opened again and the used stream is
            // closed. Any parse or substring failure is swallowed, and the original stream is
            // kept.
            if (Float.parseFloat(Utils.getVersion().substring(0, 3)) >= 4.4f) {
                // 4.4及以上系统重新OpenRawResource
                InputStream old = is;
                is = context.getResources().openRawResource(rawResId);
                old.close();
            }
        } catch (Exception e) {
        }

        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        try {
            is.close();
        } catch (IOException e) {
            Utils.printException(e);
        }
        return bitmap;
    }

    /**
     * These wrappers pass a null key, so their decodes are never cached.
     */
    public static final Bitmap getBitmap(byte[] data) {
        return createBitmap(null, data);
    }

    public static final Bitmap getBitmap(byte[] data, float bigW, float bigH) {
        return createBitmap(null, data, bigW, bigH);
    }

    /**
     * Returns a transparent ARGB_8888 bitmap of width x height with the whole source scaled into
     * rect; pixels outside rect stay transparent.
     */
    public static Bitmap PutImgToCanvas(Bitmap bitmap, int width, int height,
                                        Rect rect) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, null, rect, paint);
        return img;
    }

}
