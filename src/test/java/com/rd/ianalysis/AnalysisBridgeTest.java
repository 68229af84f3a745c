/*
 * Checks that AnalysisBridge forwards page, event, resume, pause and kill reports, in call order,
 * to the IAnalysis set through setAnalysis. Once that is set back to null, reports are dropped.
 */
package com.rd.ianalysis;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Page and event reports reach the analytics the host hands in, and only that.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisBridgeTest {

    @After
    public void tearDown() {
        // The analysis is held statically, so it is cleared here to keep this proxy out of other
        // tests.
        AnalysisBridge.setAnalysis(null);
    }

    @Test
    public void reportsReachTheAnalysisHandedIn() {
        final List<String> calls = new ArrayList<>();
        // The proxy records each call as its method name plus the arguments after the first, which
        // is the Context. For example, pageStart(context, "editor") shows up as
        // onPageStart[editor], and killProcess leaves an empty list.
        AnalysisBridge.setAnalysis((IAnalysis) Proxy.newProxyInstance(IAnalysis.class.getClassLoader(),
                new Class<?>[]{IAnalysis.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.asList(args).subList(1, args.length));
                    return null;
                }));
        Context context = RuntimeEnvironment.getApplication();
        AnalysisBridge.pageStart(context, "editor");
        AnalysisBridge.event(context, "export", "done");
        AnalysisBridge.pageEnd(context, "editor");
        AnalysisBridge.resume(context, "main");
        AnalysisBridge.pause(context, "main");
        AnalysisBridge.killProcess(context);
        AnalysisBridge.setAnalysis(null);
        // This call is sent after clearing, and the expected list ends at onKillProcess[], so
        // nothing may reach the old proxy.
        AnalysisBridge.pageStart(context, "camera");
        assertEquals("[onPageStart[editor], onEvent[export, done], onPageEnd[editor], onResume[main],"
                + " onPause[main], onKillProcess[]]", calls.toString());
    }
}
