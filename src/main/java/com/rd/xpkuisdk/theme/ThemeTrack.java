/*
 * Builds one animation track from theme JSON and turns it into timed move animations. parse()
 * converts seconds to milliseconds and makes one keyframe per JSON entry. Each keyframe holds a
 * frame-sized rect centred on its point, which may be scaled and is then divided by the frame
 * size. toAnimations() pairs each keyframe with the next into a move that is offset by the track's
 * begin time and clamped to its duration. Scaling uses the shared TitleManager matrix, which is
 * reset before each use.
 */
package com.rd.xpkuisdk.theme;

import android.graphics.RectF;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个track对应一条动画曲线
 * each track corresponds to curve animation
 */
final class ThemeTrack {
    final int beginTime;
    final int duration;
    final int width;
    final int height;
    final String type;
    final List<TrackKeyframe> keyframes;

    private ThemeTrack(int tt, int ts, int width, int height, String type, List<TrackKeyframe> keyframes) {
        super();
        this.beginTime = tt;
        this.duration = ts;
        this.width = width;
        this.height = height;
        this.type = TextUtils.isEmpty(type) ? "normal" : type;
        this.keyframes = keyframes;
    }

    public List<MediaObject> toAnimations(ThemeInfo2 theme) {
        // With no keyframes this returns null rather than an empty list; ThemeInfo2 skips a null
        // result.
        if (keyframes.size() > 0) {
            List<MediaObject> resultMediaObjects = new ArrayList<MediaObject>();

            // The track index is the gray mode of the first buildin effect, or 0 if the theme has
            // none.
            int trackIndex = 0;
            for (EffectInfo effect : theme.getEffects()) {
                if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                    trackIndex = effect.getGrayMode();
                    break;
                }
            }

            for (int i = 0; i < keyframes.size(); i++) {
                // Keyframes i and i+1 form one animation only when the later keyframe's time is
                // above 0, so n keyframes give at most n-1 animations. E.g. times 0, 500 and 2000
                // with begin 1000 and duration 1500 give 1000–1500 and 1500–2500, because 2000 is
                // clamped to 1500.
                if (i + 1 < keyframes.size() && keyframes.get(i + 1).time > 0) {
                    TrackKeyframe kf1 = keyframes.get(i);
                    TrackKeyframe kf2 = keyframes.get(i + 1);

                    AnimationEffects ae = new AnimationEffects(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE, beginTime + Math.min(kf1.time, this.duration), beginTime + Math.min(kf2.time, this.duration));
                    ae.setClipRects(kf1.rect, kf2.rect);
                    // scaledRect is null for a keyframe that is not scaled above 1 on both axes.
                    ae.setScaleRects(kf1.scaledRect, kf2.scaledRect);
                    ae.setTrackIndex(trackIndex);

                    ae.setAnimationOffsets(kf1.fadeIn, kf2.fadeOut);
                    resultMediaObjects.add(ae);
                }
            }
            return resultMediaObjects;
        }

        return null;
    }

    public static ThemeTrack parse(JSONObject args) {
        try {
            JSONArray tracks = args.getJSONArray("tracks");
            final int width = args.getInt("w");
            final int height = args.getInt("h");
            int begintime = (int) (args.getDouble("begintime") * 1000), duration = (int) (args.getDouble("duration") * 1000);
            List<TrackKeyframe> keyframes = new ArrayList<TrackKeyframe>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                // A bad keyframe throws, which ends the whole parse with null, so one broken entry
                // drops the track.
                TrackKeyframe keyframe = TrackKeyframe.parse(width, height, tracks.getJSONObject(i));
                if (keyframe != null) {
                    keyframes.add(keyframe);
                }
            }
            // type is required here: if it is absent, getString throws and no track is built.
            return new ThemeTrack(begintime, duration, width, height, args.getString("type"), keyframes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class TrackKeyframe {
        int fadeIn;
        int fadeOut;
        int time;
        RectF rect;
        RectF scaledRect;
        float x, y;
        int cx, cy;
        float scaleX, scaleY;

        static TrackKeyframe parse(int width, int height, JSONObject args) throws JSONException {
            TrackKeyframe keyframe = new TrackKeyframe();
            keyframe.time = (int) (args.getDouble("tp") * 1000);
            // The JSON point is the centre of a frame-sized rect, and subtracting half the frame
            // size gives its top-left, e.g. x 50 in a 100-wide frame gives 0.
            keyframe.x = (float) args.getDouble("x") - width / 2.0f;
            keyframe.y = (float) args.getDouble("y") - height / 2.0f;
            keyframe.cx = args.getInt("cx");
            keyframe.cy = args.getInt("cy");
            keyframe.scaleX = (float) args.getDouble("sw");
            keyframe.scaleX = keyframe.scaleX == 0 ? 1.0f : keyframe.scaleX;
            keyframe.scaleY = (float) args.getDouble("sh");
            keyframe.scaleY = keyframe.scaleY == 0 ? 1.0f : keyframe.scaleY;
            keyframe.rect = new RectF(keyframe.x, keyframe.y, keyframe.x + width, keyframe.y + height);

            // When both scales exceed 1, rect keeps its size and scaledRect gets the frame shrunk
            // by the inverse scale about (cx,cy). E.g. a 100×100 frame with scale 2 about (50,50)
            // gives (25,25,75,75), then (0.25,0.25,0.75,0.75).
            if (keyframe.scaleX > 1 && keyframe.scaleY > 1) {
                RectF srect = new RectF(0, 0, width, height);
                keyframe.scaledRect = new RectF(srect);
                TitleManager.getInstance().matrix.reset();
                TitleManager.getInstance().matrix.setScale(1 / keyframe.scaleX, 1 / keyframe.scaleY, keyframe.cx, keyframe.cy);
                TitleManager.getInstance().matrix.mapRect(keyframe.scaledRect, srect);
                keyframe.scaledRect.left /= width;
                keyframe.scaledRect.right /= width;
                keyframe.scaledRect.top /= height;
                keyframe.scaledRect.bottom /= height;
            } else if (keyframe.scaleX != 1.0f || keyframe.scaleY != 1.0f) {
                // Any other scale that is not 1 resizes rect itself about (cx,cy) and leaves
                // scaledRect null.
                RectF srect = new RectF(keyframe.rect);
                TitleManager.getInstance().matrix.reset();
                TitleManager.getInstance().matrix.setScale(keyframe.scaleX, keyframe.scaleY, keyframe.cx, keyframe.cy);
                TitleManager.getInstance().matrix.mapRect(keyframe.rect, srect);
            }

            // Converts to frame units, e.g. (0,0,100,100) in a 100×100 frame becomes (0,0,1,1).
            keyframe.rect.left /= width;
            keyframe.rect.right /= width;
            keyframe.rect.top /= height;
            keyframe.rect.bottom /= height;

            keyframe.fadeIn = (int) (args.getDouble("fi") * 1000);
            keyframe.fadeOut = (int) (args.getDouble("fo") * 1000);
            return keyframe;
        }
    }
}
