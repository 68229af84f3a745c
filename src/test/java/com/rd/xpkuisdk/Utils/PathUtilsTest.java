package com.rd.xpkuisdk.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    @Test
    public void foldersLiveUnderTheAppsFilesAndAreMade() {
        Context context = RuntimeEnvironment.getApplication();
        PathUtils.initialize(context);
        File root = context.getExternalFilesDir(null);
        for (String path : new String[]{PathUtils.getStylePath(), PathUtils.getThemePath(),
                PathUtils.getMusicDir(), PathUtils.getDoodlePath(), PathUtils.getImageCachePath()}) {
            assertEquals(root, new File(path).getParentFile());
            assertTrue(new File(path).isDirectory());
        }
        assertEquals(new File(root, "kxp/3.mp3").getPath(), PathUtils.getAssetCachePath("kxp", "3.mp3"));
        assertEquals(new File(root, "watermark.png").getPath(), PathUtils.getAssetCachePath("", "watermark.png"));
        assertTrue(PathUtils.newRecordPath().endsWith(".mp4"));
        assertTrue(new File(PathUtils.getOutputDir()).isDirectory());
    }

    @Test
    public void newPathsAreUniqueAndInTheirFolder() throws IOException {
        PathUtils.initialize(RuntimeEnvironment.getApplication());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out");
        String a = PathUtils.newFilePath(dir.getPath(), "VIDEO", "mp4");
        String b = PathUtils.newFilePath(dir.getPath(), "VIDEO", "mp4");
        assertTrue(dir.isDirectory());
        assertNotEquals(a, b);
        assertEquals(dir, new File(a).getParentFile());
        assertTrue(new File(a).getName().matches("VIDEO_\\d{8}_\\d{6}(_\\d+)?\\.mp4"));
        assertFalse(new File(a).exists());

        String t1 = PathUtils.getTempFilePath("word_1", "png");
        assertTrue(new File(t1).createNewFile());
        String t2 = PathUtils.getTempFilePath("word_1", "png");
        assertNotEquals(t1, t2);
        assertEquals(new File(t1).getParent(), new File(t2).getParent());
        assertNotEquals(t2, PathUtils.newTempPath());
    }

    @Test
    public void clearDirectoryEmptiesTheFolderAndKeepsIt() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        PathUtils.initialize(context);
        File reverse = new File(context.getExternalFilesDir(null), "reverse");
        assertTrue(new File(reverse, "sub").mkdirs());
        assertTrue(new File(reverse, "sub/a.mp4").createNewFile());
        assertTrue(new File(reverse, "b.mp4").createNewFile());
        PathUtils.clearDirectory("reverse");
        assertTrue(reverse.isDirectory());
        assertEquals(0, reverse.list().length);
        assertFalse(PathUtils.fileExists(null));
    }
}
