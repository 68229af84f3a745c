/*
 * Bundles a VideoObject with its VideoOb record, an enabled flag, a layer and an index. The bundle
 * can be parcelled or copied.
 */
package com.rd.xpkuisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.VideoObject;

public class VideoObjectPack implements Parcelable {
    public VideoObject videoObject;
    public VideoOb videoOb;
    public boolean enabled;
    public int layer;
    public int index;

    /**
     * Stores the given objects as they are. Nothing here ties obj to videoOb.mediaObject.
     */
    public VideoObjectPack(VideoObject obj, VideoOb videoOb, boolean enabled, int layer, int index) {
        this.videoObject = obj;
        this.videoOb = videoOb;
        this.enabled = enabled;
        this.layer = layer;
        this.index = index;
    }

    /**
     * Copies the VideoOb, then replaces its media with videoObject.copy(). Afterwards the new pack's
     * videoObject and vo.mediaObject are the same instance. videoObject must be non-null.
     */
    public VideoObjectPack copy() {
        VideoOb vo = new VideoOb(videoOb);
        vo.mediaObject = videoObject.copy();
        return new VideoObjectPack((VideoObject) vo.mediaObject, vo, enabled, layer, index);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads: video object, record, enabled as
        // one byte (1 or 0), layer, index.
        dest.writeParcelable(this.videoObject, flags);
        dest.writeParcelable(this.videoOb, flags);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.layer);
        dest.writeInt(this.index);
    }

    protected VideoObjectPack(Parcel in) {
        // Each Parcelable is read separately, so after a round trip videoObject and
        // videoOb.mediaObject are separate instances even if they were one before.
        this.videoObject = in.readParcelable(VideoObject.class.getClassLoader());
        this.videoOb = in.readParcelable(VideoOb.class.getClassLoader());
        this.enabled = in.readByte() != 0;
        this.layer = in.readInt();
        this.index = in.readInt();
    }

    public static final Creator<VideoObjectPack> CREATOR = new Creator<VideoObjectPack>() {
        @Override
        public VideoObjectPack createFromParcel(Parcel source) {
            return new VideoObjectPack(source);
        }

        @Override
        public VideoObjectPack[] newArray(int size) {
            return new VideoObjectPack[size];
        }
    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Skips Object.clone and returns copy(), so no CloneNotSupportedException is thrown here.
        return copy();
    }

}
