package com.rd.xpkuisdk.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the SDK's own. Deleting a folder tree is com.rd.lib.utils.FileUtils.deleteAll.
 */
public class FileUtils2 {

    /**
     * The File for path, made ready: a folder (isDir) is created with its parents; for a file,
     * its folder is.
     */
    public static File buildFile(String path, boolean isDir) {
        File file = new File(path);
        File dir = isDir ? file : file.getParentFile();
        if (null != dir) {
            dir.mkdirs();
        }
        return file;
    }

    /**
     * The file's UTF-8 text, or null when it cannot be read.
     */
    public static String readTxtFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unpacks the zip into dir and returns the folder it unpacked: the archive's top folder when
     * its entries sit in one (e.g. "icon/1.png" gives dir/icon), else dir. An entry that would
     * land outside dir fails the unpacking.
     */
    public static String unzip(String zip, String dir) throws IOException {
        File root = new File(dir).getCanonicalFile();
        root.mkdirs();
        String top = null;
        boolean oneTop = true;
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry entry;
            while (null != (entry = in.getNextEntry())) {
                String name = entry.getName();
                File target = new File(root, name).getCanonicalFile();
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("zip entry outside the folder: " + name);
                }
                int slash = name.indexOf('/');
                String first = slash < 0 ? null : name.substring(0, slash);
                if (null == first || (null != top && !top.equals(first))) {
                    oneTop = false;
                }
                top = first;
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
        return oneTop && null != top ? new File(root, top).getPath() : root.getPath();
    }

    /**
     * The UTF-8 body that a GET of address answers with (10 s timeouts), or null when the answer
     * is not 200 OK or cannot be read.
     */
    public static String httpGet(String address) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies in to out until in ends; closes neither.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
