/*
 * One cache serves the whole process. getCachedPath looks for a file in the cache folder named by
 * URL-encoding the URL. download fetches on the shared executor, then tells every registered
 * listener, on the main thread, how that URL's download ended.
 */
package com.miui.zeus.mimo.sdk.server.cache;

import com.miui.zeus.mimo.sdk.utils.AdLog;
import com.miui.zeus.mimo.sdk.utils.ExecutorHolder;
import com.miui.zeus.mimo.sdk.utils.UiThreadRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each downloaded file in a folder under java.io.tmpdir, named from its URL.
 */
public class ResourceCacheManager implements ResourceCache {
    public static final String TAG = "ResourceCacheManager";

    private static final ResourceCacheManager INSTANCE = new ResourceCacheManager();

    /**
     * Created by fetch when first needed; before that, getCachedPath simply finds nothing.
     */
    public File cacheDir = new File(System.getProperty("java.io.tmpdir"), "ad_resource_cache");
    // Added and removed from the main thread and the executor alike.
    public List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public static ResourceCacheManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getCachedPath(String url) {
        if (url == null) {
            return null;
        }
        File file = getCacheFile(url);
        // isFile is false while only the temp file exists, so a download still in progress counts
        // as not cached.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    @Override
    public void download(final String url) {
        // Calls are not merged: two calls for one URL fetch twice, and the listeners hear both
        // outcomes.
        ExecutorHolder.executor.submit(() -> {
            boolean success = fetch(url);
            // success is settled before posting, so the listeners on the main thread get this
            // fetch's result.
            UiThreadRunner.post(() -> {
                // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener that removes
                // itself during the loop, as BannerCreativeView's does, does not disturb it.
                for (DownloadListener listener : listeners) {
                    if (success) {
                        listener.onDownloadSuccess(url);
                    } else {
                        listener.onDownloadFailed(url);
                    }
                }
            });
        });
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDownloadListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    private File getCacheFile(String url) {
        return new File(cacheDir, URLEncoder.encode(url, StandardCharsets.UTF_8));
    }

    /** Downloads into a temp file, then renames it into place, so a half file is never cached. */
    private boolean fetch(String url) {
        File temp = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only 200 counts as success; any other status fails before a temp file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AdLog.e(TAG, "Download failed: " + url + " " + connection.getResponseCode());
                return false;
            }
            cacheDir.mkdirs();
            // The temp file sits in cacheDir itself, so the rename stays within one folder.
            temp = File.createTempFile("download", ".tmp", cacheDir);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Success means the rename worked, after which getCachedPath finds the file.
            return temp.renameTo(getCacheFile(url));
        } catch (Exception e) {
            AdLog.e(TAG, "Download failed: " + url, e);
            // temp is still null when the failure came before it was created, for example while
            // connecting.
            if (temp != null) {
                temp.delete();
            }
            return false;
        }
    }
}
