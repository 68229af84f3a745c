package com.rd.xpkuisdk.Utils;

/**
 * Camera choices kept from one camera session to the next while the app runs.
 */
public class XpkFlags {

    private static boolean beautyEnabled = false;
    private static boolean tipShown = true;

    public static boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    public static void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
    }

    /**
     * Whether the camera's first-use tip is still to be shown; dismissing it clears this.
     */
    public static boolean isTipShown() {
        return tipShown;
    }

    public static void setTipShown(boolean shown) {
        tipShown = shown;
    }
}
