/*
 * Renders the editor's secondary subtitle words into per-frame PNG stickers and turns them into
 * timed subtitle effects. render walks the timeline's secondary words. A word whose style and tag
 * match the previous call and which equals its stored copy reuses its old effects. Every other
 * word gets a RenderTask on a background task. Each task lays frames of the word's clip style
 * along the word's time span, following the style's segments. The finished map tracks which
 * indices are done, and notifyIfDone fires the callback once every entry is true, writing the
 * updated words back to the timeline.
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
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.MediaSize;
import com.rd.xpkuisdk.model.SpecialInfo;
import com.rd.xpkuisdk.model.WordInfo;
import com.rd.xpkuisdk.ui.TextStickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubtitleRenderer {
    private Context context;
    /**
     * Overwritten by the constructor; used to convert each word's position ratios to pixels and
     * passed to every sticker as its viewport size.
     */
    private int viewWidth = 1024;
    private int viewHeight = 1024;
    /**
     * Keyed by word index in the secondary list; a value of false means that word is still
     * rendering.
     */
    private HashMap<Integer, Boolean> finished = new HashMap<>();
    /**
     * Static, so the comparison in render is against the last call made on any renderer instance.
     */
    private static int lastStyle = 0;
    private static int lastTag = 0;
    /**
     * Stored words looked up by id for reuse; each RenderTask writes its finished word back into
     * this list at its index.
     */
    private ArrayList<WordInfo> words = new ArrayList<>();
    /**
     * Cleared at the start of each render and filled by both cached words and finished tasks; this
     * same list object is handed to the callback.
     */
    private ArrayList<SpecialInfo> results = new ArrayList<>();

    public SubtitleRenderer(Context context, ArrayList<WordInfo> words, int viewWidth, int viewHeight) {
        this.context = context;
        this.words = words;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Linear search by id; returns null when no stored word has that id.
     */
    private WordInfo findWord(int id) {
        WordInfo info = null;
        int size = words.size();
        for (int i = 0; i < size; i++) {
            WordInfo w = words.get(i);
            if (w.getId() == id) {
                info = w;
                break;
            }
        }
        return info;
    }

    /**
     * text and ed are remembered as lastStyle and lastTag, and they are also passed to each
     * RenderTask as its target width and height.
     */
    public synchronized void render(int text, int ed, ResultCallback callback) {
        results.clear();
        ArrayList<WordInfo> list = EditorTimeline.getInstance().getSecondaryWords();
        final int len = list.size();
        // With no secondary words the callback runs right away on the calling thread with an empty
        // list.
        if (len == 0) {
            callback.onResult(results);
        } else {
            boolean needUpdate = false;

            // True only when both arguments equal the ones from the previous call.
            boolean lastTextDiff = lastStyle == text && lastTag == ed;
            lastStyle = text;
            lastTag = ed;

            for (int i = 0; i < len; i++) {
                // Each index is marked pending before deciding, so the completion check cannot
                // pass while words are still being queued.
                finished.put(i, false);
                WordInfo word = list.get(i);
                final WordInfo oldWord = findWord(word.getId());
                // When findWord returns null, equals is expected to return false, so isModified is
                // never called on null.
                if (lastTextDiff && word.equals(oldWord) && !oldWord.isModified()) {
                    SpecialInfo specialInfo = new SpecialInfo((int) word.getStart(), (int) word.getEnd());
                    specialInfo.setEffects(word.getEffects());
                    results.add(specialInfo);
                    finished.put(i, true);
                    needUpdate = false;
                } else {
                    needUpdate = true;
                    // Old effects are removed first so that the task's addEffect calls replace
                    // them instead of adding to them.
                    word.clearEffects();
                    BackgroundTasks.execute(new RenderTask(i, word, text, ed, callback));
                }
            }
            // Tasks that finish earlier block on this object's lock until render returns, so the
            // callback fires once: here if nothing was queued, or else from the last task to
            // finish.
            notifyIfDone(callback, needUpdate);
        }
    }

    //合成异步
    private class RenderTask implements Runnable {
        private WordInfo word;
        private int targetWidth;
        private int targetHeight;
        private int wordIndex;

        private TextStickerView renderer;
        /**
         * Time each frame stays on screen; run replaces it with the gap between the style's first
         * two frames.
         */
        private int charDuration = 100;
        private SubtitleEffectsObject effect;
        private ResultCallback callback;
        private SpecialInfo specialInfo;

        /**
         * The target size scales the word's ratios and is passed to setClipRects as the target
         * frame size.
         */
        public RenderTask(int wordIndex, WordInfo word, int targetWidth, int targetHeight, ResultCallback callback) {
            this.wordIndex = wordIndex;
            this.word = word;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.callback = callback;
            specialInfo = new SpecialInfo((int) this.word.getStart(), (int) this.word.getEnd());
        }

        @Override
        public void run() {
            //字的长家形状座标保存，百分比
            final int src_x = (int) (word.getPosition()[0] * viewWidth);
            final int src_y = (int) (word.getPosition()[1] * viewHeight);

            //转换为模板宽高

            if (word.isModified()) {
                word.setWidth((int) (word.getWidthRatio() * targetWidth));
                word.setHeight((int) (word.getHeightRatio() * targetHeight));
            } else {
                if (word.getWidth() == 100)
                    word.setWidth((int) (word.getWidthRatio() * targetWidth));

                if (word.getHeight() == 100)
                    word.setHeight((int) (word.getHeightRatio() * targetHeight));
            }

            // Left and top are always recomputed from the ratios, so targetRect below follows the
            // current target size.
            word.setLeft(word.getLeftRatio() * targetWidth);
            word.setTop(word.getTopRatio() * targetHeight);

            // The style lookup result is used without a null check, so each word's style id must
            // resolve to a clip.
            ClipInfo font = TrackManager.getInstance().findStyle(word.getStyleId());
            Rect targetRect = new Rect(word.getLeft().intValue(), word.getTop().intValue(), (int) (word.getLeft() + word.getWidth()), (int) (word.getTop() + word.getHeight()));
            MediaSize ms = font.getMediaSize();
            //逐字渲染
            charDuration = font.frames.size() > 1 ? font.frames.valueAt(1).time - font.frames.valueAt(0).time : 100;

            int duration = (int) (word.getEnd() - word.getStart());
            // The segment count picks the layout: 2 or 3 segments use the segmented path, and any
            // other count loops the whole frame set.
            int type = font.segments.size();
            if (type == 2 || type == 3) {
//                含有练字片段
                IntRange ir = font.segments.get(0);
                int charLen = ir.getLength();
                // With a segment length of 1000 and charDuration 100, frames 0 to 9 are placed at
                // start, start+100 and so on up to start+900.
                for (int c = 0, len = charLen / charDuration; c < len; c++) {
                    FontInfo fi = font.frames.valueAt(c);
                    if (null != fi) {
                        renderer = createSticker(word, ms, font, fi, src_x, src_y);
                        // Word index, frame index and segment start go into the file name so that
                        // different frames and words do not overwrite each other's PNGs.
                        final String u_path = PathUtils.getTempFilePath("word_" + wordIndex + "j_m_" + c + "_" + ir.getStart(), "png");
                        renderer.saveImage(u_path);
                        renderer.release();
                        // An effect is created only if saveImage actually produced the file.
                        if (new File(u_path).exists()) {
                            effect = new SubtitleEffectsObject(u_path, word.getWidth(), word.getHeight());
                            int begin = (int) word.getStart() + charDuration * c;
                            // Frames that would begin at or after the word's end are dropped.
                            if (begin < word.getEnd()) {
                                effect.setTimelineRange(begin, begin + charDuration);
                                effect.setClipRects(targetRect, targetRect, targetWidth, targetHeight);
                                word.addEffect(effect);
                                specialInfo.addEffect(effect);
                            }
                        }
                    }
                }
                int full;
                int left;//后面补上的字
                // full is the time at which segment 0 ends; the later segments are only used if
                // time remains before the word's end.
                if ((full = (int) (word.getStart() + charLen)) < word.getEnd()) {
//                    //头部练字，没有尾部练字模板
                    if (type == 2) {
                        // With two segments, segment 1 repeats until the word ends, and frame
                        // indices are bounded by the frame count.
                        ir = font.segments.get(1);
                        int start = ir.getStart() / charDuration;
                        charLen = ir.getLength();
                        int ttt = (int) (word.getEnd() - full);
                        // Repeat count is rounded up, e.g. 2500 ms remaining with a 1000 ms
                        // segment gives 3 passes, and the overrun is dropped by the begin check.
                        int atime = (int) Math.ceil((ttt + 0.0) / charLen);
                        for (int c = start, lim = start + charLen / charDuration; c < lim && c < font.frames.size(); c++) {
                            FontInfo fi = font.frames.valueAt(c);
                            if (null != fi) {
                                renderer = createSticker(word, ms, font, fi, src_x, src_y);
                                final String u_path = PathUtils.getTempFilePath("word_" + wordIndex + "j_" + c + "begin_" + ir.getStart(), "png");
                                renderer.saveImage(u_path);
                                renderer.release();
                                if (new File(u_path).exists()) {
                                    for (int count = 0; count < atime; count++) {
                                        effect = new SubtitleEffectsObject(u_path, word.getWidth(), word.getHeight());
                                        // Frame c in pass count starts at full plus its offset in
                                        // the segment plus whole segment lengths, e.g.
                                        // full+200+1000 for the third frame of the second pass.
                                        int begin = full + (c - start) * charDuration + charLen * count;
                                        if (begin < word.getEnd()) {
                                            effect.setTimelineRange(begin, begin + charDuration);
                                            effect.setClipRects(targetRect, targetRect, targetWidth, targetHeight);
                                            word.addEffect(effect);
                                            specialInfo.addEffect(effect);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (type == 3) {
                        ir = font.segments.get(2);
                        int seg = ir.getLength();
                        // With three segments, segment 2 is only played whole if it fits in the
                        // time left after segment 0.
                        if (seg <= word.getEnd() - full) {
                            int begin = ir.getStart() / charDuration;
                            int end = ir.getEnd() / charDuration;
                            // Segment 2 is aligned to end exactly at the word's end, starting
                            // segment 2's length before it.
                            int left2 = (int) (word.getEnd() - ir.getLength());
                            for (int i = begin; i < end; i++) {
                                FontInfo fi = font.frames.valueAt(i);
                                if (null != fi) {
                                    renderer = createSticker(word, ms, font, fi, src_x, src_y);
                                    final String u_path = PathUtils.getTempFilePath("word_" + wordIndex + "j_" + i + "begin_" + font.segments.get(0).getStart(), "png");
                                    renderer.saveImage(u_path);
                                    renderer.release();
                                    if (new File(u_path).exists()) {
                                        effect = new SubtitleEffectsObject(u_path, word.getWidth(), word.getHeight());
                                        int start = left2 + charDuration * (i - begin);
                                        if (start < word.getEnd()) {
                                            effect.setTimelineRange(start, start + charDuration);

                                            effect.setClipRects(targetRect, targetRect, targetWidth, targetHeight);

                                            word.addEffect(effect);
                                            specialInfo.addEffect(effect);
                                        }
                                    }
                                }
                            }
                            // From here on, end is the time where the tail starts, and segment 1
                            // fills the gap between full and it.
                            end = (int) (word.getEnd() - ir.getLength());
                            seg = end - full;
                            ir = font.segments.get(1);
                            charLen = ir.getLength();
                            int start = ir.getStart() / charDuration;
                            // Repeat count for the middle segment is rounded up, and any frame
                            // starting at or after the tail is dropped.
                            int ttt = (int) Math.ceil((seg + 0.0) / charLen);
                            int lim = start + charLen / charDuration;
                            for (int i = start; i < lim; i++) {
                                FontInfo fi = font.frames.valueAt(i);
                                if (null != fi) {
                                    renderer = createSticker(word, ms, font, fi, src_x, src_y);
                                    final String u_path = PathUtils.getTempFilePath("word_" + wordIndex + "j_" + i + "begin_" + ir.getStart(), "png");
                                    renderer.saveImage(u_path);
                                    renderer.release();
                                    if (new File(u_path).exists()) {
                                        for (int count = 0; count < ttt; count++) {
                                            effect = new SubtitleEffectsObject(u_path, word.getWidth(), word.getHeight());
                                            int start2 = full + (i - start) * charDuration + charLen * count;
                                            if (start2 < end) {
                                                effect.setTimelineRange(start2, start2 + charDuration);
                                                effect.setClipRects(targetRect, targetRect, targetWidth, targetHeight);
                                                word.addEffect(effect);
                                                specialInfo.addEffect(effect);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // When segment 2 does not fit, its frames start right after segment 0
                            // and play only as far as the word's end.
                            ir = font.segments.get(0);
                            left = (int) (word.getStart() + ir.getLength());
                            ir = font.segments.get(2);
                            int from = ir.getStart() / charDuration;
                            // The number of frames is the remaining time divided by charDuration,
                            // e.g. 350 ms left at 100 ms each gives 3 frames.
                            int lim = from + (int) ((word.getEnd() - left) / charDuration);
                            int size1 = font.frames.size();
                            for (int i = from; i < lim; i++) {
                                // Frame indices past the frame count are skipped.
                                if (i < size1) {
//                                    防止超出范围的情况
                                    FontInfo fi = font.frames.valueAt(i);
                                    if (null != fi) {
                                        renderer = createSticker(word, ms, font, fi, src_x, src_y);
                                        final String u_path = PathUtils.getTempFilePath("word_" + wordIndex + "j_" + i + "begin_" + font.segments.get(0).getStart(), "png");
                                        renderer.saveImage(u_path);
                                        renderer.release();
                                        if (new File(u_path).exists()) {
                                            effect = new SubtitleEffectsObject(u_path, word.getWidth(), word.getHeight());
                                            int start = left + charDuration * (i - from);
                                            if (start < word.getEnd()) {
                                                effect.setTimelineRange(start, start + charDuration);
                                                effect.setClipRects(targetRect, targetRect, targetWidth, targetHeight);
                                                word.addEffect(effect);
                                                specialInfo.addEffect(effect);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //无分段，整组帧循环到结束
                int repeat = (int) Math.ceil((duration + 0.0) / font.loopLength);
                int size1 = font.frames.size();
                for (int c = 0; c < size1; c++) {
                    FontInfo fi = font.frames.valueAt(c);
                    if (null != fi) {
                        renderer = createSticker(word, ms, font, fi, src_x, src_y);
                        final String u_path = PathUtils.getTempFilePath("word_" + wordIndex + "j_" + c, "png");
                        renderer.saveImage(u_path);
                        renderer.release();
                        if (new File(u_path).exists()) {
                            for (int count = 0; count < repeat; count++) {
                                effect = new SubtitleEffectsObject(u_path, word.getWidth(), word.getHeight());
                                // Frame c of loop count starts at the word's start plus c frame
                                // durations plus count loop lengths.
                                int begin = (int) word.getStart() + c * charDuration + count * font.loopLength;
                                if (begin < word.getEnd()) {
                                    effect.setTimelineRange(begin, begin + charDuration);
                                    effect.setClipRects(targetRect, targetRect, targetWidth, targetHeight);
                                    word.addEffect(effect);
                                    specialInfo.addEffect(effect);
                                }
                            }
                        }
                    }
                }
            }
            // Shares the lock held by render, so results, words and finished are never updated by
            // a task while render is still queuing work.
            synchronized (SubtitleRenderer.this) {
                results.add(specialInfo);
                // wordIndex is an index into the secondary list, so the list given to the
                // constructor must be at least that long or set throws.
                words.set(wordIndex, word);
                finished.put(wordIndex, true);
                notifyIfDone(callback, true);
            }
        }
    }

    private TextStickerView createSticker(WordInfo word, MediaSize ms, ClipInfo clipInfo, FontInfo fontInfo, int x, int y) {
        // A text color of -1 or an empty font path falls back to the style's media size defaults,
        // and the frame's image path supplies the sticker's artwork.
        return new TextStickerView(context, word.getRotateAngle(), word.getText(), word.getTextColor() == -1 ? ms.getTextColor() : word.getTextColor()
                , TextUtils.isEmpty(word.getFontPath()) ? ms.getFont() : word.getFontPath(), word.getScale(), new Point(viewWidth, viewHeight)
                , new Point(x, y), (int) word.getTextSize(), word.getStrokeColor(), clipInfo, fontInfo.path);
    }

    private void notifyIfDone(ResultCallback callback, boolean needUpdate) {
        // Done when no entry is false, which also holds for an empty map.
        boolean done = true;
        for (Map.Entry<Integer, Boolean> entry : finished.entrySet()) {
            if (!entry.getValue()) {
                done = false;
                break;
            }
        }
        if (done) {
            if (needUpdate) {
                // Publishes the renderer's word list, including the words just rendered, as the
                // timeline's secondary words.
                EditorTimeline.getInstance().setSecondaryWords(words);
            }
            callback.onResult(results);
        }
    }

}
