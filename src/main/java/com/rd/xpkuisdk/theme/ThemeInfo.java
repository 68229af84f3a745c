/*
 * Holds one theme's id, name, icon, preview and content path plus a ThemeInfo2 object. It also
 * offers two checks on whether the path is a usable directory or file on disk.
 */
package com.rd.xpkuisdk.theme;

import java.io.File;

/**
 * 主题类
 */
public class ThemeInfo {

    private String name;
    private String iconPath;
    private String path;
    private String id;
    private String previewPath;


    /**
     * Unused by the public constructor; new instances come only through the six-argument one.
     */
    private ThemeInfo() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getId() {
        return id;
    }

    /**
     * A directory counts as valid only if it lists at least two entries. A failed listing returns
     * false.
     */
    public boolean isValidDirectory() {
        File file = new File(path);
        String[] array;
        return null != file && file.isDirectory() && null != (array = file.list()) && array.length >= 2;
    }

    /**
     * Valid only as a regular file longer than 10 bytes.
     */
    public boolean isValidFile() {
        File file = new File(path);
        return null != file && file.isFile() && file.length() > 10;
    }

    /**
     * @return the info2
     */
    public ThemeInfo2 getInfo2() {
        return info2;
    }

    /**
     * @param info2 the info2 to set
     */
    public void setInfo2(ThemeInfo2 info2) {
        this.info2 = info2;
    }

    public ThemeInfo(String id, String iconPath, String name, ThemeInfo2 info2, String path,  String previewPath) {
        this.id = id;
        this.iconPath = iconPath;
        this.name = name;
        this.info2 = info2;
        this.path = path;
        this.previewPath = previewPath;
    }

    private ThemeInfo2 info2;
}
