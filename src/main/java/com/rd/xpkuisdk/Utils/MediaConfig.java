package com.rd.xpkuisdk.Utils;

/**
 * How the pickers list the device's media.
 */
public class MediaConfig {

    private static boolean newestFirst = true;

    /**
     * The list order for ImageManager: true lists the newest first. reversed asks for the other
     * order.
     */
    public static boolean getConfig(boolean reversed) {
        return newestFirst != reversed;
    }
}
