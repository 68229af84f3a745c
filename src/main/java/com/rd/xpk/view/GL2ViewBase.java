/*
 * The view tracks three conditions: a live surface, not paused, and a renderer set. startThread
 * creates a RenderThread only when all three hold and none is running. surfaceDestroyed and
 * onPause both hand the running thread to stopThread, which clears the field under the view lock
 * and then waits outside it for the thread to end. The RenderThread sets up EGL for OpenGL ES 2
 * with a config chosen from configMode. It then loops: it sleeps until a render request, a size
 * change or exit (unless in continuous mode), and on each pass it may call onSurfaceChanged, then
 * onDrawFrame, and swaps buffers.
 */
package com.rd.xpk.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rd.xpk.editor.util.LogUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * SurfaceView that runs a Renderer on its own GL thread, like GLSurfaceView. The thread starts
 * when the surface is created and ends, after Renderer.onSurfaceDestroyed, when it is destroyed.
 * Without a usable EGL display the thread ends at once and no Renderer callback runs.
 */
public class GL2ViewBase extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GL2ViewBase";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Render modes: 0 draws when requestRender is called, 1 draws continuously.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Config modes: 1 RGB565, 2 RGB888, 3 RGBA8888.
     */
    public static final int CONFIG_RGB565 = 1;
    public static final int CONFIG_RGB888 = 2;
    public static final int CONFIG_RGBA8888 = 3;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private Renderer renderer;
    private RenderThread thread;
    /**
     * This field is volatile because the render thread reads it in its wait loop while the UI
     * thread sets it.
     */
    private volatile int renderMode = RENDERMODE_CONTINUOUSLY;
    private int configMode = CONFIG_RGB565;
    /**
     * Set by the surface callbacks and by onResume/onPause, and read together in startThread.
     */
    private boolean hasSurface, paused;
    /**
     * The last size from surfaceChanged, kept so that a thread created later starts with that
     * size.
     */
    private int surfaceWidth, surfaceHeight;

    public GL2ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false, 0, 0);
    }

    /**
     * Sets the view up; subclasses that override it call initView and setRenderer.
     */
    protected void init(boolean fillScreen, int width, int height) {
        initView(fillScreen, width, height);
    }

    /**
     * Without fillScreen and with a size, the surface buffer keeps that size.
     */
    protected void initView(boolean fillScreen, int width, int height) {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // The format is read from configMode at this point, so setConfigMode must come before
        // initView to change it. Mode 2 still gets an RGB_565 surface here.
        holder.setFormat(configMode == CONFIG_RGBA8888 ? PixelFormat.RGBA_8888 : PixelFormat.RGB_565);
        if (!fillScreen && width > 0 && height > 0) {
            holder.setFixedSize(width, height);
        }
    }

    protected void setConfigMode(int mode) {
        configMode = mode;
    }

    protected void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
        // Wakes the waiting thread, so a switch to continuous mode starts drawing at once.
        requestRender();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void requestRender() {
        // Read into a local because stopThread can clear the field at any time.
        RenderThread t = thread;
        if (t != null) {
            t.requestRender();
        }
    }

    public void onResume() {
        paused = false;
        // This also needs the surface. If the surface is not there yet, surfaceCreated starts the
        // thread later.
        startThread();
    }

    public void onPause() {
        paused = true;
        stopThread();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        RenderThread t = thread;
        if (t != null) {
            // Without a thread the size is only stored, and startThread passes it on later.
            t.resize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        stopThread();
    }

    private synchronized void startThread() {
        if (thread == null && hasSurface && !paused && renderer != null) {
            thread = new RenderThread(getHolder(), renderer);
            // Hands over the stored size. Before any surfaceChanged it is 0 by 0, which resize
            // treats as no change, so onSurfaceChanged waits for a real size.
            thread.resize(surfaceWidth, surfaceHeight);
            thread.start();
        }
    }

    private void stopThread() {
        RenderThread t;
        // The field is cleared under the lock, but the join happens outside it, so the view lock
        // is not held during the wait of up to two seconds.
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.requestExitAndWait();
        }
    }

    private class RenderThread extends Thread {
        private final SurfaceHolder holder;
        private final Renderer renderer;
        /**
         * requested starts true, so the first pass draws a frame even in when-dirty mode.
         */
        private boolean exit, requested = true, sizeChanged;
        private int width, height;

        RenderThread(SurfaceHolder holder, Renderer renderer) {
            super("GLThread");
            this.holder = holder;
            this.renderer = renderer;
        }

        synchronized void resize(int w, int h) {
            width = w;
            height = h;
            // A zero or negative size is stored but sets sizeChanged to false. For example,
            // resize(0, 0) leaves no change pending.
            sizeChanged = w > 0 && h > 0;
            notifyAll();
        }

        synchronized void requestRender() {
            requested = true;
            notifyAll();
        }

        void requestExitAndWait() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            // The join is skipped when called on the render thread itself, where it would wait on
            // itself. The join gives up after two seconds, and the thread may still be running
            // then.
            if (Thread.currentThread() != this) {
                try {
                    join(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            EGL10 egl = null;
            EGLDisplay display = null;
            EGLContext context = null;
            EGLSurface surface = null;
            try {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (display == null || display == EGL10.EGL_NO_DISPLAY
                        || !egl.eglInitialize(display, new int[2])) {
                    display = null;
                    LogUtils.warn(TAG, "No EGL display, nothing is rendered");
                    return;
                }
                EGLConfig config = chooseConfig(egl, display);
                // Without a matching config, no context or surface is made, and the check below
                // ends the thread.
                if (config != null) {
                    context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                            new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
                    surface = egl.eglCreateWindowSurface(display, config, holder, null);
                }
                if (context == null || context == EGL10.EGL_NO_CONTEXT
                        || surface == null || surface == EGL10.EGL_NO_SURFACE
                        || !egl.eglMakeCurrent(display, surface, surface, context)) {
                    LogUtils.warn(TAG, "No EGL context or surface, nothing is rendered");
                    return;
                }
                GL10 gl = (GL10) context.getGL();
                // Runs once per thread. After each pause or surface loss, the renderer therefore
                // sets up again on a fresh context.
                renderer.onSurfaceCreated(gl, config);
                while (true) {
                    int w, h;
                    boolean changed;
                    synchronized (this) {
                        // In continuous mode the wait is skipped and frames are drawn back to
                        // back. In when-dirty mode the loop sleeps until requestRender, resize or
                        // exit notifies it.
                        while (!exit && !requested && !sizeChanged && renderMode != RENDERMODE_CONTINUOUSLY) {
                            wait();
                        }
                        if (exit) {
                            break;
                        }
                        // The flags are read and reset under the lock, so a request that arrives
                        // during the draw is kept for the next pass.
                        changed = sizeChanged;
                        sizeChanged = false;
                        requested = false;
                        w = width;
                        h = height;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(gl, w, h);
                    }
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                }
                // Reached only through the exit break, while the context is still current, so the
                // renderer can free its GL objects. An exception skips this call.
                renderer.onSurfaceDestroyed(gl);
            } catch (Throwable e) {
                // Any error from EGL or the renderer ends the thread, and the finally block still
                // releases what was created.
                LogUtils.error(TAG, "GL thread ended: " + e);
            } finally {
                release(egl, display, context, surface);
            }
        }

        private void release(EGL10 egl, EGLDisplay display, EGLContext context, EGLSurface surface) {
            if (egl == null || display == null || display == EGL10.EGL_NO_DISPLAY) {
                return;
            }
            try {
                // Unbinds the context before destroying the surface and the context, then
                // terminates the display.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(display, surface);
                }
                if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(display, context);
                }
                egl.eglTerminate(display);
            } catch (Throwable e) {
                LogUtils.error(TAG, "EGL release failed: " + e);
            }
        }

        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            boolean rgb565 = configMode == CONFIG_RGB565;
            // configMode 1 asks for 5/6/5 bits with no alpha, 2 for 8/8/8 without alpha, and 3 for
            // 8/8/8/8. Every mode asks for a 16-bit depth buffer and ES 2 support.
            int[] spec = {
                    EGL10.EGL_RED_SIZE, rgb565 ? 5 : 8,
                    EGL10.EGL_GREEN_SIZE, rgb565 ? 6 : 8,
                    EGL10.EGL_BLUE_SIZE, rgb565 ? 5 : 8,
                    EGL10.EGL_ALPHA_SIZE, configMode == CONFIG_RGBA8888 ? 8 : 0,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only the first match is asked for. When none is found, the method returns null.
            if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] <= 0) {
                return null;
            }
            return configs[0];
        }
    }
}
