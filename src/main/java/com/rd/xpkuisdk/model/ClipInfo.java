package com.rd.xpkuisdk.model;

import android.util.SparseArray;

import com.rd.xpkuisdk.Utils.StyleUtils;

import java.util.ArrayList;

/**
 * One subtitle/special style. The list fields come from the style list (TrackManager), the rest
 * from the style's own config once downloaded: animation frames and segments, text area and the
 * layout of the text in the style image.
 */
public class ClipInfo {
    public int id;
    public String name;
    public String caption;
    public String styleName;
    public String styleInfo;
    public String localPath;
    public long timestamp;
    /** Index in the style list. */
    public int position;
    public boolean downloaded;
    public int mode;
    /** The kind of style: StyleUtils.Type.special for an effect, null for a subtitle. */
    public StyleUtils.Type resourceType;
    /** Default centre of the style as fractions of the view. */
    public float[] center = new float[]{0.5f, 0.5f};
    /** Animation frames keyed by their time. */
    public SparseArray<FontInfo> frames = new SparseArray<FontInfo>();
    /** Head, loop and tail parts of the animation, when it has them. */
    public ArrayList<IntRange> segments = new ArrayList<IntRange>();
    public int loopLength;
    public String fontCode;
    public float zoomFactor;
    public int strokeEnabled;
    public int strokeColor;
    public int strokeWidth;
    public int ninePatch;
    public int templateType;
    public int singleLine;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int verticalSpace;
    public float sliceLeft;
    public float sliceTop;
    public float sliceRight;
    public float sliceBottom;
    private MediaSize mediaSize;

    public MediaSize getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(MediaSize mediaSize) {
        this.mediaSize = mediaSize;
    }
}
