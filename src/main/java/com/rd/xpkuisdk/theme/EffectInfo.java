/*
 * Turns one parsed theme effect (its filter name, filter type, file path, image-sequence fields
 * and timing in milliseconds) into an editor media object that the caller places on a timeline.
 * The filter and filter type choose what is built: a timed PNG sequence as a
 * SubtitleEffectsObject, or a video clip, single still image or acv file as a BlendVideoObject.
 * Where the effect sits in time is taken from the ThemeInfo2 passed in: its begin offset moves the
 * start of a sequence, and its total duration is used when an effect repeats. toMediaObject and
 * toMaskMediaObject follow the same steps; only the frame file names differ, and only the mask
 * version handles a "mask" filter. Each returns null when files, sizes or durations do not
 * qualify.
 */
package com.rd.xpkuisdk.theme;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.BlendVideoObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoConfig;

import java.io.File;

final class EffectInfo {

    /**
     * Filter name compared without regard to case: "png", "screen", "acv", "mask", or "gray" for
     * getGrayMode.
     */
    private String filter;
    /**
     * Absolute path: the folder that holds the frame images, or the video or acv file itself.
     */
    private String path;
    private int beginTime;
    private int duration;
    private boolean repeat;
    private int images;

    /**
     * Returns 1 only when filterType is "buildin" and filter is "gray", ignoring case. Otherwise
     * it returns 0, and that includes a null filterType, because equalsIgnoreCase(null) is false.
     */
    public int getGrayMode() {
        if ("buildin".equalsIgnoreCase(filterType)) {
            if ("gray".equalsIgnoreCase(filter)) {
                return 1;
            }
        }
        return 0;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setLastRepeat(int lastRepeat) {
        this.lastRepeat = lastRepeat;
    }

    public void setRepeatToImage(int repeatToImage) {
        this.repeatToImage = repeatToImage;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * -1 means unset. Only values of 0 or more set the primary and secondary anchors in the
     * non-repeating sequence branch.
     */
    private int lastRepeat = -1;
    private int repeatToImage = -1;
    private String imageName;
    private String filterType;

    @Override
    public String toString() {
        return "ThemeEffectInfo [filter=" + filter + ", path=" + path
                + ", begintime=" + beginTime + ", duration=" + duration
                + ", repeat=" + repeat + ", images=" + images
                + ", imageName=" + imageName + ", filterType=" + filterType
                + "]";
    }

    /**
     * Builds the effect with unpadded frame names such as "a0.png" and "a1.png". The check order
     * matters: a "png" filter, or an "image" filterType whose filter is not "screen", is handled
     * as a frame sequence before the "screen" and "acv" checks run.
     */
    public MediaObject toMediaObject(ThemeInfo2 item) {
        String name;
        if ("png".equalsIgnoreCase(getFilter()) || ("image".equalsIgnoreCase(filterType) && !"screen".equalsIgnoreCase(getFilter()))) {
            // The first frame decides both whether the sequence exists and its size. With
            // imageName "star" the file is "star0.png" inside path.
            name = String.format("%s%d.png", imageName, 0);
            File file = new File(path, name);
            if (file.exists() && images > 0) {
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // inJustDecodeBounds reads only the header to get the width and height; no pixels
                // are loaded. A size of zero or less means the file could not be decoded.
                android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return null;
                }

                // A duration of 0 becomes 100 ms per frame, and the value is written back to the
                // field, so later calls see it. Five images give 500.
                if (0 == duration) {
                    duration = 100 * images;
                }
                // This is integer division, so any remainder is dropped. With duration 1000 and 3
                // images, frames start at 0, 333 and 666.
                long frameDuration = duration / images;

                SubtitleEffectsObject object = new SubtitleEffectsObject(options.outWidth, options.outHeight);

                // The sequence starts no earlier than the theme's begin offset. An offset of 2000
                // with beginTime 500 starts it at 2000.
                int begin = Math.max(item.getBeginOffset(), beginTime);//添加偏移

                object.setTimelineRange(begin, begin + duration);
                for (int i = 0; i < images; i++) {
                    object.setPathWithTime(i * frameDuration, new File(path, String.format("%s%d.png", imageName, i)).getAbsolutePath());
                }
                object.setDuration(duration);
                // A repeating sequence replaces the finite range with one that ends at the negated
                // theme total duration, and anchors at image 0. Without repeat, a lastRepeat of 0
                // or more does the same with that image as the anchor.
                if (repeat) {
                    object.setTimelineRange(begin, -item.getTotalDuration());
                    object.setPrimaryAnchor(0);
                } else {
                    if (lastRepeat >= 0) {
                        object.setPrimaryAnchor(lastRepeat);
                        object.setTimelineRange(begin, -item.getTotalDuration());
                        if (repeatToImage >= 0) {
                            object.setSecondaryAnchor(repeatToImage);
                        }
                    }
                }
                return object;
            }
        } else if ("screen".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoConfig conf = new VideoConfig();
                int res = EnhanceVideoEditor.getMediaInfo(path, conf, null);

                if (res > 0) {
                    BlendVideoObject object = new BlendVideoObject(path, res, conf.getVideoWidth(), conf.getVideoHeight());
                    object.setDuration(Math.max(duration, res));
                    // The end is either the negated theme total duration when repeat is set, or
                    // beginTime + duration. Unlike the sequence branch, the theme begin offset is
                    // not applied here.
                    object.setTimelineRange(beginTime, repeat ? -item.getTotalDuration() : beginTime + duration);
                    return object;
                }
            } else if ("image".equalsIgnoreCase(filterType)) {
                name = String.format("%s%d.png", imageName, 0);
                File file = new File(path, name);
                // A screen still must consist of exactly one image. Its duration is at least 1, so
                // a configured 0 still gives a valid length.
                if (file.exists() && images == 1) {
                    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        return null;
                    }

                    BlendVideoObject object = new BlendVideoObject(new File(path, String.format("%s%d.png", imageName, 0)).getAbsolutePath(), Math.max(duration, 1), options.outWidth, options.outHeight);
                    object.setTimelineRange(beginTime, repeat ? -item.getTotalDuration() : beginTime + duration);
                    return object;
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            // An acv effect is built only with a positive duration. It covers beginTime to
            // beginTime + duration and never repeats.
            if (getDuration() > 0) {
                BlendVideoObject object = new BlendVideoObject(path, getDuration(), 0, 0, 65536, null);
                object.setTimelineRange(beginTime, beginTime + getDuration());
                return object;
            }
        }
        return null;
    }

    /**
     * 获取遮罩特效
     */
    public MediaObject toMaskMediaObject(ThemeInfo2 item) {
        // Same rules as toMediaObject, but frame names are padded to five digits ("a00000.png",
        // "a00003.png"). A "mask" filter is also accepted, which reads the video at path and
        // passes an extra constructor argument of 4.
        String filename;
        if (("png".equalsIgnoreCase(getFilter())) || ("image".equalsIgnoreCase(filterType) && !"screen".equalsIgnoreCase(getFilter()))) {
            filename = String.format("%s%05d.png", imageName, 0);
            File file = new File(path, filename);
            if (file.exists() && images > 0) {
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return null;
                }
                // The same default applies here: 0 becomes 100 ms times the image count and is
                // stored back into duration.
                if (0 == duration) {
                    duration = 100 * images;
                }
                long frameDuration = duration / images;

                SubtitleEffectsObject object = new SubtitleEffectsObject(options.outWidth, options.outHeight);
                int begin = Math.max(item.getBeginOffset(), beginTime);//添加偏移
                object.setTimelineRange(begin, begin + duration);
                for (int i = 0; i < images; i++) {
                    object.setPathWithTime(i * frameDuration, new File(path, String.format("%s%05d.png", imageName, i)).getAbsolutePath());
                }
                object.setDuration(duration);
                if (repeat) {
                    object.setTimelineRange(begin, -item.getTotalDuration());
                    object.setPrimaryAnchor(0);
                } else {
                    if (lastRepeat >= 0) {
                        object.setPrimaryAnchor(lastRepeat);
                        object.setTimelineRange(begin, -item.getTotalDuration());
                        if (repeatToImage >= 0) {
                            object.setSecondaryAnchor(repeatToImage);
                        }
                    }
                }
                return object;
            }
        } else if ("screen".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoConfig conf = new VideoConfig();
                int res = EnhanceVideoEditor.getMediaInfo(path, conf, null);

                if (res > 0) {
                    BlendVideoObject object = new BlendVideoObject(path, res, conf.getVideoWidth(), conf.getVideoHeight());
                    object.setDuration(Math.max(duration, res));
                    object.setTimelineRange(beginTime, repeat ? -item.getTotalDuration() : beginTime + duration);
                    return object;
                }
            } else if ("image".equalsIgnoreCase(filterType)) {
                filename = String.format("%s%05d.png", imageName, 0);
                File file = new File(path, filename);
                if (file.exists() && images == 1) {
                    android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        return null;
                    }
                    BlendVideoObject object = new BlendVideoObject(new File(path, String.format("%s%05d.png", imageName, 0)).getAbsolutePath(), Math.max(duration, 1), options.outWidth, options.outHeight);
                    object.setTimelineRange(beginTime, repeat ? -item.getTotalDuration() : beginTime + duration);
                    return object;
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            if (getDuration() > 0) {
                BlendVideoObject object = new BlendVideoObject(path, getDuration(), 0, 0, 65536, null);
                object.setTimelineRange(beginTime, beginTime + getDuration());
                return object;
            }
        } else if ("mask".equalsIgnoreCase(getFilter())) {
            // A mask video is built only when the media info lookup gives a positive result. Its
            // duration and range follow the screen video rules.
            VideoConfig conf = new VideoConfig();
            int res = EnhanceVideoEditor.getMediaInfo(path, conf, null);

            if (res > 0) {
                BlendVideoObject object = new BlendVideoObject(path, res, conf.getVideoWidth(), conf.getVideoHeight(), 4);
                object.setDuration(Math.max(duration, res));
                object.setTimelineRange(beginTime, repeat ? -item.getTotalDuration() : beginTime + duration);
                return object;
            }
        }
        return null;
    }
}
