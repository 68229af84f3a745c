// Stand-in for the maker's music player (com.rd.recorder.AudioPlayer): a wrapper over android.media.MediaPlayer
// that plays only a time range of the file (looping it with auto-repeat), reports the position while it plays,
// and hands on MediaPlayer's prepared/info/error/completion events with itself as the player.
package com.rd.recorder;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AudioPlayer {
    private static final int TICK_MS = 50;

    public interface OnPreparedListener {
        void onPrepared(AudioPlayer player);
    }

    public interface OnInfoListener {
        boolean onInfo(AudioPlayer player, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(AudioPlayer player, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }

    public interface onProgressListener {
        /** Playback position in ms from the start of the file. */
        void onProgress(int positionMs);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Events events = new Events();
    private MediaPlayer player = new MediaPlayer();
    private boolean prepared, autoRepeat;
    private int startMs, endMs;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private onProgressListener progressListener;

    public AudioPlayer() {
        player.setOnPreparedListener(events);
        player.setOnCompletionListener(events);
        player.setOnErrorListener(events);
        player.setOnInfoListener(events);
    }

    /** Replaces any earlier source; prepareAsync must follow. */
    public void setDataSource(String path) throws IOException {
        reset();
        player.setDataSource(path);
    }

    public void setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
    }

    /** Plays only startMs..endMs; an end at or before the start means up to the end of the file. */
    public void setTimeRange(int startMs, int endMs) {
        this.startMs = Math.max(0, startMs);
        this.endMs = endMs;
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        if (!prepared) {
            return;
        }
        int position = player.getCurrentPosition();
        if (position < startMs || (hasEnd() && position >= endMs)) {
            player.seekTo(startMs);
        }
        player.start();
        handler.removeCallbacks(events);
        handler.postDelayed(events, TICK_MS);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /** Stops playback; the source must be prepared again before the next start. */
    public void stop() {
        handler.removeCallbacks(events);
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }

    public void reset() {
        handler.removeCallbacks(events);
        prepared = false;
        if (player != null) {
            player.reset();
        }
    }

    public void release() {
        handler.removeCallbacks(events);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Positions are file times in ms, kept inside the time range. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(Math.max(startMs, hasEnd() ? Math.min(ms, endMs) : ms));
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setProgressListener(onProgressListener listener) {
        progressListener = listener;
    }

    private boolean hasEnd() {
        return endMs > startMs;
    }

    /** The range is over: loop back to its start, or stop there and report completion. */
    private void onRangeEnd() {
        player.seekTo(startMs);
        if (autoRepeat) {
            start();
        } else {
            player.pause();
            handler.removeCallbacks(events);
            if (completionListener != null) {
                completionListener.onCompletion(this);
            }
        }
    }

    private class Events implements Runnable, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        /** Tick while playing: report the position and end the range when it is reached. */
        public void run() {
            if (!isPlaying()) {
                return;
            }
            int position = player.getCurrentPosition();
            if (hasEnd() && position >= endMs) {
                onRangeEnd();
                return;
            }
            if (progressListener != null) {
                progressListener.onProgress(position);
            }
            handler.postDelayed(this, TICK_MS);
        }

        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            player.seekTo(startMs);
            if (preparedListener != null) {
                preparedListener.onPrepared(AudioPlayer.this);
            }
        }

        public void onCompletion(MediaPlayer mp) {
            if (prepared) {
                onRangeEnd();
            }
        }

        public boolean onError(MediaPlayer mp, int what, int extra) {
            prepared = false;
            handler.removeCallbacks(events);
            return errorListener != null && errorListener.onError(AudioPlayer.this, what, extra);
        }

        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return infoListener != null && infoListener.onInfo(AudioPlayer.this, what, extra);
        }
    }
}
