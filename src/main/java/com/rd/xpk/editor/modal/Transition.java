/*
 * Models a transition between two media items and sizes the stretch of each item that the
 * transition plays over. A transition holds two pairs of images: the override pair, which is given
 * at construction or by setImages, and the working pair, which resetImages sets or copyImages
 * fills with copies. When applyLayout finds the transition not ready, it trims the working pair's
 * clip ranges against the editor's live objects and the neighbouring transitions, and then calls
 * the subclass's prepare. The ready flag decides whether duration comes from the trimmed
 * from-image or from the stored duration, and it is written to and read from a Parcel with the
 * working pair.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;

public abstract class Transition extends MediaObject {
    /**
     * Shared across every Transition instance, but this class never reads or changes it.
     */
    protected static int counter = 0;
    /**
     * Requested length of the transition. It is reported only while the transition is not ready or
     * has no from-image.
     */
    protected int duration = 0;
    private boolean ready;
    private ImageObject fromImage;
    private ImageObject toImage;
    private ImageObject fromOverride;
    private ImageObject toOverride;

    /**
     * Only the overrides are set here. The working pair stays null until resetImages or copyImages
     * runs.
     */
    protected Transition(ImageObject fromImage, ImageObject toImage) {
        fromOverride = fromImage;
        toOverride = toImage;
    }

    protected Transition() {
    }

    /**
     * Each call sets the id to the current hash code as a side effect before it returns the type
     * code 2.
     */
    @Override
    protected int getType() {
        setId(hashCode());
        return 2;
    }

    /**
     * Stores references only. The from image records this transition as its transition-out and the
     * to image as its transition-in.
     */
    protected void bindImages(ImageObject fromImage, ImageObject toImage) {
        fromImage.setTransitionOut(this);
        toImage.setTransitionIn(this);
    }

    protected ImageObject getFromImage() {
        return getFromImage(false);
    }

    protected ImageObject getFromImage(boolean all) {
        return resolveFromImage(all, null);
    }

    /**
     * When all is true, the override wins first; next the editor's live object with the working
     * copy's id, which only resolves when ed is non-null. Otherwise this falls back to the working
     * copy. The public getters pass a null editor, so they never reach the lookup.
     */
    private ImageObject resolveFromImage(boolean all, EnhanceVideoEditor ed) {
        if (all) {
            if (fromOverride != null) return fromOverride;

            if (fromImage != null && ed != null) {
                ImageObject m = (ImageObject) ed.getMediaObject(fromImage.getId());
                if (null != m) return m;
            }
        }
        return fromImage;
    }

    protected ImageObject getToImage() {
        return getToImage(false);
    }

    protected ImageObject getToImage(boolean all) {
        return resolveToImage(all, null);
    }

    private ImageObject resolveToImage(boolean all, EnhanceVideoEditor ed) {
        if (all) {
            if (toOverride != null) return toOverride;

            if (toImage != null && ed != null) {
                ImageObject m = (ImageObject) ed.getMediaObject(toImage.getId());
                if (null != m) return m;
            }
        }
        return toImage;
    }

    @Override
    public int getDuration() {
        return fromImage != null && ready ? fromImage.getClipLength() : duration;
    }

    @Override
    public int getClipLength() {
        return fromImage != null && ready ? fromImage.getClipLength() : duration;
    }

    /**
     * Sets the working pair itself.
     */
    protected void resetImages(ImageObject fromImage, ImageObject toImage) {
        this.fromImage = fromImage;
        this.toImage = toImage;
    }

    /**
     * Keeps the given images as the overrides, for later copies; the working pair stays.
     */
    protected void setImages(ImageObject fromImage, ImageObject toImage) {
        fromOverride = fromImage;
        toOverride = toImage;
    }

    protected void copyImages(ImageObject fromImage, ImageObject toImage) {
        copyImages(fromImage, toImage, false);
    }

    /**
     * Unless real is true, a VideoObject source keeps its subclass, so its speed stays part of
     * clip length; with real, each source becomes a plain ImageObject. The ids are copied from the
     * sources so that resolveFromImage can find the live objects in the editor.
     */
    protected void copyImages(ImageObject fromImage, ImageObject toImage, boolean real) {
        if (fromImage instanceof VideoObject&&!real)
            this.fromImage = new VideoObject((VideoObject) fromImage);
        else
            this.fromImage = new ImageObject(fromImage);
        this.fromImage.setId(fromImage.getId());
        if (toImage instanceof VideoObject&&!real)
            this.toImage = new VideoObject((VideoObject) toImage);
        else
            this.toImage =new ImageObject(toImage);
        this.toImage.setId(toImage.getId());
    }

    /**
     * Gives each working copy an id of its own hash code, which ends the id link to the source
     * objects that copyImages set up.
     */
    protected void refreshHashes() {
        if (fromImage != null)
            fromImage.setId(fromImage.hashCode());
        if (toImage != null)
            toImage.setId(toImage.hashCode());
    }

    /**
     * Centres the source size in the target so that it covers the target; the rect may reach
     * past the edges (a 3:4 source in 720x1280 gives left -120).
     */
    protected void adjustBounds(int srcWidth, int srcHeight, int dstWidth, int dstHeight, Rect out) {
        fitRectByRatio((float) srcWidth / srcHeight, dstWidth, dstHeight, out);
    }

    // override it to create new transition object copy
    public abstract Transition copy(ImageObject from, ImageObject to);

    /**
     * adjust output from/to ranges
     */
    protected void adjustRanges(EnhanceVideoEditor ed) {
        if (fromImage != null) {
            ImageObject img = resolveFromImage(true, ed);
            Transition tin = (Transition) ed.getMediaObject(img.getTransitionIn());
            int etin = 0;
            if (tin != null) {
                etin = tin.getClipLength();
            }
            int end = fromImage.getClipEnd();
            int tpos = end - Math.max(300, Math.min(img.computeClipLength(true) - 300 - etin, duration));
            fromImage.setClipRange(tpos, end);
        }

        if (toImage != null) {
            // Unlike the from side, this side is capped at duration after the 300 floor. When
            // outgoing plus duration plus 300 overflow the image, the outgoing share is taken as
            // half the real length. For a length of 4000, an outgoing transition of 1000 and a
            // duration of 2000, max(300, 2700) then min with 2000 gives [start, start+2000].
            ImageObject img = resolveToImage(true, ed);
            Transition tout = (Transition) ed.getMediaObject(img.getTransitionOut());
            int etout = 0;
            if (tout != null) {
                etout = tout.getClipLength();
                if (etout + duration + 300 > img.getClipLength()) {
                    etout = img.computeClipLength(true) / 2;
                }
            }
            int start = toImage.getClipStart();
            int tpos = start + Math.min(Math.max(300, img.computeClipLength(true) - 300 - etout), duration);
            toImage.setClipRange(start, tpos);
        }

        if (fromImage != null && toImage != null) {
            // make from/to lengths equal
            if (fromImage.getClipLength() != toImage.getClipLength()) {
                // The longer side is trimmed to the shorter one. For video the range is
                // common*speed, because getClipLength divides by speed: common 1000 at speed 2 gives a
                // range of 2000, whose length is 1000.
                int common = Math.min(fromImage.getClipLength(), toImage.getClipLength());
                // The from side keeps its end and moves its start, so the overlap stays at the
                // tail of the outgoing clip.
                if (fromImage.getClipLength() != common) {
                    int end = fromImage.getClipEnd();
                    int start;
                    if (fromImage instanceof VideoObject) {
                        start = end - (int) (common * ((VideoObject) fromImage).getSpeed());
                    } else {
                        start = end - common;
                    }

                    fromImage.setClipRange(start, end);
                }

                // The to side keeps its start and moves its end, so the overlap stays at the head
                // of the incoming clip.
                if (toImage.getClipLength() != common) {
                    int start = toImage.getClipStart();
                    int end;
                    if (toImage instanceof VideoObject) {
                        end = start + (int) (common * ((VideoObject) toImage).getSpeed());
                    } else {
                        end = start + common;
                    }
                    toImage.setClipRange(start, end);
                }
            }
        }
    }

    /**
     * adjust ranges and prepare images
     */
    private boolean adjustAndPrepare(EnhanceVideoEditor ed) {
        // adjust
        adjustRanges(ed);

        // prepare
        return prepare(ed);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // The field order here (ready, duration, then a presence byte before each image) has to
        // match readFromParcel exactly.
        out.writeByte((byte) (ready ? 1 : 0));
        out.writeInt(duration);

        if (fromImage != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(fromImage, flags);
        } else {
            out.writeByte((byte) 0);
        }

        if (toImage != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(toImage, flags);
        } else {
            out.writeByte((byte) 0);
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        ready = in.readByte() == 1;
        duration = in.readInt();
        // An image is read only when its presence byte is 1. An image that was absent leaves the
        // field as it was.
        if (1 == in.readByte()) {
            fromImage = in.readParcelable(ImageObject.class.getClassLoader());
        }

        if (1 == in.readByte()) {
            toImage = in.readParcelable(ImageObject.class.getClassLoader());
        }
    }

    @Override
    public void release() {
        super.release();
        if (null != fromImage) {
            fromImage.release();
            fromImage = null;
        }
        if (null != toImage) {
            toImage.release();
            toImage = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (null != fromImage) {
            fromImage.finalize();
            fromImage = null;
        }
        if (null != toImage) {
            toImage.finalize();
            toImage = null;
        }
    }

    protected abstract boolean prepare(EnhanceVideoEditor ed);

    /**
     * A size change resets ready only when the old width or height was nonzero, so the first
     * layout from 0x0 does not count as a change. Native slot 2 then gets the two working images'
     * handles at indices 0 and 1, or 0 for an image that is missing.
     */
    @Override
    public synchronized void applyLayout(int w, int h, EnhanceVideoEditor ed) {
        // reset ready flag when the size changes
        if ((w != getWidth() && getWidth() != 0) || (h != getHeight() && getHeight() != 0))
            ready = false;

        setWidth(w);
        setHeight(h);

        // adjust ranges and prepare when not ready
        if (!ready)
            ready = adjustAndPrepare(ed);

        native_setArrayData(2, 0, fromImage == null ? 0 : fromImage.m_lNativeHandle);
        native_setArrayData(2, 1, toImage == null ? 0 : toImage.m_lNativeHandle);
    }

    /**
     * Transitions cannot be copied without images, so this throws a RuntimeException. Callers use
     * copy(from, to) instead.
     */
    @Override
    public MediaObject copy() {
        throw new RuntimeException("Not support!");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
