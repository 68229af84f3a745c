// Stand-in replacement for the maker's separate library class com.rd.cache.GalleryImageFetcher:
// thumbnails of media store items (com.rd.gallery.IImage) and of local picture or video files.
package com.rd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.rd.gallery.IImage;

public class GalleryImageFetcher extends ImageResizer {

    public GalleryImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    @Override
    protected String getKey(Object data) {
        return data instanceof IImage ? ((IImage) data).getDataPath() : super.getKey(data);
    }

    /**
     * data is an IImage or a file path. A picture is decoded scaled down; a file that is no picture
     * is read as a video, and a frame of it is cut to the thumbnail size.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Bitmap processBitmap(Object data) {
        String path = data instanceof IImage ? ((IImage) data).getDataPath() : String.valueOf(data);
        Bitmap bitmap = decodeSampledBitmap(path, imageWidth, imageHeight);
        if (null == bitmap) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (null != frame) {
                bitmap = ThumbnailUtils.extractThumbnail(frame, imageWidth, imageHeight,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return bitmap;
    }
}
