/*
 * Checks the offline cache. At start WebHost asks the server at offline_cache_url for an update,
 * sending the stored md5, and then either replaces the whole cache or keeps it. Links under
 * __offline__ load the cached HTML with the root as base URL. A JDK HttpServer on a free loopback
 * port plays the cache server: it records each query string and answers with the status and body
 * the test sets. Because the update finishes after the host has started, startHostAgainst polls
 * the log for one of three outcome lines before the test reads the cache through its own Offline
 * instance.
 */
package com.caldalia.genericwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.caldalia.genericwebapp.util.Assets;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The offline cache against a cache server on 127.0.0.1, set as the app's offline_cache_url. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private HttpServer server;
    /**
     * The handler runs on the server's thread and appends each request's query here, so
     * queries.get(0) is the first request.
     */
    private final List<String> queries = new ArrayList<>();
    private int status = 200;
    /**
     * This must be set before a host starts, because the handler turns it into the response body.
     */
    private String answer;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Offline offline = new Offline();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back in startHostAgainst.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cache", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("Cache-Control", "no-store");
            // The body length is passed as the exact content length before the body is written.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void startHostAgainst(String query) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cache" + query;
        context.getSharedPreferences("com.caldalia.genericwebapp.WebHost", Context.MODE_PRIVATE).edit().putString("offline_cache_url", url).commit();
        ShadowLog.clear();
        Hosts.start();
        // This waits for at most 500 rounds of 20 ms, about 10 s. It idles the main looper each
        // round so the update's main-thread work can run.
        for (int i = 0; i < 500 && !Hosts.logged(Log.DEBUG, "OFFLINECACHE: Still valid")
                && !Hosts.logged(Log.DEBUG, "OFFLINECACHE: Updating") && !Hosts.logged(Log.ERROR, "Failed to get cache update"); i++) {
            Thread.sleep(20);
            Hosts.idle();
        }
    }

    @Test
    public void startReplacesTheWholeCacheWhenTheServerHasAnUpdate() throws Exception {
        // This stale entry is absent from the server's newHtml, so it shows that an update clears
        // the whole cache.
        offline.putCache(context, "old", "<p>old</p>");
        answer = "{\"update\": true, \"md5\": \"abc\", \"newHtml\": {\"default\": \"<p>home</p>\", \"about\": \"<p>about</p>\"}}";
        startHostAgainst("");
        // With no md5 stored, the query carries the text "null".
        assertEquals("md5=null", queries.get(0));
        // The server's md5 is stored under MD5_KEY, and each key of newHtml becomes a cache key.
        assertEquals("abc", offline.getCache(context, Offline.MD5_KEY));
        assertEquals("<p>home</p>", offline.getCache(context, "default"));
        assertEquals("<p>about</p>", offline.getCache(context, "about"));
        assertFalse(offline.cacheExists(context, "old"));
    }

    @Test
    public void cacheStaysWhenTheServerHasNoUpdateOrFails() throws Exception {
        offline.putCache(context, Offline.MD5_KEY, "abc");
        offline.putCache(context, "about", "<p>about</p>");
        answer = "{\"update\": false}";
        startHostAgainst("?site=shop");
        // The URL's own query is kept, and md5 is appended after an "&".
        assertEquals("site=shop&md5=abc", queries.get(0));
        assertEquals("<p>about</p>", offline.getCache(context, "about"));

        // A 500 status whose body would otherwise be an update causes an error log, and the cache
        // is left as it was.
        status = 500;
        answer = "{\"update\": true, \"md5\": \"new\", \"newHtml\": {}}";
        startHostAgainst("");
        assertTrue(Hosts.logged(Log.ERROR, "Failed to get cache update"));
        assertEquals("abc", offline.getCache(context, Offline.MD5_KEY));
        assertEquals("<p>about</p>", offline.getCache(context, "about"));
    }

    @Test
    public void offlineLinkShowsTheCachedPageElseTheDefault() {
        offline.putCache(context, "about", "<p>about</p>");
        offline.putCache(context, "default", "<p>cached default</p>");
        WebHost host = Hosts.start();
        ShadowWebView web = Hosts.web(host);

        // Here "about" is the cache key. The page is loaded as data with the root as base URL, so
        // relative links point at the site.
        web.getWebViewClient().shouldOverrideUrlLoading(Hosts.webView(host), Hosts.ROOT + "__offline__/about");
        assertEquals("<p>about</p>", web.getLastLoadDataWithBaseURL().data);
        assertEquals(Hosts.ROOT, web.getLastLoadDataWithBaseURL().baseUrl);

        // A page that is not cached falls back to the cached "default" entry.
        web.getWebViewClient().shouldOverrideUrlLoading(Hosts.webView(host), Hosts.ROOT + "__offline__/contact");
        assertEquals("<p>cached default</p>", web.getLastLoadDataWithBaseURL().data);

        // With the cache empty, the bundled default.html asset is shown, and it is not written
        // into the cache.
        offline.clearCache(context);
        web.getWebViewClient().shouldOverrideUrlLoading(Hosts.webView(host), Hosts.ROOT + "__offline__/contact");
        assertEquals(Assets.loadContentFromFile(context, "default.html"), web.getLastLoadDataWithBaseURL().data);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("offline"));
        assertNull(offline.getCache(context, "default"));
    }
}
