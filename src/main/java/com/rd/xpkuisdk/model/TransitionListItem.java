package com.rd.xpkuisdk.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * One transition type in the type row: its icon and title. Its position and id are the type id.
 * A tap selects it in the row and applies the type to the selected slot.
 */
public class TransitionListItem extends EditItem {

    public interface TransitionSelectListener {
        /**
         * The type row's selection moved.
         */
        void onSelectionChanged();

        /**
         * Applies the type with this id to the selected slot.
         */
        void applyTransition(int id);
    }

    private TransitionParams info;

    public TransitionListItem(Context context, TransitionParams info, int id, final TransitionSelectListener listener) {
        super(context, id);
        this.info = info;
        thumbnail.setImageResource(info.getIcon());
        if (info.getTitleRes() != 0) {
            String title = context.getString(info.getTitleRes());
            text.setText(title);
            // A type known by its title resource is matched by that title's text.
            if (TextUtils.isEmpty(info.getName())) {
                info.setName(title);
            }
        } else {
            text.setText(info.getName());
        }
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
                listener.onSelectionChanged();
                listener.applyTransition(getId());
            }
        });
    }

    public TransitionParams getInfo() {
        return info;
    }
}
