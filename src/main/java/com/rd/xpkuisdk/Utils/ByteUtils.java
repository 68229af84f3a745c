package com.rd.xpkuisdk.Utils;

import java.io.File;

/**
 * Storage sizes.
 */
public class ByteUtils {

    /**
     * Free space a recording needs before it may start.
     */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    /**
     * Whether the folder's storage has at least 50 MB free. A missing folder has none.
     */
    public static boolean hasEnoughSpace(String dir) {
        return null != dir && new File(dir).getUsableSpace() >= MIN_FREE_BYTES;
    }
}
