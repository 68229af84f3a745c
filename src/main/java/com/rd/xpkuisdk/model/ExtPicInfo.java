/*
 * Carries the settings of a text board picture as a Parcelable: background and text colours, the
 * text, a font file path, a side value and three indices. Getters and setters expose each field.
 * writeToParcel flattens the fields and CREATOR rebuilds an object with the same values by passing
 * them to the constructor in the same order.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the text board picture was made of (ExtPhotoActivity), so it can be edited again.
 */
public class ExtPicInfo implements Parcelable {
    private int bgColor;
    private int txColor;
    private String text;
    private String ttfPath;
    private int side;
    /**
     * The font index and the two colour indices are stored beside the values themselves; nothing
     * here ties an index to its value.
     */
    private int fontIndex;
    private int bgColorIndex;
    private int txColorIndex;

    /**
     * Stores each value as given, with no checks.
     */
    public ExtPicInfo(int bgColor, int txColor, String text, String ttfPath, int side,
                      int fontIndex, int bgColorIndex, int txColorIndex) {
        this.bgColor = bgColor;
        this.txColor = txColor;
        this.text = text;
        this.ttfPath = ttfPath;
        this.side = side;
        this.fontIndex = fontIndex;
        this.bgColorIndex = bgColorIndex;
        this.txColorIndex = txColorIndex;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Setters change single fields in place; the object holds no other state.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getTxColor() {
        return txColor;
    }

    public void setTxColor(int txColor) {
        this.txColor = txColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTtfPath() {
        return ttfPath;
    }

    public void setTtfPath(String ttfPath) {
        this.ttfPath = ttfPath;
    }

    public int getSide() {
        return side;
    }

    public void setSide(int side) {
        this.side = side;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public int getBgColorIndex() {
        return bgColorIndex;
    }

    public void setBgColorIndex(int bgColorIndex) {
        this.bgColorIndex = bgColorIndex;
    }

    public int getTxColorIndex() {
        return txColorIndex;
    }

    public void setTxColorIndex(int txColorIndex) {
        this.txColorIndex = txColorIndex;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor's parameters, which CREATOR reads back.
        dest.writeInt(bgColor);
        dest.writeInt(txColor);
        dest.writeString(text);
        dest.writeString(ttfPath);
        dest.writeInt(side);
        dest.writeInt(fontIndex);
        dest.writeInt(bgColorIndex);
        dest.writeInt(txColorIndex);
    }

    public static final Creator<ExtPicInfo> CREATOR = new Creator<ExtPicInfo>() {
        @Override
        public ExtPicInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order in
            // writeToParcel. Changing either order alone would swap values between fields of the
            // same type.
            return new ExtPicInfo(in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ExtPicInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract
            // requires.
            return new ExtPicInfo[size];
        }
    };
}
