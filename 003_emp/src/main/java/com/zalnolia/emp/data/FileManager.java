/*
 * Static helpers for the app's file I/O on Android. They read and write whole files as byte
 * arrays, optionally through AES using the key and IV held in AESCipher, and store serialized
 * objects in the app's private files area. They also load assets and raw resources, copy streams,
 * delete files or directory trees, and map file extensions to MIME labels. The only mutable state
 * is FILEROOT, which stays null until initialize runs. Plain and decrypting reads both go through
 * readFile(String), and the byte-array saves go through writeFile.
 */
package com.zalnolia.emp.data;

import android.content.Context;
import android.os.Environment;

import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.BitmapManager;
import com.zalnolia.emp.tool.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileManager {

    /**
     * 程序文件根路径
     */
    public static String FILEROOT;

    /**
     * 写资源的路径
     */
    public final static String WRITEROOT = "write-resources/";

    /**
     * 临时资源文件路径
     */
    public final static String TEMPROOT = "temp-resources/";

    /**
     * Labels returned by getMIMEType; only the APK one is a full type/subtype string, the rest are
     * bare category or extension words.
     */
    public final static String MIMETYPE_AUDIO = "audio";

    public final static String MIMETYPE_VIDEO = "video";

    public final static String MIMETYPE_IMG = "image";

    public final static String MIMETYPE_APK = "application/vnd.android.package-archive";

    public final static String MIMETYPE_ZIP = "zip";

    public final static String MIMETYPE_DOC = "doc";

    public final static String MIMETYPE_XLS = "xls";

    public final static String MIMETYPE_PPT = "ppt";

    public final static String MIMETYPE_PDF = "pdf";

    /**
     * 初始化
     *
     * @param context Context
     */
    public static final void initialize(Context context) {
        FILEROOT = context.getFilesDir().getPath().concat("/");
    }

    /**
     * SD卡是否存在
     *
     * @return boolean
     */
    public static final boolean isSDCardExists() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获得SDCard根目录
     *
     * @return SDCard根目录
     */
    public static final String getSDCardRoot() {
        // Gives an empty string when external storage is not mounted, so a caller that appends a
        // name gets a bare relative path instead of an exception.
        String result = "";
        if (isSDCardExists()) {
            result = Environment.getExternalStorageDirectory().toString();
            result += "/";
        }
        return result;
    }

    /**
     * 通过ao来读文件
     */
    public static final Object readFileByAD(Context context, String fileName) {
        Object data = null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            // Opens by simple name in the app-private files area, the counterpart of saveFileByAD;
            // any failure, such as a missing file or an unknown class, is printed and null is
            // returned.
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            data = ois.readObject();
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            try {
                if (null != ois) {
                    ois.close();
                    ois = null;
                }
                if (null != fis) {
                    fis.close();
                    fis = null;
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
        }
        return data;
    }

    public static final byte[] readFile(String path, boolean isEncrypt) {
        byte[] result = null;
        if (isEncrypt) {
            result = readFileByDecrypt(path);
        } else {
            result = readFile(path);
        }
        return result;
    }

    public static final byte[] readFile(String path) {
        File file;
        FileInputStream fis = null;
        byte[] result = null;
        try {
            file = new File(path);
            if (file.exists()) {
                // 打开文件
                fis = new FileInputStream(file);
                // The buffer is sized from available() and filled by one read call; a missing file
                // leaves the result null and opens no stream.
                result = new byte[fis.available()];
                // 将文件读入字节数组
                fis.read(result);
            }
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static final byte[] readFileByDecrypt(String path) {
        byte[] data = readFile(path);
        try {
            if (data != null) {
                // Uses the shared customer key and IV from AESCipher; if decryption throws, the
                // exception is printed and the bytes as read from disk are returned.
                data = AESAdapter.decrypt(data, AESCipher.customerKey_,
                        AESCipher.customerIv_);
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
        return data;
    }

    /**
     * Android 资源文件读取
     *
     * @throws IOException
     */
    public static final byte[] readAssetFile(Context context, String relFilePath)
            throws IOException {
        byte[] result = null;
        // A null or empty path returns null without touching the asset manager; other failures,
        // such as a missing asset, propagate as IOException.
        if (Utils.isEmpty(relFilePath)) {
            return result;
        }
        InputStream is = null;
        try {
            is = context.getAssets().open(relFilePath);
            result = new byte[is.available()];
            is.read(result);
        } finally {
            if (is != null) {
                is.close();
                is = null;
            }
        }
        return result;
    }

    public static final String readAssetFileToStr(Context context,
                                                  String relFilePath) throws IOException {
        StringBuilder resultSB = null;
        InputStream is = null;
        InputStreamReader r = null;
        BufferedReader br = null;
        try {
            is = context.getAssets().open(relFilePath);
            // The reader uses the platform default charset, and readLine strips terminators, so
            // every line, the last included, is rejoined with a single '\n'; "a\r\nb" comes back
            // as "a\nb\n".
            r = new InputStreamReader(is);
            br = new BufferedReader(r);

            resultSB = new StringBuilder();

            String line = null;
            while ((line = br.readLine()) != null) {
                resultSB.append(line).append('\n');
            }

            return resultSB.toString();
        } finally {
            if (br != null) {
                br.close();
                br = null;
            }
            if (r != null) {
                r.close();
                r = null;
            }

            if (is != null) {
                is.close();
                is = null;
            }
        }
    }

    /**
     * Android 资源文件读取
     *
     * @throws IOException
     */
    public static final Object[] readRawResource(Context context,
                                                 String relFilePath) throws IOException {
        // Returns a two-element array: index 0 is the name prefixed with the folder where it was
        // found, index 1 the bytes; with empty input or no match it is {"", null}.
        String relFilePathRet = "";
        byte[] result = null;
        if (context == null || Utils.isEmpty(relFilePath)) {
            return new Object[]{relFilePathRet, result};
        }
        InputStream is = null;
        ByteArrayOutputStream aos = null;
        try {
            String tmpFileName = relFilePath;
            final int idx = tmpFileName.lastIndexOf('.');
            if (idx != -1) {
                // Resource names carry no extension, so the text after the last dot is dropped and
                // the rest lower-cased; a name without a dot is used as given, case included.
                // "Logo.PNG" is looked up as "logo".
                tmpFileName = tmpFileName.substring(0, idx).toLowerCase();
            }

            int resId = 0;
            relFilePathRet = "res/drawable/" + relFilePath;
            // Tries drawable, then sound, then raw, and the first nonzero id wins; relFilePathRet
            // is reset on each attempt, so it names the folder that matched, e.g.
            // "res/raw/Logo.PNG" when only raw holds logo.
            resId = Utils.getResourcesId(context, tmpFileName, "drawable");
            if (resId == 0) {
                relFilePathRet = "res/sound/" + relFilePath;
                resId = Utils.getResourcesId(context, tmpFileName, "sound");
            }
            if (resId == 0) {
                relFilePathRet = "res/raw/" + relFilePath;
                resId = Utils.getResourcesId(context, tmpFileName, "raw");
            }

            if (resId == 0) {
                relFilePathRet = "";
                return new Object[]{relFilePathRet, result};
            }

            is = context.getResources().openRawResource(resId);

            aos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            // Copies in 1024-byte chunks until end of stream, so the size does not depend on what
            // available() reports.
            while ((len = is.read(buffer)) != -1) {
                aos.write(buffer, 0, len);
            }

            result = aos.toByteArray();
        } finally {
            if (aos != null) {
                aos.close();
                aos = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
        }
        return new Object[]{relFilePathRet, result};
    }

    /**
     * 通过ao来写文件
     */
    public static final void saveFileByAD(Context context, Object data,
                                          String fileName) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of this name in the app's files area rather
            // than appending to it.
            fos = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
        } catch (FileNotFoundException e) {
            Utils.printException(e);
        } catch (IOException e) {
            Utils.printException(e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                    oos = null;
                }
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
        }
    }

    public static final void saveFile(String path, byte[] data) {
        // A null or empty path, or null data, is ignored; a path ending in '/' is treated as a
        // directory and only created, the data being dropped.
        if (null == path || path.equals(""))
            return;
        if (data == null)
            return;
        if (path.endsWith("/")) {
            createPath(path);
        } else {
            writeFile(path, data);
        }
    }

    public static final void saveFileByEncrypt(String path, byte[] data) {
        // Uses the same AESCipher key and IV as readFileByDecrypt, so these files must be read
        // back with readFile(path, true).
        if (Utils.isEmpty(path) || data == null)
            return;
        try {
            data = AESAdapter.encrypt(data, AESCipher.customerKey_,
                    AESCipher.customerIv_);
        } catch (Exception e) {
            Utils.printException(e);
        }
        writeFile(path, data);
    }

    public static final void saveFile(String path, byte[] data, boolean isEncrypt) {
        if (isEncrypt) {
            saveFileByEncrypt(path, data);
        } else {
            saveFile(path, data);
        }
    }

    public static final void createPath(String path) {
        File filepath = new File(path);
        if (!filepath.exists()) {
            filepath.mkdirs();
        }
    }

    private static final void writeFile(String fileName, byte[] data) {
        File file = null;
        FileOutputStream fos = null;
        try {
            file = new File(fileName);
            // Missing parent directories are created first; the FileOutputStream then truncates
            // existing content, so the write replaces the file.
            if (!file.exists()) {
                File parent = file.getParentFile();
                parent.mkdirs();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (Exception e) {
            Utils.printException(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
        }
    }

    public static final void copyFile(InputStream is, String destPath)
            throws IOException {
        // Does nothing for a null stream or empty destination; otherwise it copies through
        // 5120-byte buffers into destPath, overwriting it. Closing the buffered wrapper also
        // closes the caller's stream, even on failure, and IOExceptions propagate.
        if (is == null || Utils.isEmpty(destPath)) {
            return;
        }
        InputStream is0 = null;
        BufferedOutputStream fos = null;

        try {
            File file0 = null;
            file0 = new File(destPath);
            if (!file0.getParentFile().exists()) {
                file0.getParentFile().mkdirs();
            }

            is0 = new BufferedInputStream(is);
            fos = new BufferedOutputStream(new FileOutputStream(file0, false));
            byte[] buffer = new byte[5120];
            int len = -1;
            while ((len = is0.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } finally {
            if (is0 != null) {
                is0.close();
                is0 = null;
            }
            if (fos != null) {
                fos.close();
                fos = null;
            }
        }
    }

    /**
     * 删除制定路径的文件
     */
    public static final boolean deleteFile(String path) {
        // Deletes a file or a whole tree depth-first; returns false when the path is absent or the
        // final delete fails, as for a directory whose child could not be removed.
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            // Drops the BitmapManager entries under this file's bare name, not its full path;
            // directories get no such call.
            clearFileBitmapCache(file.getName());
            return file.delete();
        }
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (File subFile : subFiles) {
                    deleteFile(subFile.getPath());
                }
            }
            return file.delete();
        }
        return true;
    }

    /**
     * 清除image中删除掉的对应的bitmap缓存.
     */
    private static void clearFileBitmapCache(String fileName) {
        BitmapManager.removeCacheBitmap(fileName);
        BitmapManager.removeCacheImgData(fileName);
    }

    public static final String getMIMEType(String fileName) {
        String type = "";
        // Takes the text after the last dot, lower-cased; with no dot, lastIndexOf gives -1, so
        // the whole name is used and "README" becomes "readme".
        String end = fileName
                .substring(fileName.lastIndexOf(".") + 1, fileName.length())
                .toLowerCase(); /* 获取文件后缀名 */

        /* 依附件类型判断MIME类型 */
        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
                || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            type = MIMETYPE_AUDIO;
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = MIMETYPE_VIDEO;
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
                || end.equals("jpeg") || end.equals("bmp")) {
            type = MIMETYPE_IMG;
        } else if (end.equals("apk")) {
            type = MIMETYPE_APK;
        } else if (end.equals("zip")) {
            type = MIMETYPE_ZIP;
        } else if (end.equals("pdf")) {
            type = MIMETYPE_PDF;
        } else if (end.equals("doc") || end.equals("docx")) {
            type = MIMETYPE_DOC;
        } else if (end.equals("xls") || end.equals("xlsx")) {
            type = MIMETYPE_XLS;
        } else if (end.equals("ppt") || end.equals("pptx")) {
            type = MIMETYPE_PPT;
        } else {
            type += "/*";
        }
        return type;
    }

    public static final String getMIMEType(File file) {
        String type = "";
        String fName = file.getName();
        type = getMIMEType(fName);
        return type;
    }
}
