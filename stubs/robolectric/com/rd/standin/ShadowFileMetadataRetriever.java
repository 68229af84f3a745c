package com.rd.standin;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the device's media decoder behind MediaMetadataRetriever: the duration is read
 * from the file itself (as the engine stand-in reads it).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFileMetadataRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        MediaFile media = MediaFile.read(path);
        if (null == value && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && null != media
                && media.duration >= 0) {
            return String.valueOf(media.duration);
        }
        return value;
    }
}
