package com.rd.xpkuisdk.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils2Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String zip(String... names) throws IOException {
        File file = folder.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file.getPath();
    }

    @Test
    public void unzipReturnsTheArchivesTopFolderAndRefusesEntriesOutside() throws IOException {
        File dir = new File(folder.getRoot(), "style");
        String path = FileUtils2.unzip(zip("icon/a.png", "icon/b.png"), dir.getPath());
        assertEquals(new File(dir, "icon").getCanonicalPath(), path);
        assertEquals("icon/b.png", FileUtils2.readTxtFile(new File(path, "b.png").getPath()));

        assertEquals(dir.getCanonicalPath(), FileUtils2.unzip(zip("x.json", "icon/c.png"), dir.getPath()));
        assertTrue(new File(dir, "x.json").exists());

        try {
            FileUtils2.unzip(zip("../evil.txt"), dir.getPath());
            fail();
        } catch (IOException expected) {
            assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        }
    }

    @Test
    public void buildFileMakesTheFolderAndReadTxtFileReadsUtf8() throws IOException {
        File dir = FileUtils2.buildFile(new File(folder.getRoot(), "a/b").getPath(), true);
        assertTrue(dir.isDirectory());
        File file = FileUtils2.buildFile(new File(folder.getRoot(), "c/d/config.json").getPath(), false);
        assertTrue(file.getParentFile().isDirectory());
        assertFalse(file.exists());

        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"theme\":\"爱\"}".getBytes("UTF-8"));
        out.close();
        assertEquals("{\"theme\":\"爱\"}", FileUtils2.readTxtFile(file.getPath()));
        assertNull(FileUtils2.readTxtFile(new File(dir, "none.json").getPath()));
    }
}
