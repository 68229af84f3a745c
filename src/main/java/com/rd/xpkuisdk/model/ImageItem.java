/*
 * Wraps a gallery image with a selection flag, a position and a hash of its data path.
 */
package com.rd.xpkuisdk.model;

import com.rd.gallery.IImage;

public class ImageItem {
    public IImage image;
    public ImageItem(IImage image) {
        this.image = image;
        this.hash = image.getDataPath().hashCode();
    }

    public boolean selected = false;

    public int hash;

    public int position;
}
