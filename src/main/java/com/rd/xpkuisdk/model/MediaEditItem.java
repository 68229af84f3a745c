package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.R;

import java.util.Locale;

/**
 * A clip in the clip row: its thumbnail (a video's frame at the clip start, or the picture) and
 * its length in seconds, marked while it is the selected entry.
 */
public class MediaEditItem extends EditItem {
    private ImageView thumbnail;
    private TextView text;

    public MediaEditItem(Context context, boolean isVideo, String path, int position, int clipStart, int id, int duration) {
        super(context, position);
        setId(id);
        ImageCache2.getInstance(context).loadImage(path, new ImageCache2.ImageParams(isVideo, clipStart), thumbnail);
        text.setText(String.format(Locale.US, "%.1fs", duration / 1000f));
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(MediaEditItem.this.position);
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public void createView() {
        view = inflater.inflate(R.layout.xpk_filter_horizontal_item_layout, null);
        thumbnail = (ImageView) view.findViewById(R.id.iv_item_thubmnail);
        text = (TextView) view.findViewById(R.id.tv_item_text);
    }

    @Override
    public void select(int position) {
        view.findViewById(R.id.iv_item_selected).setVisibility(View.VISIBLE);
    }

    @Override
    public void deselect() {
        view.findViewById(R.id.iv_item_selected).setVisibility(View.INVISIBLE);
    }
}
