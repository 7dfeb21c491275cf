/*
 * Writes and locates files under a base directory on external storage, made of the storage root
 * plus the path passed to the constructor. The constructor creates that directory if it is absent.
 * Helpers build paths by plain string concatenation onto SDPath, so callers supply separators
 * themselves. write2SDFromInput copies an InputStream into a new file and then closes both
 * streams.
 */
package com.ralleno.plugin.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @Description 文件操作类
 */
public class SukeFile
{
    protected String SDPath;

    public SukeFile(String path) {
        // A null path becomes empty, so the base is the storage root itself, while "/suke/" gives
        // the root followed by "/suke/".
        if (path == null)
            path = "";

        SDPath = Environment.getExternalStorageDirectory() + path;
        if (!isFileExist(SDPath))
            createDir(SDPath);
    }

    public String getSDPath() {
        return SDPath;
    }

    public void setSDPath(String sDPath) {
        SDPath = sDPath;
    }

    /**
     * 获得文件路径
     */
    public String getFileName(String fName) {
        return fName == null ? null : SDPath + fName;
    }

    /**
     * 创建文件 *
     */
    public File createFile(String path) throws IOException {
        File file = new File(path);
        file.createNewFile();
        return file;
    }

    /**
     * 创建目录 *
     */
    public File createDir(String path) {
        File file = new File(path);
        // mkdir creates only the last level and returns false if the directory already exists, and
        // that case is logged too.
        boolean suc = file.mkdir();
        if (suc == false)
            Log.e("MKDIR", file.getAbsolutePath());
        return file;
    }

    /**
     * 判断文件是否存在 *
     */
    public boolean isFileExist(String strFile) {
        File file = new File(strFile);
        return file.exists();
    }

    /**
     * 获得文件路径 *
     */
    public String getFilePath(String strFile) {
        // Unlike getFileName, a null name returns the base path rather than null.
        return strFile == null ? SDPath : SDPath + strFile;
    }

    /***
     * @param path
     *            [in]
     * @param name
     *            [in]
     * @param byteIO
     *            [in]
     * @param size
     *            [in]
     * @return file
     */
    public File write2SDFromInput(String path, String name, InputStream byteIO, long size)
    {
        File ret                        = null;
        OutputStream os                 = null;
        final int BUF_SIZE  = 1024;
        int cnt                 = 0;
        try {
            // name is appended straight to path, so path should end with a separator. On an
            // exception the stack trace is printed, and the file is still returned, possibly
            // partly written, or null if it was never created.
            createDir(path);
            ret = createFile(path + name);
            os = new FileOutputStream(ret);
            int count = 0;
            byte[] buffer = new byte[BUF_SIZE];

            while ((count = byteIO.read(buffer)) != -1) {
                os.write(buffer, 0, count);
                cnt += count;
            }
            if (os != null)
                os.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
                if (byteIO != null)
                    byteIO.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }
}
