package com.velronor.metrics.bloodhound.data.page;

import com.google.gson.annotations.SerializedName;
import com.velronor.metrics.bloodhound.util.Util;

/**
 * The page the user is on. Location and channel are app state, so a new page takes them over from
 * the page it replaces. It keeps that page as its previous page, without the older ones, so the
 * JSON stays one level deep.
 */
public class Page {

    @SerializedName("type")
    String type;

    @SerializedName("id")
    String id;

    @SerializedName("country")
    String country;

    @SerializedName("division")
    String division;

    @SerializedName("channel")
    String channel;

    @SerializedName("previousPage")
    Page previousPage;

    public Page() {
    }

    public Page(String pageType, String id, Page previousPage) {
        this.type = pageType;
        this.id = id;
        if (previousPage != null) {
            this.country = previousPage.country;
            this.division = previousPage.division;
            this.channel = previousPage.channel;
            this.previousPage = Util.cloneThroughJson(previousPage);
            this.previousPage.previousPage = null;
        }
    }

    public void updateLocation(String country, String division) {
        this.country = country;
        this.division = division;
    }

    public void updateChannel(String channel) {
        this.channel = channel;
    }
}
