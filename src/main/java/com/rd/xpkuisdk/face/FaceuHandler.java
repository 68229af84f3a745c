package com.rd.xpkuisdk.face;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.facetrack.FaceTracker;
import com.rd.recorder.RecorderManager;
import com.rd.xpkuisdk.manager.FaceUConfiguration;
import com.rd.xpkuisdk.ui.HorizontalListViewMV;

/**
 * Face stickers on the camera screen. The face-tracking engine starts only with the licence pack
 * the host gives; without an accepted pack the sticker panel and its tab stay hidden and the
 * recorder gets no face frames. The handler keeps the beauty choice, which the engine applies
 * while it runs.
 */
public class FaceuHandler {
    public static final String EXTRA_FACEU_ENABLED = "faceu_enabled";
    public static final String EXTRA_FACEU_BEAUTIFY = "faceu_beautify";

    public interface OnFaceuListener {
        /**
         * Told after each engine start whether face stickers are available.
         */
        void onFaceuReady(boolean ready);
    }

    private final RadioGroup tabs;
    private final View filterLayout;
    private final LinearLayout faceLayoutParent;
    private final byte[] pack;
    private final OnFaceuListener listener;
    private boolean ready, beautify, registered;

    /**
     * tabs switch between the filter panel (first tab) and the sticker panel faceLayoutParent
     * holding faceLayout. pack is the engine's licence pack, null when face stickers are off.
     */
    public FaceuHandler(Activity activity, RadioGroup tabs, HorizontalListViewMV filterList, View filterLayout, byte[] pack,
                        FaceUConfiguration config, OnFaceuListener listener, LinearLayout faceLayout, LinearLayout faceLayoutParent) {
        this.tabs = tabs;
        this.filterLayout = filterLayout;
        this.faceLayoutParent = faceLayoutParent;
        this.pack = pack;
        this.listener = listener;
        if (null != tabs) {
            tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    showPanels();
                }
            });
        }
        showPanels();
    }

    /**
     * Hooks the handler into the recorder's preview and texture frames.
     */
    public void registerCallBack() {
        RecorderManager.setPreviewCallBack(this);
        RecorderManager.setTextureCallBack(this);
        registered = true;
    }

    public void unRegister() {
        if (registered) {
            RecorderManager.setPreviewCallBack(null);
            RecorderManager.setTextureCallBack(null);
            registered = false;
        }
    }

    /**
     * Called on each opened camera: starts the engine with the pack once, and lets the recorder
     * route frames through it only when it runs.
     */
    public void onInitFaceunity() {
        if (!ready && null != pack) {
            ready = FaceTracker.setup(pack);
            if (ready) {
                FaceTracker.setBeautify(beautify);
            }
        }
        RecorderManager.enableFaceUnity(ready);
        showPanels();
        if (null != listener) {
            listener.onFaceuReady(ready);
        }
    }

    public void enableBeautify(boolean enable) {
        beautify = enable;
        if (ready) {
            FaceTracker.setBeautify(enable);
        }
    }

    public boolean isEnabledBeautify() {
        return beautify;
    }

    public void setOrientation(int orientation) {
        if (ready) {
            FaceTracker.setRotation(orientation);
        }
    }

    /**
     * before is true just ahead of the switch; the faces of the old camera are dropped after it.
     */
    public void onSwitchCamare(boolean before) {
        if (ready && !before) {
            FaceTracker.resetTracking();
        }
    }

    public void onPasue() {
        if (ready) {
            FaceTracker.resetTracking();
        }
    }

    public void onDestory() {
        if (ready) {
            FaceTracker.release();
            ready = false;
        }
    }

    /**
     * Adds the face sticker state to the camera's result.
     */
    public void saveFaceU(Intent intent) {
        intent.putExtra(EXTRA_FACEU_ENABLED, ready);
        intent.putExtra(EXTRA_FACEU_BEAUTIFY, beautify);
    }

    /**
     * The tabs and the sticker panel show only with a running engine; the sticker panel replaces
     * the filter panel when the second tab is checked.
     */
    private void showPanels() {
        boolean faces = ready && null != tabs && tabs.getCheckedRadioButtonId() != View.NO_ID
                && tabs.indexOfChild(tabs.findViewById(tabs.getCheckedRadioButtonId())) > 0;
        if (null != tabs) {
            tabs.setVisibility(ready ? View.VISIBLE : View.GONE);
        }
        if (null != faceLayoutParent) {
            faceLayoutParent.setVisibility(faces ? View.VISIBLE : View.GONE);
        }
        if (null != filterLayout) {
            filterLayout.setVisibility(faces ? View.GONE : View.VISIBLE);
        }
    }
}
