/*
 * Builds a horizontal moving transition that mirrors the leftward one. The outgoing image's second
 * rectangle is shifted one frame width to the right, and the incoming image's rectangle one frame
 * width to the left. If an image uses scale mode 2, has an empty bounds rect and its rectangle
 * covers the whole frame, that rectangle is first passed through adjustBounds and stored with
 * setRects. For the outgoing image, the reapplied layout's left edge taken as a positive number is
 * an extra shift added to both moves.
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
 * 向右切换
 */
public class TransitionRight extends Transition {
    /**
     * @param fromImage 开始图片
     * @param toImage   结束图片
     * @param duration  时长
     */
    public TransitionRight(ImageObject fromImage, ImageObject toImage, int duration) {
        super(fromImage, toImage);

        setDuration8(duration);
        copyImages(fromImage, toImage);
        //保存参数，后续重新创建对象，用于拷贝
        setImages(fromImage, toImage);
    }

    private TransitionRight() {
    }

    public void setDuration8(int duration) {
        //重置时长
        this.duration = Math.max(duration, 300);
    }

    @Override
    protected boolean prepare(EnhanceVideoEditor editor) {
        ImageObject startImage = getFromImage(true);
        Rect rect = startImage.getBounds();

        //平铺缩放
        Rect boundsRect = new Rect();
        int right = 0;
        if (rect.isEmpty())
            rect = startImage.getCropRect();
        if (startImage.getScaleMode() == 2
                && startImage.getBoundsRect().isEmpty() && rect.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            adjustBounds(startImage.getWidth(), startImage.getHeight(), getWidth(), getHeight(), rect);
            //恢复开始时的裁切尺寸
            getFromImage().setRects(rect, rect);
            //重新更新
            getFromImage().applyLayout(getWidth(), getHeight(), editor);
            rect = getFromImage().getBounds();
            // This is set only when the branch runs; a layout starting at -40 gives right 40,
            // which widens both shifts by 40.
            right = Math.abs(rect.left);
        }

        //更新开始图片遮罩信息
        if (rect.isEmpty()) rect.set(0, 0, getWidth(), getHeight());//源子不存在，则按原始尺寸处理遮罩
        boundsRect.set(rect);
        // With width 720 and right 40, the second rectangle sits 760 pixels right of the first.
        int startX = getWidth() + right, startY = 0;
        boundsRect.offset(startX, startY);
        getFromImage().setClipRects(rect, boundsRect, getWidth(), getHeight());
        getFromImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);

        //更新动画信息
        ImageObject endImage = getToImage(true);
        boundsRect = endImage.getCropRect();
        if (endImage.getScaleMode() == 2
                && endImage.getBoundsRect().isEmpty() && boundsRect.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            adjustBounds(endImage.getWidth(), endImage.getHeight(), getWidth(), getHeight(), boundsRect);
            //恢复开始时的裁切尺寸
            getToImage().setRects(boundsRect, boundsRect);
            // Emptying it sends this image into the full-frame branch below.
            boundsRect.setEmpty();
        }

        Rect end, end2;
        if (boundsRect.isEmpty()) {
            end2 = new Rect(0, 0, getWidth(), getHeight());
            // end reuses the boundsRect object, so the later offsets move it, while end2 is a
            // separate copy taken before the shifts.
            end = boundsRect;
            end.set(end2);
        } else {
            end2 = new Rect(boundsRect);
            end = boundsRect;
        }
        startX = -getWidth();
        startY = 0;
        end.offset(startX, startY);
        // With width 720 and right 40, a full-frame end becomes (-760,0,-40,h) while end2 stays
        // (0,0,720,h).
        end.offset(-right, 0);
        getToImage().setClipRects(end, end2, getWidth(), getHeight());
        getToImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);

        return true;
    }

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        return new TransitionRight(fromImage, toImage, duration);
    }

    public static final Parcelable.Creator<TransitionRight> CREATOR = new Parcelable.Creator<TransitionRight>() {

        @Override
        public TransitionRight createFromParcel(Parcel source) {
            TransitionRight r = new TransitionRight();
            r.readFromParcel(source);
            return r;
        }

        @Override
        public TransitionRight[] newArray(int size) {
            return new TransitionRight[size];
        }
    };
}
