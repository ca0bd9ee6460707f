/*
 * Holds one ad. fromJson copies the server's text fields, and the cache paths are set later by
 * whoever downloads the files. Being Serializable lets the whole object, cache paths included,
 * travel as an intent extra, which is how RewardVideoAdActivity receives it. hasEndCard is the
 * only computed value; the other getters just return fields.
 */
package com.miui.zeus.mimo.sdk.server.api;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One ad as the server sends it, plus the local paths of its files once they are cached.
 */
public class AdInfo implements Serializable {
    /**
     * Identifies the ad in tracking and analytics requests, and keys its listener in
     * RewardInteractionManager.
     */
    public String adKey;
    public String placementId;
    public String templateId;
    public String title;
    public String summary;
    public String brand;
    public String adMark;
    public String buttonText;
    public String resourceUrl;
    public String videoUrl;
    public String coverUrl;
    public String endCardUrl;
    /**
     * AdActionManager parses this into the intent that a click opens.
     */
    public String landingPageUrl;

    /**
     * The four paths below stay null until they are set; fromJson never fills them.
     */
    public String localResourcePath;
    public String videoCachePath;
    public String coverCachePath;
    public String endCardCachePath;

    /**
     * optString gives an empty string, not null, for a missing key, so a text field absent from
     * the JSON is never null. json itself must not be null.
     */
    public static AdInfo fromJson(JSONObject json) {
        AdInfo adInfo = new AdInfo();
        adInfo.adKey = json.optString("adKey");
        adInfo.placementId = json.optString("placementId");
        adInfo.templateId = json.optString("templateId");
        adInfo.title = json.optString("title");
        adInfo.summary = json.optString("summary");
        adInfo.brand = json.optString("brand");
        adInfo.adMark = json.optString("adMark");
        adInfo.buttonText = json.optString("buttonText");
        // BannerCreativeView loads the banner image from this URL.
        adInfo.resourceUrl = json.optString("resourceUrl");
        adInfo.videoUrl = json.optString("videoUrl");
        adInfo.coverUrl = json.optString("coverUrl");
        adInfo.endCardUrl = json.optString("endCardUrl");
        adInfo.landingPageUrl = json.optString("landingPageUrl");
        return adInfo;
    }

    public String getAdKey() {
        return adKey;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getBrand() {
        return brand;
    }

    public String getAdMark() {
        return adMark;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getEndCardUrl() {
        return endCardUrl;
    }

    /**
     * A missing key gives "" from fromJson, so hasEndCard is false for it; a null field also gives
     * false.
     */
    public boolean hasEndCard() {
        return !TextUtils.isEmpty(endCardUrl);
    }

    public String getLocalResourcePath() {
        return localResourcePath;
    }

    public void setLocalResourcePath(String localResourcePath) {
        this.localResourcePath = localResourcePath;
    }

    public String getVideoCachePath() {
        return videoCachePath;
    }

    public void setVideoCachePath(String videoCachePath) {
        this.videoCachePath = videoCachePath;
    }

    /**
     * The cover and end-card paths have setters but no getters; RewardVideoAdActivity reads those
     * fields directly.
     */
    public void setCoverCachePath(String coverCachePath) {
        this.coverCachePath = coverCachePath;
    }

    public void setEndCardCachePath(String endCardCachePath) {
        this.endCardCachePath = endCardCachePath;
    }
}
