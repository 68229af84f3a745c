// Stand-in replacement for the maker's separate library interface com.rd.gallery.IVideo.
package com.rd.gallery;

/**
 * One video of the device media store.
 */
public interface IVideo extends IImage {

    /** The length in ms, as the media store holds it. */
    long getDuration();
}
