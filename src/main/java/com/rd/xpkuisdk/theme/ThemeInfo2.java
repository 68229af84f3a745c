/*
 * Models one theme: its id, name and resource directory, plus lists of image slots, effects,
 * animation tracks, titles and music. toMediaObjects() flattens these into one list of editor
 * media objects in a fixed order: images, titles, track animations, effects, then music. A theme
 * with no tracks gets a built-in set of moves instead, but only if its name matches one fixed
 * literal. Tracks, effects and music receive this object, and tracks read its effects list from
 * it. The head duration and the offset give the lengths of the theme's own head and end sections,
 * which set where user clips begin and how long the theme runs.
 */
package com.rd.xpkuisdk.theme;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeInfo2 {
    private long id;
    private String name;
    private String dir;
    private String iconPath;
    private String dirName;

    /**
     * Each list stays null until its getter runs; toMediaObjects() treats a null list as empty.
     */
    private ArrayList<ThemeImageInfo> imageInfos;
    private ArrayList<EffectInfo> effects;
    private ArrayList<ThemeTrack> tracks;
    private ArrayList<ThemeTitles> titles;
    private ArrayList<ThemeMusic> musics;
    private int duration;
    private int offset;
    private int headDuration;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
        // Both derived names belong to the old directory, so they are cleared here and rebuilt
        // lazily on next use.
        iconPath = null;
        dirName = null;
    }

    public String getIconPath() {
        if (iconPath == null) {
            // Built once as icon.png inside dir and cached until setDir() is called.
            iconPath = new File(getDir(), "icon.png").getAbsolutePath();
        }
        return iconPath;
    }

    /**
     * dirName is the last segment of dir and is cached until setDir() is called. fileName is added with no
     * separator, so dir "a/theme1" and "x.png" give "theme1x.png".
     */
    public String resolvePath(String fileName) {
        // split drops trailing empty parts, so "a/theme1/" also gives "theme1". With an empty dir,
        // dirName stays null.
        if (TextUtils.isEmpty(dirName) && !TextUtils.isEmpty(dir)) {
            String[] filePaths = dir.split("/");
            dirName = filePaths[filePaths.length - 1];
        }
        return dirName + fileName;
    }

    /**
     * 获取 所有对象
     *
     * @param asBackgroundManager 是否做背景管理
     * @param ignoreMusic         是否忽略音乐
     */
    public ArrayList<MediaObject> toMediaObjects(boolean asBackgroundManager, boolean ignoreMusic) {
        ArrayList<MediaObject> mMediaObjectList = new ArrayList<>();
        if (imageInfos != null) {
            // Pinned images get sort weights from minus the pinned count up to -1 in list order,
            // e.g. three pinned images get -3, -2 and -1. Unpinned images keep their default
            // weight.
            int topCount = 0;
            for (ThemeImageInfo videoInfo : imageInfos) {
                if (videoInfo.isPinned()) {
                    topCount++;
                }
            }
            for (ThemeImageInfo videoInfo : imageInfos) {
                MediaObject mo = videoInfo.toMediaObject();
                // A failed conversion is logged and skipped, so the result can hold fewer objects
                // than there are inputs.
                if (mo != null) {
                    if (videoInfo.isPinned()) {
                        mo.setSortWeight(-topCount--);
                    }

                    mMediaObjectList.add(mo);
                } else {
                    Log.e("ThemeInfo", "Theme image video:"
                            + videoInfo.toString()
                            + ",toMediaObjects failed");
                }
            }
        }
        if (titles != null) {
            int topCount = 0;
            for (ThemeTitles title : titles) {
                // Titles of type 0 are weighted the same way as pinned images.
                if (title.getType() == 0) {
                    topCount++;
                }
            }
            for (ThemeTitles title : titles) {
                MediaObject mo = title.toMediaObject();
                if (mo != null) {
                    if (title.getType() == 0) {
                        mo.setSortWeight(-topCount--);
                    }
                    mMediaObjectList.add(mo);
                } else {
                    Log.e("ThemeInfo", "Theme title:"
                            + title.toString() + ",toMediaObjects failed");
                }
            }
        }

        // Each track turns its keyframes into move animations. It receives this theme so it can
        // look up its track index from the buildin effect.
        if (tracks != null && tracks.size() > 0) {
            for (ThemeTrack track : tracks) {
                List<MediaObject> animations = track.toAnimations(this);
                if (animations != null) {
                    mMediaObjectList.addAll(animations);
                }
            }
        } else if ("自拍".equals(getName())) {
            // Used only when there are no tracks and the name equals the fixed literal. The first
            // move takes the full frame (0,0,1,1) up to (0,-1,1,0) over 1000 to 1500.
            RectF startRect = new RectF(0, 0, 1f, 1f);
            RectF endRect = new RectF(0, -1f, 1f, 0);
            mMediaObjectList.add(new AnimationEffects(
                    500,
                    MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    1000,
                    1500,
                    startRect, endRect
            ));
            // The rects are reused: the second move is given the frame below, (0,1,1,2), as its
            // start and the full frame as its end.
            endRect.set(startRect);
            startRect.set(0, 1, 1, 2);
            mMediaObjectList.add(new AnimationEffects(
                    500,
                    MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    1000,
                    1500,
                    startRect, endRect
            ));


            // setScale replaces whatever the shared matrix held. Scaling by 0.9 about (0.5,0.5)
            // maps the unit rect to (0.05,0.05,0.95,0.95), e.g. x = 0.5 + 0.9 × (0 − 0.5) = 0.05.
            TitleManager.getInstance().matrix.setScale(0.9f, 0.9f, 0.5f, 0.5f);
            startRect.set(0, 0, 1, 1);
            TitleManager.getInstance().matrix.mapRect(endRect, startRect);
            AnimationEffects orientation90 = new AnimationEffects(
                    800,
                    MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE,
                    3000,
                    3800,
                    startRect, endRect
            );
            // The inset move is given offsets 0 and 800. It is added after a static effect that
            // covers the same span, 3000 to 3800.
            orientation90.setAnimationOffsets(0, 800);
            mMediaObjectList.add(new AnimationEffects(
                    800,
                    MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC,
                    3000,
                    3800,
                    null, null
            ));
            mMediaObjectList.add(orientation90);
        }

        if (effects != null) {
            for (EffectInfo fx : effects) {
                // buildin effects produce no media object here; their gray mode serves instead as
                // the track index in ThemeTrack.toAnimations().
                if ("buildin".equalsIgnoreCase(fx.getFilterType())) {
                    continue;
                }
                MediaObject mo;
                if (asBackgroundManager) // 是否做背景处理
                {
                    mo = fx.toMaskMediaObject(this);
                } else {
                    mo = fx.toMediaObject(this);
                }
                if (mo != null) {
                    mMediaObjectList.add(mo);
                } else {
                    Log.e("ThemeInfo", "Theme effect:" + fx.toString()
                            + ",toMediaObjects failed");
                }
            }
        }
        //说明   音乐加到这里
        if (!ignoreMusic && musics != null && musics.size() > 0) {
            // Music objects that fail to convert are dropped without a log, unlike the other
            // kinds.
            for (ThemeMusic m : musics) {
                MediaObject mo = m.toMediaObject(this);
                if (mo != null) {
                    mMediaObjectList.add(mo);
                }
            }
        }
        return mMediaObjectList;
    }

    /**
     * The getters create the list on first use and return the field itself, so items a caller adds
     * are seen by toMediaObjects().
     */
    public ArrayList<ThemeImageInfo> getImageInfos() {
        if (null == imageInfos) {
            imageInfos = new ArrayList<>();
        }
        return imageInfos;
    }

    public List<EffectInfo> getEffects() {
        if (null == effects) {
            effects = new ArrayList<>();
        }
        return effects;
    }

    public List<ThemeTrack> getTracks() {
        if (null == tracks) {
            tracks = new ArrayList<>();
        }
        return tracks;
    }

    public List<ThemeTitles> getTitles() {
        if (null == titles) {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public List<ThemeMusic> getMusics() {
        if (null == musics) {
            musics = new ArrayList<>();
        }
        return musics;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Length of the head (piantou) section: its clips plus its titles block. The end section's
     * length is the offset.
     */
    public void setHeadDuration(int headDuration) {
        this.headDuration = headDuration;
    }

    /**
     * Time the user's clips start at, after the head section. Effects never start before it.
     */
    public int getBeginOffset() {
        return headDuration;
    }

    /**
     * The theme's own length: head section plus end section.
     */
    public int getTotalDuration() {
        // E.g. a head of 3000 and an offset of 2000 give 5000.
        return headDuration + offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Returns the first title whose findTitle() matches. Type 2 titles are searched from
     * firstPreviewTime minus the offset, e.g. 20000 − 2000 = 18000; all other titles are searched
     * from 0.
     */
    public ThemeTitles.TitleInfo findTitle(int tt, int firstPreviewTime, RectF touchRect) {
        if (titles != null && titles.size() > 0) {
            for (ThemeTitles title : titles) {
                int beginTime = 0;
                if (title.getType() == 2) {
                    beginTime = firstPreviewTime - this.getOffset();
                }
                ThemeTitles.TitleInfo info = title.findTitle(tt, beginTime, touchRect);
                if (info != null) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no music at all, but an empty list when every music object fails
     * to convert.
     */
    public List<MediaObject> getMusicObjects() {
        if (musics != null && musics.size() > 0) {
            ArrayList<MediaObject> mMediaObjectList = new ArrayList<MediaObject>();
            for (ThemeMusic m : musics) {
                MediaObject mo = m.toMediaObject(this);
                if (mo != null) {
                    mMediaObjectList.add(mo);
                }
            }
            return mMediaObjectList;
        }
        return null;
    }

    public static boolean isSameTheme(ThemeInfo2 theme1, ThemeInfo2 theme2) {
        // Only ids are compared; a null on either side, including both, gives false.
        return theme1 != null && theme2 != null && theme1.getId() == theme2.getId();
    }
}
