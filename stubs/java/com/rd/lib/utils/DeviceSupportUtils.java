package com.rd.lib.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Stand-in for the maker's device support library (com.rd.lib.utils): answers from the device's
 * codec list.
 */
public class DeviceSupportUtils {

    /**
     * @return true when the device has an H.264 encoder, which can encode every frame as a key
     * frame (I-frame interval 0)
     */
    public static boolean checkSupportAllKeyFrame() {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if ("video/avc".equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
