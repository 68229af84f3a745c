// Stand-in for the face-tracking engine behind the camera's face stickers (a separate native library
// that needs a licence pack from its vendor). This stand-in accepts no licence pack: setup always
// refuses, so face stickers stay unavailable, as they are on a device without a valid pack. The other
// calls are only made on a started engine; no tracking runs here.
package com.facetrack;

public class FaceTracker {

    /**
     * Starts the engine with the vendor's licence pack; true when the pack is accepted. No pack is
     * accepted here.
     */
    public static boolean setup(byte[] authPack) {
        return false;
    }

    /** Device orientation in degrees, so faces are found upright. */
    public static void setRotation(int degrees) {
    }

    /** The engine's own skin smoothing on or off. */
    public static void setBeautify(boolean on) {
    }

    /** Forgets tracked faces, e.g. after the camera was switched. */
    public static void resetTracking() {
    }

    /** Stops a started engine. */
    public static void release() {
    }
}
