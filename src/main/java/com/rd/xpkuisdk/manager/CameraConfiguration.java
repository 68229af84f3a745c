package com.rd.xpkuisdk.manager;

/**
 * Settings of the camera screen. Times are in seconds.
 */
public class CameraConfiguration {
    /** Longest and shortest recording; a longest of 0 is no limit. */
    public int videoMaxTime;
    public int videoMinTime;
    /** Longest and shortest MV recording; a longest of 0 takes 15 s. */
    public int cameraMVMaxTime;
    public int cameraMVMinTime;
    /** 0 full screen, 1 square, 2 square only, 3 full screen only. */
    public int cameraUIType;
    public int orientation;
    /** Length of the OSD head and tail, up to 2 s. */
    public float cameraOsdHeader;
    public float cameraOsdEnd;
    public boolean enableBeauty;
    public boolean enableFrontMirror;
    public boolean useMultiShoot;
    public boolean isSaveToAlbum;
    public boolean enableWatermark;
    public boolean enableAlbum;
    public boolean enableAntiChange;
    public boolean enableFaceU;
    /** The face sticker engine's licence pack, handed over only with enableFaceU. */
    public byte[] pack;
    public boolean hideMV;
    public boolean hideRec;
    public boolean hidePhoto;
    public boolean dafaultRearCamera;
    public boolean audioMute;
    public boolean enablePlayMusic;
}
