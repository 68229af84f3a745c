package com.rd.xpkuisdk.ui;

import com.rd.xpkuisdk.model.WordInfo;

/**
 * One segment drawn on a ThumbNailLine: its span in ms, its id and an optional label.
 */
public class AudioSegment {

    int start;

    int end;

    int id;

    String text;

    public AudioSegment(int start, int end, int id) {
        this.start = start;
        this.end = end;
        this.id = id;
    }

    public AudioSegment(WordInfo word) {
        this((int) word.getStart(), (int) word.getEnd(), word.getId());
        this.text = word.getText();
    }
}
