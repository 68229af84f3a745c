package com.rd.xpkuisdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rd.xpkuisdk.XpkSdk;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {
    private static final String JSON = "{\"code\":200,\"data\":[{\"name\":\"a\",\"caption\":\"x\",\"timeunix\":1}]}";
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/style", exchange -> {
            hits.incrementAndGet();
            byte[] body = JSON.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        XpkSdk.getXpksdkService().getUiConfiguration().styleUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/style";
        TrackManager.getInstance().clearAll();
    }

    @After
    public void tearDown() {
        server.stop(0);
        XpkSdk.getXpksdkService().getUiConfiguration().styleUrl = null;
        TrackManager.getInstance().clearAll();
    }

    @Test
    public void styleListIsFetchedOnceUntilCacheCleared() {
        TrackManager tm = TrackManager.getInstance();
        assertEquals(JSON, tm.fetchStyleJson());
        assertTrue(tm.getLastFetchTime() > 0);
        assertEquals(JSON, tm.fetchStyleJson());
        assertEquals(1, hits.get());

        tm.clearCache();
        status = 500;
        assertNull(tm.fetchStyleJson());
        assertEquals(2, hits.get());
        status = 200;
        assertEquals(JSON, tm.fetchStyleJson());
        assertEquals(3, hits.get());
    }
}
