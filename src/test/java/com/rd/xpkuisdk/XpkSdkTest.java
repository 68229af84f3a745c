/*
 * Tests XpkSdk.init: what it passes to the engine through ShadowEnhanceVideoEditor, the log switch
 * read back from EditorUtils, and the analysis object reached through AnalysisBridge. A dynamic
 * proxy records each analysis call, and a second init with no analysis shows the first one is
 * dropped.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.rd.ianalysis.AnalysisBridge;
import com.rd.ianalysis.IAnalysis;
import com.rd.standin.ShadowEnhanceVideoEditor;
import com.rd.xpk.editor.util.EditorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XpkSdkTest {

    /** What init hands on: the engine's strings, the log setting and the analysis (the host is checked by the editor's export). */
    @Test
    public void initHandsOnEngineStringsLogSettingAndAnalysis() {
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String workDir = context.getCacheDir().getPath();
        List<String> reports = new ArrayList<>();
        // Each call on the proxy is logged as its method name plus its last argument, e.g.
        // "onPageStart editor", and returns null.
        IAnalysis analysis = (IAnalysis) Proxy.newProxyInstance(IAnalysis.class.getClassLoader(),
                new Class<?>[]{IAnalysis.class}, (proxy, method, args) -> {
                    reports.add(method.getName() + " " + args[args.length - 1]);
                    return null;
                });

        XpkSdk.init(context, "custom", "developer", "app", workDir, true, null, analysis);
        assertTrue(EditorUtils.isLogEnabled());
        String[] handed = ShadowEnhanceVideoEditor.initStrings;
        // Only indexes 0, 1, 2 and 4 are checked; index 2 joins the package name and the second
        // init argument with a hyphen.
        assertEquals(List.of("custom", "app", context.getPackageName() + "-developer", workDir),
                List.of(handed[0], handed[1], handed[2], handed[4]));
        AnalysisBridge.pageStart(context, "editor");

        // A second init replaces the analysis and the log setting.
        XpkSdk.init(context, "custom", "developer", "app", workDir, false, null, null);
        assertFalse(EditorUtils.isLogEnabled());
        AnalysisBridge.pageStart(context, "editor");
        // Only the call made before the second init was recorded, so the null analysis replaced
        // the proxy rather than keeping it.
        assertEquals(List.of("onPageStart editor"), reports);
    }
}
