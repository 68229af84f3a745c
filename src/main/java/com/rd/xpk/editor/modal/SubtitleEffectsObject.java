/*
 * Subtitle overlay built on ImageObject, with its size given at construction and its anchors, flag
 * and z-order held in key transforms 0, 1, 2 and 4. setPathWithTime appends textures with their
 * times, setRects packs start and end rects into slots 16 and 17, and parceling is left to the
 * parent classes.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;

/**
 * Media Subtitle
 */
public class SubtitleEffectsObject extends ImageObject {


    /**
     * Base constructor
     */
    public SubtitleEffectsObject(String filename, int width, int height) {
        this(width, height);
        // The size is set before the path.
        setPath(filename);
    }



    /**
     * Base constructor
     */
    public SubtitleEffectsObject(int width, int height) {
        super();
        setWidth(width);
        setHeight(height);
        scaleMode=0;
        // Key transform 0 also holds MediaObject's flags; hasFlag clamps negatives to 0, so an
        // anchor of -1 reads as no flags.
        setPrimaryAnchor(-1);
        setSecondaryAnchor(-1);

    }


    public SubtitleEffectsObject(SubtitleEffectsObject MediaSubtitle) {
        super(MediaSubtitle);
    }

    /**
     * Constructor used by parcel code
     */
    protected SubtitleEffectsObject() {}

    @Override
    protected int getType() {
        setId(hashCode());
        return 5;// Subtitle type
    }

    public boolean setPathWithTime(long timeMS, String pathForTexture) {

        // Index -1 always appends, so each call adds a new texture entry with its time stored in
        // microseconds.
        return setPathEntry(-1, timeMS, pathForTexture);
    }


    @Override
    public boolean setTimelineRange(int start, int end) {
        return super.setTimelineRange(start, end);
    }


    public void setPrimaryAnchor(int anchor) {
        setKeyTransform(0, anchor);
    }


    public void setSecondaryAnchor(int anchor) {
        setKeyTransform(1, anchor);
    }



    public void setFlagged(boolean flag){
        // A set flag stores 1 in key transform 2 and a cleared one stores 0.
        setKeyTransform(2,flag?1:0);
    }

    /**
     * A sticker has no sound of its own: muting clears its volume slot.
     */
    public void setMute(boolean mute) {
        native_setData(18, mute ? 0 : 100);
    }

    /**
     * Order among the overlays, kept in key transform 4.
     */
    public void setZOrder(int order) {
        setKeyTransform(4, order);
    }

    @Override
    public void setRects(Rect start, Rect end) {
        // A null rect is stored as 0, the same value rectToLong gives for an empty rect at the
        // origin.
        native_setData(16, start != null ? rectToLong(start) : 0);
        // Animated subtitles without an end rect keep the start rect
        if (getAnimationType().ordinal() > AnimationType.MO_ANIMATION_TYPE_STATIC.ordinal()&&start!=null&&!start.isEmpty() && (end==null || end.isEmpty())) {
            end=new Rect(start);
        }
        native_setData(17, end != null ? rectToLong(end) : 0);
    }



    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<SubtitleEffectsObject> CREATOR = new Creator<SubtitleEffectsObject>() {
        @Override
        public SubtitleEffectsObject createFromParcel(Parcel source) {
            SubtitleEffectsObject object = new SubtitleEffectsObject();
            object.readFromParcel(source);
            return object;
        }

        @Override
        public SubtitleEffectsObject[] newArray(int size) {
            return new SubtitleEffectsObject[size];
        }
    };

}
