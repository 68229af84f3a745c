package com.rd.xpkuisdk.data;

/**
 * The editor's shared history holder, cleared with the timeline and when the editor closes.
 * Nothing in this code records into it, so clear has nothing to drop.
 */
public class HistoryManager {

    private static HistoryManager instance = new HistoryManager();

    public static HistoryManager getInstance() {
        return instance;
    }

    public void clear() {
    }
}
