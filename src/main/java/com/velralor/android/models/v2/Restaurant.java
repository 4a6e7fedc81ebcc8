/*
 * Describes one restaurant entry: its identity, categories, raw hours as nested string lists,
 * delivery fee and minimum, and ranking and recommendation scores. Only the open and favorite
 * flags have setters. getFeaturedText cleans the featured text on first read and stores the
 * result, using the transient scrubbed flag to run only once. Three comparators order restaurants
 * by recommendation score, by name, or by ranking, with name breaking ties.
 */
package com.velralor.android.models.v2;

import java.util.Comparator;
import java.util.List;

public class Restaurant {
    private long id;
    private String name;
    private String slug;
    private String logo;
    private boolean isOpen;
    private boolean active;
    private List<RestaurantCategory> restaurantCategories;
    private List<List<String>> hours;

    private List<Integer> estimatedDeliveryTimeMinutes;
    private double deliveryFee;
    private double deliveryMinimum;
    private String featuredText;
    private long ranking;
    private double recommendationScore;

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public double getDeliveryMinimum() {
        return deliveryMinimum;
    }

    public boolean isFavorite() {
        return favorite;
    }

    private boolean favorite;

    public String getFeaturedText() {
        // The order of steps matters. Runs of two or more whitespace characters, newlines
        // included, collapse to one space first. Then single newlines are removed and "<br>" is
        // stripped. Example: "Fresh\n\n<br>pasta" becomes "Fresh <br>pasta", then "Fresh pasta",
        // while "a\nb" becomes "ab" with no space.
        if (!scrubbed && featuredText != null) {
            featuredText = featuredText
                    .replaceAll("\\s{2,}", " ")
                    .replaceAll("\n", "")
                    .replace("<br>", "");
            scrubbed = true;
        }

        return featuredText;
    }

    /**
     * Being transient, the flag is left out of serialization, so a copy made that way starts false
     * and scrubs again on its first read.
     */
    private transient boolean scrubbed;

    public List<List<String>> getHours() {
        return hours;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public long getRanking() {
        return ranking;
    }

    public double getRecommendationScore() {
        return recommendationScore;
    }

    public List<RestaurantCategory> getRestaurantCategories() {
        return restaurantCategories;
    }

    public String getSlug() {
        return slug;
    }



    public List<Integer> getEstimatedDeliveryTimeMinutes() {
        return estimatedDeliveryTimeMinutes;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public static final Comparator<Restaurant> RECOMMENDED_COMPARATOR = (lhs, rhs) -> {
        // Ascending score, lower first. Comparing the double difference to zero avoids casting it
        // to int, so a gap of 0.4 still gives -1 rather than 0.
        double d = lhs.getRecommendationScore() - rhs.getRecommendationScore();
        return d < 0
                ? -1
                : d > 0
                ? 1
                : lhs.getName().compareTo(rhs.getName());
    };

    public static final Comparator<Restaurant> ALPHABETIC_COMPARATOR = (lhs, rhs) -> lhs
            .getName().compareTo(rhs.getName());

    public static final Comparator<Restaurant> RANKING_COMPARATOR = (lhs, rhs) -> {
        // Ascending ranking with name as tie-break. Example: ranking 2 sorts before 5, and two
        // restaurants both ranked 3 fall back to name order.
        long r = lhs.getRanking() - rhs.getRanking();
        return r > 0
                ? 1
                : r < 0
                ? -1
                : lhs.getName().compareTo(rhs.getName());
    };
}
