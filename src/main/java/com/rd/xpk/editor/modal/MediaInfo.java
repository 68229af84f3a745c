package com.rd.xpk.editor.modal;

/**
 * Media meta parameters exchanged with the native engine: filled by a media lookup and handed to
 * a save. getValues hands out the live array.
 */
public class MediaInfo {
    private int[] values;

    public MediaInfo() {
        values = new int[20];
    }

    public int[] getValues() {
        return values;
    }
}
