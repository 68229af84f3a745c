package com.rd.xpkuisdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rd.xpkuisdk.XpkSdk;
import com.rd.xpkuisdk.manager.FontManager;
import com.rd.xpkuisdk.model.FontItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditorStateHolderTest {

    @Test
    public void fontListNamesEachFontsFileAndFontManagerFindsItOnceThere() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fonts", exchange -> {
            byte[] body = "{\"code\":200,\"data\":[{\"name\":\"kai\",\"caption\":\"http://127.0.0.1/kai.ttf\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/bad", exchange -> {
            byte[] body = "{\"code\":500}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        File dir = Files.createTempDirectory("fonts").toFile();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            FontManager.setFontDir(dir.getPath());
            XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = base + "/fonts";
            ArrayList<FontItem> fonts = EditorStateHolder.getFontList();
            assertEquals(1, fonts.size());
            FontItem font = fonts.get(0);
            assertEquals("kai", font.fontId);
            assertEquals("http://127.0.0.1/kai.ttf", font.url);
            assertFalse(font.isDownloaded());
            assertNull(FontManager.getInstance().getFontPath("kai"));

            assertTrue(new File(font.path).createNewFile());
            assertTrue(font.isDownloaded());
            assertEquals(font.path, FontManager.getInstance().getFontPath("kai"));

            XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = base + "/bad";
            assertNull(EditorStateHolder.getFontList());
        } finally {
            server.stop(0);
            XpkSdk.getXpksdkService().getUiConfiguration().fontUrl = null;
            FontManager.setFontDir(null);
        }
    }
}
