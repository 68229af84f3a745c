package com.rd.xpkuisdk.model;

/**
 * One frame of a style's animation: the frame image and its time in ms from the style's start.
 */
public class FontInfo {
    public String path;
    public int time;
}
