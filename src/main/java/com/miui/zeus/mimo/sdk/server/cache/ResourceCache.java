/*
 * Callers look a URL up first. On a miss they register a DownloadListener and then call download.
 * Listeners hear every download, so each must match the URL itself and remove itself when it is
 * done.
 */
package com.miui.zeus.mimo.sdk.server.cache;

/**
 * Local copies of the ads' files, keyed by URL.
 */
public interface ResourceCache {

    /** The local file's path, or null when the URL is not cached. */
    String getCachedPath(String url);

    /** Fetches the URL in the background; every registered listener hears how it ended. */
    void download(String url);

    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);

    interface DownloadListener {
        void onDownloadSuccess(String url);

        void onDownloadFailed(String url);
    }
}
