/*
 * Turns the timeline's subtitle words into SubtitleEffectsObject overlays sized to a w by h frame.
 * build does it at once from images already on each word, while buildAsync reuses a word's earlier
 * objects or renders its text to a PNG on a background task. The shared objects list, words list
 * and doneFlags map are changed by buildAsync and by each task while holding the builder's
 * monitor. The callback fires when every index in doneFlags is true.
 */
package com.rd.xpkuisdk.subtitle;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpkuisdk.EditorTimeline;
import com.rd.xpkuisdk.Utils.BackgroundTasks;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.manager.TrackManager;
import com.rd.xpkuisdk.model.ClipInfo;
import com.rd.xpkuisdk.model.FontInfo;
import com.rd.xpkuisdk.model.MediaSize;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.TextStickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubtitleBuilder {
    private Context context;
    private ArrayList<WordInfo> words = new ArrayList();
    private ArrayList<SubtitleEffectsObject> objects = new ArrayList();
    /**
     * Maps each word's index in the timeline list to whether its overlay is ready. Cleared at the
     * start of each build.
     */
    private HashMap<Integer, Boolean> doneFlags = new HashMap();
    /**
     * Static, so every builder shares the last requested frame size; buildAsync compares against
     * it to decide whether earlier overlays still fit.
     */
    private static int lastWidth = 0;
    private static int lastHeight = 0;
    private int viewWidth;
    private int viewHeight;

    public SubtitleBuilder(Context context, ArrayList<WordInfo> words, int viewWidth, int viewHeight) {
        this.context = context;
        this.words = words;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Builds one overlay per timeline word, in order, from the image path and pixel size the word
     * already carries; it renders nothing. An empty timeline returns the cleared, empty list.
     */
    public ArrayList<SubtitleEffectsObject> build(int w, int h) {
        this.objects.clear();
        ArrayList<WordInfo> list = EditorTimeline.getInstance().getWords();
        int count = list.size();
        this.doneFlags.clear();
        if (count == 0) {
            return this.objects;
        }

        for (int i = 0; i < count; ++i) {
            WordInfo info = (WordInfo) list.get(i);
            info.clearEffects();
            int px = (int) (info.getPosition()[0] * this.viewWidth);
            int py = (int) (info.getPosition()[1] * this.viewHeight);
            TrackManager.getInstance().findStyle(info.getStyleId()).getMediaSize();
            info.getStyleId();
            if (info.isModified()) {
            }

            // Ratios are fractions of the output frame, e.g. leftRatio 0.1 with w 1080 gives left
            // 108.0.
            info.setLeft(Double.valueOf(info.getLeftRatio() * w));
            info.setTop(Double.valueOf(info.getTopRatio() * h));
            SubtitleEffectsObject item = new SubtitleEffectsObject(info.getImagePath(), info.getWidth(), info.getHeight());
            item.setTimelineRange((int) info.getStart(), (int) info.getEnd());
            item.setAnimationOffsets(100, 100);
            // Bounds run from the truncated left/top to left/top plus the word's size, and the
            // same rect is passed as both clip rects.
            Rect bounds = new Rect(info.getLeft().intValue(), info.getTop().intValue(), (int) (info.getLeft().doubleValue() + info.getWidth()), (int) (info.getTop().doubleValue() + info.getHeight()));
            item.setClipRects(bounds, bounds, w, h);
            this.objects.add(item);
            info.addEffect(item);
            // Writes the updated word back at the same index, but only if the builder's own list
            // is long enough.
            if (i < this.words.size()) {
                this.words.set(i, info);
            }
        }

        return this.objects;
    }

    /**
     * Synchronized so worker tasks, which lock the same builder, cannot add results or finish
     * until every word has been queued or reused here.
     */
    public synchronized void buildAsync(int w, int h, SubtitleCallback callback) {
        this.objects.clear();
        ArrayList<WordInfo> list = EditorTimeline.getInstance().getWords();
        int size = list.size();
        this.doneFlags.clear();
        if (size == 0) {
            callback.onResult(this.objects);
        } else {
            boolean hasTextToRender = false;
            // Compares with the previous call's size before recording the new one.
            boolean sameSize = lastWidth == w && lastHeight == h;
            lastWidth = w;
            lastHeight = h;

            for (int i = 0; i < size; ++i) {
                this.doneFlags.put(i, false);
                WordInfo info = (WordInfo) list.get(i);
                WordInfo target = this.findWord(info.getId());
                if (sameSize && info.equals(target) && !target.isModified()) {
                    // unchanged word at the same size: reuse the objects already built for it
                    this.objects.addAll(info.getEffects());
                    hasTextToRender = false;
                    this.doneFlags.put(i, true);
                } else {
                    info.clearEffects();
                    hasTextToRender = true;
                    // Each task gets its own index so its PNG name and its doneFlags entry do not
                    // collide with other words.
                    BackgroundTasks.execute(new SubtitleBuilder.WordRenderTask(i, info, w, h, callback));
                }
            }

            // Fires the callback right away when every word was reused; otherwise the last
            // finishing task fires it.
            this.finishIfComplete(callback, hasTextToRender);
        }
    }

    /**
     * Reports only when no doneFlags entry is false, so an empty map counts as done. With
     * hasTextToRender set, the builder's word list is pushed back into the timeline first.
     */
    private void finishIfComplete(SubtitleCallback callback, boolean hasTextToRender) {
        boolean done = true;

        for (Map.Entry<Integer, Boolean> entry : this.doneFlags.entrySet()) {
            if (!(Boolean) entry.getValue()) {
                done = false;
                break;
            }
        }

        if (done) {
            if (hasTextToRender) {
                EditorTimeline.getInstance().setWords(this.words);
            }

            callback.onResult(this.objects);
        }
    }

    /**
     * Linear search of the builder's own words by id. Returns the first match, or null when none
     * has that id.
     */
    private WordInfo findWord(int id) {
        WordInfo result = null;
        int size = this.words.size();

        for (int i = 0; i < size; ++i) {
            WordInfo w = (WordInfo) this.words.get(i);
            if (w.getId() == id) {
                result = w;
                break;
            }
        }

        return result;
    }

    /**
     * Renders one word's text to a PNG and turns it into an overlay. It records the result under
     * the builder's lock.
     */
    private class WordRenderTask implements Runnable {
        private WordInfo word;
        private int width;
        private int height;
        private SubtitleCallback callback;
        private int index;
        private TextStickerView sticker;
        private SubtitleEffectsObject result;

        public WordRenderTask(int index, WordInfo word, int width, int height, SubtitleCallback callback) {
            this.index = index;
            this.word = word;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        public void run() {
            // Position is a fraction of the preview view, e.g. [0.5, 0.25] in a 720 by 1280 view
            // gives (360, 320).
            int px = (int) (this.word.getPosition()[0] * SubtitleBuilder.this.viewWidth);
            int py = (int) (this.word.getPosition()[1] * SubtitleBuilder.this.viewHeight);
            ClipInfo clipInfo = TrackManager.getInstance().findStyle(this.word.getStyleId());
            MediaSize size = clipInfo.getMediaSize();
            String fontFile = null;
            // Uses the style's first frame font path when it has any frames; otherwise passes
            // null.
            if (clipInfo.frames.size() > 0) {
                fontFile = ((FontInfo) clipInfo.frames.valueAt(0)).path;
            }

            // Empty word text falls back to the style's text, and a text color of -1 falls back to
            // the style's color.
            this.sticker = new TextStickerView(SubtitleBuilder.this.context, this.word.getRotateAngle(), TextUtils.isEmpty(this.word.getText()) ? size.getText() : this.word.getText(), this.word.getTextColor() == -1 ? size.getTextColor() : this.word.getTextColor(), this.word.getFontPath(), this.word.getScale(), new Point(SubtitleBuilder.this.viewWidth, SubtitleBuilder.this.viewHeight), new Point(px, py), (int) this.word.getTextSize(), this.word.getStrokeColor(), clipInfo, fontFile);
            // One file per index, so the same slot is overwritten on the next build.
            String target = PathUtils.getTempFilePath("word_" + this.index, "png");
            this.sticker.saveImage(target);
            this.word.setImagePath(target);
            this.word.setFontPath(this.sticker.getFontPath());
            this.sticker.release();
            // A modified word always takes its size from the ratios. An unmodified one does so
            // only for a side still equal to 100.
            if (this.word.isModified()) {
                this.word.setWidth((int) (this.word.getWidthRatio() * this.width));
                this.word.setHeight((int) (this.word.getHeightRatio() * this.height));
            } else {
                if (this.word.getWidth() == 100) {
                    this.word.setWidth((int) (this.word.getWidthRatio() * this.width));
                }

                if (this.word.getHeight() == 100) {
                    this.word.setHeight((int) (this.word.getHeightRatio() * this.height));
                }
            }

            this.word.setLeft(Double.valueOf(this.word.getLeftRatio() * this.width));
            this.word.setTop(Double.valueOf(this.word.getTopRatio() * this.height));
            this.result = new SubtitleEffectsObject(this.word.getImagePath(), this.word.getWidth(), this.word.getHeight());
            this.result.setTimelineRange((int) this.word.getStart(), (int) this.word.getEnd());
            this.result.setAnimationOffsets(100, 100);
            Rect bounds = new Rect(this.word.getLeft().intValue(), this.word.getTop().intValue(), (int) (this.word.getLeft().doubleValue() + this.word.getWidth()), (int) (this.word.getTop().doubleValue() + this.word.getHeight()));
            this.result.setClipRects(bounds, bounds, this.width, this.height);
            // Same monitor as buildAsync, so the shared list, map and words list change one task
            // at a time and the completion check sees a consistent map.
            synchronized (SubtitleBuilder.this) {
                SubtitleBuilder.this.objects.add(this.result);
                this.word.addEffect(this.result);
                if (this.index < SubtitleBuilder.this.words.size()) {
                    SubtitleBuilder.this.words.set(this.index, this.word);
                }

                SubtitleBuilder.this.doneFlags.put(this.index, true);
                SubtitleBuilder.this.finishIfComplete(this.callback, true);
            }
        }
    }
}
