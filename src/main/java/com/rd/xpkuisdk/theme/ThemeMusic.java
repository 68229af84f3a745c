/*
 * Describes a theme's background music by file path, timeline start and duration. It turns that
 * into an AudioObject placed on the editor timeline.
 */
package com.rd.xpkuisdk.theme;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoConfig;

final class ThemeMusic {
    private int beginTime;
    private String path;
    private int duration;

    /**
     * @param path the path to set
     */

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @param beginTime the beginTime to set
     */
    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ThemeMusicInfo [path=" + path + ", begintime=" + beginTime + ", duration=" + duration + "]";
    }

    /**
     * Probes the file's length with EnhanceVideoEditor.getMediaInfo and returns null when the
     * length is not positive. A duration of -1 spans the whole file from beginTime. A positive
     * duration ends at beginTime plus duration, and 0 or another negative value passes 0 as the
     * end.
     */
    public MediaObject toMediaObject(ThemeInfo2 ti) {
        AudioObject audio = null;
        VideoConfig info = new VideoConfig();
        int length = EnhanceVideoEditor.getMediaInfo(path, info, null);
        if (length > 0) {
            audio = new AudioObject(path, length);
            if (duration == -1) {
                audio.setTimelineRange(beginTime, beginTime + length);
            } else {
                audio.setTimelineRange(beginTime, duration > 0 ? beginTime + duration : 0);
            }
            audio.setFactor(50);
        }
        return audio;
    }
}
