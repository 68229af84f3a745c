package com.rd.standin;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.rd.xpk.view.GL2ViewBase;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the device's display surface under GL2ViewBase: Robolectric gives a SurfaceView no
 * surface, so the surface callbacks are made here when the view is attached to a window.
 */
@Implements(GL2ViewBase.class)
public class ShadowGL2ViewBase extends ShadowSurfaceView {

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
    }
}
