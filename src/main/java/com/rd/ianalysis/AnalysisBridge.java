/*
 * Forwards app lifecycle, page and custom event reports to one analytics implementation held in a
 * static field, so any code can report without holding a reference to it. Each call does nothing
 * until setAnalysis has supplied a non-null target.
 */
package com.rd.ianalysis;

import android.content.Context;

public class AnalysisBridge {
    /**
     * Shared by the whole process; the last value passed to setAnalysis is the one every later
     * report goes to.
     */
    private static IAnalysis analysis;

    /**
     * Hands in the host's analytics; null stops delivery.
     */
    public static void setAnalysis(IAnalysis analysis) {
        AnalysisBridge.analysis = analysis;
    }

    public static void resume(Context context, String name) {
        if (analysis != null)
            analysis.onResume(context, name);
    }

    public static void pause(Context context, String name) {
        if (analysis != null)
            analysis.onPause(context, name);
    }

    public static void pageStart(Context context, String name) {
        if (analysis != null)
            analysis.onPageStart(context, name);
    }


    public static void pageEnd(Context context, String name) {
        if (analysis != null)
            analysis.onPageEnd(context, name);
    }

    public static void event(Context context, String mode, String tag) {
        if (analysis != null)
            analysis.onEvent(context, mode, tag);
    }

    public static void killProcess(Context context) {
        if (analysis != null)
            analysis.onKillProcess(context);
    }
}
