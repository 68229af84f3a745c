package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The web page view used in layouts: a TempRdWebView (WebView with pull-to-refresh and an error
 * page) under a thin bar that shows the page's load progress.
 */
public class RdWebView extends FrameLayout {

    /**
     * Receives the title of each page loaded.
     */
    public interface RdWebViewCallback {
        void onTitle(String title);
    }

    private TempRdWebView webView;
    private ProgressBar progressBar;

    public RdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new TempRdWebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
        webView.setProgressListener(new TempRdWebView.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setTitleCallback(RdWebViewCallback callback) {
        webView.setCallback(callback);
    }

    /**
     * The object is reachable from the pages' script as window.android.
     */
    public void setJsInterface(Object jsInterface) {
        webView.setJsInterface(jsInterface);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void resume() {
        webView.resume();
    }

    public void pause() {
        webView.pause();
    }

    public void destroy() {
        webView.destroy();
    }

    /**
     * Replaces the default pull-to-refresh action, which reloads the page.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        webView.setOnRefreshListener(listener);
    }

    /**
     * false turns pull-to-refresh off.
     */
    public void setRefreshEnabled(boolean enabled) {
        webView.setEnabled(enabled);
    }
}
