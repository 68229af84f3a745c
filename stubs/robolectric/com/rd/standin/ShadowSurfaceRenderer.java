package com.rd.standin;

import com.rd.xpk.editor.SurfaceRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native renderer behind SurfaceRenderer (its natives): it keeps the native
 * context set while the renderer lives; nothing is drawn.
 */
@Implements(value = SurfaceRenderer.class, callNativeMethodsByDefault = true)
public class ShadowSurfaceRenderer {
    private static final AtomicLong nextContext = new AtomicLong(1);

    @RealObject
    private SurfaceRenderer realObject;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakThis) {
        ReflectionHelpers.setField(realObject, "m_lNativeContext", nextContext.getAndIncrement());
    }

    @Implementation
    protected void native_initRenderer(int phase, int width, int height) {
    }

    @Implementation
    protected void native_reset() {
    }

    @Implementation
    protected void native_renderFrame() {
    }

    @Implementation
    protected void native_viewDestroyed() {
    }

    @Implementation
    protected void native_release() {
        ReflectionHelpers.setField(realObject, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }
}
