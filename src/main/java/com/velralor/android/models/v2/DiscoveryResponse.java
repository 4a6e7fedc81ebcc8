/*
 * Holds a discovery reply: promoted content, the restaurant list, a market slug, and several URLs
 * and text strings for web views and a button. There are no setters, and each getter returns its
 * field as stored.
 */
package com.velralor.android.models.v2;

import com.velralor.android.models.PromotedContent;

import java.util.List;

public class DiscoveryResponse {
    private PromotedContent promoted_content;
    private List<Restaurant> restaurants;
    private String market_slug;
    private String mobile_redirect_url;
    private String mobile_web_url;
    private String android_button_url;
    private String button_text;
    private String mobile_web_text;
    private String webview_url;

    public PromotedContent getPromotedContent() {
        return promoted_content;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this response.
     */
    public List<Restaurant> getRestaurants() {
        return restaurants;
    }

    public String getMarketSlug() {
        return market_slug;
    }

    public String getMobileRedirectUrl() {
        return mobile_redirect_url;
    }

    public String getMobileWebUrl() {
        return mobile_web_url;
    }

    public String getAndroidButtonUrl() {
        return android_button_url;
    }

    public String getButtonText() {
        return button_text;
    }

    public String getMobileWebText() {
        return mobile_web_text;
    }

    public String getWebviewUrl() {
        return webview_url;
    }
}
