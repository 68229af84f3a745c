/*
 * Draws the editor's video through native code on a GL view, using a small state machine that
 * advances once per frame. The state moves from surface created to ready, where the viewport is
 * fitted to the video aspect, then through native reset steps to rendering; size or aspect changes
 * send it back to ready. Native code calls back through postEventFromNative to request surface
 * textures, redraws or device resets, which change the same state under the viewport lock. Render
 * mode is set to 1 while setup steps remain and to 0 once rendering, after which redraws follow
 * render requests from native code.
 */
package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.util.LogUtils;
import com.rd.xpk.editor.util.XpkLoader;
import com.rd.xpk.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SurfaceRenderer implements GL2ViewBase.Renderer {
    private static final String TAG = "Renderer";
    private static final int MSG_REQUEST_RENDER = 1;
    private static final int MSG_DEVICE_RESET = 3;
    private static final int MSG_DEVICE_LOST = 4;
    private GL2ViewBase view;
    /**
     * Video width/height; 0 until the editor reports a size, and the ready state waits until it is
     * positive.
     */
    private float aspect = 0;
    /**
     * Holds the fitted drawing rectangle, and also serves as the lock for state changes made by
     * the GL thread and by native callbacks.
     */
    private Rect viewport = new Rect();

    /**
     * States are ordered so that "state > X" means further along; setAspect, onSurfaceChanged and
     * device events use this to move the state only backwards.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SURFACE_CREATED = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_DEVICE_RESET_PENDING = 3;
    private static final int STATE_DEVICE_LOST = 4;
    private static final int STATE_RENDERING = 5;
    private int state = STATE_UNINITIALIZED;
    protected int width = 0, height = 0;
    /**
     * pendingReinit is set when a device reset arrives before the viewport exists; the ready state
     * performs that reset right after setting the viewport.
     */
    private boolean pendingReinit, hidden;
    /**
     * Textures created for native code on request; all are released and forgotten when the surface
     * is destroyed.
     */
    private ArrayList<ExSurfaceTexture> textures;
    private int clearColor = Color.BLACK;

    static {
        // The native library is loaded and its class bindings are set up before any renderer
        // exists.
        XpkLoader.load();
        native_init();

    }

    void setClearColor(int customBackgroundColor) {
        this.clearColor = customBackgroundColor;
    }

    public SurfaceRenderer(GL2ViewBase view) {
        this.view = view;
        textures = new ArrayList<ExSurfaceTexture>();
        initHandler();
    }

    void setHidden(boolean hid) {
        this.hidden = hid;
    }

    /**
     * A changed aspect sends a renderer that is past ready back to ready, so the viewport is
     * refitted on the next frame; an equal value changes nothing.
     */
    void setAspect(float aspect) {
        synchronized (viewport) {
            if (this.aspect != aspect) {
                this.aspect = aspect;
                if (state > STATE_READY) {
                    state = STATE_READY;
                }
                view.setRenderMode(1);
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        state = STATE_SURFACE_CREATED;
        view.setRenderMode(1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // A new surface size likewise forces a viewport refit.
        if (state > STATE_READY) {
            state = STATE_READY;
        }
        view.setRenderMode(1);
    }

    private void clear() {
        clearWith(clearColor);
    }

    /**
     * Converts packed ARGB to GL floats; for example, 0xFF336699 gives r=0.2, g=0.4, b=0.6 and
     * a=1.0.
     */
    private void clearWith(final int color) {
        float r, g, b, a;
        r = Color.red(color) / 255.0f;
        g = Color.green(color) / 255.0f;
        b = Color.blue(color) / 255.0f;
        a = Color.alpha(color) / 255.0f;
        GLES20.glClearColor(r, g, b, a);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The whole surface is cleared each frame, so areas outside the viewport show the clear
        // color.
        clear();
        synchronized (viewport) {
            switch (state) {
                case STATE_SURFACE_CREATED:
                    // Once view is created, perform basic initialization
                    state = STATE_READY;
                    native_initRenderer(SURFACE_CREATED, 0, 0);
                    break;
                // In the ready state, the frame only clears until both view dimensions are
                // non-zero and the aspect is positive; !(aspect > 0) also rejects NaN.
                case STATE_READY:
                    // Once view is actually ready, reset view and device
                    if (width == 0 || height == 0 || !(aspect > 0))
                        break;
                    // Initialize the OpenGL scene rendering for the reported view size
                    // and aspect ratio
                    switch (scaleMode) {
                        // FIT and FILL compute the viewport from the view size and aspect using
                        // MediaObject helpers; any other mode uses the whole view.
                        case SCALE_MODE_FIT:
                            MediaObject.fitRect(this.width, this.height, aspect, viewport);
                            break;
                        case SCALE_MODE_FILL:
                            MediaObject.fitRectByRatio(aspect, this.width, this.height, viewport);
                            break;
                        default:
                            viewport.set(0, 0, this.width, this.height);
                            break;
                    }

                    // The GL viewport is set and its size is reported to native code. If a reset
                    // was deferred, it runs now and the next frame calls native_reset through
                    // DEVICE_LOST.
                    GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                    native_initRenderer(VIEWPORT_CHANGED, viewport.width(), viewport.height());
                    if (pendingReinit) {
                        native_initRenderer(DEVICE_RESET, viewport.width(), viewport.height());
                        pendingReinit = false;
                        state = STATE_DEVICE_LOST;
                    } else {
                        state = STATE_RENDERING;
                    }
                    break;
                case STATE_DEVICE_RESET_PENDING:
                    // Reset the GL resources of the native renderer
                    native_initRenderer(DEVICE_RESET, viewport.width(), viewport.height());
                    pendingReinit = false;
                    state = STATE_DEVICE_LOST;
                    break;
                case STATE_DEVICE_LOST:
                    // After resetting lost device resources, it is safe to render again
                    native_reset();
                    state = STATE_RENDERING;
                    break;
                case STATE_RENDERING:
                    GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                    // From here on, render mode 0 is kept and frames come from render requests.
                    view.setRenderMode(0);
                    native_renderFrame();
                    break;
            }
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // Textures are released before native code is told that the view is gone.
        releaseTextures();
        native_viewDestroyed();
    }

    public void release() {
        native_release();
    }

    protected void requestRender() {
        view.requestRender();
    }

    // ------------------------------------------
    // Java references for native counterparts
    // ------------------------------------------

    private static final int SURFACE_CREATED = 0;
    private static final int VIEWPORT_CHANGED = 1;
    private static final int DEVICE_RESET = 2;
    private static final int SCALE_MODE_FILL = 2;
    private static final int SCALE_MODE_FIT = 1;
    private int scaleMode = SCALE_MODE_FIT;

    private static final native void native_init();

    private final native void native_setup(Object surfaceRenderer_weak_this);

    private final native void native_initRenderer(int arg1, int arg2, int arg3);

    private final native void native_reset();

    private final native void native_renderFrame();

    private final native void native_viewDestroyed();

    private native void native_release();

    private final native void native_finalize();

    /**
     * Never assigned in Java; zero means no native context, which blocks event handling and the
     * native finalize call.
     */
    private long m_lNativeContext;
    private EventHandler handler;

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        private SurfaceRenderer renderer;

        public EventHandler(SurfaceRenderer renderer, Looper looper) {
            super(looper);
            this.renderer = renderer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only checks for a missing native context; events are acted on directly in
            // postEventFromNative.
            if (renderer.m_lNativeContext == 0) {
                LogUtils.error(TAG, "Surface renderer went away with unhandled events");
                return;
            }
        }
    }

    @SuppressWarnings({"checkstyle:UnusedLocalVariable", "checkstyle:HiddenField"})
    private static Object postEventFromNative(Object surfaceRenderer_ref, int what, int arg1, int arg2, Object obj) {
        SurfaceRenderer renderer = (SurfaceRenderer) ((WeakReference) surfaceRenderer_ref).get();
        if (renderer == null)
            return null;

        // The native side asks for a new surface texture
        if (what == 2) {
            return renderer.createTexture(arg1);
        }

        if (renderer.handler != null) {
            if (renderer.m_lNativeContext == 0) {

                LogUtils.error(TAG, "Surface renderer went away with unhandled events");
                return null;
            }

            switch (what) {
                case MSG_REQUEST_RENDER:
                    // Redraws are requested only while rendering; earlier states advance through
                    // their own frames.
                    if (renderer.state == STATE_RENDERING)
                        renderer.requestRender();
                    break;
                case MSG_DEVICE_RESET:
                    synchronized (renderer.viewport) {
                        // Past the reset state, reset on the next frame; otherwise reset
                        // once the viewport is set up
                        if (renderer.state > STATE_DEVICE_RESET_PENDING) {
                            renderer.state = STATE_DEVICE_RESET_PENDING;
                            renderer.view.setRenderMode(1);
                        } else {
                            renderer.pendingReinit = true;
                        }
                    }
                    break;
                case MSG_DEVICE_LOST:
                    synchronized (renderer.viewport) {
                        // Moves the state back to DEVICE_LOST if it is further along, so the next
                        // frame runs native_reset.
                        if (renderer.state > STATE_DEVICE_LOST) {
                            renderer.state = STATE_DEVICE_LOST;
                        }
                        renderer.view.setRenderMode(1);
                    }
                    break;
                default:
                    LogUtils.warn(TAG, "Unknown message type " + what);
            }
        }
        return null;
    }

    private ExSurfaceTexture createTexture(int name) {
        ExSurfaceTexture st = new ExSurfaceTexture(name);
        textures.add(st);
        return st;
    }

    private void releaseTextures() {
        for (ExSurfaceTexture st : textures) {
            st.release();
        }
        textures.clear();

    }

    /**
     * The handler is bound to the calling thread's looper, falling back to the main looper; native
     * code holds only a weak reference, so it does not keep the renderer alive.
     */
    private void initHandler() {
        // Native setup receives a weak reference to this object

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else {
            handler = null;
        }
        native_setup(new WeakReference<SurfaceRenderer>(this));
    }

    @Override
    protected void finalize() {
        // Native state is freed only if a native context exists.
        if (m_lNativeContext != 0) {
            native_finalize();
        }
    }

}
