/*
 * Describes a timed animation effect for the editor's native engine. The constructors and setters
 * pack the animation type, ease type, source range and timeline range into numbered native slots.
 * The clip, scale and keyframe rectangles stay in Java as fractions of the output frame.
 * applyLayout turns those fractions into pixel rectangles for the current output size, writes them
 * to slots 14 to 17 and rebuilds the paired clip point arrays, then runs the onPrepare hook until
 * it succeeds for that size. The rectangles, the applied flag and the clip point list also travel
 * through the Parcel methods, whose write and read orders must match.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.List;

public class AnimationEffects extends MediaObject {

    protected final long keyFlag = 0x01;
    private final int keyType = 1;
    /**
     * Keyframe rectangles, each with a time; in the code shown only readFromParcel fills the list,
     * and every applyLayout pushes it to the native arrays.
     */
    private List<VideoObject.ClipPoint> clipPoints = new ArrayList<VideoObject.ClipPoint>();
    /**
     * True once onPrepare has succeeded for the current output size; applyLayout clears it when a
     * known width or height changes.
     */
    private boolean applied;

    /**
     * These four rects hold fractions of the output size and become pixels in applyLayout; a null
     * rect writes 0 to its native slot.
     */
    private RectF clipStartRect;
    private RectF clipEndRect;
    private RectF scaleStartRect;
    private RectF scaleEndRect;

    /**
     * Instantiates a new media object.
     *
     * @param animationType the animation type
     * @param start         the timeline start
     * @param end           the timeline end
     */
    public AnimationEffects(AnimationType animationType, int start, int end) {
        // Uses duration 0 with no clip rects.
        this(0, animationType, start, end, null, null);
    }

    /**
     * 自定义effects
     *
     * @param animationType the animation type
     * @param duration      the duration
     * @param start         the timeline start
     * @param end           the timeline end
     * @param clipStartRect the clip start rect
     * @param clipEndRect   the clip end rect
     */
    public AnimationEffects(int duration, AnimationType animationType, int start,
                            int end, RectF clipStartRect, RectF clipEndRect) {
        setDuration(duration);
        setAnimationType(animationType);
        setClipRects(clipStartRect, clipEndRect);
        setTimelineRange(start, end);
        // Sets flag bit 1, the same bit that setEnabled(false) clears.
        setEnabled(true);

    }


    /**
     * Instantiates a new media object.
     *
     * @param type     the range start
     * @param src      the range end
     * @param dst      the timeline start
     * @param duration the timeline end
     */
    public AnimationEffects(int type, int src, int dst, int duration) {
        // type and src become the source range start and end, and dst and duration become the
        // timeline start and end.
        setRange(type, src);
        setTimelineRange(dst, duration);
        // A zero size means no layout is known yet, so the first applyLayout never counts as a
        // size change.
        setWidth(0);
        setHeight(0);
    }

    /**
     * Instantiates a new media object.
     *
     * @param duration the range start
     * @param start    the timeline start
     * @param end      the timeline end
     */
    public AnimationEffects(int duration, int start, int end) {
        // Passes duration as the source range start with an end of 0, e.g. (2000, 0, 5000) gives
        // range start 2000 and timeline 0 to 5000.
        this(duration, 0, start, end);
    }

    /**
     * Instantiates a new media object.
     */
    protected AnimationEffects() {
    }


    /**
     * Resets the id to the identity hash on every call, then reports type code 7 to the base
     * class.
     */
    @Override
    protected int getType() {
        setId(hashCode());
        return 7;
    }


    public void setAnimationType(AnimationType animationType) {
        // Easing defaults to LINER.
        setAnimationType(animationType, EaseType.LINER);
    }

    public void setAnimationType(AnimationType animationType, EaseType easeType) {
        // animation type in the low bits, ease type in the high 32 bits
        long value = animationType.ordinal() | ((long) easeType.ordinal() << 32 & 0xffff00000000L);
        // Slot 13 holds both values; e.g. animation ordinal 2 with ease ordinal 1 stores
        // 0x100000002.
        native_setData(13, value);
    }


    public void setEnabled(boolean enabled) {
        if (enabled) {
            addFlag(1L);
        } else {
            removeFlag(1L);
        }
    }

    /**
     * Shifts every tag up by one, so tag 0 lands in base slot 1; getData applies the same shift,
     * so reads and writes stay paired.
     */
    @Override
    public void setData(int tag, long value) {
        super.setData(tag + 1, value);
    }


    @Override
    public long getData(int tag) {
        return super.getData(tag + 1);
    }

    private int trackIndex = -1;

    /**
     * Sets the track the effect belongs to.
     */
    public void setTrackIndex(int index) {
        trackIndex = index;
    }

    /**
     * @return the track, -1 if none was set
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Sets the start.
     *
     * @param start the new start
     */
    public void setRangeStart(int start) {
        // Writes the start with an end of 0, which replaces any end set earlier.
        setRange(start, 0);
    }

    /**
     * Sets the range.
     *
     * @param start the start
     * @param end   the end
     */
    public void setRange(int start, int end) {
        // Start goes in the low 32 bits and end in the high 32; e.g. start 1000 and end 3000 store
        // (3000L << 32) | 1000.
        native_setData(4, start | (long) end << 32);
    }

    /**
     * Stores copies, so later edits to the caller's rects do not move the effect; they take effect
     * at the next applyLayout and the method returns this for chaining.
     */
    public AnimationEffects setClipRects(RectF clipStartRect, RectF clipEndRect) {
        this.clipStartRect = new RectF(clipStartRect);
        this.clipEndRect = new RectF(clipEndRect);
        return this;
    }

    /**
     * Copied like the clip rects and converted to pixels at the next applyLayout.
     */
    public AnimationEffects setScaleRects(RectF scaleStartRect, RectF scaleEndRect) {
        this.scaleStartRect = new RectF(scaleStartRect);
        this.scaleEndRect = new RectF(scaleEndRect);
        return this;
    }

    /**
     * Falls back to the timeline span when the base length is 0, e.g. a timeline from 1000 to 4000
     * gives 3000.
     */
    @Override
    public int getClipLength() {
        int ret = super.getClipLength();
        if (0 == ret) {
            return getTimelineEnd() - getTimelineStart();
        }
        return ret;
    }

    /**
     * Writes the packed pixel rect to native array 0 and its time to array 1 with the same index,
     * so the two arrays stay paired entry for entry.
     */
    private void addClipPoint(Rect dst, int p) {
        int index = -1;
        long value = rectToLong(dst);
        native_setArrayData(0, index, value);
        native_setArrayData(1, index, p);
    }

    /**
     * Removes the clip point arrays from the native object.
     */
    private boolean hasClipPoints() {
        // True only when both removals report a non-negative result; applyLayout ignores the value
        // and calls this only to clear the arrays before refilling them.
        boolean vert = native_removeArrayData(0) >= 0;
        boolean horz = native_removeArrayData(1) >= 0;
        return vert && horz;
    }

    /**
     * Writes the applied flag, then a presence byte before each of the four rects, then the clip
     * points; readFromParcel must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (applied ? 1 : 0));

        dest.writeByte((byte) (clipStartRect != null ? 1 : 0));
        if (clipStartRect != null) dest.writeParcelable(clipStartRect, flags);
        dest.writeByte((byte) (clipEndRect != null ? 1 : 0));
        if (clipEndRect != null) dest.writeParcelable(clipEndRect, flags);

        dest.writeByte((byte) (scaleStartRect != null ? 1 : 0));
        if (scaleStartRect != null) dest.writeParcelable(scaleStartRect, flags);
        dest.writeByte((byte) (scaleEndRect != null ? 1 : 0));
        if (scaleEndRect != null) dest.writeParcelable(scaleEndRect, flags);

        VideoObject.ClipPoint[] clipPointsArray = new VideoObject.ClipPoint[clipPoints.size()];
        clipPoints.toArray(clipPointsArray);
        dest.writeParcelableArray(clipPointsArray, flags);
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        applied = src.readByte() == 1;

        // A 0 byte leaves the field as it was, which is null for objects that CREATOR builds.
        if (src.readByte() == 1) {
            clipStartRect = src.readParcelable(getClass().getClassLoader());
        }
        if (src.readByte() == 1) {
            clipEndRect = src.readParcelable(getClass().getClassLoader());
        }

        if (src.readByte() == 1) {
            scaleStartRect = src.readParcelable(getClass().getClassLoader());
        }
        if (src.readByte() == 1) {
            scaleEndRect = src.readParcelable(getClass().getClassLoader());
        }

        Parcelable[] clipPointsArray = src.readParcelableArray(getClass().getClassLoader());
        // Replaces the list instead of appending to it; a null array leaves the list empty.
        clipPoints = new ArrayList<VideoObject.ClipPoint>();
        for (int i = 0; clipPointsArray != null && i < clipPointsArray.length; ++i) {
            this.clipPoints.add((VideoObject.ClipPoint) clipPointsArray[i]);
        }

    }

    /**
     * Synchronized, so two layouts of the same effect cannot interleave their slot writes.
     */
    @Override
    public synchronized void applyLayout(int outputWidth, int outputHeight, EnhanceVideoEditor emercy) {
        // A size change counts only once a size is known; e.g. a layout at 1280x720 followed by
        // one at 720x1280 clears applied, so onPrepare runs again.
        if (((outputWidth != getWidth() && getWidth() != 0)
                || (outputHeight != getHeight() && getHeight() != 0))) {
            applied = false;
        }
        setWidth(outputWidth);
        setHeight(outputHeight);

        if (clipStartRect != null) {
            // Scales each fraction by the output size, e.g. (0.25, 0, 0.75, 1) at 1280x720 gives
            // (320, 0, 960, 720).
            Rect dst = new Rect(Math.round(clipStartRect.left * outputWidth), Math.round(clipStartRect.top * outputHeight),
                    Math.round(clipStartRect.right * outputWidth), Math.round(clipStartRect.bottom * outputHeight));
            // A result with no area falls back to the whole output frame.
            if (dst.isEmpty()) {
                dst.set(0, 0, outputWidth, outputHeight);
            }
            native_setData(14, (dst != null ? rectToLong(dst) : 0));
        } else {
            // With no rect, the slot gets 0 in place of any value from an earlier layout.
            native_setData(14, (0));
        }

        if (clipEndRect != null) {
            Rect dst = new Rect(Math.round(clipEndRect.left * outputWidth), Math.round(clipEndRect.top * outputHeight),
                    Math.round(clipEndRect.right * outputWidth), Math.round(clipEndRect.bottom * outputHeight));
            if (dst.isEmpty()) {
                dst.set(0, 0, outputWidth, outputHeight);
            }
            native_setData(15, (dst != null ? rectToLong(dst) : 0));
        } else {
            native_setData(15, (0));
        }

        // Scale rects go through the same conversion into slots 16 and 17.
        if (scaleStartRect != null) {
            Rect dst = new Rect(Math.round(scaleStartRect.left * outputWidth), Math.round(scaleStartRect.top * outputHeight),
                    Math.round(scaleStartRect.right * outputWidth), Math.round(scaleStartRect.bottom * outputHeight));
            if (dst.isEmpty()) {
                dst.set(0, 0, outputWidth, outputHeight);
            }
            native_setData(16, (dst != null ? rectToLong(dst) : 0));
        } else {
            native_setData(16, (0));
        }

        if (scaleEndRect != null) {
            Rect dst = new Rect(Math.round(scaleEndRect.left * outputWidth), Math.round(scaleEndRect.top * outputHeight),
                    Math.round(scaleEndRect.right * outputWidth), Math.round(scaleEndRect.bottom * outputHeight));
            if (dst.isEmpty()) {
                dst.set(0, 0, outputWidth, outputHeight);
            }
            native_setData(17, (dst != null ? rectToLong(dst) : 0));
        } else {
            native_setData(17, (0));
        }

        // Clears the native clip point arrays so that repeated layouts do not stack duplicate
        // entries.
        hasClipPoints();
        // Each point's rect is scaled like the rects above, but an empty result gets no full-frame
        // fallback.
        for (int i = 0; i < clipPoints.size(); i++) {
            Rect dst = new Rect();
            RectF r = clipPoints.get(i).rect;
            dst.set(Math.round(r.left * outputWidth), Math.round(r.top * outputHeight),
                    Math.round(r.right * outputWidth), Math.round(r.bottom * outputHeight));
            addClipPoint(dst, clipPoints.get(i).time);
        }

        // onPrepare runs only while applied is false; a false return leaves it unset, so the next
        // layout tries again.
        if (!applied) {
            applied = onPrepare(emercy);
        }
    }

    /**
     * Hook for subclasses; the base version succeeds at once.
     */
    protected boolean onPrepare(EnhanceVideoEditor emercy) {
        return true;
    }

    /**
     * Copying is refused, and clone delegates here, so clone also ends in this RuntimeException
     * and not in CloneNotSupportedException.
     */
    @Override
    public MediaObject copy() {
        throw new RuntimeException("Not support!");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Rebuilds through the protected no-arg constructor, so readFromParcel alone restores the
     * state.
     */
    public static final Parcelable.Creator<AnimationEffects> CREATOR = new Parcelable.Creator<AnimationEffects>() {
        public AnimationEffects createFromParcel(Parcel in) {
            AnimationEffects mo = new AnimationEffects();
            mo.readFromParcel(in);
            return mo;
        }

        public AnimationEffects[] newArray(int size) {
            return new AnimationEffects[size];
        }
    };

}
