// Stand-in for the maker's camera recorder library (com.rd.recorder): the encoder settings handed to
// RecorderManager.setEncoderConfig. Every setter returns this config.
package com.rd.recorder;

public class LiveConfig {
    int width = 360, height = 640, frameRate = 30, bitRate = 2500000, beautifyLevel, keyFrameSeconds = 1;
    boolean front = true, beautify, frontMirror;

    public LiveConfig setOutSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public LiveConfig setFrame(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public LiveConfig setLiveBit(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public LiveConfig setFront(boolean front) {
        this.front = front;
        return this;
    }

    public LiveConfig enableBeautify(boolean beautify) {
        this.beautify = beautify;
        return this;
    }

    public LiveConfig setBeauitifyLevel(int level) {
        this.beautifyLevel = level;
        return this;
    }

    public LiveConfig enableFrontMirror(boolean mirror) {
        this.frontMirror = mirror;
        return this;
    }

    public LiveConfig setKeyFrameTime(int seconds) {
        this.keyFrameSeconds = seconds;
        return this;
    }
}
