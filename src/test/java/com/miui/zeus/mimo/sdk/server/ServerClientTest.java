/*
 * Tests the SDK's request path and ResourceCacheManager against the local AdServer. It checks ad
 * lists for several counts and placements, the error codes for a refused connection and for an
 * HTTP error, and the cache's download callbacks and files.
 */
package com.miui.zeus.mimo.sdk.server;

import static com.miui.zeus.mimo.sdk.TestSupport.request;
import static com.miui.zeus.mimo.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCache;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCacheManager;
import com.miui.zeus.mimo.sdk.utils.error.AdErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        serverUrl = TestSupport.startServer();
    }

    @Test
    public void requestGivesThePlacementsAds() throws Exception {
        List<?> ads = (List<?>) request("banner", 2);
        assertEquals(2, ads.size());
        AdInfo second = (AdInfo) ads.get(1);
        assertEquals("banner-2", second.getAdKey());
        // AdServer rewrites each "/files/ in the ad JSON into an absolute URL built from the Host
        // header, so here it starts with serverUrl.
        assertEquals(serverUrl + "/files/banner2.png", second.getResourceUrl());
        assertEquals(1, ((List<?>) request("banner", 1)).size());
        // An unknown placement still succeeds, with an empty list rather than an error code.
        assertEquals(0, ((List<?>) request("unknown", 1)).size());
    }

    @Test
    public void requestFailsWithoutAnswerOrWithServerError() throws Exception {
        int closedPort;
        // The port is closed again before use, so nothing listens there and the request cannot
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            System.setProperty("ad.server.url", "http://localhost:" + closedPort);
            assertEquals(AdErrorCode.ERROR_1000, request("banner", 1));
            // The stand-in answers 404 under /files.
            System.setProperty("ad.server.url", serverUrl + "/files");
            // A refused connection gives ERROR_1000, while a 404 answer gives ERROR_1001.
            assertEquals(AdErrorCode.ERROR_1001, request("banner", 1));
        } finally {
            // Restores the address, so later tests in this JVM reach the server again.
            System.setProperty("ad.server.url", serverUrl);
        }
    }

    @Test
    public void cacheDownloadsOrFails() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        ResourceCacheManager cache = ResourceCacheManager.getInstance();
        // The query makes a URL that no other test has cached; the stand-in serves the file.
        String url = serverUrl + "/files/reward_end_card.png?fresh=" + System.nanoTime();
        String missingUrl = serverUrl + "/files/gone.png";
        assertNull(cache.getCachedPath(url));
        ResourceCache.DownloadListener listener = new ResourceCache.DownloadListener() {
            @Override
            public void onDownloadSuccess(String downloadedUrl) {
                answers.add("success " + downloadedUrl);
            }

            @Override
            public void onDownloadFailed(String failedUrl) {
                answers.add("failed " + failedUrl);
            }
        };
        // The manager is a singleton, so the listener is removed in finally to keep it out of
        // other tests.
        cache.addDownloadListener(listener);
        try {
            cache.download(url);
            cache.download(missingUrl);
            // Both downloads run at once, so the answers are checked with contains and in no fixed
            // order.
            waitFor(() -> answers.size() == 2);
        } finally {
            cache.removeDownloadListener(listener);
        }
        assertTrue(answers.contains("success " + url));
        assertTrue(answers.contains("failed " + missingUrl));
        // AdServer looks up only the path, so the fresh query still gets reward_end_card.png; the
        // cached copy must have the same length as that file, read relative to the project folder.
        assertEquals(new File("stubs/files/reward_end_card.png").length(), new File(cache.getCachedPath(url)).length());
        // A failed download leaves no cache entry.
        assertNull(cache.getCachedPath(missingUrl));
    }
}
