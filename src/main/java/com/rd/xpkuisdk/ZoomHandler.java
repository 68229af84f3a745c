package com.rd.xpkuisdk;

import android.content.Context;

import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.RecorderManager;

/**
 * Turns the preview's pinch steps into the camera zoom, a ratio from 1 (no zoom) to MAX_ZOOM. Each
 * step starts from the camera's current zoom, so every layout's handler works on the one camera.
 */
public class ZoomHandler implements ICameraZoomHandler {
    public static final float MAX_ZOOM = 4f;

    public interface OnZoomListener {
        void onZoom(float zoom);
    }

    private final OnZoomListener listener;

    /**
     * listener, if not null, hears every new zoom ratio.
     */
    public ZoomHandler(Context context, OnZoomListener listener) {
        this.listener = listener;
    }

    /**
     * Example: at 2.0 a step of 1.1 gives 2.2; at MAX_ZOOM a step up is not used (false).
     */
    @Override
    public boolean onScale(float factor) {
        float zoom = RecorderManager.getZoom();
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        if (next == zoom) {
            return false;
        }
        if (null != listener) {
            listener.onZoom(next);
        }
        return true;
    }
}
