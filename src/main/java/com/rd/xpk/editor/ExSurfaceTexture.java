package com.rd.xpk.editor;

import android.graphics.SurfaceTexture;

/**
 * Surface texture the native renderer asks for (renderer event 2) to stream decoded frames into
 * the GL texture it names.
 */
public class ExSurfaceTexture extends SurfaceTexture {

    public ExSurfaceTexture(int texName) {
        super(texName);
    }

    static native void native_init();
}
