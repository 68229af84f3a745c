package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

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

    private ImageView thumbnail;
    private TextView text;
    private ImageView selected;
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

    @SuppressLint("InflateParams")
    @Override
    public void createView() {
        view = inflater.inflate(R.layout.xpk_filter_horizontal_item_layout, null);
        thumbnail = (ImageView) view.findViewById(R.id.iv_item_thubmnail);
        text = (TextView) view.findViewById(R.id.tv_item_text);
        selected = (ImageView) view.findViewById(R.id.iv_item_selected);
    }

    public TransitionParams getInfo() {
        return info;
    }

    @Override
    public void select(int position) {
        selected.setVisibility(View.VISIBLE);
    }

    @Override
    public void deselect() {
        selected.setVisibility(View.INVISIBLE);
    }
}
