/*
 * Builds a transition in which both images stay static in place and only their animation offsets
 * differ. The outgoing image's clip rectangle is the first non-empty one of bounds, crop rect and
 * the full frame; the incoming image uses its crop rect or the full frame. The constructor clamps
 * the duration and copies the images, and copy rebuilds the object from the stored images and
 * duration.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 上层叠加切换
 */
public class TransitionOverlap extends Transition {
    public TransitionOverlap(ImageObject fromImage, ImageObject toImage, int duration) {
        super(fromImage, toImage);

        setDuration7(duration);
        copyImages(fromImage, toImage);
        //保存参数，后续重新创建对象，用于拷贝
        setImages(fromImage, toImage);
    }

    private TransitionOverlap() {
    }

    /**
     * Values under 300 become 300; for example 250 becomes 300.
     */
    public void setDuration7(int duration) {
        //重置时长
        this.duration = Math.max(duration, 300);
    }

    @Override
    protected boolean prepare(EnhanceVideoEditor editor) {
        //更新开始图片遮罩信息
        getFromImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        Rect rect = getFromImage(true).getBounds();
        if (rect.isEmpty())
            rect = getFromImage(true).getCropRect();

        if (rect.isEmpty())
            rect.set(0, 0, getWidth(), getHeight());//源子不存在，则按原始尺寸处理遮罩

        // The outgoing image gets offsets (0, its duration) and the incoming one (its duration,
        // 0), the mirror of each other.
        getFromImage().setAnimationOffsets(0, getFromImage().getDuration());
        getFromImage().setClipRects(rect, null, getWidth(), getHeight());

        //更新动画信息
        getToImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        Rect rect2 = getToImage(true).getCropRect();
        if (rect2.isEmpty())
            rect2.set(0, 0, getWidth(), getHeight());
        getToImage().setClipRects(rect2, null, getWidth(), getHeight());
        getToImage().setAnimationOffsets(getToImage().getDuration(), 0);

        return true;
    }

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        return new TransitionOverlap(fromImage, toImage, duration);
    }

    public static final Parcelable.Creator<TransitionOverlap> CREATOR = new Parcelable.Creator<TransitionOverlap>() {

        @Override
        public TransitionOverlap createFromParcel(Parcel source) {
            // The private no-argument constructor leaves all state to readFromParcel.
            TransitionOverlap r = new TransitionOverlap();
            r.readFromParcel(source);
            return r;
        }

        @Override
        public TransitionOverlap[] newArray(int size) {
            return new TransitionOverlap[size];
        }
    };
}
