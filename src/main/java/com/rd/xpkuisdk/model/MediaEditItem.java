package com.rd.xpkuisdk.model;

import android.content.Context;
import android.view.View;

import java.util.Locale;

/**
 * A clip in the clip row: its thumbnail (a video's frame at the clip start, or the picture) and
 * its length in seconds, marked while it is the selected entry.
 */
public class MediaEditItem extends EditItem {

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
}
