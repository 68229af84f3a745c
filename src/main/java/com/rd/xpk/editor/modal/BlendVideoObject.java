/*
 * Video layered over other media at a blend level kept in data tag 0; levels 4 and 5 also keep a
 * second path entry for the next frame. The overrides check the timeline and clip ranges before
 * they hand off to the base class, and the parcel and copy paths add no state of their own.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class BlendVideoObject extends MediaObject {


    public BlendVideoObject(String front_video_path, int duration, int width, int height) {
        // Blend level defaults to 2.
        this(front_video_path, duration, width, height, 2);
    }

    public BlendVideoObject(String front_video_path, int duration, int width, int height, int video_blend_level) {
        this(front_video_path, duration, width, height, video_blend_level, null);
    }

    public BlendVideoObject(String front_video_path, int duration, int width, int height, int video_blend_level, String next_frame_path) {
        setDuration(duration);
        setWidth(width);
        setHeight(height);
        setBlendLevel(video_blend_level);
        setPath(front_video_path);
        // Only levels 4 and 5 get path entry (1, 0), which falls back to the front video when no
        // next-frame path is given.
        if (video_blend_level == 4 || video_blend_level == 5) {
            if (next_frame_path != null) {
                setPathEntry(1, 0, next_frame_path);
            } else {
                setPathEntry(1, 0, front_video_path);
            }
        }
    }

    public BlendVideoObject(BlendVideoObject mo) {
        super(mo);
    }

    private BlendVideoObject() {

    }

    /**
     * Sets the duration.
     *
     * @param duration the duration
     */
    @Override
    public void setDuration(int duration) {
        super.setDuration(duration);
    }

    /**
     * Reads back the level that setBlendLevel stored at tag 0.
     */
    public int getBlendMode() {
        return (int) getData(0);
    }

    private void setBlendLevel(int video_blend_level) {
        setData(0, video_blend_level);
    }


    @Override
    public boolean setTimelineRange(int start, int end) {
        // Throws only when both ends are positive and end comes before start: (5000, 3000) throws,
        // while (0, 3000) and (5000, 0) go through.
        if (end > 0 && start > 0 && (end - start) < 0) {
            throw new IllegalArgumentException("Timeline range invalid!");
        }
        return super.setTimelineRange(start, end);
    }


    @Override
    public boolean setClipRange(int start, int end) {
        // Blend mode 65536 refuses clip ranges altogether.
        if (getBlendMode() == 65536) {
            throw new IllegalArgumentException("Not supported!");
        }

        return super.setClipRange(start, end);
    }


    @Override
    protected int getType() {
        // Resets the id to the identity hash and reports type code 6.
        setId(hashCode());
        return 6;
    }

    @Override
    public MediaObject copy() {
        return new BlendVideoObject(this);
    }


    public static final Parcelable.Creator<BlendVideoObject> CREATOR = new Parcelable.Creator<BlendVideoObject>() {
        public BlendVideoObject createFromParcel(Parcel in) {
            // Built through the private constructor, so the state comes only from the parcel.
            BlendVideoObject mo = new BlendVideoObject();
            mo.readFromParcel(in);
            return mo;
        }

        public BlendVideoObject[] newArray(int size) {
            return new BlendVideoObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }


}
