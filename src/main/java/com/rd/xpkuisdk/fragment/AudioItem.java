package com.rd.xpkuisdk.fragment;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

/**
 * One dubbing recording on the editor timeline: the recorded file, its span on the timeline in ms
 * and its volume (0..100, 50 by default). The AudioObject is made from the file when first asked
 * for and follows the span and volume on every call.
 */
public class AudioItem {

    private int id;

    private String path;

    private int startTime;

    private int endTime;

    private int volume = 50;

    private AudioObject audio;

    public AudioItem(int id, String path) {
        this.id = id;
        this.path = path;
    }

    /**
     * Copies the values; the copy makes its own AudioObject.
     */
    public AudioItem(AudioItem item) {
        this(item.id, item.path);
        this.startTime = item.startTime;
        this.endTime = item.endTime;
        this.volume = item.volume;
    }

    public int getId() {
        return id;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * The recording placed at its span, playing from the file's start, or null when the file is
     * not an audio file the engine reads.
     */
    public AudioObject getAudio() {
        if (null == audio) {
            MediaObject media = EnhanceVideoEditor.createMediaObject(path);
            if (!(media instanceof AudioObject)) {
                return null;
            }
            audio = (AudioObject) media;
        }
        audio.setTimelineRange(startTime, endTime);
        audio.setClipRange(0, endTime - startTime);
        audio.setFactor(volume);
        return audio;
    }

    /**
     * Moves the span by offset ms; a negative value moves it earlier.
     */
    public void shift(int offset) {
        startTime += offset;
        endTime += offset;
    }

    public void release() {
        if (null != audio) {
            audio.release();
            audio = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) o;
        return id == item.id && startTime == item.startTime && endTime == item.endTime
                && volume == item.volume && (path == null ? item.path == null : path.equals(item.path));
    }

    @Override
    public int hashCode() {
        return id * 31 + startTime;
    }
}
