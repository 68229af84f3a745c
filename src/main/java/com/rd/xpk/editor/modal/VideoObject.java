/*
 * Describes a video clip on top of ImageObject, with its values kept in native storage through
 * integer slots. Playback speed is stored in hundredths and divides the clip length, unless the
 * caller asks for the real length. A list of clip points is kept as two parallel native arrays,
 * one of rectangles packed into longs and one of times, which are added, read and removed together
 * by index. The Parcel code writes these arrays after the base fields and appends them again on
 * read. The first clip point also stands in for the bounds while no bounds are set.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoObject extends ImageObject {
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel source) {
            VideoObject md = new VideoObject();
            md.readFromParcel(source);

            return md;
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    private VideoObject() {
    }

    /**
     * New clips start at factor 100, speed 1 and scale mode 1.
     */
    public VideoObject(int duration, int width, int height) {
        super();
        setDuration(duration);
        setWidth(width);
        setHeight(height);
        setFactor(100);
        setSpeed(1);
        setScaleMode(1);
    }

    public VideoObject(String src, int duration, int width, int height) {
        this(duration, width, height);
        setPath(src);
    }

    public VideoObject(VideoObject src) {
        super(src);
    }

    @Override
    protected int getType() {
        setId(hashCode());
        return 1;
    }

    public int getFactor() {
        return native_getInteger(18);
    }

    public void setFactor(int volume) {
        native_setData(18, volume);
    }

    public float getSpeed() {
        return native_getInteger(19) / 100f;
    }

    /**
     * Only values from 0.2 to 5 are accepted. They are stored as truncated hundredths, so 1.5 is
     * stored as 150. Any other value leaves the speed as it was and returns false.
     */
    public boolean setSpeed(float v) {
        if (v >= 0.2 && v <= 5f) {
            native_setData(19, (int) (v * 100));
            return true;
        }
        return false;
    }

    /**
     * get video clip length considering the playback speed.
     */
    @Override
    protected int computeClipLength(boolean real) {
        return real || getSpeed() == 0 ? super.computeClipLength(real) : (int) (super.computeClipLength(real) / getSpeed());
    }

    @Override
    public final void setZoomEnabled(boolean enabled) {
    }

    @Override
    public final void setImageData(byte[] pixels, int w, int h) {
        // do nothing
    }

    @Override
    public String toString() {
        return String.format("%s,speed(%.3f),factor(%d)", super.toString(), getSpeed(), getFactor());
    }

    /**
     * Index -1 appends, so the rectangle and the time go to the same position in their two arrays.
     */
    public void addClipPoint(Rect rect, int time) {
        native_setArrayData(0, -1, rectToLong(rect));
        native_setArrayData(1, -1, time);
    }

    public int getClipPointCount() {
        return native_getArrayDataSize(0);
    }

    public ClipPoint getClipPoint(int index) {
        long rect = native_getArrayData(0, index);
        long time = native_getArrayData(1, index);

        Rect nr = longToRect(rect);
        RectF r = new RectF(nr);

        return new ClipPoint(r, (int) time);
    }

    /**
     * Both arrays are cleared. The result is true only if neither removal returned a negative
     * value.
     */
    public boolean removeClipPoints() {
        int i = native_removeArrayData(0);
        int j = native_removeArrayData(1);

        return i >= 0 && j >= 0;
    }

    /**
     * When no bounds are set, the first clip point's rectangle is rounded into the returned rect.
     */
    @Override
    public Rect getBounds() {
        Rect bp = getBoundsRect();
        if (bp.isEmpty() && getClipPointCount() > 0) {
            ClipPoint cp = getClipPoint(0);
            cp.rect.round(bp);
        }

        return bp;
    }

    /**
     * return a copy of this object.
     */
    @Override
    public MediaObject copy() {
        return new VideoObject(this);
    }

    /**
     * Flag bit 2 is switched on or off with this setting.
     */
    public void setFlagEnabled(boolean b) {
        if (b)
            addFlag(2L);
        else
            removeFlag(2L);
    }

    public boolean isFlagEnabled() {
        return hasFlag(2L);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // After the base fields comes the count, then a rectangle long and a time long for each
        // point. readFromParcel reads this same layout and appends each pair.
        super.writeToParcel(out, flags);

        // write clip array
        int count = getClipPointCount();
        out.writeInt(count);
        for (int i = 0; i < count; ++i) {
            long rect = native_getArrayData(0, i);
            out.writeLong(rect);

            long time = native_getArrayData(1, i);
            out.writeLong(time);
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        // read clip array
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            long rect = in.readLong();
            native_setArrayData(0, -1, rect);
            long time = in.readLong();
            native_setArrayData(1, -1, time);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public static class ClipPoint implements Parcelable {
        public static final Creator<ClipPoint> CREATOR = new Creator<ClipPoint>() {
            public ClipPoint createFromParcel(Parcel in) {
                return new ClipPoint(in);
            }

            public ClipPoint[] newArray(int size) {
                return new ClipPoint[size];
            }
        };

        public final RectF rect;
        public final int time;

        public ClipPoint(RectF targetRect, int drawTime) {
            rect = targetRect;
            time = drawTime;
        }

        protected ClipPoint(Parcel in) {
            rect = in.readParcelable(Rect.class.getClassLoader());
            time = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(rect, flags);
            dest.writeInt(time);
        }
    }
}
