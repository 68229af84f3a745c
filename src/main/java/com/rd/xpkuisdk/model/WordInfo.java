package com.rd.xpkuisdk.model;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One subtitle or special-effect word on the timeline: its time span, style, text and how the
 * editor placed it (fractions of the preview), plus the pixel box and images it was last rendered
 * to and the effects objects built from them.
 */
public class WordInfo {
    private int id;
    private long start;
    private long end;
    private int styleId;
    private String styleName;
    private String styleInfo;
    private String text;
    private int textColor = -1;
    private int strokeColor = 0;
    private float textSize;
    private String fontPath;
    private int mediaId = -1;
    private int rotateAngle;
    private float scale = 1.0f;
    /** Centre of the word as fractions of the preview. */
    private float[] position = new float[]{0.5f, 0.5f};
    private double leftRatio;
    private double topRatio;
    private double widthRatio;
    private double heightRatio;
    /** Box in pixels of the size the word was last rendered for; 100 marks a size not worked out yet. */
    private Double left = 0.0;
    private Double top = 0.0;
    private int width = 100;
    private int height = 100;
    private String imagePath;
    /** True while the images of the word have to be rendered again. */
    private boolean modified = true;
    private ArrayList<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();

    public WordInfo() {
    }

    public WordInfo(WordInfo info) {
        copyFrom(info);
    }

    /**
     * Takes every value of info; the effects list is copied, its objects are shared.
     */
    public void copyFrom(WordInfo info) {
        id = info.id;
        start = info.start;
        end = info.end;
        styleId = info.styleId;
        styleName = info.styleName;
        styleInfo = info.styleInfo;
        text = info.text;
        textColor = info.textColor;
        strokeColor = info.strokeColor;
        textSize = info.textSize;
        fontPath = info.fontPath;
        mediaId = info.mediaId;
        rotateAngle = info.rotateAngle;
        scale = info.scale;
        position = info.position.clone();
        leftRatio = info.leftRatio;
        topRatio = info.topRatio;
        widthRatio = info.widthRatio;
        heightRatio = info.heightRatio;
        left = info.left;
        top = info.top;
        width = info.width;
        height = info.height;
        imagePath = info.imagePath;
        modified = info.modified;
        effects = new ArrayList<SubtitleEffectsObject>(info.effects);
    }

    /**
     * Called when the word is loaded into an editor: its images are rendered again on the next
     * apply.
     */
    public void init() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Moves the span by offset ms. The effects objects are not moved here: the timeline moves
     * them with its subtitle and effect lists, which hold the same objects.
     */
    public void shift(int offset) {
        start += offset;
        end += offset;
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getStyleInfo() {
        return styleInfo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * -1 stands for the style's own colour.
     */
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * 0 draws no stroke.
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * -1 stands for the text area of the style.
     */
    public int getMediaId() {
        return mediaId;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float[] getPosition() {
        return position;
    }

    public void setPosition(float[] position) {
        this.position = position;
    }

    public double getLeftRatio() {
        return leftRatio;
    }

    public void setLeftRatio(double leftRatio) {
        this.leftRatio = leftRatio;
    }

    public double getTopRatio() {
        return topRatio;
    }

    public void setTopRatio(double topRatio) {
        this.topRatio = topRatio;
    }

    public double getWidthRatio() {
        return widthRatio;
    }

    public void setWidthRatio(double widthRatio) {
        this.widthRatio = widthRatio;
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    public void setHeightRatio(double heightRatio) {
        this.heightRatio = heightRatio;
    }

    public Double getLeft() {
        return left;
    }

    public void setLeft(Double left) {
        this.left = left;
    }

    public Double getTop() {
        return top;
    }

    public void setTop(Double top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The effects objects built for the word.
     */
    public ArrayList<SubtitleEffectsObject> getEffects() {
        return effects;
    }

    /**
     * Adding a built object also marks the images as rendered.
     */
    public void addEffect(SubtitleEffectsObject effect) {
        effects.add(effect);
        modified = false;
    }

    public void clearEffects() {
        effects.clear();
    }

    /**
     * Same word with the same span, style, text and placement; the rendered box, images and
     * effects are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WordInfo)) {
            return false;
        }
        WordInfo w = (WordInfo) o;
        return id == w.id && start == w.start && end == w.end && styleId == w.styleId
                && textColor == w.textColor && strokeColor == w.strokeColor && textSize == w.textSize
                && rotateAngle == w.rotateAngle && scale == w.scale
                && leftRatio == w.leftRatio && topRatio == w.topRatio
                && widthRatio == w.widthRatio && heightRatio == w.heightRatio
                && Arrays.equals(position, w.position) && same(text, w.text) && same(fontPath, w.fontPath);
    }

    private static boolean same(String a, String b) {
        return null == a ? null == b : a.equals(b);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
