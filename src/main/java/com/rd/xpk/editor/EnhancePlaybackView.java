/*
 * Plays a list of media and audio clips on a GL surface by building an EnhanceVideoEditor over
 * them and handing it a SurfaceRenderer to draw into. Clips and settings are first collected in
 * the view; prepareEditor builds a new editor only once the surface exists, copies everything into
 * it and then waits for the editor's prepared callback. Requests made before that point (play,
 * pause, seekTo) are stored as flags, and onPrepared replays them in a fixed order. While a
 * listener is set, a posted runnable reports the position every 40 ms. Audio focus is requested
 * when playback starts and given up each time the editor is released.
 */
package com.rd.xpk.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.util.EditorUtils;
import com.rd.xpk.editor.util.XpkLoader;
import com.rd.xpk.view.GL2ViewBase;

import java.util.ArrayList;

public class EnhancePlaybackView extends GL2ViewBase {
    private SurfaceRenderer renderer;
    private EnhanceVideoEditor videoEditor;
    protected int videoWidth, videoHeight;
    /**
     * prepared means the editor has reported ready, starting means a built editor is still
     * preparing, and releasing is held while releaseEditor runs; prepareEditor refuses to build
     * while starting or releasing is set. keepEditor, when true, keeps a prepared editor across
     * surface destruction.
     */
    private boolean prepared, surfaceReady, starting, releasing, mute, keepEditor = false;
    /**
     * pendingStart tells onPrepared to start playback, and resumeOnReady tells it to pause.
     * startPlayback clears resumeOnReady, so a later play request overrides an earlier pause
     * request.
     */
    private boolean pendingStart, resumeOnReady;
    private int previewEffect;
    /**
     * Position requested by seekTo before preparation; -1 means no seek is waiting.
     */
    private int seekPending = -1;
    private float speed = 0;
    /**
     * Passed to every new editor through setMinSize.
     */
    private int maxSize = 640;

    /**
     * Both lists are kept in the view so that every rebuilt editor receives the same sources and
     * audio.
     */
    private ArrayList<AudioObject> audioList;
    private EnhanceVideoEditor.MediaObjectList mediaList;
    protected PlaybackListener listener;
    /**
     * Set by the editor's error callback and cleared by releaseEditor; while set, onCompletion
     * skips the final full-duration progress report.
     */
    protected boolean errored;
    private AudioManager audioManager;
    private EnhanceVideoEditor.EventListener eventListener;

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mediaList = new EnhanceVideoEditor.MediaObjectList();
        audioList = new ArrayList<>();
        // From Marshmallow on the service is looked up by class; before that it is looked up by
        // name and cast.
        if (EditorUtils.isAtLeastMarshmallow()) {
            audioManager = context.getSystemService(AudioManager.class);
        } else {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Sources are accepted only until the editor is prepared; null returns false. A source added
     * while an editor is still preparing reaches only the next editor that prepareEditor builds.
     */
    public boolean addMedia(MediaObject m) {
        if (prepared || m == null) {
            return false;
        }
        return mediaList.add(m);
    }

    /**
     * Stores the audio so rebuilt editors get it, and also hands it to a live editor. With clear,
     * the stored list is emptied first, and a null object then only clears. Returns false whenever
     * no editor exists, even though the audio was stored.
     */
    public boolean addAudio(AudioObject audioObject, boolean clear) {
        if (clear) {
            audioList.clear();
        }
        if (null != audioObject)
            audioList.add(audioObject);
        if (null != videoEditor) {
            return videoEditor.addAudio(audioObject, clear);
        }
        return false;
    }

    /**
     * The filter of the preview: applied to the images of every new editor and of a running one.
     */
    public void setPreviewEffect(int effect) {
        previewEffect = effect;
        if (null != videoEditor) {
            videoEditor.setImageOffset(effect);
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (prepared && null != videoEditor) {
            videoEditor.setMute(mute);
        }

    }

    @Override
    public void setBackground(Drawable drawable) {

    }

    @Override
    public void setBackgroundColor(int customBackgroundColor) {
        // The clear color fills the frame before the video is drawn into its viewport.
        renderer.setClearColor(customBackgroundColor);
    }

    public void play() {
        startPlayback(false);
    }

    public boolean isPlaying() {
        if (null != videoEditor)
            return videoEditor.isPlaying();
        return false;
    }

    /**
     * Before preparation this triggers prepareEditor and sets resumeOnReady, so onPrepared pauses
     * the new editor. Once prepared, it pauses the editor, stops progress reports and lets the
     * screen turn off.
     */
    public void pause() {
        if (!prepared) {
            prepareEditor();
            resumeOnReady = true;
        } else if (prepared && null != videoEditor) {
            videoEditor.pause();
            removeCallbacks(progressTicker);
            setKeepScreenOn(false);

            resumeOnReady = false;
        }
    }

    /**
     * Also returns the activity's volume keys to the default stream.
     */
    public void stop() {
        if (prepared && null != videoEditor)
            videoEditor.stop();
        removeCallbacks(progressTicker);
        setKeepScreenOn(false);
        setVolumeControlStream2(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Recycles and drops all sources and audio, then tears down the editor while keeping both
     * listeners.
     */
    public void reset() {
        mediaList.recycle();
        mediaList.clear();
        audioList.clear();
        removeCallbacks(progressTicker);
        releaseEditor(false);
    }

    /**
     * Before preparation the position is stored; onPrepared applies it after briefly starting and
     * then pausing the new editor.
     */
    public void seekTo(int pos) {
        if (!prepared) {
            prepareEditor();
            seekPending = pos;
        } else if (null != videoEditor)
            videoEditor.seekTo(pos);
    }

    /**
     * Reports 0 until the editor is prepared.
     */
    public int getPosition() {
        if (prepared && null != videoEditor)
            return videoEditor.getCurrentPosition();
        return 0;
    }

    public int getDuration() {
        if (null != videoEditor)
            return videoEditor.getDuration();
        return 0;
    }

    public EnhanceVideoEditor getEditor() {
        return videoEditor;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an editor only when the surface exists, at least one source is queued, and no
     * preparation or release is in progress; otherwise it returns false and queued requests wait
     * for the next call, such as the one in surfaceCreated. Any old editor is released first. Then
     * the listeners are wired, the sources are sorted and added, and the stored settings are
     * copied in. starting stays true until onPrepared or onError.
     */
    private boolean prepareEditor() {
        if (!surfaceReady || mediaList.size() <= 0 || starting || releasing)
            return false;
        if (null != eventListener)
            eventListener.onEvent(null, 2, 0, null);
        releaseEditor(false);
        videoEditor = new EnhanceVideoEditor(getContext());
        videoEditor.setPreparedListener(new EnhanceVideoEditor.PreparedListener() {
            @Override
            public void onPrepared(EnhanceVideoEditor mp) {
                EnhancePlaybackView.this.onPrepared(mp);
            }
        });

        videoEditor.setProgressListener(new EnhanceVideoEditor.ProgressListener() {
            @Override
            public void onProgress(EnhanceVideoEditor mp, int width, int height) {
                // The editor reports its output size; for example, 1280x720 gives an aspect of
                // about 1.78, which the renderer uses on its next frame to refit the viewport.
                videoWidth = width;
                videoHeight = height;
                if (null != renderer)
                    renderer.setAspect((float) videoWidth / (float) videoHeight);
            }
        });
        videoEditor.setCompletionListener(new EnhanceVideoEditor.CompletionListener() {
            @Override
            public void onCompletion(EnhanceVideoEditor mp) {
                EnhancePlaybackView.this.onCompletion(mp);
            }
        });

        videoEditor.setErrorListener(new EnhanceVideoEditor.ErrorListener() {

            @Override
            public boolean onError(EnhanceVideoEditor mp, int what, int extra) {
                // An error ends the preparation phase and stops progress reports; the listener's
                // return value is passed back to the editor, and without a listener the result is
                // false.
                starting = false;
                errored = true;
                removeCallbacks(progressTicker);
                if (listener != null)
                    return listener.onError(EnhancePlaybackView.this, what, extra);
                return false;
            }
        });

        videoEditor.setEventListener(eventListener);
        EnhanceVideoEditor.sort(mediaList);
        for (int i = 0; i < mediaList.size(); i++) {
            videoEditor.addDataSource((MediaObject) mediaList.get(i));
        }
        for (AudioObject obj : audioList) {
            videoEditor.addAudio(obj, false);
        }
        videoEditor.setImageOffset(previewEffect);
        videoEditor.setRenderer(renderer);
        videoEditor.setMinSize(maxSize);
        videoEditor.setProportion(proportion);
        videoEditor.setAutoRepeat(autoRepeat);
        // Mute and speed are passed as stored, along with a frame rate chosen by platform version.
        videoEditor.setPlayback(mute, speed, getFrameRate());
        starting = true;
        prepared = false;
        return true;
    }

    /**
     * 30 fps from KitKat on, 20 fps on older systems.
     */
    private int getFrameRate() {
        if (EditorUtils.isAtLeastKitKat()) {
            return 30;
        }
        return 20;
    }

    /**
     * The extra report at the full duration lets listeners see the end position on a normal
     * finish; it is skipped after an error.
     */
    protected void onCompletion(EnhanceVideoEditor player) {
        if (null != listener) {
            if (!errored) {
                listener.onProgress(this, getDuration());
            }
            listener.onCompletion(this);
        }
        removeCallbacks(progressTicker);
        setVolumeControlStream2(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Only an Activity can route the volume keys, so other contexts are left unchanged.
     */
    private void setVolumeControlStream2(int streamType) {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.setVolumeControlStream(streamType);
        }
    }

    /**
     * Mute is applied first, because setMute only reaches the editor once prepared is true. A
     * stored seek then starts the editor without focus or progress reports, pauses it, and seeks;
     * that pause also clears resumeOnReady. A queued play is then started in full, and a remaining
     * pause request pauses the editor before the listener is told.
     */
    protected void onPrepared(EnhanceVideoEditor player) {
        synchronized (this) {
            prepared = true;
            starting = false;
            setMute(mute);
            if (seekPending >= 0) {
                startPlayback(true);
                pause();
                seekTo(seekPending);
                seekPending = -1;
            }
            if (pendingStart) {
                pendingStart = false;
                play();
            }
            if (resumeOnReady)
                pause();
            if (null != listener)
                listener.onPrepared(this);
        }
    }

    /**
     * Full teardown: stops playback, clears sources, releases the editor, drops both listeners,
     * then releases the renderer's native side and clears the renderer reference.
     */
    public void release() {
        stop();
        reset();
        releaseEditor(true);
        if (null != renderer) {
            renderer.release();
            renderer = null;
        }
        System.gc();
    }

    /**
     * releasing blocks prepareEditor for the duration of the teardown. With release set, the
     * playback and event listeners are dropped too. Audio focus is abandoned on every call, even
     * when no editor exists.
     */
    private void releaseEditor(boolean release) {
        synchronized (this) {
            releasing = true;
            errored = false;
            if (null != videoEditor) {
                if (videoEditor.isPlaying())
                    videoEditor.stop();
                videoEditor.release();
                videoEditor.finalize();
                videoEditor = null;
                removeCallbacks(progressTicker);
                prepared = false;
                starting = false;
            }
            if (release) {
                listener = null;
                eventListener = null;
            }
            setKeepScreenOn(false);
            releasing = false;
            abandonAudioFocus();
        }
    }

    @Override
    protected void init(boolean fillScreen, int width, int height) {
        // Throws unless XpkLoader reports the SDK loaded; then sets up the GL view and installs a
        // new SurfaceRenderer, which the editors draw into.
        if (!XpkLoader.isLoaded()) {
            throw new RuntimeException("Xpk SDK not initialized!");
        }
        setConfigMode(3);
        initView(fillScreen, width, height);
        renderer = new SurfaceRenderer(this);
        setRenderer(renderer);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        surfaceReady = true;
        synchronized (this) {
            // With keepEditor and a prepared editor, the existing editor is reattached to the
            // renderer and started again; otherwise a new editor is prepared, which is where
            // queued play and seek requests get their chance.
            if (keepEditor && prepared && null != videoEditor) {
                videoEditor.setRenderer(renderer);
                videoEditor.start();
            } else {
                prepareEditor();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        surfaceReady = false;
        // With keepEditor, the prepared editor only loses its renderer; otherwise it is released
        // with the listeners kept, so playback resumes through a fresh preparation when the
        // surface returns.
        if (keepEditor) {
            if (prepared && null != videoEditor)
                videoEditor.setRenderer((SurfaceRenderer) null);
        } else {
            releaseEditor(false);
        }
    }

    public void setEventListener(EnhanceVideoEditor.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Reschedules itself every 40 ms only while a listener is set. Callers remove pending copies
     * before posting, so only one chain runs at a time.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (null != listener) {
                listener.onProgress(EnhancePlaybackView.this, getPosition());
                postDelayed(this, 40);
            }
        }
    };
    /**
     * Transient loss pauses playing, gain resumes through play what that loss paused, and
     * permanent loss pauses and gives focus up.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Records that a transient loss caused the pause, so a later gain resumes only that pause
        // and not one the user made.
        private boolean pausedByFocus;

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                if (isPlaying()) {
                    pause();
                    pausedByFocus = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback
                if (pausedByFocus) {
                    pausedByFocus = false;
                    play();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // On permanent loss, playback is paused and focus is released; the next play
                // requests focus again.
                if (isPlaying()) {
                    pause();
                }
                abandonAudioFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (isPlaying()) {
                    pause();
                }
            } else if (focusChange == 0 && isPlaying()) {
                pause();
            }
        }
    };

    /**
     * With pendingSeek, the prepared editor is started for onPrepared's seek without taking audio
     * focus, keeping the screen on, or starting progress reports. When not prepared, the start is
     * queued, any queued pause is cancelled, and preparation is triggered. Exceptions are printed
     * and swallowed.
     */
    private void startPlayback(boolean pendingSeek) {
        try {

            if (prepared && null != videoEditor) {
                if (!pendingSeek) {
                    requestAudioFocus();
                    setKeepScreenOn(true);
                    removeCallbacks(progressTicker);
                    postDelayed(progressTicker, 40);
                    setVolumeControlStream2(AudioManager.STREAM_MUSIC);
                }
                if (!isPlaying())
                    videoEditor.start();
            } else {
                pendingStart = true;
                resumeOnReady = false;
                prepareEditor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean requestAudioFocus() {
        // Asks for full gain on the music stream and returns true only if the request is granted.
        int rc = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Stored only; it reaches an editor through setPlayback at the next preparation.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    private float proportion;

    /**
     * Aspect (width / height) of the output for the next preparation; 0 follows the media.
     */
    public void setProportion(float proportion) {
        this.proportion = proportion;
    }

    private boolean autoRepeat;

    /**
     * Whether playback starts over at the end, now and for every rebuilt editor.
     */
    public void setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
        if (null != videoEditor) {
            videoEditor.setAutoRepeat(repeat);
        }
    }

    /**
     * onError's return value goes back to the editor. onProgress fires every 40 ms during playback
     * and once more at the full duration on an error-free completion.
     */
    public interface PlaybackListener {
        public void onPrepared(EnhancePlaybackView view);

        public boolean onError(EnhancePlaybackView view, int what, int extra);

        public void onCompletion(EnhancePlaybackView view);

        public void onProgress(EnhancePlaybackView view, int position);
    }

    public void setHidden(boolean hidden) {
        if (null != renderer) {
            renderer.setHidden(hidden);
        }
    }

    /**
     * Reports false while no editor exists.
     */
    public boolean hasTrack(int track) {
        if (null != videoEditor) {
            return videoEditor.hasTrack(track);
        }
        return false;
    }
}
