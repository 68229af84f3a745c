// Stand-in replacement for the maker's separate library class com.rd.lib.utils.FileUtils.
package com.rd.lib.utils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes file, or a folder with everything below it. A missing file is left as it is.
     */
    public static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
