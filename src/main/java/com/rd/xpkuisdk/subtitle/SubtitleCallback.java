package com.rd.xpkuisdk.subtitle;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;

/**
 * Receives the subtitle objects of one SubtitleBuilder.buildAsync call; the list is empty when
 * the timeline has no words.
 */
public interface SubtitleCallback {
    void onResult(ArrayList<SubtitleEffectsObject> result);
}
