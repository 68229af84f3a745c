// Stand-in replacement for the maker's separate library interface com.rd.gallery.IImage.
package com.rd.gallery;

/**
 * One picture (or video) of the device media store.
 */
public interface IImage {

    /** The media store row id. */
    long getId();

    /** The file path of the media. */
    String getDataPath();

    /** When the media was taken, in ms since the epoch (the time it was added when unknown). */
    long getDateTaken();

    /** True when the file is present and not empty. */
    boolean isValid();
}
