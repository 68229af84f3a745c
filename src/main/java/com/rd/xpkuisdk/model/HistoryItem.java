package com.rd.xpkuisdk.model;

/**
 * One entry of the music history that MusicManager keeps.
 */
public interface HistoryItem {

	String getPath();

	String getName();

	int getDuration();
}
