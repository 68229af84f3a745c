package com.rd.standin;

import com.rd.xpk.editor.ExSurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of ExSurfaceTexture: its class init.
 */
@Implements(value = ExSurfaceTexture.class, callNativeMethodsByDefault = true)
public class ShadowExSurfaceTexture {

    @Implementation
    protected static void native_init() {
    }
}
