package com.rd.ianalysis;

import android.content.Context;

/**
 * Analytics of the host app; handed in through AnalysisBridge.setAnalysis.
 */
public interface IAnalysis {
    void onResume(Context context, String name);

    void onPause(Context context, String name);

    void onPageStart(Context context, String name);

    void onPageEnd(Context context, String name);

    void onEvent(Context context, String mode, String tag);

    void onKillProcess(Context context);
}
