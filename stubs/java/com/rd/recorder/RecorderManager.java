// Stand-in for the maker's camera recorder (com.rd.recorder): the camera device and the maker's encoder.
// No camera or encoder runs. It keeps the recorder's settings, answers onPrepare (the camera opens only
// while the CAMERA permission is held), times each clip from startLive to stopRecord with a status tick
// every 100 ms, and writes the clip as a minimal MP4 (ftyp + moov: mvhd and one video trak with tkhd,
// mdhd, hdlr; no samples) whose headers carry the clip's length, size and rotation. Like an encoder, it
// opens the clip's file at startLive and writes into that open file, so a file deleted while recording
// stays deleted. A screenshot is a real JPEG of a black frame. Every callback is posted to the main
// thread after the call returns.
package com.rd.recorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.rd.recorder.api.IRecorderCallBackShot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecorderManager {
    private static final int TICK_MS = 100;
    /** Top-level MP4 box appended by apiRDVideoEncypt; players skip 'free' boxes. */
    private static final byte[] ANTI_CHANGE_MARK = box("free", "rd-anti-change".getBytes());

    private static LiveConfig config = new LiveConfig();
    private static IRecorderCallBackShot callback;
    private static View preview;
    private static Object osd, previewCallBack, textureCallBack;
    private static ICameraZoomHandler zoomHandler;
    private static String colorEffect = "none", clipPath;
    private static OutputStream clipFile;
    private static boolean front = true, flash, beautify, faceUnity, mute, mixAudio, living;
    private static int orientation, clip;
    private static float zoom = 1f;
    private static long clipStart, pausedAt = -1;

    public static void setEncoderConfig(LiveConfig conf) {
        config = conf;
        front = conf.front;
        beautify = conf.beautify;
    }

    public static void setPreviewCallBack(Object cb) {
        previewCallBack = cb;
    }

    public static void setTextureCallBack(Object cb) {
        textureCallBack = cb;
    }

    public static void enableFaceUnity(boolean enable) {
        faceUnity = enable;
    }

    public static boolean isSupportBeautify() {
        return true;
    }

    public static boolean isBeautifyEnabled() {
        return beautify;
    }

    public static void enableBeautify(boolean enable) {
        beautify = enable;
    }

    /** The watermark drawn over the clips; null clears it. Nothing is drawn here. */
    public static void registerOSD(Object watermark) {
        osd = watermark;
    }

    public static boolean isRegistedOsd() {
        return osd != null;
    }

    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
    }

    /** The camera's zoom ratio, 1 = none. */
    public static void setZoom(float ratio) {
        zoom = ratio;
    }

    public static float getZoom() {
        return zoom;
    }

    public static void setMute(boolean on) {
        mute = on;
    }

    public static void enableMixAudio(boolean on) {
        mixAudio = on;
    }

    /** Degrees (0, 90, 180, 270) written into the next clip's track matrix. */
    public static void setOrientation(int degrees) {
        orientation = degrees;
    }

    /** Opens the camera into container (a black view stands for the preview) and reports to cb. */
    public static void onPrepare(ViewGroup container, final IRecorderCallBackShot cb) {
        recycleCameraView();
        callback = cb;
        living = false;
        preview = new View(container.getContext());
        preview.setBackgroundColor(Color.BLACK);
        container.addView(preview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final boolean allowed = container.getContext().checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        post(new Runnable() {
            public void run() {
                if (allowed) {
                    cb.onPrepared(1, "");
                } else {
                    cb.onCamera(-2, "camera refused");
                }
            }
        }, 0);
    }

    public static void recycleCameraView() {
        if (preview != null && preview.getParent() != null) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
        preview = null;
    }

    public static List<String> getSupportedColorEffects() {
        return new ArrayList<String>(Arrays.asList("none", "mono", "negative", "sepia", "posterize", "aqua"));
    }

    public static void setColorEffect(String effect) {
        colorEffect = effect;
    }

    public static boolean isFaceFront() {
        return front;
    }

    public static void switchCamera() {
        front = !front;
        flash = false;
    }

    public static boolean getFlashMode() {
        return flash;
    }

    /** The front camera has no flash: turning it on there is refused (false). */
    public static boolean setFlashMode(boolean on) {
        if (front && on) {
            return false;
        }
        flash = on;
        return true;
    }

    public static void cameraAutoFocus() {
    }

    /** Starts a clip to be written at path; extra is not used. */
    public static void startLive(String path, Object extra) {
        final IRecorderCallBackShot cb = callback;
        if (cb == null || living) {
            return;
        }
        living = true;
        clipPath = path;
        try {
            clipFile = new FileOutputStream(path);
        } catch (IOException e) {
            clipFile = null;
        }
        clipStart = SystemClock.uptimeMillis();
        pausedAt = -1;
        final int thisClip = ++clip;
        post(new Runnable() {
            public void run() {
                cb.onRecordBegin(1, "");
            }
        }, 0);
        post(new Runnable() {
            public void run() {
                if (living && clip == thisClip) {
                    cb.onGetRecordStatus(clipMs(), 0, 0);
                    post(this, TICK_MS);
                }
            }
        }, TICK_MS);
    }

    public static boolean isLiving() {
        return living;
    }

    /** Ends the clip and writes its file; does nothing when no clip is recording. */
    public static void stopRecord() {
        if (!living) {
            return;
        }
        living = false;
        final IRecorderCallBackShot cb = callback;
        final String path = clipPath;
        try {
            if (clipFile == null) {
                throw new IOException("cannot write " + path);
            }
            writeClip(clipFile, clipMs(), config.width, config.height, orientation);
        } catch (final IOException e) {
            post(new Runnable() {
                public void run() {
                    cb.onRecordFailed(-16, e.getMessage());
                }
            }, 0);
            return;
        }
        post(new Runnable() {
            public void run() {
                cb.onRecordEnd(1, path);
            }
        }, 0);
    }

    /** Pauses the clip's clock; 0 when done, -1 when nothing records or it is already paused. */
    public static int onPasueLocal() {
        if (!living || pausedAt >= 0) {
            return -1;
        }
        pausedAt = SystemClock.uptimeMillis();
        return 0;
    }

    public static int onContinueLocal() {
        if (!living || pausedAt < 0) {
            return -1;
        }
        clipStart += SystemClock.uptimeMillis() - pausedAt;
        pausedAt = -1;
        return 0;
    }

    /** Writes a black width x height JPEG at path; the first argument changes nothing here. */
    public static void screenshot(boolean unused, final String path, int width, int height, int quality) {
        final IRecorderCallBackShot cb = callback;
        boolean ok;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        try (OutputStream out = new FileOutputStream(path)) {
            ok = frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            ok = false;
        }
        frame.recycle();
        final int ret = ok ? 1 : -1;
        if (cb != null) {
            post(new Runnable() {
                public void run() {
                    cb.onScreenShot(ret, path);
                }
            }, 0);
        }
    }

    /** Anti-change check: 1 when the file carries the recorder's mark, 0 when not, -1 when unreadable. */
    public static int apiIsRDEncyptVideo(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < ANTI_CHANGE_MARK.length) {
                return 0;
            }
            byte[] tail = new byte[ANTI_CHANGE_MARK.length];
            file.seek(file.length() - tail.length);
            file.readFully(tail);
            return Arrays.equals(tail, ANTI_CHANGE_MARK) ? 1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Marks the file as the recorder's own (no real encryption): 1 when marked, -1 on failure. */
    public static int apiRDVideoEncypt(String path) {
        int marked = apiIsRDEncyptVideo(path);
        if (marked != 0) {
            return marked;
        }
        try (OutputStream out = new FileOutputStream(path, true)) {
            out.write(ANTI_CHANGE_MARK);
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    public static void unRegisterReceiver() {
    }

    private static int clipMs() {
        return (int) ((pausedAt >= 0 ? pausedAt : SystemClock.uptimeMillis()) - clipStart);
    }

    private static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    private static void writeClip(OutputStream file, int ms, int width, int height, int degrees) throws IOException {
        int cos = (int) Math.round(Math.cos(Math.toRadians(degrees)));
        int sin = (int) Math.round(Math.sin(Math.toRadians(degrees)));
        byte[] identity = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] rotation = ints(cos << 16, sin << 16, 0, -sin << 16, cos << 16, 0, 0, 0, 0x40000000);
        // mvhd: version/flags, times, timescale 1000, duration, rate 1.0, volume 1.0 + reserved, matrix, next track id
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), identity, new byte[24], ints(2));
        // tkhd: flags enabled|in movie, track 1, duration, layer/group/volume 0, matrix, width and height (16.16)
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0, 0, 0), rotation, ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, ms, 0x55c40000));
        byte[] hdlr = box("hdlr", ints(0, 0), "vide".getBytes(), new byte[12], "VideoHandler\0".getBytes());
        try (OutputStream out = file) {
            out.write(box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes()));
            out.write(box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr))));
        }
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            int size = 8;
            for (byte[] part : parts) {
                size += part.length;
            }
            out.writeInt(size);
            out.writeBytes(type);
            for (byte[] part : parts) {
                out.write(part);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
