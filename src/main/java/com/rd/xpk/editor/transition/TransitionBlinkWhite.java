/*
 * Builds a transition in which both images are replaced by one solid-colour 1x1 pixel, white by
 * default, shown static over the whole frame. The protected constructor takes the colour, packs it
 * into four little-endian bytes and hands the same array to both images before refresh. prepare
 * then gives the two images mirrored animation offsets.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TransitionBlinkWhite extends Transition {
    public TransitionBlinkWhite(ImageObject fromImage, ImageObject toImage, int duration) {
        this(fromImage, toImage, duration, 0xffffffff);
    }

    protected TransitionBlinkWhite(ImageObject fromImage, ImageObject toImage, int duration, int color) {
        super(fromImage, toImage);
        setDuration3(duration);
        copyImages(fromImage, toImage, true);

        // putInt in little-endian order stores the lowest byte first, so 0xff000000 would become
        // 00 00 00 ff; the default 0xffffffff gives four 0xff bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        buffer.putInt(color);
        byte[] data = buffer.array();
        getFromImage().setOffset(0);
        // Both images get the same 1x1 pixel data, so both halves of the transition show the same
        // colour.
        getFromImage().setImageData(data, 1, 1);

        getToImage().setOffset(0);
        getToImage().setImageData(data, 1, 1);
        refresh();

        //保存参数，后续重新创建对象，用于拷贝
        setImages(fromImage, toImage);
    }

    protected TransitionBlinkWhite() {
    }

    /**
     * Raises anything under 300 to 300; for example 0 becomes 300.
     */
    public void setDuration3(int duration) {
        this.duration = Math.max(duration, 300);
    }

    @Override
    public boolean prepare(EnhanceVideoEditor editor) {
        Rect rect = new Rect(0, 0, getWidth(), getHeight());

        getFromImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // The outgoing image gets offsets (its duration, 0) and the incoming one (0, its
        // duration), the mirror of each other.
        getFromImage().setAnimationOffsets(getFromImage().getDuration(), 0);
        getFromImage().setClipRects(rect, null, getWidth(), getHeight());
        getFromImage().setRects(null, null);
        getFromImage().setOffset(0);

        getToImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        getToImage().setClipRects(rect, null, getWidth(), getHeight());
        getToImage().setAnimationOffsets(0, getToImage().getDuration());
        getToImage().setOffset(0);
        getToImage().setRects(null, null);
        return true;
    }

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        return new TransitionBlinkWhite(fromImage, toImage, duration);
    }

    public static final Parcelable.Creator<TransitionBlinkWhite> CREATOR = new Parcelable.Creator<TransitionBlinkWhite>() {

        @Override
        public TransitionBlinkWhite createFromParcel(Parcel source) {
            TransitionBlinkWhite r = new TransitionBlinkWhite();
            r.readFromParcel(source);
            return r;
        }

        @Override
        public TransitionBlinkWhite[] newArray(int size) {
            return new TransitionBlinkWhite[size];
        }
    };
}
