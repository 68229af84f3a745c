package com.rd.xpkuisdk.model;

/**
 * A timed word (a subtitle or a special-effect text) on the editor timeline. Times are in ms.
 */
public class WordInfo {

    private int id;

    private int start;

    private int end;

    private String text;

    public WordInfo() {
    }

    public WordInfo(WordInfo info) {
        this.id = info.id;
        this.start = info.start;
        this.end = info.end;
        this.text = info.text;
    }

    public int getId() {
        return id;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getText() {
        return text;
    }

    /**
     * Moves the word by offset ms; a negative value moves it earlier.
     */
    public void shift(int offset) {
        start += offset;
        end += offset;
    }
}
