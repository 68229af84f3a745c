package com.rd.xpkuisdk.web;

/**
 * What the web music list page calls on the app, as window.android in its script.
 */
public interface IJSWebMusic {
    /**
     * Opens a singer's page.
     */
    void PersonalMusic(String url);
}
