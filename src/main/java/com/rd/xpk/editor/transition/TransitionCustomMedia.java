/*
 * Builds a transition from an external media file. The file is loaded as a media object that
 * replaces the images, and the caller's images are then set back. prepare lays out whichever
 * images are present and clips each one to the transition duration. The file path is kept so copy
 * can load it again and so it can travel through a Parcel after the base class data.
 */
package com.rd.xpk.editor.transition;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * 自定义转场，用于加载外部动画文件
 */
public class TransitionCustomMedia extends Transition {
    public TransitionCustomMedia(String mediaFilePath, ImageObject fromImage, ImageObject toImage, int duration) {
        super(fromImage, toImage);

        ImageObject media = (ImageObject) EnhanceVideoEditor.createMediaObject(mediaFilePath);
        if (media == null)
            throw new IllegalArgumentException("Illegal media path:" + mediaFilePath);
        // A zero or negative duration means the media's own length is used, and that length is
        // still raised to at least 300.
        if (duration <= 0)
            duration = media.getDuration();
        setDuration4(duration);
        resetImages(media, null);//重新设置动画文件图片，所有的开始时间都为0

        setImages(fromImage, toImage);//恢复开始时间
        this.addFlag(1L);
        this.mediaPath = mediaFilePath;
    }

    protected TransitionCustomMedia() {
    }

    public void setDuration4(int duration) {
        this.duration = Math.max(duration, 300);
    }

    @Override
    public boolean prepare(EnhanceVideoEditor editor) {

        // Either image may be null here; a missing one is skipped.
        if (null != getFromImage()) {
            getFromImage().applyLayout(getWidth(), getHeight(), editor);
            // Clips to the shorter of the image and the transition; for example an image of 2000
            // with a duration of 1500 is clipped to 0..1500.
            getFromImage().setClipRange(0, Math.min(getFromImage().getDuration(), duration));
        }

        if (null != getToImage()) {
            getToImage().applyLayout(getWidth(), getHeight(), editor);
            getToImage().setClipRange(0, Math.min(getToImage().getDuration(), duration));
        }

        return true;
    }

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        return new TransitionCustomMedia(mediaPath, fromImage, toImage, getDuration());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mediaPath);
    }

    public static final Parcelable.Creator<TransitionCustomMedia> CREATOR = new Parcelable.Creator<TransitionCustomMedia>() {

        @Override
        public TransitionCustomMedia createFromParcel(Parcel source) {
            TransitionCustomMedia r = new TransitionCustomMedia();
            r.readFromParcel(source);
            // Read after readFromParcel to match writeToParcel, which writes the path after the
            // base data.
            r.mediaPath = source.readString();
            return r;
        }

        @Override
        public TransitionCustomMedia[] newArray(int size) {
            return new TransitionCustomMedia[size];
        }
    };

    //动画图片文件路径
    private String mediaPath;
}
