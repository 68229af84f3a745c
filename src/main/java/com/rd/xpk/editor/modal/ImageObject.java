/*
 * Describes a still image shown for a duration, with a scale mode, rotation, mirror, crop and
 * bound rects, and a zoom animation. All of these live in numbered native slots, and the scale
 * mode is also cached in a Java field. applyLayout derives a crop rect that fits the image's
 * aspect ratio into the output frame. For zoom animations it pairs that rect with a copy enlarged
 * by 5% so the engine can animate between the two. Rotation swaps the reported width and height,
 * which feeds getAspectRatio and so the choice of scale mode.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

public class ImageObject extends MediaObject {


    protected final int keyScaleMode = 1;
    protected final int keyFit = 2;
    protected final int keyTransform = 3;
    protected final int keyCrop = 3;
    protected final long keyFlags = 0x01;

    /**
     * Cached copy of the keyScaleMode tag; setRotation changes only this field, and refresh writes
     * it back.
     */
    protected int scaleMode = 2;

    public ImageObject(String path, int duration, int outWidth, int outHeight) {
        this();
        // A duration of zero or less becomes 4000.
        if (duration <= 0) {
            duration = 4000;
        }
        setWidth(outWidth);
        setHeight(outHeight);
        setDuration(duration);
        setPath(path);
        // Images start with the zoom-out animation.
        setZoomEnabled(true);
        // A portrait shape or a non-empty bound switches to mode 1, e.g. 720x1280 gives a ratio of
        // 0.5625; otherwise mode 2 from the no-arg constructor stays.
        if (getAspectRatio() < 1.0f || !getBounds().isEmpty()) {
            setScaleMode(1);
        }
    }

    public ImageObject(ImageObject mo) {
        super(mo);
        // scaleMode lives outside the native data, so it has to be copied here.
        this.scaleMode = mo.scaleMode;
    }

    protected ImageObject() {
        // Key flag off and scale mode 2 are the defaults for new images and for images built from
        // a parcel.
        setKeyEnabled(false);
        setScaleMode(2);
        setData(keyFit, 0);
        setData(keyTransform, 0);
    }

    @Override
    protected int getType() {
        setId(hashCode());
        return 0;
    }


    /**
     * Gets the fit.
     *
     * @return the fit
     */
    public int getScaleMode() {
        return scaleMode;
    }

    /**
     * Sets the fit.
     *
     * @param fit the new fit
     */
    public void setScaleMode(int fit) {
        this.scaleMode = fit;
        setData(keyScaleMode, scaleMode);
    }

    @Override
    public void setDuration(int duration) {
        super.setDuration(duration);
    }


    /**
     * Gets the rotation.
     *
     * @return the rotation
     */
    public int getRotation() {
        return native_getInteger(20);
    }

    /**
     * Sets the rotation.
     *
     * @param rotation the new rotation
     */
    public void setRotation(int rotation) {
        // Keeps the rotation under 360, e.g. 450 becomes 90.
        native_setData(20, rotation % 360);
        // Picks the scale mode by the constructor's rule, now using the rotated size, but stores
        // only the field.
        if (getAspectRatio() < 1.0f || !getBounds().isEmpty()) {
            scaleMode = 1;
        } else {
            scaleMode = 2;
        }
    }

    /**
     * Mirror: 0 none, 1 or 2 the flip the crop screen picks; kept in the transform key.
     */
    public void setMirror(int mirror) {
        setData(keyTransform, mirror);
    }

    public int getMirror() {
        // Negative stored values read as 0.
        return (int) Math.max(0, getData(keyTransform));
    }

    public void setOffset(int offset) {
        // While the key flag is set, the offset is forced to 0.
        if (isKeyFlagSet()) {
            offset = 0;
        }
        native_setData(4, offset);
    }


    public void setAnimationType(AnimationType animationType) {
        // Stores the ordinal alone; easing has its own slot, 21.
        native_setData(13, animationType.ordinal());
    }

    public AnimationType getAnimationType() {
        int animValue = native_getInteger(13);
        return AnimationType.fromIndex(animValue);
    }

    public void setEaseType(int easeType) {
        native_setData(21, easeType);
    }

    public int getEaseType() {
        return native_getInteger(21);
    }


    /**
     * @param cropRect  the crop rect
     * @param boundRect the bound rect
     * @param w         the extra width
     * @param h         the extra height
     */
    public void setClipRects(RectF cropRect, RectF boundRect, int w, int h) {
        // Slot 14 holds the crop rect and slot 15 the bound rect, and a null rect writes 0. The
        // extra size changes only when both dimensions are positive.
        native_setData(14, (cropRect != null ? rectToLong(cropRect) : 0));
        native_setData(15, (boundRect != null ? rectToLong(boundRect) : 0));

        if (w > 0 && h > 0) {
            setExtraWidth(w);
            setExtraHeight(h);
        }

    }

    public void setKeyEnabled(boolean enabled) {
        if (enabled) {
            addFlag(keyFlags);
        } else {
            removeFlag(keyFlags);
        }
    }

    public boolean isKeyFlagSet() {
        return hasFlag(keyFlags);
    }


    /**
     * Same slots as the RectF overload, for integer rects.
     */
    public void setClipRects(Rect cropRect, Rect boundRect, int w, int h) {
        native_setData(14, (cropRect != null ? rectToLong(cropRect) : 0));
        native_setData(15, (boundRect != null ? rectToLong(boundRect) : 0));

        if (w > 0 && h > 0) {
            setExtraWidth(w);
            setExtraHeight(h);
        }

    }


    public Rect getCropRect() {
        return longToRect(native_getLong(14));
    }

    public Rect getClipRect() {
        return longToRect(native_getLong(15));
    }

    /**
     * Sets the bounds rects.
     *
     * @param boundRect the bound rect
     * @param viewRect  the view rect
     */
    public void setRects(Rect boundRect, Rect viewRect) {
        native_setData(16, (boundRect != null ? rectToLong(boundRect) : 0));

        // An animated image with a usable bound rect but no view rect reuses the bound as its view
        // rect.
        if (getAnimationType().ordinal() > AnimationType.MO_ANIMATION_TYPE_STATIC.ordinal()
                && boundRect != null && !boundRect.isEmpty()
                && (viewRect == null || viewRect.isEmpty())) {
            viewRect = new Rect(boundRect);
        }
        native_setData(17, (viewRect != null ? rectToLong(viewRect) : 0));

        // The bound was just written, so any non-empty bound selects mode 1.
        if (getAspectRatio() < 1.0f || !getBounds().isEmpty()) {
            setScaleMode(1);
        } else {
            setScaleMode(2);
        }
    }

    /**
     * Gets the bounds rect.
     *
     * @return the bounds rect
     */
    public Rect getBoundsRect() {
        return longToRect(native_getLong(16));
    }

    /**
     * Gets the view rect.
     *
     * @return the view rect
     */
    public Rect getViewRect() {
        return longToRect(native_getLong(17));
    }

    /**
     * Transitions are stored by id, in slots 11 and 12.
     */
    void setTransitionIn(Transition transitionIn) {
        native_setData(11, transitionIn.getId());
    }

    int getTransitionIn() {
        return native_getInteger(11);
    }

    void setTransitionOut(Transition transition) {
        native_setData(12, transition.getId());
    }

    int getTransitionOut() {
        return native_getInteger(12);
    }

    /**
     * Width without the rotation applied.
     */
    public int getBaseWidth() {
        return super.getWidth();
    }

    @Override
    public int getWidth() {
        // Quarter turns swap the sides; e.g. a base of 1920x1080 at rotation 90 reports 1080x1920.
        if (getRotation() % 180 == 0) {
            return getBaseWidth();
        } else {
            return getBaseHeight();
        }
    }

    /**
     * Height without the rotation applied.
     */
    public int getBaseHeight() {
        return super.getHeight();
    }

    @Override
    public int getHeight() {
        if (getRotation() % 180 == 0) {
            return getBaseHeight();
        } else {
            return getBaseWidth();
        }
    }

    /**
     * Gets the aspect ratio.
     *
     * @return the aspect ratio
     */
    public float getAspectRatio() {
        // A non-empty bound rect takes precedence over the rotation-aware size.
        Rect r = getBounds();
        if (r.isEmpty()) {
            return (float) getWidth() / (float) getHeight();
        } else {
            return (float) r.width() / (float) r.height();
        }
    }

    /**
     * Gets the bounds.
     *
     * @return the bounds
     */
    public Rect getBounds() {
        return getBoundsRect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyLayout(int outputWidth, int outputHeight, EnhanceVideoEditor emercy) {
        // Starts as the full output frame, and the chosen fit may shrink it.
        Rect clip = new Rect(0, 0, outputWidth, outputHeight);
        float imgRatio = roundToTwoDecimals(getAspectRatio());
        int fit = getScaleMode();

        // Mode 0 writes no clip rect at all.
        if (fit == 0) {
            clip = null;
        } else if (imgRatio != roundToTwoDecimals((float) outputWidth / (float) outputHeight)) {
            switch (fit) {
                case 2:
                    fitRectByRatio(imgRatio, outputWidth, outputHeight, clip);
                    break;
                default:
                    // For ratio 1.0 in 1280x720 the width is 720, so the clip runs from 280 to
                    // 1000 at full height; for ratio 2.0 the width would be 1440 > 1280, so the
                    // height becomes 640 and the clip runs from top 40 to 680.
                    int outWidth = Math.round(outputHeight * imgRatio);
                    if (outputWidth >= outWidth) {
                        clip.left = (outputWidth - outWidth) / 2;
                        clip.right = clip.left + outWidth;
                        clip.top = 0;
                        clip.bottom = outputHeight;
                    } else {
                        int outHeight = (int) (outputWidth / imgRatio);
                        clip.left = 0;
                        clip.right = outputWidth;
                        clip.top = (outputHeight - outHeight) / 2;
                        clip.bottom = clip.top + outHeight;
                    }
                    break;
            }
        }

        if (null != clip) {
            setClipRects(clip, null, outputWidth, outputHeight);
        }

        // Enlarges the clip by 5% about the output centre, e.g. a full 1280x720 becomes (-32, -18,
        // 1312, 738). Zoom out passes the clip as the crop rect and the larger rect as the bound;
        // zoom in swaps them.
        if (getAnimationType() == AnimationType.MO_ANIMATION_TYPE_ZOOM_OUT) {
            RectF cliprect = new RectF(clip);
            RectF scalerect = new RectF();
            matrix.reset();
            matrix.setScale(1.05f, 1.05f, outputWidth / 2.0f, outputHeight / 2.0f);
            matrix.mapRect(scalerect, cliprect);
            setClipRects(cliprect, scalerect, outputWidth, outputHeight);
        } else if (getAnimationType() == AnimationType.MO_ANIMATION_TYPE_ZOOM_IN) {
            RectF cliprect = new RectF(clip);
            RectF scalerect = new RectF();
            matrix.reset();
            matrix.setScale(1.05f, 1.05f, outputWidth / 2.0f, outputHeight / 2.0f);
            matrix.mapRect(scalerect, cliprect);
            setClipRects(scalerect, cliprect, outputWidth, outputHeight);
        }
    }

    public void setImagePath(String path) {
        setPathEntry(1, 0, path);
    }

    public void setImageData(byte[] imageData, int width, int height) {
        // Null or empty data is ignored; otherwise the path is cleared and the bytes go to slot 0
        // with the given size.
        if (imageData != null && imageData.length > 0) {
            setPath((String) null);
            setWidth(width);
            setHeight(height);
            native_setData(0, imageData);
        }
    }

    public void setZoomEnabled(boolean enabled) {
        if (enabled) {
            setAnimationType(AnimationType.MO_ANIMATION_TYPE_ZOOM_OUT);
        } else {
            // Disabling zoom selects the static type.
            setAnimationType(AnimationType.MO_ANIMATION_TYPE_STATIC);
        }
    }

    @Override
    public void refresh() {
        // setRotation changes scaleMode without writing it.
        setData(keyScaleMode, scaleMode);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        // Read order mirrors writeToParcel: the bytes first, then the scale mode.
        native_setData(0, src.createByteArray());
        scaleMode = src.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(native_getByteArray(0));
        dest.writeInt(scaleMode);
    }

    @Override
    public MediaObject copy() {
        return new ImageObject(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public static final Parcelable.Creator<ImageObject> CREATOR = new Parcelable.Creator<ImageObject>() {
        public ImageObject createFromParcel(Parcel in) {
            // Built through the protected constructor, then filled from the parcel.
            ImageObject mo = new ImageObject();
            mo.readFromParcel(in);
            return mo;
        }

        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };
}
