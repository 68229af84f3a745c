package com.rd.xpkuisdk.fragment;

import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The title panel the editor keeps a field of and asks for its title layers, its unsaved changes
 * and its closing. Nothing opens this panel, so it holds no titles.
 */
public class TitleEditFragment extends BaseFragment {
    private final ArrayList<MediaObject> titleObjects = new ArrayList<MediaObject>();
    private boolean changed;
    private int progress;

    /**
     * The panel's layers, which the host adds again on an audio-only reload.
     */
    public List<MediaObject> getTitleObjects() {
        return titleObjects;
    }

    public boolean hasChanges() {
        return changed;
    }

    /**
     * The playhead the titles are edited at.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Closes the panel; save keeps the titles, otherwise they are dropped.
     */
    public void closeFragment(boolean save) {
        if (!save) {
            titleObjects.clear();
        }
        changed = false;
    }
}
