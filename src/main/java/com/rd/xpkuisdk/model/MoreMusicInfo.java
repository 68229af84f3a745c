package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.AudioObject;

/**
 * An extra music track on the editor timeline. The copy constructor copies the audio too, so a
 * copy can be clipped without touching the original.
 */
public class MoreMusicInfo {

    private AudioObject audio;

    public MoreMusicInfo(MoreMusicInfo info) {
        this.audio = new AudioObject(info.audio);
    }

    public AudioObject getAudio() {
        return audio;
    }
}
