/*
 * Holds the data for a discovery screen: open and closed restaurant lists, promoted content, a
 * market slug, and several URLs and button texts. All of it is set once by the constructor and
 * read back through getters; there are no setters, and no method derives or validates anything, so
 * every value read back is exactly what was passed in.
 */
package com.velralor.android.models;

import com.velralor.android.models.v2.Restaurant;

import java.util.List;

public class DiscoveryContent {
    private List<Restaurant> openRestaurants;
    private List<Restaurant> closedRestaurants;
    private PromotedContent promotedContent;
    private String marketSlug;
    private String mobileRedirectUrl;
    private String androidButtonUrl;
    private String mobileWebUrl;
    private String buttonText;
    private String mobileWebText;
    private String webviewUrl;

    /**
     * Assigns each argument as given, with no checks or copies, so null lists stay null and the
     * caller's lists are shared with this object.
     */
    public DiscoveryContent(List<Restaurant> openRestaurants, List<Restaurant> closedRestaurants, PromotedContent promotedContent, String marketSlug, String mobileRedirectUrl, String androidButtonUrl, String mobileWebUrl, String buttonText, String mobileWebText, String webviewUrl) {
        this.openRestaurants = openRestaurants;
        this.closedRestaurants = closedRestaurants;
        this.promotedContent = promotedContent;
        this.marketSlug = marketSlug;
        this.mobileRedirectUrl = mobileRedirectUrl;
        this.androidButtonUrl = androidButtonUrl;
        this.mobileWebUrl = mobileWebUrl;
        this.buttonText = buttonText;
        this.mobileWebText = mobileWebText;
        this.webviewUrl = webviewUrl;
    }

    public PromotedContent getPromotedContent() {
        return promotedContent;
    }

    public List<Restaurant> getOpenRestaurants() {
        return openRestaurants;
    }

    public List<Restaurant> getClosedRestaurants() {
        return closedRestaurants;
    }

    public String getMarketSlug() {
        return marketSlug;
    }

    public String getMobileRedirectUrl() {
        return mobileRedirectUrl;
    }

    public String getMobileWebUrl() {
        return mobileWebUrl;
    }

    public String getAndroidButtonUrl() {
        return androidButtonUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getMobileWebText() {
        return mobileWebText;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }
}
