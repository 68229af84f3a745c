/*
 * A black variant of the white blink transition. All of its behaviour comes from
 * TransitionBlinkWhite, and only the colour differs.
 */
package com.rd.xpk.editor.transition;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;

/**
 * Flashes black between two images.
 */
public class TransitionBlinkBlack extends TransitionBlinkWhite {
    public TransitionBlinkBlack(ImageObject fromImage, ImageObject toImage, int duration) {
        // The fourth argument is the flash colour as opaque ARGB, so this instance flashes pure
        // black.
        super(fromImage, toImage, duration, 0xff000000);
    }

    /**
     * This constructor is kept for CREATOR, which builds an empty instance and then fills it with
     * readFromParcel.
     */
    private TransitionBlinkBlack() {
    }

    @Override
    public Transition copy(ImageObject fromImage, ImageObject toImage) {
        // The copy keeps the same duration, joins the two given images, and stays black.
        return new TransitionBlinkBlack(fromImage, toImage, duration);
    }

    public static final Parcelable.Creator<TransitionBlinkBlack> CREATOR = new Parcelable.Creator<TransitionBlinkBlack>() {

        @Override
        public TransitionBlinkBlack createFromParcel(Parcel source) {
            TransitionBlinkBlack r = new TransitionBlinkBlack();
            r.readFromParcel(source);
            return r;
        }

        @Override
        public TransitionBlinkBlack[] newArray(int size) {
            return new TransitionBlinkBlack[size];
        }
    };
}
