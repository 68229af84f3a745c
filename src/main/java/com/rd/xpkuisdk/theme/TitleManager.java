/*
 * Loads the built-in themes from the config.json in each theme folder and fills ThemeInfo2 objects
 * with head and end videos and titles, middle animations and effects, music and sound. Each title
 * is rendered to a PNG next to its theme, and its bounds are then set to the rendered size. Themes
 * are cached in a static list shared by the single instance: getThemes loads them once, and
 * clearThemes empties the list so the next call loads them again. JSON times in seconds are stored
 * as whole milliseconds.
 */
package com.rd.xpkuisdk.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.Utils.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleManager {

    private static TitleManager instance = null;
    public static int defaultWidth = 480;
    public static int defaultHeight = 480;

    private TitleManager() {

    }

    /**
     * Lazily creates the single instance on first call. There is no locking.
     */
    public static TitleManager getInstance() {
        if (null == instance) {
            instance = new TitleManager();
        }
        return instance;
    }

    /**
     * Static cache filled by getThemes. A theme is added only if its config loaded without an
     * exception.
     */
    private static ArrayList<ThemeInfo2> themes = new ArrayList<>();

    /**
     * Loads only while the cache is empty, so an empty result leads to a new load attempt on every
     * call.
     */
    public ArrayList<ThemeInfo2> getThemes() {
        if (themes.size() == 0) {
            ArrayList<ThemeInfo2> its = new ArrayList<>();
            ThemeInfo2 item = new ThemeInfo2();
            item.setDir(PathUtils.getThemePath() + "/love");
            // The id is the hash of the directory string, so the same folder always gets the same
            // id.
            item.setId((long) item.getDir().hashCode());
            its.add(item);
            item = new ThemeInfo2();
            item.setDir(PathUtils.getThemePath() + "/jiaoyou");
            item.setId((long) item.getDir().hashCode());
            its.add(item);

            item = new ThemeInfo2();
            item.setDir(PathUtils.getThemePath() + "/yuema");
            item.setId((long) item.getDir().hashCode());
            its.add(item);

            item = new ThemeInfo2();
            item.setDir(PathUtils.getThemePath() + "/fashion");
            item.setId((long) item.getDir().hashCode());
            its.add(item);
            for (ThemeInfo2 it : its) {
                try {
                    if (TextUtils.isEmpty(it.getDir())) {
                        continue;
                    }
                    // Any exception, such as a missing "theme" key or a malformed entry, drops
                    // that theme quietly and the loop goes on to the next.
                    if (loadTheme(it, it.getDir())) {
                        themes.add(it);
                    }
                } catch (Exception e) {
                }
            }
        }
        return themes;
    }

    public void clearThemes() {
        themes.clear();
    }

    /**
     * Returns false only when config.json is missing or empty; malformed JSON throws instead.
     * Sections are parsed in order: head ("piantou") as pinned videos with headDuration, then
     * "mid", then "end" setting offset, then music and sound. Both music and sound add to the same
     * music list.
     */
    public boolean loadTheme(ThemeInfo2 item, String path) throws JSONException {
        String filepath = new File(path, "config.json").getAbsolutePath();
        String text = FileUtils2.readTxtFile(filepath);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        JSONObject json = new JSONObject(text);
        item.setName(json.getString("theme"));//name
        parseVideos(item, json.optJSONObject("piantou"), true);
        parseMid(item, json.optJSONObject("mid"));
        parseVideos(item, json.optJSONObject("end"), false);
        parseMusic(item, json.optJSONObject("music"));
        parseSound(item, json.optString("sound"));
        return true;

    }

    private void parseMusic(ThemeInfo2 item, JSONObject json) throws JSONException {
        if (null != json) {
            ThemeMusic music = new ThemeMusic();
            // An optDouble value that is missing gives NaN, and casting NaN to int gives 0, so a
            // missing begintime or duration becomes 0 ms.
            music.setBeginTime((int) (json.optDouble("begintime") * 1000));
            music.setDuration((int) (json.optDouble("duration") * 1000));
            String src = json.getString("src");
            music.setPath(new File(item.getDir(), src).getAbsolutePath());
            item.getMusics().add(music);
        }
    }

    private void parseSound(ThemeInfo2 item, String src) throws JSONException {
        if (!TextUtils.isEmpty(src)) {
            ThemeMusic music = new ThemeMusic();
            music.setBeginTime(0);
            // A duration of -1 marks the sound entry. Its path is resolved against the theme
            // directory.
            music.setDuration(-1);
            music.setPath(new File(item.getDir(), src).getAbsolutePath());
            item.getMusics().add(music);
        }
    }

    /**
     * Sums the video durations and the titles duration. The head section stores the sum as
     * headDuration, and the end section stores it as offset. Two 2.5 s videos plus 3 s of titles
     * give 8000.
     */
    private void parseVideos(ThemeInfo2 item, JSONObject json, boolean isHead) throws JSONException {
        if (null == json) {
            return;
        }
        ThemeImageInfo image;
        ThemeTitles titles;
        int duration = 0;

        JSONArray videos = json.optJSONArray("video");
        if (null != videos) {
            int length = videos.length();
            JSONObject vjson;
            for (int i = 0; i < length; i++) {
                vjson = videos.getJSONObject(i);
                image = new ThemeImageInfo();
                // getDouble throws when a key is missing, and that exception ends loading of the
                // whole theme.
                image.setBegin((int) (vjson.getDouble("begintime") * 1000));
                image.setDuration((int) (vjson.getDouble("duration") * 1000));
                duration += image.getDuration();
                image.setPath(new File(item.getDir(), vjson.getString("src")).getAbsolutePath());
                image.setMusic(new File(item.getDir(), vjson.getString("music")).getAbsolutePath());
                image.setPinned(isHead);
                item.getImageInfos().add(image);
            }
        }

        // The titles duration is read from the section object, not from each title. Type 0 marks
        // head titles and type 2 marks end titles.
        JSONArray its = json.optJSONArray("titles");
        if (null != its && its.length() > 0) {
            titles = new ThemeTitles();
            titles.setDuration((int) (json.getDouble("duration") * 1000));
            titles.setType(isHead ? 0 : 2);
            parseTitles(item, its, titles);
            item.getTitles().add(titles);
            duration += titles.getDuration();
        }
        if (isHead) {
            item.setHeadDuration(duration);
        } else {
            item.setOffset(duration);
        }
    }

    /**
     * Animation tracks that ThemeTrack.parse returns as null are skipped. A JSONException inside
     * an effect entry drops only that effect, but a missing "filter" key throws before the try
     * block and fails the whole theme.
     */
    private void parseMid(ThemeInfo2 item, JSONObject json) throws JSONException {
        if (null == json) {
            return;
        }
        ThemeTrack track;
        JSONArray tracks = json.optJSONArray("animations");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            track = ThemeTrack.parse(tracks.optJSONObject(i));
            if (null != track) {
                item.getTracks().add(track);
            }
        }

        EffectInfo effectInfo;
        tracks = json.optJSONArray("effects");
        String filter;
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject jsonObject = tracks.getJSONObject(i);
            filter = jsonObject.getString("filter");

            if (TextUtils.isEmpty(filter)) {
                continue;
            }
            try {
                effectInfo = new EffectInfo();
                effectInfo.setFilter(filter);
                effectInfo.setBeginTime((int) (jsonObject.getDouble("begintime") * 1000));
                effectInfo.setDuration((int) (jsonObject.getDouble("duration") * 1000));
                effectInfo.setRepeat(jsonObject.optInt("repeat") == 1);
                effectInfo.setFilterType(jsonObject.optString("filterType"));
                String path = jsonObject.optString("path");
                if (!TextUtils.isEmpty(path)) {
                    effectInfo.setPath(new File(item.getDir(), path).getAbsolutePath());
                }

                // A png effect must have images and imageName. lastRepeat and repeattoimage
                // default to -1, which toMediaObject treats as unset. A screen effect reads images
                // and imageName optionally, and other filters read neither.
                if ("png".equalsIgnoreCase(filter)) {
                    effectInfo.setImages(jsonObject.getInt("images"));
                    effectInfo.setImageName(jsonObject.getString("imageName"));
                    effectInfo.setLastRepeat(jsonObject.optInt("lastRepeat", -1));
                    effectInfo.setRepeatToImage(jsonObject.optInt("repeattoimage", -1));
                } else if ("screen".equalsIgnoreCase(filter)) {
                    effectInfo.setImages(jsonObject.optInt("images"));
                    effectInfo.setImageName(jsonObject.optString("imageName"));
                }
                item.getEffects().add(effectInfo);
            } catch (JSONException nfe) {
                nfe.printStackTrace();
            }
        }


        // The single "acv" object is added only when its filter is "acv". Any failure while
        // reading it is ignored, and the return on an empty filter is safe here because this is
        // the last step.
        JSONObject jsonObject = json.optJSONObject("acv");
        if (jsonObject != null) {
            filter = jsonObject.getString("filter");
            if (TextUtils.isEmpty(filter)) {
                return;
            }
            try {
                if ("acv".equalsIgnoreCase(filter)) {
                    effectInfo = new EffectInfo();
                    effectInfo.setFilter(filter);
                    effectInfo.setBeginTime((int) (jsonObject.getDouble("begintime") * 1000));
                    effectInfo.setDuration((int) (jsonObject.getDouble("duration") * 1000));
                    effectInfo.setPath(new File(item.getDir(), jsonObject.getString("src")).getAbsolutePath());
                    item.getEffects().add(effectInfo);
                }
            } catch (Exception nfe) {
            }
        }

    }

    /**
     * Each title is drawn before its animations are read. drawTitle resets the width and height to
     * the rendered bitmap size, so the anchor sizes passed to parseAnimationParam use the rendered
     * size, not the configured w and h.
     */
    private void parseTitles(ThemeInfo2 item, JSONArray array, ThemeTitles titles) throws JSONException {
        ThemeTitles.TitleInfo info;

        for (int i = 0; i < array.length(); i++) {
            info = new ThemeTitles.TitleInfo();

            JSONObject jsonObject = array.getJSONObject(i);
            info.setTitle(jsonObject.getString("title"));

            info.setFont(jsonObject.getString("fontname"), jsonObject.getInt("fontsize"));

            info.setBeginTime((int) (jsonObject.getDouble("begintime") * 1000));
            info.setDuration((int) (jsonObject.getDouble("duration") * 1000));
            info.setBounds(jsonObject.getInt("x"), jsonObject.getInt("y"), jsonObject.getInt("w"), jsonObject.getInt("h"), false);
            drawTitle(new File(item.getDir()), info);

            JSONArray ass = jsonObject.optJSONArray("animations");
            if (ass != null && ass.length() > 0) {
                ArrayList<ThemeTitles.AnimationsInfo> anims = new ArrayList<>();
                for (int j = 0; j < ass.length(); j++) {
                    jsonObject = ass.getJSONObject(j);
                    ThemeTitles.AnimationsInfo anim = new ThemeTitles.AnimationsInfo();
                    // An animation's begin time is optional and becomes 0 when missing, but
                    // "time", "start" and "end" are required, because getJSONObject throws rather
                    // than returning null.
                    anim.setBeginTime((int) (jsonObject.optDouble("begintime") * 1000));
                    anim.setDuration((int) (jsonObject.getDouble("time") * 1000));
                    JSONObject jsonObject2 = jsonObject.getJSONObject("start");
                    if (jsonObject2 != null) {
                        ThemeTitles.AnimationParam param = new ThemeTitles.AnimationParam();
                        parseAnimationParam(param, jsonObject2, info.getWidth(), info.getHeight());
                        anim.setStart(param);
                    }

                    jsonObject2 = jsonObject.getJSONObject("end");
                    if (jsonObject2 != null) {
                        ThemeTitles.AnimationParam param = new ThemeTitles.AnimationParam();
                        parseAnimationParam(param, jsonObject2, info.getWidth(), info.getHeight());
                        anim.setEnd(param);
                    }
                    anims.add(anim);
                }
                info.setAnimations(anims);
            }
            titles.addTitle(info);
        }
    }


    /**
     * 生成片头或片尾字幕,file不能为空
     */
    public boolean generateTitle(ThemeTitles.TitleInfo info) {
        // Needs a title that has already been drawn. It deletes the old PNG, sets the width and
        // height to 0 so the width comes only from the measured text, and redraws into the same
        // folder. The new path is set by drawTitle.
        if (!TextUtils.isEmpty(info.getPath())) {
            File file = new File(info.getPath());
            if (file.exists()) {
                file.delete();
            }
            File dir = new File(info.getPath()).getParentFile();
            info.setBounds(info.getX(), info.getY(), 0, 0, false);
            drawTitle(dir, info);
            return true;
        }
        return false;
    }

    /**
     * The file name comes from the title's hash and its x and y, so titles with the same text and
     * position share one file. info's path is set before the write, even if the write later fails.
     */
    private void drawTitle(File dir, ThemeTitles.TitleInfo info) {
        Bitmap bitmap = null;
        TextPaint textPaint;
        DynamicLayout layout;
        String name = String.format("title_%d_%d_%d.png", info.getTitle().hashCode(), info.getX(), info.getY());
        File file = new File(dir.toString(), name);
        info.setPath(file.getAbsolutePath());

        if (file.exists()) {
            file.delete();
        }
        String[] lines;
        //计算字体所占的最大宽度
        int maxWidth = info.getWidth();
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(info.getSize());

        // The bitmap width is the larger of the configured width and the widest line. A width of
        // 100 with lines measuring 80 and 150 px gives 150.
        lines = info.getTitle().split("\n");
        for (int i = 0; i < lines.length; i++) {
            float textWidth = textPaint.measureText(lines[i]);
            maxWidth = Math.max(Math.round(textWidth), maxWidth);
        }

        // Centered layout with a line spacing of 1.0. Its height decides the bitmap height.
        layout = new DynamicLayout(info.getTitle(), textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);


        bitmap = Bitmap.createBitmap(maxWidth, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        layout.draw(canvas);
        // Replaces the bounds with the rendered size and passes that size to any animations that
        // are already attached.
        info.setBounds(info.getX(), info.getY(), maxWidth, layout.getHeight(), false);
        if (info.getAnimations() != null && info.getAnimations().size() > 0) {
            for (ThemeTitles.AnimationsInfo anim : info.getAnimations()) {
                anim.setSize(maxWidth, layout.getHeight());
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 0 has no effect. Failures are printed,
            // and the finally block recycles the bitmap and closes the stream if that has not
            // already been done.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
            fos.close();
            bitmap.recycle();
            bitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != bitmap) {
                bitmap.recycle();
                bitmap = null;
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void parseAnimationParam(ThemeTitles.AnimationParam param, JSONObject json, int width, int height) throws JSONException {
        param.scale = json.getInt("scale");
        param.alpha = json.getInt("alpha");
        param.x = json.getInt("x");
        param.y = json.getInt("y");
        param.width = json.getInt("w");
        param.height = json.getInt("h");

        // Each anchor size is at least the rendered title size. A w of 200 with a rendered width
        // of 320 gives an anchorWidth of 320.
        param.anchorWidth = Math.max(json.getInt("w"), width);
        param.anchorHeight = Math.max(json.getInt("h"), height);
    }

    final Matrix matrix = new Matrix();


}
