/*
 * Base class for editor media items that keep their state in a native record, reached through
 * numbered slots and arrays rather than Java fields. The static block loads the library and runs
 * native_init before any instance exists, and each constructor calls native_setup before writing
 * the type into slot 0. Several setters pack more than one value into a slot: size in slot 2,
 * offsets with opacity or contrast in slots 9 and 10, and rect edges in 16-bit lanes. Path times
 * go in array 3 with path bytes in slots from 100, and key transforms go in array 4. Parceling
 * writes slots 0 to 22, both arrays and the user data in a fixed order that readFromParcel reads
 * back the same way.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.util.XpkLoader;

import java.io.Serializable;
import java.math.BigDecimal;

public abstract class MediaObject implements Parcelable {
    static {
        XpkLoader.load();
        native_init();
    }

    /**
     * Read by release and finalize, which call native_finalize only while it is nonzero;
     * MediaObjectGroup also stores it in its child array.
     */
    protected long m_lNativeHandle;

    private Object userData;
    public Object getUserData() {
        return userData;
    }
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    protected abstract int getType();
    /**
     * Integer.MIN_VALUE marks an unset weight, so that exact value cannot be used as a real
     * weight.
     */
    private int sortWeight = Integer.MIN_VALUE;
    public int getSortWeight() {
        return sortWeight;
    }
    public void setSortWeight(int sortWeight) {
        this.sortWeight = sortWeight;
    }
    public void resetSortWeight() {
        sortWeight = Integer.MIN_VALUE;
    }
    public boolean isSortWeightUnset() {
        return Integer.MIN_VALUE == sortWeight;
    }

    /**
     * Static, so one Matrix is shared by every instance of every subclass.
     */
    protected static Matrix matrix = new Matrix();

    /**
     * Types of animation to apply.
     */

    public static enum AnimationType {
        MO_ANIMATION_TYPE_STATIC,        
        MO_ANIMATION_TYPE_MOVE,          
        MO_ANIMATION_TYPE_ZOOM_IN,       
        MO_ANIMATION_TYPE_ZOOM_OUT,      
        MO_ANIMATION_TYPE_FADE_IN,       
        MO_ANIMATION_TYPE_FADE_OUT,       
        MO_ANIMATION_TYPE_EXPAND,         
        MO_ANIMATION_TYPE_SCROLL,         
        MO_ANIMATION_TYPE_SHAKE,          
        MO_ANIMATION_TYPE_STRETCH,        
        MO_ANIMATION_TYPE_USER;
        public static AnimationType fromIndex(int i) {
            // Maps an ordinal back to its constant; an index outside 0 to 10 throws
            // ArrayIndexOutOfBoundsException.
            return AnimationType.values()[i];
        }
    }
    /**
     * Ease type of animation to apply.
     */

    public static enum EaseType {
        LINER, 
        ACCELERATE_DECELERATE, 
        ACCELERATE, 
        DECELERATE, 
        CYCLE 
    }

    /**
     * Native setup
     */
    private final native static void native_init();

    private final native void native_setup(MediaObject Media);

    private final native void native_finalize();

    protected final int defaultValue = 0;

    protected MediaObject() {
        // getType runs inside the base constructor, before subclass fields are initialised;
        // subclasses here also set the id to hashCode in it.
        native_setup(null);

        // Apply default parameters
        native_setData(0, this.getType());

        // New objects start fully opaque with contrast 0; the copy constructor does not apply
        // these defaults.
        setEffectPercents(100, 100, 0);
    }

    public MediaObject(MediaObject Media) {
        // Unlike the no-argument constructor, this one sets the id explicitly before storing the
        // type.
        native_setup(Media);
        setId(hashCode());
        native_setData(0, this.getType());
    }

    public abstract MediaObject copy();

    protected final native int native_setData(int ID, byte[] data);

    protected final native byte[] native_getByteArray(int ID);

    protected final native void native_setData(int ID, int data);

    protected final native void native_setData(int ID, long data);

    protected final native int native_getInteger(int ID);

    protected final native long native_getLong(int ID);


    protected final native void native_setArrayData(int ID, int index, long data);

    protected final native int native_getArrayDataSize(int ID);

    protected final native long native_getArrayData(int ID, int index);

    protected final native int native_removeArrayData(int ID);

    public int getId() {
        return native_getInteger(1);
    }

    protected void setId(int id) {
        native_setData(1, id);
    }

    protected void setDuration(int duration) {
        native_setData(3, duration);
    }

    public int getDuration() {
        return native_getInteger(3);
    }

    /**
     * Width is kept in the upper 32 bits of slot 2, height in the lower 32 bits.
     */
    protected void setWidth(int width) {
        if (0 <= width) {
            long value = native_getLong(2);
            // The current height is OR'd into the low half, so width 1920 and height 1080 give
            // 0x0000078000000438.
            value = (long) width << 32 | getHeight();
            native_setData(2, value);
        }
    }

    protected int getWidth() {
        return (int) (native_getLong(2) >> 32);
    }

    protected void setHeight(int height) {
        if (0 <= height) {
            long value = native_getLong(2);
            // Shifting right then left by 32 clears the low half and keeps the width before the
            // new height is OR'd in.
            value = value >> 32;
            value = value << 32;
            value = value | height;
            native_setData(2, value);
        }
    }

    // Extra size uses slot 22 in the same layout as slot 2
    protected void setExtraWidth(int width) {
        if (0 <= width) {
            long value = native_getLong(22);
            // Masking with 0xFFFFFFFFL keeps the stored extra height exactly as it is.
            value = (long) width << 32 | (value & 0xFFFFFFFFL);
            native_setData(22, value);
        }
    }

    protected void setExtraHeight(int height) {
        if (0 <= height) {
            long value = native_getLong(22);
            value = value >> 32;
            value = value << 32;
            value = value | height;
            native_setData(22, value);
        }
    }

    protected int getHeight() {
        return (int) (native_getLong(2) & 0xFFFFFFFF);
    }

    public int getClipLength() {
        return computeClipLength(false);
    }

    protected int computeClipLength(boolean timeline) {
        // Uses getClipEnd, so an unset end counts as the full duration, and a negative difference
        // becomes 0.
        return Math.max((int) (getClipEnd() - getClipStart()), 0);
    }

    /**
     * Sets the clip range, each end capped at the duration.
     *
     * @return true if success;
     */
    public boolean setClipRange(int nLeaderTrimStart, int nLeaderTrimEnd) {
        // Accepts start below end, or both zero to clear the range; with duration 5000, a call
        // with 1000 and 8000 stores 1000 and 5000 and returns true.
        if (nLeaderTrimStart < nLeaderTrimEnd
                || (nLeaderTrimStart == nLeaderTrimEnd && nLeaderTrimStart == 0)) {
            native_setData(5, Math.min(nLeaderTrimStart, getDuration()));
            native_setData(6, Math.min(nLeaderTrimEnd, getDuration()));
            return true;
        }
        return false;
    }

    public int getClipStart() {
        return native_getInteger(5);
    }

    /**
     * @return the clip end, or the duration if no end is set
     */
    public int getClipEnd() {
        int result = native_getInteger(6);
        // A stored end of 0 means no end was set, so the full duration is used.
        if (0 == result) {
            result = getDuration();
        }
        return result;

    }

    /**
     * @return true if success.
     */
    public boolean setTimelineRange(int start, int end) {
        // No ordering or range check is made, and the method always returns true.
        native_setData(7, start);
        native_setData(8, end);
        return true;
    }

    public int getTimelineStart() {
        return native_getInteger(7);
    }

    public int getTimelineEnd() {
        return native_getInteger(8);
    }

    /**
     * Stores the offsets in the lower 16 bits of slots 9 and 10.
     */
    public void setAnimationOffsets(int nX, int nY) {
        int value = 0;
        // Each offset must fit below 65535; the upper 16 bits, which hold opacity and contrast,
        // are kept.
        if (0 <= nX && nX < 65535) {
            int pt = native_getInteger(9);
            pt = (pt >> 16) << 16;
            native_setData(9, pt | nX);
        }
        if (0 <= nY && nY < 65535) {
            int pt = native_getInteger(10);
            pt = (pt >> 16) << 16;
            native_setData(10, pt | nY);
        }
    }

    /**
     * Percent values range from 0 to 100; a contrast outside that range becomes 0.
     */
    public void setEffectPercents(int groupOpacity, int videoOpacity,
            int contrast) {
        // Slot 9 takes contrast at bit 24 and group opacity at bit 16, OR'd over the low 16 bits of
        // the current value so the offset is kept. Contrast is written only when groupOpacity is in
        // range. Group 100 with contrast 50 gives 0x32640000 plus the offset.
        int value = 0;
        if (0 <= groupOpacity && groupOpacity <= 100) {
            value = native_getInteger(9) & 0xFFFF;
            if(contrast<0||contrast>100){
                contrast=0;
            }
            native_setData(9, (contrast << 24) | (groupOpacity << 16) | value);

        }
        // Slot 10 holds video opacity at bit 16 over the Y offset in the low 16 bits.
        if (0 <= videoOpacity && videoOpacity <= 100) {
            value = native_getInteger(10) & 0xFFFF;
            native_setData(10, (videoOpacity << 16) | value);
        }
    }

    public void setPath(String path) {
        setPathEntry(0, 0, path);
    }

    public String getPath() {
        return getPathAt(0);
    }

    protected boolean setPathEntry(int textureIdx, long timeMS,
            String pathForTexture) {

        int count = native_getArrayDataSize(3);
        // An index that is negative or past the end means append, and the index actually used is
        // read back from the new array size.
        boolean append = textureIdx < 0 || textureIdx >= count;
        // Times are given in milliseconds and stored in microseconds, so 1500 ms is stored as
        // 1500000.
        native_setArrayData(3, textureIdx, timeMS * 1000);
        if (append) {
            textureIdx = native_getArrayDataSize(3) - 1;
        }
        // The path bytes go in slot 100 plus the texture index, and a negative native result
        // counts as failure.
        return native_setData(100 + textureIdx, pathForTexture == null ? null
                : pathForTexture.getBytes()) >= 0;
    }

    /**
     * @param index
     * @return time in ms, or 0 if unset
     */
    protected long getPathTime(int index) {
        long us = native_getArrayData(3, index);
        // A negative stored time reads as 0; otherwise the microseconds are divided back to
        // milliseconds.
        if (us >= 0) {
            return us / 1000;
        }
        return 0;
    }

    /**
     * @param index
     * @return null if path unset
     */
    protected String getPathAt(int index) {
        byte[] bytes = native_getByteArray(100 + index);
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

    protected void setKeyTransform(int idx, long value) {
        native_setArrayData(4, idx, value);
    }

    protected long getKeyTransform(int idx) {
        return native_getArrayData(4, idx);
    }

    /**
     * Key data of this kind of media, kept in the key transforms.
     */
    public void setData(int tag, long value) {
        setKeyTransform(tag, value);
    }

    public long getData(int tag) {
        return getKeyTransform(tag);
    }

    /**
     * Writes settings that are held on the Java side into the native record.
     */
    public void refresh() {
    }

    // Flags are kept in the first key transform entry
    protected boolean hasFlag(long flag) {
        // A negative first entry counts as no flags, because Math.max clamps it to 0 before the
        // test.
        return (flag & Math.max(0, getKeyTransform(0))) == flag;
    }

    protected void addFlag(long flag) {
        setKeyTransform(0, flag | Math.max(0, getKeyTransform(0)));
    }

    protected void removeFlag(long flag) {
        // The same clamp applies here, so clearing a flag from a negative entry leaves 0.
        setKeyTransform(0, ~flag & Math.max(0, getKeyTransform(0)));
    }

    public void release() {
        // Both release and finalize test the handle, so finalize still calls native_finalize after
        // an explicit release unless the handle has become 0.
        if (m_lNativeHandle != 0) {
            native_finalize();
        }
    }
    public void applyLayout(int targetWidth,int targetHeight,EnhanceVideoEditor editor){

    }
    @Override
    protected void finalize() throws Throwable {
        if (m_lNativeHandle != 0) {
            native_finalize();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order is sort weight, slots 0 to 22, path entries, key transforms, then a tagged
        // user data value; readFromParcel relies on this order.
        dest.writeInt(sortWeight);
        for (int i = 0; i <= 22; i++) {
            dest.writeLong(native_getLong(i));
        }
        // Each path entry is written as its millisecond time followed by the path string, which
        // may be null.
        int count = native_getArrayDataSize(3);
        dest.writeInt(count);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                dest.writeLong(getPathTime(i));
                dest.writeString(getPathAt(i));
            }
        }
        count = native_getArrayDataSize(4);
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            dest.writeLong(getKeyTransform(i));
        }
        // Serializable is tested first, so a value that is both Serializable and Parcelable is
        // written as Serializable; any other value writes tag 0 and is lost.
        if (userData instanceof Serializable) {
            dest.writeByte((byte) 1);
            dest.writeSerializable((Serializable) userData);
        }else if (userData instanceof Parcelable) {
            dest.writeByte((byte) 2);
            dest.writeParcelable((Parcelable) userData, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    protected void readFromParcel(Parcel in) {
        // Reading overwrites the defaults written by the constructor, including the type and id in
        // slots 0 and 1.
        sortWeight = in.readInt();
        for (int i = 0; i <= 22; i++) {
            native_setData(i, in.readLong());
        }
        int count = in.readInt();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // On a new record each index is at or past the current size, so the entries append
                // in their written order.
                setPathEntry(i, in.readLong(), in.readString());
            }
        }
        count = in.readInt();
        // The constructor's default key transforms give way to the written ones.
        native_removeArrayData(4);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                setKeyTransform(-1, in.readLong());
            }
        }
        // Tag 0 leaves userData unchanged.
        byte type=in.readByte();
        if(type==1){
            userData=in.readSerializable();
        }else if(type==2){
            userData=in.readParcelable(this.getClass().getClassLoader());
        }
    }

    @Override
    public String toString() {
        return String.format(
                "Media path:%s,sort weight:%d,clip time(%d,%d),timeline(%d,%d),duration(%d,#%d),%s",
                getPath(), getSortWeight(), getClipStart(), getClipEnd(),
                getTimelineStart(), getTimelineEnd(), getClipLength(),
                getDuration(), super.toString());
    }

    /**
     * Packs a rect into a long, 16 bits per edge.
     *
     * @param rect
     * @return java long
     */
    protected long rectToLong(RectF rect) {
        // Each edge is rounded to the nearest int before packing.
        return rectToLong(new Rect(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom)));
    }

    /**
     * Packs a rect into a long, 16 bits per edge.
     *
     * @param rect
     * @return java long
     */
    protected long rectToLong(Rect rect) {
        if (rect == null) {
            return 0;
        }
        long MAX = 65535;
        long result = 0;
        // Negative edges are stored as 65535 plus the value, so -10 becomes 65525; edges between
        // -32767 and 32767 survive longToRect.
        result = result | (rect.left < 0 ? MAX + rect.left : rect.left) << 0;
        result = result | (rect.top < 0 ? MAX + rect.top : rect.top) << 16;
        result = result | (rect.right < 0 ? MAX + rect.right : rect.right) << 32;
        result = result | (rect.bottom < 0 ? MAX + rect.bottom : rect.bottom) << 48;
        return result;
    }

    /**
     * Unpacks a rect packed by rectToLong.
     *
     * @param in
     * @return Rect
     */
    protected Rect longToRect(long in) {
        Rect r = new Rect();
        r.left = (int) (in & 0xFFFF);
        // Lane values above Short.MAX_VALUE are taken as negative, so 65525 becomes -10 again.
        r.left = r.left > Short.MAX_VALUE ? r.left - 65535 : r.left;
        r.top = (int) ((in >> 16) & 0xFFFF);
        r.top = r.top > Short.MAX_VALUE ? r.top - 65535 : r.top;
        r.right = (int) ((in >> 32) & 0xFFFF);
        r.right = r.right > Short.MAX_VALUE ? r.right - 65535 : r.right;
        r.bottom = (int) ((in >> 48) & 0xFFFF);
        r.bottom = r.bottom > Short.MAX_VALUE ? r.bottom - 65535 : r.bottom;
        return r;
    }

    public static void calculateRect(int targetWidth, int targetHeight,
                                     int srcWidth, int srcHeight, Rect rect) {
        // The source aspect ratio is a float division, so a source height of 0 gives an infinite
        // or NaN ratio.
        fitRect(targetWidth, targetHeight, (float) srcWidth / srcHeight, rect);
    }

    /**
     * Rounds down to two decimal places.
     *
     * @param value
     * @return
     */
    protected static float roundToTwoDecimals(float value) {
        if (Float.isNaN(value))
            return value;
        BigDecimal bd = new BigDecimal(value);
        // ROUND_FLOOR rounds toward negative infinity, so 1.239 gives 1.23 and -1.231 gives -1.24;
        // an infinite value makes the BigDecimal constructor throw NumberFormatException.
        bd = bd.setScale(2, BigDecimal.ROUND_FLOOR);
        return bd.floatValue();
    }

    public static void fitRect(int targetWidth, int targetHeight,
                               float srcWidthHeightRatio, Rect rect) {
        int height = targetHeight;
        int width = targetWidth;
        float targetWidthHeightRatio = (float) targetWidth / targetHeight;
        // Fits the source ratio inside the target and centres it; a 1.0 ratio in 1280x720 gives
        // 720x720 at left 280, top 0.
        int w = (srcWidthHeightRatio > targetWidthHeightRatio) ? targetWidth
                : Math.round(height * srcWidthHeightRatio);
        int h = (srcWidthHeightRatio < targetWidthHeightRatio) ? targetHeight
                : Math.round(width / srcWidthHeightRatio);
        rect.left = ((targetWidth - w) / 2);
        rect.right = rect.left + w;
        rect.top = ((targetHeight - h) / 2);
        rect.bottom = rect.top + h;
    }

    public static void fitRectByRatio(float targetWidthHeightRatio,
                                      int targetWidth, int targetHeight, Rect rect) {
        int height = targetHeight;
        int width = targetWidth;
        float widthHeightRatio = (float) width / height;
        // This covers the target instead of fitting inside it, because the size follows the
        // target's ratio: ratio 1.0 in 1280x720 gives 1280x1280 with top -280.
        int w = (widthHeightRatio > targetWidthHeightRatio) ? width : Math.round(height
                * targetWidthHeightRatio);
        int h = (widthHeightRatio < targetWidthHeightRatio) ? height : Math.round(width
                / targetWidthHeightRatio);
        rect.left = ((targetWidth - w) / 2);
        rect.right = rect.left + w;
        rect.top = ((targetHeight - h) / 2);
        rect.bottom = rect.top + h;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
