/*
 * One MediaRecorder per start call, held until stop. Start always stops and releases any earlier
 * recorder first, so calling start twice records again from the beginning into the same file.
 */
package com.rd.xpk.recorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a file (AAC in an MPEG-4 container).
 */
public class AudioRecorder {
    private final File file;
    private MediaRecorder recorder;

    public AudioRecorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        // Ends any running recording before a new recorder takes the field.
        stop();
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // On a failed setup the half-built recorder is released and cleared before the
            // exception is rethrown, so a later stop does nothing.
            recorder.release();
            recorder = null;
            throw e;
        }
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }
}
