package com.rd.xpkuisdk.model;

/**
 * The text area of a style: its id, default text, colour and font, and the area's corners as
 * fractions of the style image.
 */
public class MediaSize {
    private int id;
    private String text;
    private int textColor;
    private String font;
    private float[] topLeft;
    private float[] bottomRight;

    public MediaSize(int id, String text, int textColor, String font, float[] topLeft, float[] bottomRight) {
        this.id = id;
        this.text = text;
        this.textColor = textColor;
        this.font = font;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getFont() {
        return font;
    }

    public float[] getTopLeft() {
        return topLeft;
    }

    public float[] getBottomRight() {
        return bottomRight;
    }
}
