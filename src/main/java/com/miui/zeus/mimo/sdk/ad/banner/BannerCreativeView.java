/*
 * Builds one banner view from an AdInfo. bindAdInfo inflates the layout, fills the texts, wires
 * the whole-view click and the close button, then gets the image from the shared resource cache. A
 * cached image is decoded at once. Otherwise a download listener is registered on the shared cache
 * before the download starts, and it reacts only to its own URL. Every outcome reaches the
 * BannerCreativeListener: onLoadSuccess after the bitmap is set, or onCreateFailed when the
 * download or the decoding fails.
 */
package com.miui.zeus.mimo.sdk.ad.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.server.api.AdInfo;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCache;
import com.miui.zeus.mimo.sdk.server.cache.ResourceCacheManager;
import com.miui.zeus.mimo.sdk.tracker.AdClickEvent;
import com.miui.zeus.mimo.sdk.utils.AdLog;

/**
 * One banner: its image and texts, a click anywhere on it, and a close button.
 */
public class BannerCreativeView extends FrameLayout {
    public static final String TAG = "BannerCreativeView";

    /**
     * Must be set before bindAdInfo, since a cached image calls it right away and the click
     * handlers call it later.
     */
    public BannerCreativeListener listener;
    public AdInfo adInfo;
    public ResourceCache resourceCache;
    /**
     * Kept so it can be removed from the shared cache; it removes itself once its URL's download
     * ends.
     */
    public ResourceCache.DownloadListener downloadListener;
    // Where the last touch went down, reported with the click.
    public int touchX;
    public int touchY;

    public interface BannerCreativeListener {
        void onCreateFailed();

        void onLoadSuccess(BannerCreativeView bannerView);

        void onBannerClick(AdClickEvent event);

        void onClose();
    }

    public BannerCreativeView(Context context) {
        super(context);
        resourceCache = ResourceCacheManager.getInstance();
    }

    public void setCreativeListener(BannerCreativeListener listener) {
        this.listener = listener;
    }

    public void bindAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_banner_ad, this, true);
        ((TextView) findViewById(R.id.title)).setText(adInfo.getTitle());
        ((TextView) findViewById(R.id.summary)).setText(adInfo.getSummary());
        ((TextView) findViewById(R.id.tv_adMark)).setText(adInfo.getAdMark());
        // touchX and touchY are read when the click fires, after dispatchTouchEvent stored the
        // down position of the same gesture.
        setOnClickListener(v -> listener.onBannerClick(new AdClickEvent(touchX, touchY)));
        findViewById(R.id.close_img).setOnClickListener(v -> listener.onClose());

        final String url = adInfo.getResourceUrl();
        // A null or empty path means the image is not on disk yet.
        String cachedPath = resourceCache.getCachedPath(url);
        if (!TextUtils.isEmpty(cachedPath)) {
            showImage(cachedPath);
            return;
        }
        // The cache tells every listener about every download, so each callback first compares the
        // URL with its own.
        downloadListener = new ResourceCache.DownloadListener() {
            @Override
            public void onDownloadSuccess(String downloadedUrl) {
                if (TextUtils.equals(downloadedUrl, url)) {
                    // Removing itself stops the shared cache from holding this view once the image
                    // is handled.
                    resourceCache.removeDownloadListener(this);
                    showImage(resourceCache.getCachedPath(url));
                }
            }

            @Override
            public void onDownloadFailed(String failedUrl) {
                if (TextUtils.equals(failedUrl, url)) {
                    AdLog.e(TAG, "Banner image download failed: " + url);
                    resourceCache.removeDownloadListener(this);
                    listener.onCreateFailed();
                }
            }
        };
        // Registered before download is called, so a download that finishes quickly can't be
        // missed.
        resourceCache.addDownloadListener(downloadListener);
        resourceCache.download(url);
    }

    private void showImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null when the file can't be decoded as an image, and that counts as a
        // failed banner.
        if (bitmap == null) {
            listener.onCreateFailed();
            return;
        }
        ((ImageView) findViewById(R.id.ad_picture_view)).setImageBitmap(bitmap);
        listener.onLoadSuccess(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the down event moves the stored point, and the later up event that fires the click
        // leaves it alone: a tap that goes down at (40, 12) reports (40, 12).
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        }
        return super.dispatchTouchEvent(event);
    }
}
