/*
 * Holds a restaurant category's slug, name and visible flag, read only through its getters.
 */
package com.velralor.android.models.v2;

public class RestaurantCategory {
    private String slug;
    private String name;
    private boolean visible;

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
