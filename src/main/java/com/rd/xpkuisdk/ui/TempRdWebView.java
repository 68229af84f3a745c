/*
 * Wraps a WebView in a pull-to-refresh layout, with an error panel in the same container that
 * replaces the page when loading fails. The owner calls loadUrl, resume, pause and destroy. Page
 * events from the WebViewClient and WebChromeClient drive the refresh spinner, the
 * ProgressListener and the title callback. Pulling down calls reload(), and the error panel's
 * button loads the stored url again. Links on the loaded page's host stay in the WebView and other
 * links go to an outside viewer. After destroy() the WebView reference is null, and only loadUrl
 * and reload check for that.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.lib.utils.CoreUtils;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.Utils.ErrorLogger;
import com.rd.xpkuisdk.Utils.ToastUtils;
import com.rd.xpkuisdk.web.WebUtils;

import java.lang.reflect.Method;

/**
 * web浏览器，在SwipeRefreshLayout刷新
 */
public class TempRdWebView extends SwipeRefreshLayout {

    /**
     * Last page URL passed to loadUrl, apart from javascript: calls; the reload button and the
     * link host check read it.
     */
    private String url;
    /**
     * Receives each page title as the WebChromeClient reports it.
     */
    private RdWebView.RdWebViewCallback callback;
    /**
     * Receives 0 when a page starts, the WebView's intermediate values, then 100 when it finishes.
     */
    private ProgressListener progressListener;

    void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    void setCallback(RdWebView.RdWebViewCallback callback) {
        this.callback = callback;
    }

    private WebView webView;

    TempRdWebView(Context context) {
        super(context);
        init(context);
    }

    //设置WebViewJavaScriptInterface
    void setJsInterface(Object jsInterface) {
        webView.addJavascriptInterface(jsInterface, "android");
    }

    void resume() {
        webView.onResume();
    }

    void pause() {
        // Loading is stopped before onPause, and the spinner is cleared here so it does not stay
        // visible while the view is paused.
        webView.stopLoading();
        webView.onPause();
        setRefreshing(false);
    }

    void destroy() {
        // The WebView is detached from its parent before destroy(); when it has no parent this
        // whole block is skipped and the WebView is kept.
        if (null != webView && null != webView.getParent()) {
            webView.stopLoading();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        errorLayout = null;
        errorText = null;
        url = null;
        System.gc();
    }

    private LinearLayout errorLayout;
    private TextView errorText;

    private FrameLayout container;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once the page has scrolled down more than 1 pixel the layout does not take the touch, so
        // a pull-down refreshes only when the page is at its top.
        if (null != webView && webView.getScrollY() > 1) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    private int touchSlop;
    private float downX;

    // 横向滑动不拦截，交给网页处理
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The down position is the reference for the horizontal distance checked on each
                // move.
                downX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();

                // For example, with touchSlop at 8, a move from x=100 to x=170 is 70 > 68, so the
                // gesture stays with the page instead of being taken for a refresh pull.
                if (Math.abs(x - downX) > (touchSlop + 60)) {
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private Context context;

    private void init(final Context context) {
        this.context = context;
        container = new FrameLayout(this.context);
        // Both the WebView and the error panel are added to one FrameLayout, and the layout holds
        // only that FrameLayout as its child.
        webView = new WebView(this.context);

        LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        container.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutParams matchLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        container.addView(webView);

        WebUtils.init(webView, context);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failed load is stopped and the view blanked before the error panel replaces
                // it.
                view.stopLoading();
                view.clearView();
                ErrorLogger.log("rdwebview--" + description + "errorcode" + errorCode + " failingUrl " + failingUrl);
                // A network check result of 0 shows the message asking to enable Wi‑Fi; any other
                // result shows the general load error.
                if (CoreUtils.checkNetworkInfo(context) == 0) {
                    errorText.setText(R.string.please_open_wifi);
                } else {
                    errorText.setText(R.string.load_web_error);
                }
                TempRdWebView.this.setRefreshing(false);
                errorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation on the host of the loaded URL stays inside this WebView; other
                // URLs are handed to an outside viewer. Returning true stops the WebView from
                // handling the URL itself.
                String baseHost = null != TempRdWebView.this.url ? Uri.parse(TempRdWebView.this.url).getHost() : null;
                if (null != baseHost && baseHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not
                        // be an Activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // With no app able to open the link, the exception is only logged and the
                        // WebView still does not load it.
                        ErrorLogger.log("rdwebview--no viewer for " + url);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (null != progressListener) {
                    progressListener.onProgress(100);
                }
                TempRdWebView.this.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Together with onPageFinished this keeps the spinner on for exactly the span of a
                // page load, including loads started by pull-to-refresh.
                TempRdWebView.this.setRefreshing(true);
                if (null != progressListener) {
                    progressListener.onProgress(0);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The alert is shown as an app dialog titled with the app name, and
                // result.confirm() runs only when its button is pressed, so the page script waits
                // until then.
                ToastUtils.showDialog(context, getResources().getString(R.string.app_name),
                        message, "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ToastUtils.dismissLoading();
                                result.confirm();
                            }
                        }, null, null, false, null).show();

                // Returning true tells the WebView the alert was handled here, so it shows no
                // dialog of its own.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (null != callback) {
                    callback.onTitle(title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsTimeout() {
                // A timeout message is shown, then the default handling decides the result.
                showMessage(getResources().getString(R.string.timeout));
                return super.onJsTimeout();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (null != progressListener) {
                    progressListener.onProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });


        errorLayout = new LinearLayout(context);
        errorLayout.setLayoutParams(matchLayoutParams);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);

        errorText = new TextView(context);
        errorText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unconnected, 0, 0);
        errorText.setGravity(Gravity.CENTER);
        errorLayout.addView(errorText);

        Button loadBtn = new Button(context);
        loadBtn.setText(R.string.reload);
        loadBtn.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadBtn.setGravity(Gravity.CENTER);
        loadBtn.setTextColor(getResources().getColor(R.drawable.unconnect_btn_txcolor));
        loadBtn.setBackgroundResource(R.drawable.unconnect_btn_bg);
        loadBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        loadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying is done only when the network check is nonzero; the WebView is shown
                // again and the stored url reloaded, and onReceivedError hides it again if that
                // load fails too.
                if (CoreUtils.checkNetworkInfo(context) != 0) {
                    webView.clearView();
                    webView.removeAllViews();
                    errorLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    loadUrl(url);
                } else {
                    showMessage(getResources().getString(R.string.please_open_wifi));
                }
            }
        });
        errorLayout.addView(loadBtn);
        errorLayout.setVisibility(View.GONE);
        container.addView(errorLayout);
        addView(container);

        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        try {
            Class<?> c = this.getClass();
            // setColorScheme is looked up at run time; if it cannot be found or called, the
            // exception is swallowed and the default spinner colours stay.
            Method method = c.getMethod("setColorScheme", int.class, int.class, int.class, int.class);
            if (null != method) {
                method.invoke(this, R.color.transparent, R.color.transparent, R.color.transparent, R.color.transparent);
            }
        } catch (Exception e) {

        }

        // This replaces the SwipeRefreshLayout params set above with plain ViewGroup params.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture reloads the current page, and onPageStarted/onPageFinished then
                // drive the spinner.
                reload();
            }
        });
    }

    private void showMessage(String msg) {
        ToastUtils.showMessage(getContext(), "", msg, 0);
    }

    void loadUrl(String url) {
        // The page URL is kept so the reload button can retry it after an error and links can be
        // matched to its host; a script call (javascript:) leaves it as it is.
        if (null == url || !url.startsWith("javascript:")) {
            this.url = url;
        }
        if (null != webView) {
            // The stored url is updated before loading, so the reload button retries this page
            // even if it fails.
            webView.loadUrl(url);
        }
    }

    void reload() {
        if (null != webView) {
            webView.reload();
        }
    }

    //j进度监听
    interface ProgressListener {
        /**
         * Values run from 0 to 100 for one page load.
         */
        void onProgress(int progress);
    }
}
