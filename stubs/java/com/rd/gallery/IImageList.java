// Stand-in replacement for the maker's separate library interface com.rd.gallery.IImageList.
package com.rd.gallery;

import java.util.HashMap;

/**
 * The result of one media store query (see ImageManager.makeImageList).
 */
public interface IImageList {

    int getCount();

    /** The item at index; a video list returns IVideo items. Null out of range. */
    IImage getImageAt(int index);

    /** Bucket (folder) id to bucket name for the items of the list, in their order; empty unless
     * the query was made with its bucket flag set. */
    HashMap<String, String> getBucketIds();

    /** As getBucketIds, only the buckets that lie in the camera folder (DCIM). */
    HashMap<String, String> getDCIMBucketIds();

    /** Drops the items; the list is empty afterwards. */
    void close();
}
