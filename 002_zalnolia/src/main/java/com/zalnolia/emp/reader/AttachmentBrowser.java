/*
 * Decides by file-name extension how to show a local file. Text files are read whole, decoded as
 * UTF-8 and shown selectable in a scrolling view, and images are decoded to a bitmap; both are
 * shown in a dialog built on the UI thread. Any other file, including one of unknown type, goes to
 * another app as a content URI from AttachmentProvider, together with a read grant. open reads and
 * decodes on the caller's thread, reports failures as string codes, and returns "" as soon as the
 * dialog is queued.
 */
package com.zalnolia.emp.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Shows a local document to the user on an activity: text and images in a full-screen dialog of
 * the activity, any other type in a viewer app (ACTION_VIEW, the file served by
 * AttachmentProvider).
 */
public class AttachmentBrowser {

    /** The path names no readable file. */
    public static final String ERROR_FILE_NOT_FOUND = "1001";
    /** The file exists but its content cannot be read or decoded. */
    public static final String ERROR_UNREADABLE = "1002";
    /** No app on the device views the file's type. */
    public static final String ERROR_NO_VIEWER = "1003";

    private final Activity mActivity;

    /**
     * The render is the caller's; errors go back to it as codes, so only the activity is kept.
     */
    public AttachmentBrowser(Activity activity, EMPRender render) {
        // The render parameter is not stored.
        mActivity = activity;
    }

    /**
     * Shows the file at path (a file path, or a file:// address). Returns "" when it is shown,
     * else one of the ERROR_ codes.
     */
    public String open(String path) {
        // A null or empty path counts as not found.
        if (Utils.isEmpty(path)) {
            return ERROR_FILE_NOT_FOUND;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        final File file = new File(path);
        // Directories and unreadable files are rejected here, before any type check.
        if (!file.isFile() || !file.canRead()) {
            return ERROR_FILE_NOT_FOUND;
        }
        String mimeType = getMimeType(file.getName());
        if (mimeType != null && mimeType.startsWith("text/")) {
            byte[] data = FileManager.readFile(file.getPath());
            if (data == null) {
                return ERROR_UNREADABLE;
            }
            // Text is always decoded as UTF-8, whatever charset the file uses, and the whole file
            // is held in memory.
            final String text = new String(data, StandardCharsets.UTF_8);
            // open may be called off the UI thread, so the views are created on it; open returns
            // before the dialog appears.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView textView = new TextView(mActivity);
                    textView.setText(text);
                    textView.setTextIsSelectable(true);
                    ScrollView scrollView = new ScrollView(mActivity);
                    scrollView.addView(textView);
                    showInDialog(file.getName(), scrollView);
                }
            });
            // The empty string means success to the caller.
            return "";
        }
        if (mimeType != null && mimeType.startsWith("image/")) {
            // The image is decoded at full size; null means the platform cannot decode it.
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                return ERROR_UNREADABLE;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = new ImageView(mActivity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageBitmap(bitmap);
                    showInDialog(file.getName(), imageView);
                }
            });
            return "";
        }
        Uri uri = AttachmentProvider.getUri(mActivity, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        // Lets the chosen viewer read this one content URI through AttachmentProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checked first so that a missing viewer gives ERROR_NO_VIEWER without an exception; the
        // catch still covers startActivity failing.
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            return ERROR_NO_VIEWER;
        }
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.printException(e);
            return ERROR_NO_VIEWER;
        }
        return "";
    }

    /**
     * Shows content full-screen over the activity, titled with the file name; back closes it.
     */
    private void showInDialog(String title, android.view.View content) {
        // The runnable may run after open has returned, and a dialog cannot be shown on an
        // activity that is going away.
        if (mActivity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Light);
        dialog.setTitle(title);
        dialog.setContentView(content);
        dialog.show();
    }

    /**
     * The MIME type for the file name's extension, or null if it is unknown.
     */
    static String getMimeType(String fileName) {
        // lastIndexOf makes report.v2.txt give txt. A name with no dot skips straight to the
        // URLConnection guess.
        int dot = fileName.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            // MimeTypeMap expects lower case, so PHOTO.JPG maps the same way as photo.jpg.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase());
        }
        if (type == null) {
            // Falls back to Java's own name table when Android's map does not know the extension.
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type;
    }
}
