package com.rd.standin;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the microphone and encoder behind MediaRecorder: a recording that stops writes an
 * M4A header at the output path that carries the time recorded (on the clock); one stopped within
 * 100 ms fails and writes nothing.
 */
@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {
    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        // Like a device stopped before its encoder put out any sound: stop fails, no file is written.
        if (SystemClock.uptimeMillis() - started < 100) {
            throw new RuntimeException("stop failed.");
        }
        if (getOutputPath() != null) {
            try {
                MediaFile.writeMp4(new File(getOutputPath()), (int) (SystemClock.uptimeMillis() - started), 0, 0, true);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
