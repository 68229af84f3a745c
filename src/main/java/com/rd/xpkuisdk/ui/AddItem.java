package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.transition.TransitionApng;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;
import com.rd.xpkuisdk.VideoEditActivity;

/**
 * The join before a clip: its transition type and duration in ms, and the transition built
 * between the clip and the one before it. Types are those of the transition screen: -1 default
 * and 0 none (neither builds a transition), 1 wind, 2 recovery, 3 mosaic, 4 up, 5 down, 6 left,
 * 7 right, 8 flash white, 9 flash black, 10 watch; wind, mosaic and watch play the mask asset
 * transition/type.png. Only type, duration and index are parcelled; the transition is built again
 * by createTransition.
 */
public class AddItem implements Parcelable {

    public int type;

    public int duration;

    public Transition transition;

    private int index;

    public AddItem() {
        this(-1);
    }

    public AddItem(int type) {
        this(type, 1000);
    }

    public AddItem(int type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    /**
     * Position of the clip this join leads into.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Builds the transition from previous to current for the type, or null for none.
     */
    public void createTransition(ImageObject previous, ImageObject current, Context context) {
        switch (type) {
            case 1:
            case 3:
            case 10:
                transition = new TransitionApng(previous, current,
                        VideoEditActivity.copyAsset(context, "transition/" + type + ".png"), duration);
                break;
            case 2:
                transition = new TransitionOverlap(previous, current, duration);
                break;
            case 4:
                transition = new TransitionUp(previous, current, duration);
                break;
            case 5:
                transition = new TransitionDown(previous, current, duration);
                break;
            case 6:
                transition = new TransitionLeft(previous, current, duration);
                break;
            case 7:
                transition = new TransitionRight(previous, current, duration);
                break;
            case 8:
                transition = new TransitionBlinkWhite(previous, current, duration);
                break;
            case 9:
                transition = new TransitionBlinkBlack(previous, current, duration);
                break;
            default:
                transition = null;
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(duration);
        dest.writeInt(index);
    }

    public static final Creator<AddItem> CREATOR = new Creator<AddItem>() {
        @Override
        public AddItem createFromParcel(Parcel source) {
            AddItem item = new AddItem(source.readInt(), source.readInt());
            item.index = source.readInt();
            return item;
        }

        @Override
        public AddItem[] newArray(int size) {
            return new AddItem[size];
        }
    };
}
