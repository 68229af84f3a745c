package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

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

    @Test
    public void initRegistersHostAndAppliesLogSetting() {
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String workDir = context.getCacheDir().getPath();
        CallbackDispatcherTest.Host host = new CallbackDispatcherTest.Host();
        List<String> reports = new ArrayList<>();
        IAnalysis analysis = (IAnalysis) Proxy.newProxyInstance(IAnalysis.class.getClassLoader(),
                new Class<?>[]{IAnalysis.class}, (proxy, method, args) -> {
                    reports.add(method.getName() + " " + args[args.length - 1]);
                    return null;
                });

        XpkSdk.init(context, "custom", "developer", "app", workDir, true, host, analysis);
        assertTrue(EditorUtils.isLogEnabled());
        String[] handed = ShadowEnhanceVideoEditor.initStrings;
        assertEquals(List.of("custom", "app", context.getPackageName() + "-developer", workDir),
                List.of(handed[0], handed[1], handed[2], handed[4]));
        CallbackDispatcher.getInstance().sendPathType1(context, "/out.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("path 1 /out.mp4"), host.calls);
        AnalysisBridge.pageStart(context, "editor");
        assertEquals(List.of("onPageStart editor"), reports);

        // A second init replaces both registrations and the log setting.
        XpkSdk.init(context, "custom", "developer", "app", workDir, false, null, null);
        assertFalse(EditorUtils.isLogEnabled());
        CallbackDispatcher.getInstance().sendPathType1(context, "/out.mp4");
        AnalysisBridge.pageStart(context, "editor");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.calls.size());
        assertEquals(1, reports.size());
    }
}
