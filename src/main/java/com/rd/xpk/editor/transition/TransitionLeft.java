/*
 * Builds a horizontal moving transition. prepare moves the outgoing image one frame width to the
 * left, and gives the incoming image a start rectangle one frame width to the right of its resting
 * place. If an image uses scale mode 2, has an empty bounds rect and its rectangle covers the
 * whole frame, that rectangle is first passed through adjustBounds and stored back with setRects.
 * For the outgoing image, the new layout's left edge taken as a positive number becomes an extra
 * shift applied to both images.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;

public class TransitionLeft extends Transition {
    /**
     * @param fromImage 开始图片
     * @param toImage   结束图片
     * @param duration  时长
     */
    public TransitionLeft(ImageObject fromImage, ImageObject toImage, int duration) {
        super(fromImage, toImage);
        setDuration6(duration);

        copyImages(fromImage, toImage);
        //保存参数，后续重新创建对象，用于拷贝
        setImages(fromImage, toImage);
    }

    private TransitionLeft() {
    }

    public void setDuration6(int duration) {
        //重置时长
        this.duration = Math.max(duration, 300);
    }

    @Override
    protected boolean prepare(EnhanceVideoEditor editor) {

        ImageObject startImage = getFromImage(true);
        Rect rect = startImage.getBounds();
        if (rect.isEmpty())
            rect = startImage.getCropRect();

        //平铺缩放
        int left = 0;
        // The layout is reapplied and the extra shift is taken only in this case; otherwise left
        // stays 0.
        if (startImage.getScaleMode() == 2
                && startImage.getBoundsRect().isEmpty() && rect.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            adjustBounds(startImage.getWidth(), startImage.getHeight(), getWidth(), getHeight(), rect);

            //恢复开始时的裁切尺寸
            getFromImage().setRects(rect, rect);
            //重新更新
            getFromImage().applyLayout(getWidth(), getHeight(), editor);
            rect = getFromImage().getBounds();
            left = Math.abs(rect.left);
        }
        //更新开始图片遮罩信息
        if (rect.isEmpty()) rect.set(0, 0, getWidth(), getHeight());//源子不存在，则按原始尺寸处理遮罩
        Rect start = new Rect(rect);
        int startX = -getWidth(), startY = 0;
        start.offset(startX, startY);
        // With width 720 and left 40, the second rectangle ends up 760 pixels left of the first.
        start.offset(-left, 0);//裁去左边的留白
        getFromImage().setClipRects(rect, start, getWidth(), getHeight());
        getFromImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);

        //更新动画信息
        ImageObject endImage = getToImage(true);
        rect = endImage.getCropRect();

        if (endImage.getScaleMode() == 2
                && endImage.getBoundsRect().isEmpty() && rect.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            adjustBounds(endImage.getWidth(), endImage.getHeight(), getWidth(), getHeight(), rect);

            //恢复开始时的裁切尺寸
            getToImage().setRects(rect, rect);
            // Emptying the rect sends this image down the full-frame branch below.
            rect.setEmpty();
        }
        Rect end = rect, end2;
        if (end.isEmpty()) {
            // With width 720 and left 40, end becomes (40,0,760,h) and then (760,0,1480,h) after
            // the width shift, while end2 stays (0,0,720,h).
            end.set(left, 0, getWidth() + left, getHeight());
            end2 = new Rect(0, 0, getWidth(), getHeight());
        } else {
            end.offset(left, 0);
            // end2 is copied before the width shift, so it holds the crop rect moved only by left.
            end2 = new Rect(end);
        }
        startX = getWidth();
        startY = 0;
        end.offset(startX, startY);
        getToImage().setClipRects(end, end2, getWidth(), getHeight());
        getToImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);


        return true;
    }

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        return new TransitionLeft(fromImage, toImage, duration);
    }

    public static final Parcelable.Creator<TransitionLeft> CREATOR = new Parcelable.Creator<TransitionLeft>() {

        @Override
        public TransitionLeft createFromParcel(Parcel source) {
            TransitionLeft r = new TransitionLeft();
            r.readFromParcel(source);
            return r;
        }

        @Override
        public TransitionLeft[] newArray(int size) {
            return new TransitionLeft[size];
        }
    };
}
