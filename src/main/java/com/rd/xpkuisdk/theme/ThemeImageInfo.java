/*
 * Holds one image slot of a theme (path, start time, length and pinned flag) and turns it into an
 * editor image object.
 */
package com.rd.xpkuisdk.theme;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;

final class ThemeImageInfo {
    private String path;
    private int begin;
    private int duration;
    private String music;
    private boolean pinned;

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    @Override
    public String toString() {
        return "ThemeVideoInfo [src=" + path + ", begintime=" + begin
                + ", duration=" + duration + ", music=" + music + "]";
    }

    /**
     * The created object is cast to ImageObject, so path must name something the editor builds an
     * image object for. The clip spans begin to begin + duration, e.g. begin 1000 and duration
     * 2000 give 1000 to 3000.
     */
    public MediaObject toMediaObject() {
        ImageObject object = (ImageObject) EnhanceVideoEditor.createMediaObject(path);
        object.setZoomEnabled(true);//可以缩放
        object.setScaleMode(2);
        object.setClipRange(begin, begin + duration);

        return object;
    }
}
