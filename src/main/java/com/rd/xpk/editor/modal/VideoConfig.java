package com.rd.xpk.editor.modal;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.xpk.editor.util.EditorUtils;

/**
 * Settings are held in fixed slots of a 20-int array. getValues hands out the live array, so
 * caller writes change this config.
 */
public class VideoConfig {
    private final int defaultHeight = 480;
    private final int fallbackBitrate = 512 * 1024;
    private final int defaultFrameRate = 30;
    private int[] values;

    public VideoConfig() {
        values = new int[20];
        reset();
    }

    @Override
    public String toString() {
        return String.format("vw:%d,vh:%d,bitrate:%d,frame rate:%d",
                getVideoWidth(), getVideoHeight(), getBitrate(), getFrameRate());
    }

    public void setBitrate(int v) {
        values[3] = v;
    }

    public int getBitrate() {
        return values[3];
    }

    public void setFrameRate(int v) {
        values[4] = v;
    }

    public int getFrameRate() {
        return values[4];
    }

    public void setSourceSize(int w, int h) {
        values[1] = w;
        values[2] = h;
    }

    public void setTargetSize(int w, int h) {
        values[7] = w;
        values[8] = h;
    }

    public void setVideoSize(int w, int h) {
        values[5] = w;
        values[6] = h;
    }

    public int getVideoWidth() {
        return values[5];
    }

    public int getVideoHeight() {
        return values[6];
    }

    public int getMode() {
        return values[10];
    }

    public void setMode(int nMode) {
        values[10] = nMode;
    }

    public void setProfile(int nHWProfile) {
        values[11] = nHWProfile;
    }

    /**
     * set whether enable HW encode
     */
    public void setHardwareEncode(boolean bEnable) {
        values[12] = bEnable ? 1 : 0;
    }

    /**
     * set gop value
     */
    public void setGop(int gop) {
        values[15] = gop;
    }

    /**
     * set key frame setting
     *
     * @param key positive is used as is, 0 becomes 0 when all key frames are supported and 1 otherwise,
     *            negative is ignored
     */
    public void setKeyFrameSetting(int key) {
        if (key > 0)
            values[17] = key;
        else if (key == 0)
            values[17] = DeviceSupportUtils.checkSupportAllKeyFrame() ? key : 1;
    }

    /**
     * gop is 3/4 of width*height when the video size is set, otherwise upperBound
     */
    public void adjustGop(int upperBound) {
        // For 640x360, vSize 230400 gives a gop of 172800.
        int vSize = getVideoWidth() * getVideoHeight();
        if (vSize > 0) {
            int n = 2;
            setGop(vSize * 3 / (n * 2));
        } else
            setGop(upperBound);
    }

    public void reset() {
        // 2*512*1024 = 1048576 bps, with 15 fps and 640x360 sizes.
        setBitrate(fallbackBitrate * 2); // 1M
        setFrameRate(15);
        setVideoSize(640, 360);
        setTargetSize(640, 360);
        setSourceSize(640, 360);
        setKeyFrameSetting(1);
        // Low-end devices then override these with 30 fps, 4000000 bps, safe mode and hardware
        // decode.
        if (EditorUtils.isLowEndDevice()) {
            setFrameRate(defaultFrameRate);
            setSafeMode(true);
            setHardwareDecode(true);
            setBitrate(4 * 1000 * 1000);
        }
    }

    public int[] getValues() {
        return values;
    }

    /**
     * set whether enable HW Decode
     */
    public void setHardwareDecode(boolean bEnable) {
        values[13] = bEnable ? 1 : 0;
    }

    /**
     * whether HW Decode is enabled
     */
    public boolean isHardwareDecode() {
        return values[13] == 1;
    }

    /**
     * set whether safe mode is enabled
     */
    public void setSafeMode(boolean bEnable) {
        values[14] = bEnable ? 1 : 0;
    }

    public boolean isSafeMode() {
        return values[14] == 1;
    }

    /**
     * media duration in ms, as a media lookup reports it
     */
    public void setDuration(int duration) {
        values[0] = duration;
    }

    public void setHasAudio(boolean hasAudio) {
        values[9] = hasAudio ? 1 : 0;
    }

    /**
     * longest duration in ms the engine takes in
     */
    public void setMaxDuration(int duration) {
        values[16] = duration;
    }

    /**
     * time between two captured frames in µs (time lapse); 0 keeps every frame
     */
    public void setCaptureInterval(int interval) {
        values[18] = interval;
    }
}
