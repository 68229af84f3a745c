package com.rd.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.SurfaceRenderer;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine behind EnhanceVideoEditor (its natives). Nothing is decoded or
 * encoded: the player keeps a clock over the timeline the media records make (main clips back to
 * back, a transition overlapping its two clips by its part of the from clip, a flash, whose pictures
 * are colour data, adding nothing) and sends the engine's events (video size 5, clip ends 200/201,
 * prepared 2, completion 1); an export runs on the clock, sends start 200/101 and finish 200/102
 * with the engine's result (0 done, -8 cancelled, -281 no free space) and writes an MP4 header that
 * carries the timeline's duration, the output size and a sound track when it was handed sound; media
 * facts are read from the files (MediaFile); a snapshot draws the image at that time (a grey frame
 * for a video). The licence key handed to native_init is not checked here.
 */
@Implements(value = EnhanceVideoEditor.class, callNativeMethodsByDefault = true)
public class ShadowEnhanceVideoEditor {
    public static final int SAVE_CANCELLED = -8;
    public static final int SAVE_NO_SPACE = -281;
    private static final int VIDEO_FRAME = 0xff808080;
    private static final AtomicLong nextContext = new AtomicLong(1);

    @RealObject
    private EnhanceVideoEditor realObject;
    private Object weakThis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaObject> sources = new ArrayList<>();
    private final List<MediaObject> audios = new ArrayList<>();
    private boolean prepared, playing, autoRepeat;
    private int position;
    private long playStart;
    private int[] saveParams;
    private boolean saving;
    private long saveStart;
    private int saveTime, progress;
    private String savePath;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (autoRepeat) {
                position = 0;
                playStart = SystemClock.uptimeMillis();
                scheduleEnd();
            } else {
                playing = false;
                position = duration();
                post(1, 0, 0, null);
            }
        }
    };

    private final Runnable saveTick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - saveStart;
            progress = (int) Math.min(1000, elapsed * 1000 / saveTime);
            if (elapsed < saveTime) {
                handler.postDelayed(this, 40);
                return;
            }
            try {
                MediaFile.writeMp4(new File(savePath), duration(), saveParams[5], saveParams[6], hasSound());
                finishSave(0);
            } catch (IOException e) {
                finishSave(-1);
            }
        }
    };

    private void post(int what, int arg1, int arg2, Object obj) {
        ReflectionHelpers.callStaticMethod(EnhanceVideoEditor.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakThis), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, obj));
    }

    private void setContext(long context) {
        ReflectionHelpers.setField(realObject, "m_lNativeContext", context);
    }

    /**
     * Length of a record on the main track, -1 for records that lie over it (audio, subtitles,
     * effects, transitions).
     */
    private static int mainLength(ShadowMediaObject.Record r) {
        if (r == null) {
            return -1;
        }
        switch ((int) r.scalar(0)) {
            case 0:
            case 1:
            case 4:
                return clipLength(r);
            default:
                return -1;
        }
    }

    private static int clipLength(ShadowMediaObject.Record r) {
        int end = (int) r.scalar(6);
        int len = Math.max((end == 0 ? (int) r.scalar(3) : end) - (int) r.scalar(5), 0);
        int speed = (int) r.scalar(19);
        return r.scalar(0) == 1 && speed > 0 ? len * 100 / speed : len;
    }

    /** Time a transition takes off the timeline: its from part, none for a flash (colour pictures). */
    private static int overlap(ShadowMediaObject.Record t) {
        ShadowMediaObject.Record from = ShadowMediaObject.recordOf(t.arrayValue(2, 0));
        return from == null || from.bytes(0) != null ? 0 : clipLength(from);
    }

    /** End time of each main clip, less the transitions that lead into it. */
    private int[] clipEnds() {
        ArrayList<Integer> ends = new ArrayList<>();
        int pos = 0;
        for (MediaObject m : sources) {
            ShadowMediaObject.Record r = ShadowMediaObject.recordOf(m);
            int len = mainLength(r);
            if (len >= 0) {
                for (MediaObject o : sources) {
                    ShadowMediaObject.Record t = ShadowMediaObject.recordOf(o);
                    ShadowMediaObject.Record to = t == null || t.scalar(0) != 2 ? null
                            : ShadowMediaObject.recordOf(t.arrayValue(2, 1));
                    if (to != null && to.scalar(1) == r.scalar(1)) {
                        len -= overlap(t);
                    }
                }
                pos += len;
                ends.add(pos);
            }
        }
        int[] result = new int[ends.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ends.get(i);
        }
        return result;
    }

    /** Whether the export was handed sound: an audio or a video with sound, not muted (factor 0). */
    private boolean hasSound() {
        List<MediaObject> all = new ArrayList<>(sources);
        all.addAll(audios);
        for (MediaObject m : all) {
            ShadowMediaObject.Record r = ShadowMediaObject.recordOf(m);
            MediaFile file = r == null ? null : MediaFile.read(r.path());
            if (file != null && file.hasAudio && (r.scalar(0) == 1 || r.scalar(0) == 3) && r.scalar(18) > 0) {
                return true;
            }
        }
        return false;
    }

    private int duration() {
        int[] ends = clipEnds();
        return ends.length == 0 ? 0 : ends[ends.length - 1];
    }

    private int current() {
        if (!playing) {
            return position;
        }
        return (int) Math.min(duration(), position + SystemClock.uptimeMillis() - playStart);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        handler.postDelayed(end, Math.max(0, duration() - position));
    }

    private void halt() {
        position = current();
        playing = false;
        handler.removeCallbacks(end);
    }

    @Implementation
    protected static void native_init(boolean debuggable, String logPath, String[] strings, Object assets) {
        initStrings = strings;
    }

    /** What the last native_init was given: the host's strings as EnhanceVideoEditor.init passed them. */
    public static String[] initStrings;

    @Implementation
    protected void native_setup(Object weakThis, Object assetManager) {
        this.weakThis = weakThis;
        setContext(nextContext.getAndIncrement());
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }

    @Implementation
    protected void native_release() {
        halt();
        handler.removeCallbacks(saveTick);
        saving = false;
        setContext(0);
    }

    @Implementation
    protected int native_addDataSource(MediaObject source) {
        sources.add(source);
        return 0;
    }

    /** A null source with isBack drops every audio source, also those handed as data sources. */
    @Implementation
    protected int native_addAudioSource(MediaObject source, boolean isBack) {
        if (source == null) {
            if (!isBack) {
                return -1;
            }
            audios.clear();
            sources.removeIf(m -> m instanceof AudioObject);
            return 0;
        }
        audios.add(source);
        return 0;
    }

    @Implementation
    protected void native_setRenderer(SurfaceRenderer renderer) {
    }

    @Implementation
    protected void native_prepareAsync(int width, int height, int fps, boolean needFilterImages) {
        if (native_prepare(width, height, fps, needFilterImages) < 0) {
            post(100, 1, 0, null);
            return;
        }
        post(5, width, height, null);
        post(200, 201, 0, clipEnds());
        post(2, 0, 0, null);
    }

    @Implementation
    protected int native_prepare(int width, int height, int fps, boolean needFilterImages) {
        halt();
        position = 0;
        prepared = width > 0 && height > 0 && duration() > 0;
        return prepared ? 0 : -1;
    }

    @Implementation
    protected int native_setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
        return 0;
    }

    @Implementation
    protected void native_reset() {
        halt();
        sources.clear();
        audios.clear();
        prepared = false;
        position = 0;
    }

    @Implementation
    protected void native_start() {
        if (prepared && !playing) {
            playing = true;
            playStart = SystemClock.uptimeMillis();
            scheduleEnd();
        }
    }

    @Implementation
    protected void native_pause() {
        halt();
    }

    @Implementation
    protected void native_stop() {
        halt();
        position = 0;
    }

    @Implementation
    protected void native_seekTo(int msec) {
        boolean wasPlaying = playing;
        halt();
        position = Math.max(0, Math.min(msec, duration()));
        if (wasPlaying) {
            native_start();
        }
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return current();
    }

    @Implementation
    protected int native_getDuration() {
        return duration();
    }

    /** Accepts (1) settings with an output size for a timeline that has clips, else 0. */
    @Implementation
    protected int native_setSaveParam(int[] params, int[] metaParams, double ratio, int saveMode) {
        if (params == null || params[5] <= 0 || params[6] <= 0 || duration() <= 0) {
            return 0;
        }
        saveParams = params.clone();
        return 1;
    }

    /**
     * The export needs the bitrate times the duration of free space (at least 1 MB) and takes a
     * tenth of the timeline's duration (at least 200 ms) on the clock.
     */
    @Implementation
    protected int native_save(String output, double freeSpaceMb) {
        if (saveParams == null || saving) {
            return -1;
        }
        int duration = duration();
        saving = true;
        savePath = output;
        progress = 0;
        saveStart = SystemClock.uptimeMillis();
        saveTime = Math.max(200, duration / 10);
        post(200, 101, 0, null);
        double needMb = (double) saveParams[3] / 8 * duration / 1000 / 1024 / 1024;
        if (freeSpaceMb < Math.max(1, needMb)) {
            finishSave(SAVE_NO_SPACE);
        } else {
            handler.postDelayed(saveTick, 40);
        }
        return 0;
    }

    private void finishSave(int result) {
        saving = false;
        handler.removeCallbacks(saveTick);
        post(200, 102, result, null);
    }

    @Implementation
    protected int native_cancelSave() {
        if (!saving) {
            return -1;
        }
        new File(savePath).delete();
        finishSave(SAVE_CANCELLED);
        return 0;
    }

    @Implementation
    protected int native_getSavingProgress() {
        return progress;
    }

    /**
     * A call without a bitmap enters snapshot mode; then the frame at msec is drawn.
     */
    @Implementation
    protected int native_getSnapshot(int action, int msec, Bitmap bitmap) {
        if (bitmap == null) {
            return sources.isEmpty() ? -1 : 0;
        }
        int[] ends = clipEnds();
        int i = 0;
        for (MediaObject m : sources) {
            ShadowMediaObject.Record r = ShadowMediaObject.recordOf(m);
            if (mainLength(r) >= 0 && msec < ends[i++]) {
                return draw(r.path(), r.scalar(0) == 1, bitmap) ? 0 : -1;
            }
        }
        return -1;
    }

    @Implementation
    protected static int native_getMediaInfo(String path, int[] outParams, int[] outMetaParams) {
        MediaFile m = MediaFile.read(path);
        if (m == null) {
            return -1;
        }
        if (outParams != null) {
            boolean swap = m.rotation % 180 != 0;
            outParams[5] = swap ? m.height : m.width;
            outParams[6] = swap ? m.width : m.height;
            outParams[9] = m.hasAudio ? 1 : 0;
            outParams[10] = m.rotation;
        }
        return Math.max(m.duration, 0);
    }

    @Implementation
    protected static int native_getSnapshot(String path, Bitmap bitmap, int msec, boolean quickMode) {
        MediaFile m = MediaFile.read(path);
        if (m == null || !(m.isImage || m.hasVideo)) {
            return -1;
        }
        return draw(path, m.hasVideo, bitmap) ? 0 : -1;
    }

    /**
     * Draws the image file fitted into the bitmap (nearest pixel, written straight into the
     * bitmap), or a grey frame for a video.
     */
    private static boolean draw(String path, boolean video, Bitmap bitmap) {
        if (video) {
            bitmap.eraseColor(VIDEO_FRAME);
            return true;
        }
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            return false;
        }
        int iw = image.getWidth(), ih = image.getHeight();
        Rect dst = new Rect();
        MediaObject.fitRect(bitmap.getWidth(), bitmap.getHeight(), (float) iw / ih, dst);
        int dw = dst.width(), dh = dst.height();
        int[] src = new int[iw * ih];
        image.getPixels(src, 0, iw, 0, 0, iw, ih);
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = src[(y * ih / dh) * iw + x * iw / dw];
            }
        }
        bitmap.setPixels(out, 0, dw, dst.left, dst.top, dw, dh);
        image.recycle();
        return true;
    }
}
