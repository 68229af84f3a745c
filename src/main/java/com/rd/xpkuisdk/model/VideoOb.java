/*
 * Parcelable record of one clip in an edit. It holds three start/end pairs, the MediaObject behind
 * the clip, a playback speed, an extra-picture flag with its info, and a crop mode. The full
 * constructor sets every field, and the copy constructor duplicates the media object. The Parcel
 * pair writes and reads the same fields in the same order, so CREATOR can pass them straight back
 * into the full constructor.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;

public class VideoOb implements Parcelable {

    public int timeStart;
    public int timeEnd;
    public int nStart;
    public int nEnd;
    public int rangeStart;
    public int rangeEnd;
    private ExtPicInfo extPicInfo;

    public ExtPicInfo getExtPicInfo() {
        return extPicInfo;
    }

    public int getCropMode() {
        return cropMode;
    }

    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;
    }

    /**
     * @see #nEnd
     * @see #timeEnd
     * @see #rangeEnd
     * @see #rangeStart
     * @see #nStart
     * @see #timeStart
     * @see #isExtPic
     * @see #extPicInfo
     */
    public VideoOb(int ss, int se, int s1, int s2, int s3, int s4, MediaObject evsObject, Float speed, int isExtPic, ExtPicInfo extPicInfo, int cropMode) {
        // Arguments map by position: ss and se to timeStart and timeEnd, s1 and s2 to nStart and
        // nEnd, and s3 and s4 to rangeStart and rangeEnd.
        this.timeStart = ss;
        this.timeEnd = se;
        this.nStart = s1;
        this.nEnd = s2;
        this.rangeStart = s3;
        this.rangeEnd = s4;
        this.mediaObject = evsObject;
        // speed arrives as a boxed Float and is unboxed here, so a null value throws
        // NullPointerException.
        this.speed = speed;
        this.isExtPic = isExtPic;
        this.extPicInfo = extPicInfo;
        this.cropMode = cropMode;
    }

    /**
     * Field initialisers run before the constructor body, so a constructor argument replaces this
     * 0. It stays 0 only when the copy constructor gets null.
     */
    private int cropMode = 0;

    public MediaObject mediaObject;

    public int isExtPic = 0;

    private float speed;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Reads the speed from the media object when it is a VideoObject and returns 1 otherwise, so
     * it can differ from getSpeed after setSpeed.
     */
    public float getRatio() {
        if (mediaObject instanceof VideoObject) {
            return ((VideoObject) mediaObject).getSpeed();
        }
        return 1;
    }

    /**
     * Copy constructor. A null argument leaves every field at its default. The media object is
     * copied into a new instance, but extPicInfo is shared with the source. Speed is not copied:
     * it is taken from the VideoObject's getSpeed(), or set to 1 for anything else.
     */
    public VideoOb(VideoOb vo) {
        if (null == vo) {
            return;
        }
        this.nStart = vo.nStart;
        this.nEnd = vo.nEnd;
        if (vo.mediaObject instanceof VideoObject) {
            VideoObject videoObject = (VideoObject) vo.mediaObject;
            this.mediaObject = new VideoObject(videoObject);
            this.speed = videoObject.getSpeed();
        } else {
            // Media that is not a VideoObject must be an ImageObject for this cast.
            this.mediaObject = new ImageObject((ImageObject) vo.mediaObject);
            this.speed = 1f;
        }
        this.timeStart = vo.timeStart;
        this.timeEnd = vo.timeEnd;
        this.rangeStart = vo.rangeStart;
        this.rangeEnd = vo.rangeEnd;
        this.isExtPic = vo.isExtPic;
        this.extPicInfo = vo.extPicInfo;
        this.cropMode = vo.cropMode;
    }

    @Override
    public String toString() {
        // Reads the clip and timeline bounds from mediaObject, so it needs a non-null media
        // object.
        return "VideoOb [nStart=" + nStart + ", nEnd=" + nEnd + ", rStart=" + rangeStart + ", rEnd=" + rangeEnd
                + ", TStart=" + timeStart + ", TEnd=" + timeEnd + ", extpic=" + extPicInfo + ", cropMode=" + cropMode
                + ", vo=" + "(vo.getTimeStart():" + mediaObject.getClipStart() + "--" + mediaObject.getClipEnd() +
                "---timeline" + mediaObject.getTimelineStart() + "--to" + mediaObject.getTimelineEnd() + ")"
                + ", isExtPic=" + isExtPic + ", nspeed=" + speed + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(timeStart);
        parcel.writeInt(timeEnd);
        parcel.writeInt(nStart);
        parcel.writeInt(nEnd);
        parcel.writeInt(rangeStart);
        parcel.writeInt(rangeEnd);
        // This order must match the reads in CREATOR: six ints, media, speed, flag, info, crop
        // mode. Reordering either side shifts every later value.
        parcel.writeParcelable(mediaObject, 0);
        parcel.writeFloat(speed);
        parcel.writeInt(isExtPic);
        parcel.writeParcelable(extPicInfo, 0);
        parcel.writeInt(cropMode);
    }

    public static final Creator<VideoOb> CREATOR = new Creator<VideoOb>() {
        @Override
        public VideoOb createFromParcel(Parcel source) {
            // Java evaluates these arguments left to right, which lines the reads up with the
            // write order.
            return new VideoOb(source.readInt(), source.readInt(),
                    source.readInt(), source.readInt(),
                    source.readInt(), source.readInt(),
                    source.readParcelable(MediaObject.class.getClassLoader()),
                    source.readFloat(), source.readInt(), source.readParcelable(ExtPicInfo.class.getClassLoader())
                    , source.readInt());
        }
        @Override
        public VideoOb[] newArray(int size) {
            return new VideoOb[size];
        }
    };

}
