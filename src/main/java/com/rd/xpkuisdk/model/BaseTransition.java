package com.rd.xpkuisdk.model;

import android.content.res.AssetManager;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpkuisdk.R;

/**
 * Base for transitions. Subclasses implement onCreateTransition and may override prepare, which
 * receives the AssetManager before every onCreateTransition.
 */
public abstract class BaseTransition {

    private int id;

    private TransitionParams params;

    public TransitionParams getInfo() {
        return params;
    }

    public int getId() {
        return id;
    }

    /**
     * Name-only form, with zero duration and direction and the default selected icon.
     */
    public BaseTransition(int id, String name, String description) {
        this(id, 0, 0, R.drawable.xpk_transition_item_selected, name, description);
    }

    /**
     * Resource form: the icon and the title are resources, with zero duration and direction and
     * an empty name and description.
     */
    public BaseTransition(int id, int icon, int titleRes) {
        this(id, 0, 0, icon, "", "");
        params.setTitleRes(titleRes);
    }

    public BaseTransition(int id, int duration, int dir, int icon, String name, String description) {
        this.id = id;
        this.params = new TransitionParams(duration, dir, icon, name, description);
    }

    public Transition create(ImageObject fromImage, ImageObject toImage, AssetManager res) {
        return create(fromImage, toImage, 0, res);
    }

    /**
     * prepare always runs before onCreateTransition on every call. The overload without time
     * passes 0.
     */
    public Transition create(ImageObject fromImage, ImageObject toImage, int time, AssetManager res) {
        prepare(res);
        return onCreateTransition(fromImage, toImage, time);
    }

    protected void prepare(AssetManager res) {

    }

    protected abstract Transition onCreateTransition(ImageObject fromImage, ImageObject toImage, int time);

}
