// Stand-in for the maker's camera recorder library (com.rd.recorder): the zoom hook of the camera preview.
package com.rd.recorder;

public interface ICameraZoomHandler {
    /**
     * One pinch step on the preview; factor is the gesture's scale since the last step (above 1 zooms in).
     * Returns true when the step was used.
     */
    boolean onScale(float factor);
}
