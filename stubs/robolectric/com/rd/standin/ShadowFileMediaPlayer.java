package com.rd.standin;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Stand-in for the device's audio decoder behind MediaPlayer: a file with sound (as the engine
 * stand-in reads it) plays for the length its header carries; anything else is refused.
 */
@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        MediaFile media = MediaFile.read(path);
        if (null == getMediaInfo(source) && null != media && media.hasAudio) {
            addMediaInfo(source, new MediaInfo(media.duration, 0));
        }
        super.setDataSource(path);
    }
}
