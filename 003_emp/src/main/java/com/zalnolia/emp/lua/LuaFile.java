/*
 * File access for Lua scripts. Existence checks and reads go through the resource loader of the
 * render tied to a Lua index, while writes and deletes work directly on a write-resources folder
 * under FileManager.FILEROOT. Each write or delete path is first checked by isUnderRoot, and the
 * operation is skipped when the resolved path leaves that folder. Images are saved as-is and all
 * other content through the encrypting save. Errors are logged, not thrown.
 */
package com.zalnolia.emp.lua;

import com.zalnolia.emp.data.FileManager;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;
import com.zalnolia.emp.track.EMPTrackPage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LuaFile
{
    /**
     * Loads the whole file through readLocalFile and reports true only when bytes came back; a
     * null name or any exception gives false. Reads use readResFile instead, a different loader.
     */
    public static boolean isExist(int luaIndex, String filename)
    {
        boolean exists = false;
        byte[] byte_temp = null;
        try
        {
            if (null != filename)
            {
                EMPLua lua = EMPLuaFactory.getEMPLua(luaIndex);
                byte_temp = lua.getEMPRender().getResources().readLocalFile(filename);
            }
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }

        if (null != byte_temp)
        {
            exists = true;
        }
        return exists;
    }

    public static void write(String filename, String data)
    {
        save(filename, data);
    }

    public static void write(String filename, byte[] byteData)
    {
        save(filename, byteData);
    }

    /**
     * Shared by both write overloads. Null data writes an empty file instead of skipping the
     * write, and a String is encoded with the platform default charset.
     */
    private static void save(String filename, Object data)
    {
        if (null == filename)
        {
            return;
        }

        try
        {
            String realFileName = filename;

            String fileRoot = FileManager.FILEROOT.concat("write-resources/");
            if (!isUnderRoot(fileRoot, fileRoot.concat(realFileName)))
            {
                return;
            }
            byte[] byte_temp = "".getBytes();
            if (null != data)
            {
                if (data instanceof String)
                {
                    byte_temp = ((String) data).getBytes();
                }
                else
                {
                    byte_temp = (byte[]) data;
                }
            }

            // 图片不加密保存，其余内容加密保存
            if (FileManager.getMIMEType(realFileName).equals("image"))
            {
                FileManager.saveFile(fileRoot.concat(realFileName), byte_temp);
            }
            else
            {
                FileManager.saveFileByEncrypt(fileRoot.concat(realFileName), byte_temp);
            }
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
    }

    /**
     * A "text" pattern decodes the bytes as UTF-8; "image", any other pattern and null all return
     * the same raw bytes. A missing file or a failed load gives null.
     */
    public static Object read(int luaIndex, String filename, String pattern)
    {
        byte[] byte_temp = null;
        try
        {
            if (null != filename)
            {
                EMPLua lua = EMPLuaFactory.getEMPLua(luaIndex);
                byte_temp = lua.getEMPRender().getResources().readResFile(filename);
            }
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
        if (null == byte_temp)
        {
            return null;
        }

        if (pattern != null && pattern.equals("text"))
        {
            String result = "";
            try
            {
                result = new String(byte_temp, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                result = "";
                Utils.printException(e);
            }
            if (EMPConfig.newInstance().isTrack())
            {
                // With tracking on, the SHA-1 digest of the decoded text, turned into a String, is
                // recorded as the page id for this filename, so identical text always maps to the
                // same id.
                String pageID = new String(HMacAdapter.SHA1(result.getBytes()));
                EMPTrackPage.getInstance().putPageID(pageID, filename);
            }
            return result;
        }
        else if (pattern != null && pattern.equals("image"))
        {
            return byte_temp;
        }
        else
        {
            return byte_temp;
        }
    }

    /**
     * Same as read but uses the H5 resource loader, treats an empty name as missing, and records
     * no tracking id.
     */
    public static Object readH5(int luaIndex, String filename, String pattern)
    {
        byte[] byte_temp = null;
        try
        {
            if (!Utils.isEmpty(filename))
            {
                EMPLua lua = EMPLuaFactory.getEMPLua(luaIndex);
                byte_temp = lua.getEMPRender().getResources().readResFileH5(filename);
            }
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
        if (null == byte_temp)
        {
            return null;
        }

        if (!Utils.isEmpty(pattern) && pattern.equals("text"))
        {
            String result = "";
            try
            {
                result = new String(byte_temp, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                result = "";
                Utils.printException(e);
            }
            return result;
        }
        else
        {
            return byte_temp;
        }
    }

    /**
     * An empty name is ignored. The same root check as save stops deletion outside
     * write-resources.
     */
    public static void remove(String filename)
    {
        if (Utils.isEmpty(filename))
        {
            return;
        }
        try
        {
            String fileRoot = FileManager.FILEROOT.concat("write-resources/");
            if (!isUnderRoot(fileRoot, fileRoot.concat(filename)))
            {
                return;
            }
            FileManager.deleteFile(fileRoot.concat(filename));
        }
        catch (Exception e)
        {
            Utils.printException(e);
        }
    }

    /**
     * Canonical paths resolve ".." segments, and the trailing separator stops a sibling such as
     * write-resources2 from matching by prefix. For example, root /r/write-resources/ and name
     * ../a.txt give /r/a.txt, which fails. An empty name resolves to the root itself and also
     * fails, and an IOException gives false.
     */
    private static boolean isUnderRoot(String root, String path)
    {
        try
        {
            String base = new File(root).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            Utils.printException(e);
            return false;
        }
    }

}
