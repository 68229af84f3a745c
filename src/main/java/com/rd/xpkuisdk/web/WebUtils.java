package com.rd.xpkuisdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rd.xpkuisdk.XpkSdk;

/**
 * Web music pages: the settings their WebViews need and the address of the start page.
 */
public class WebUtils {

    /**
     * Lets the pages run their script (which talks to the app's bridge) and keep DOM storage.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void init(WebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
    }

    /**
     * The singer list page, the start of web music: the host's setting
     * UIConfiguration.musicUrl.
     */
    public static String singerlist() {
        return XpkSdk.getXpksdkService().getUiConfiguration().musicUrl;
    }
}
