package com.rd.xpkuisdk.model;

/**
 * A music track in the history list.
 */
public interface HistoryItem {

    String getPath();

    String getName();

    int getDuration();
}
