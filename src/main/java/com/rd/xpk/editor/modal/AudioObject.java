/*
 * Audio clip for the native engine that keeps volume, factor and fade mode in numbered native
 * slots and reports a clip length adjusted by the volume.
 */
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioObject extends MediaObject {


    @Override
    protected int getType() {
        setId(hashCode());
        return 3;
    }


    @Override
    protected int computeClipLength(boolean raw) {
        if (!raw && getVolume() != 0.0f) {
            return (int) (super.computeClipLength(raw) / getVolume());
        }
        return super.computeClipLength(raw);
    }

    /**
     * Gets the volume.
     *
     * @return the volume
     */
    public float getVolume() {
        // Slot 19 holds hundredths, so a stored 150 reads as 1.5.
        long volume = native_getInteger(19);
        return volume / 100.0f;
    }

    /**
     * Gets the factor.
     *
     * @return the factor
     */
    public int getFactor() {
        return native_getInteger(18);
    }

    /**
     * Sets the factor.
     *
     * @param factor the new factor
     */
    public void setFactor(int factor) {
        native_setData(18, factor);
    }

    /**
     * Only modes 0 to 2 are stored; any other value returns false and leaves the slot unchanged.
     */
    public boolean setFadeMode(int mode) {
        if (mode < 0 || mode > 2) return false;
        native_setData(20, mode);
        return true;
    }

    @Override
    public String toString() {
        return String.format("%s,factor(%d)", super.toString(), getFactor());
    }

    /**
     * Copies through the base class, since this class has no fields of its own.
     */
    public AudioObject(AudioObject mo) {
        super(mo);
    }

    /**
     * Instantiates a new audio object.
     *
     * @param path      the path
     * @param timeRange the duration
     */
    public AudioObject(String path, int timeRange) {
        // New clips start with factor 75 and fade mode 2.
        setDuration(timeRange);
        setPath(path);
        setFactor(75);
        setFadeMode(2);
    }

    private AudioObject() {
    }

    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        public AudioObject createFromParcel(Parcel in) {
            // Uses the private constructor, so all state comes from the parcel.
            AudioObject mo = new AudioObject();
            mo.readFromParcel(in);
            return mo;
        }

        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    };

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public MediaObject copy() {
        return new AudioObject(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
