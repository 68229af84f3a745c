package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.AudioObject;

/**
 * One more music track laid on the timeline. A copy holds its own audio object, so cutting the
 * copy's time range leaves the original as it was.
 */
public class MoreMusicInfo {
    private final AudioObject audio;

    public MoreMusicInfo(MoreMusicInfo info) {
        audio = new AudioObject(info.audio);
    }

    public AudioObject getAudio() {
        return audio;
    }
}
