/*
 * Serves a font list and one font file from a LocalServer over a temporary folder, and points the
 * UI configuration's fontUrl at the list. It then checks the text picture's font grid: the default
 * entry comes first, followed by the server's fonts. A first tap on a font downloads it to
 * FontManager's file for its id; a second tap selects it; confirming returns its path and grid
 * index. With no active network, a newly opened grid still lists the downloaded font. tearDown
 * stops the server and clears fontUrl because the configuration belongs to the shared SDK service.
 */
package com.rd.xpkuisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;

import com.rd.stubs.server.LocalServer;
import com.rd.xpkuisdk.manager.FontManager;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.FontItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Fonts for the text picture: the list comes from the font server, a font is downloaded
 * on its first tap and picked on the next; offline, the downloaded fonts are still offered.
 */
@RunWith(RobolectricTestRunner.class)
public class FontListControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;

    @After
    public void tearDown() {
        server.stop();
        XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = null;
    }

    private static ArrayList<String> names(GridView grid) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell holds a FontItem; its fontId is what the expected lists show.
            names.add(((FontItem) grid.getItemAtPosition(i)).fontId);
        }
        return names;
    }

    private static GridView open() throws InterruptedException {
        // Opened directly with an empty intent, not from the picker; the grid's context is this
        // activity, which the test reads back later.
        ExtPhotoActivity edit = Robolectric.buildActivity(ExtPhotoActivity.class, new Intent()).setup().get();
        SelectMediaActivityTest.settle();
        return (GridView) edit.findViewById(R.id.gridview_ttf);
    }

    /** Taps the grid's cell and lets the download, if any, run. */
    private static void tap(GridView grid, int position) throws InterruptedException {
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Each tap is followed by settle, so a download it starts can finish before the file is
        // checked.
        SelectMediaActivityTest.settle();
    }

    @Test
    public void listDownloadPickAndOfflineList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XpkSdk.init(context, "custom", "developer", "app", context.getCacheDir().getPath(), false, null, null);
        File site = tmp.newFolder("site");
        server = new LocalServer(site).start();
        Files.write(new File(site, "hei.ttf").toPath(), new byte[]{0, 1, 0, 0, 0, 0});
        // One entry, named hei, whose caption is the font file's URL on this server. The name
        // shows up as the second cell's fontId.
        Files.write(new File(site, "fonts.json").toPath(), ("{\"code\":200,\"data\":[{\"name\":\"hei\",\"caption\":\""
                + server.baseUrl() + "/hei.ttf\"}]}").getBytes("UTF-8"));
        // Set after the server starts, because the URL needs the server's baseUrl.
        XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = server.baseUrl() + "/fonts.json";

        GridView grid = open();
        assertEquals("[fefaultttf, hei]", names(grid).toString());
        tap(grid, 1);
        File font = FontManager.getFontFile("hei");
        // The saved file has the same six bytes the server holds, so the download was written
        // whole.
        assertEquals(6, font.length());
        // The font is already downloaded, so this tap selects it.
        tap(grid, 1);
        ExtPhotoActivity edit = (ExtPhotoActivity) grid.getContext();
        edit.findViewById(R.id.public_menu_sure).performClick();
        ExtPicInfo info = shadowOf(edit).getResultIntent().getParcelableExtra("extra_ext_pic_info");
        assertEquals(font.getPath(), info.getTtfPath());
        // The index is the font's grid position, after the default at 0.
        assertEquals(1, info.getFontIndex());

        // Without a network the downloaded font is still offered after the default one.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("[fefaultttf, hei]", names(open()).toString());
    }
}
