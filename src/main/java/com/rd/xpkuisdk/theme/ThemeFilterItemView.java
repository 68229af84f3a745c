/*
 * Shows one theme as a selectable list item. It inflates the horizontal filter item layout, loads
 * the theme's icon into the thumbnail at 166 by 166, and shows the theme's name. Tapping the
 * thumbnail reports the item's position to the inherited click listener first, then to the select
 * listener, which also receives this view. select and deselect toggle the check mark and switch
 * the text background colour.
 */
package com.rd.xpkuisdk.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.model.EditItem;
import com.rd.xpkuisdk.model.ImageCache2;

public class ThemeFilterItemView extends EditItem {
    private ImageView thumbnail;
    private TextView text;
    private ImageView selected;
    private SelectListener selectListener;
    private ThemeInfo2 theme;

    /**
     * bind() reads thumbnail and text, so the views from createView() must already exist when the
     * constructor reaches it. theme must also be set before the call.
     */
    public ThemeFilterItemView(Context context, SelectListener selectListener, ThemeInfo2 theme, int position) {
        super(context, position);
        this.theme = theme;
        this.selectListener = selectListener;
        bind();
    }

    @SuppressLint("InflateParams")
    @Override
    public void createView() {
        view = inflater.inflate(R.layout.xpk_filter_horizontal_item_layout, null);
        thumbnail = (ImageView) view.findViewById(R.id.iv_item_thubmnail);
        text = (TextView) view.findViewById(R.id.tv_item_text);
        selected = (ImageView) view.findViewById(R.id.iv_item_selected);
    }

    private void bind() {
        ImageCache2.getInstance(context).loadImage(theme.getIconPath(), new ImageCache2.ImageParams(166, 166), thumbnail);
        text.setText(theme.getName());

        thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
                if (selectListener != null) {
                    selectListener.onSelect(position, ThemeFilterItemView.this);
                }
            }
        });
    }

    @Override
    public void select(int position) {
        selected.setVisibility(View.VISIBLE);
        text.setBackgroundColor(context.getResources().getColor(R.color.music_text_selected));
    }

    @Override
    public void deselect() {
        selected.setVisibility(View.INVISIBLE);
        text.setBackgroundColor(context.getResources().getColor(R.color.music_text_background));
    }

}
