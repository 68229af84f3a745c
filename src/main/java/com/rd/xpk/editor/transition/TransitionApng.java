/*
 * Builds a transition in which the outgoing image stays static inside its clip rectangle and the
 * incoming image is pointed at an animation file given by path. The constructor rejects a missing
 * file, clamps the duration, copies both images and records them so copy can rebuild an equal
 * object. prepare then lays out the two images when the editor calls it. The path is the only
 * extra state, and it is written to and read from a Parcel right after the base class data.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;

import java.io.File;
import java.security.InvalidParameterException;

/**
 * 动画图片
 */
public class TransitionApng extends Transition {

    /**
     * @param fromImage 开始图片
     * @param toImage 结束图片
     * @param apngPath 动画文件路径
     * @param duration 时长
     */
    public TransitionApng(ImageObject fromImage, ImageObject toImage, String apngPath, int duration) {
        super(fromImage, toImage);

        // copy reruns this constructor, so the check runs there too: a file deleted after creation
        // makes copy throw.
        if (TextUtils.isEmpty(apngPath) || !(new File(apngPath).exists())) {
            throw new InvalidParameterException("Apng file path is null or not exists!");
        }

        setDuration2(duration);
        copyImages(fromImage, toImage);

        //保存参数，后续重新构造对象，用于拷贝对象
        setImages(fromImage, toImage);
        this.apngPath = apngPath;
    }

    private TransitionApng() {
    }

    /**
     * Durations below 300 are raised to 300; for example 120 becomes 300 and 800 stays 800.
     */
    public void setDuration2(int duration) {
        //重置时长
        this.duration = Math.max(duration, 300);
    }

    @Override
    protected boolean prepare(EnhanceVideoEditor editor) {
        //更新开始图片遮罩信息
        getFromImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // The clip rectangle is the first non-empty one of bounds, crop rect and the full
        // getWidth() by getHeight() frame.
        Rect rect = getFromImage(true).getBounds();
        if (rect.isEmpty())
            rect = getFromImage(true).getCropRect();

        if (rect.isEmpty())
            rect.set(0, 0, getWidth(), getHeight());//源子不存在，则按原始尺寸处理遮罩
        getFromImage().setAnimationOffsets(0, 0);
        getFromImage().setClipRects(rect, null, getWidth(), getHeight());

        //更新动画信息
        getToImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // This runs on every prepare, so the incoming image shows the file at apngPath whatever
        // path it had when it was copied.
        getToImage().setPath(apngPath);//设置动画文件路径

        Rect rect2 = getToImage(true).getCropRect();
        if(rect2.isEmpty())
            rect2.set(0 ,0, getWidth(), getHeight());
        getToImage().setClipRects(rect2, null, getWidth(), getHeight());
        getToImage().setAnimationOffsets(0, 0);

        return true;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Base fields must be read before the path, matching the order writeToParcel uses.
        super.readFromParcel(in);
        apngPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(apngPath);
    }

    public static final Parcelable.Creator<TransitionApng> CREATOR = new Parcelable.Creator<TransitionApng>() {

        @Override
        public TransitionApng createFromParcel(Parcel source) {
            TransitionApng r = new TransitionApng();
            r.readFromParcel(source);
            return r;
        }

        @Override
        public TransitionApng[] newArray(int size) {
            return new TransitionApng[size];
        }
    };

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        return new TransitionApng(fromImage, toImage, apngPath, duration);
    }

    //动画图片文件路径
    private String apngPath;
}
