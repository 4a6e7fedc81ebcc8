/*
 * Loads discovery restaurants from the v2 API, splits them into open and closed lists for a chosen
 * ready time, and keeps the last raw response for reuse. getRestaurants reuses the cached response
 * when the order type, coordinates and date match the last request; otherwise it goes through
 * refreshRestaurants and loadRRs to the network. Each filtering pass replaces the shared
 * discoveryContent, which getRestaurant, updateFavorite and getCurrentDiscoveryContent read. As a
 * result, favorite toggles edit the same Restaurant objects the caller last received.
 */
package com.velralor.android.data;

import com.velralor.android.models.DiscoveryContent;
import com.velralor.android.models.OrderType;
import com.velralor.android.models.v2.DiscoveryResponse;
import com.velralor.android.models.v2.Restaurant;
import com.velralor.android.network.v2.OrderUpApiV2;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;
import com.velralor.android.utilities.ErrorUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import rx.Observable;
import rx.schedulers.Schedulers;

public class DiscoveryDM {

    private static DiscoveryDM instance;
    private OrderUpApiV2 client;

    private DiscoveryContent discoveryContent;

    // CACHING
    private DiscoveryResponse cachedDR;
    /**
     * Key of the last requested load. It is set in loadRRs before the request, while cachedDR is
     * filled only once a response arrives.
     */
    private DateTime cachedDateTime;
    private OrderType cachedOrderType;
    private double cachedLat, cachedLon;


    public Observable<DiscoveryContent> getRestaurants(DateTime date, OrderType orderType, double lat, double lon) {
        Observable<DiscoveryContent> discoveryContent;
        // A matching key alone is not enough. cachedDR stays null until a response has been
        // emitted, so a request still in flight or one that failed leads to a fresh network call.
        if (cachedDR != null && isCached(date, orderType, lat, lon)) {
            // A null date means now, taken at each call, so a cached list is refiltered against
            // the current time rather than the time of the original load.
            if (date == null) date = DateTime.now();
            final DateTime finalDate = date;
            discoveryContent = Observable.just(cachedDR)
                    .map(discoveryResponse -> filterDiscoveryContent(discoveryResponse, finalDate));
        } else {
            cachedDR = null;
            discoveryContent = refreshRestaurants(date, orderType, lat, lon);
        }

        return discoveryContent;
    }

    private boolean isCached(DateTime date, OrderType orderType, double lat, double lon) {
        // Coordinates of exactly 0 count as no cache, so a key with lat or lon equal to 0 never
        // matches.
        if (cachedOrderType == null || cachedLat == 0 || cachedLon == 0) return false;

        if (cachedOrderType == orderType && cachedLat == lat && cachedLon == lon) {
            // Dates must match exactly, null included. A load made with a null date hits only for
            // later null requests, and a load with a DateTime hits only for an equal DateTime.
            if (cachedDateTime != null) return cachedDateTime.equals(date);
            else if (date == null) return true;
        }

        return false;
    }


    public Observable<DiscoveryContent> refreshRestaurants(DateTime dateTime, OrderType orderType, double lat, double lon) {
        // Clearing both fields means getRestaurant and updateFavorite find nothing until the new
        // response has been filtered.
        discoveryContent = null;
        cachedDR = null;
        return loadRRs(dateTime, orderType, lat, lon);
    }

    private Observable<DiscoveryContent> loadRRs(DateTime userReadyTime, OrderType orderType, double lat, double lon) {

        // SET WHAT WE'RE CACHING
        cachedDateTime = userReadyTime;
        cachedOrderType = orderType;
        cachedLat = lat;
        cachedLon = lon;

        // The cache key keeps the caller's original value, possibly null, while filtering uses the
        // resolved time.
        final DateTime date = (userReadyTime == null) ? DateTime.now() : userReadyTime;
        String day = DateTimeFormat.forPattern("YYYY-MM-dd").withLocale(Locale.US).print(date);

        return client.getDiscovery(orderType.toString().toLowerCase(Locale.US), lat, lon)
                .retryWhen(new RetryHTTPWithDelay(2))
                .subscribeOn(Schedulers.io())

                .doOnNext(discoveryResponse -> cachedDR = discoveryResponse)

                .map(discoveryResponse -> filterDiscoveryContent(discoveryResponse, date));
    }

    private DiscoveryContent filterDiscoveryContent(final DiscoveryResponse discoveryResponse, final DateTime readyTime) {
        String marketSlug = null;
        if (discoveryResponse.getMarketSlug() != null) marketSlug = discoveryResponse.getMarketSlug();

        // Iterate over response and determine which RRs are open and which aren't
        List<Restaurant> openRRs = new LinkedList<>();
        List<Restaurant> closedRRs = new LinkedList<>();

        // A restaurant whose data throws is reported and left out of both lists. Examples are an
        // unparsable hour string or an hours entry with fewer than two elements.
        for (final Restaurant rr : discoveryResponse.getRestaurants()) {
            try {
                if (rr.isActive()) {

                    // Is the restaurant open at `readyTime`?
                    boolean closed = true;
                    for (List<String> hourTuples : rr.getHours()) {
                        DateTime start = ISODateTimeFormat.dateTimeParser().withLocale(Locale.US).parseDateTime(hourTuples.get(0));
                        DateTime end = ISODateTimeFormat.dateTimeParser().withLocale(Locale.US).parseDateTime(hourTuples.get(1));

                        // Both bounds are exclusive. With hours 11:00 to 14:00, a ready time of
                        // 12:00 is open, while exactly 11:00 or 14:00 is closed.
                        if (readyTime.isAfter(start) && readyTime.isBefore(end)) {
                            closed = false;

                            rr.setOpen(true);
                            openRRs.add(rr);
                            break;
                        }
                    }

                    if (closed) {
                        rr.setOpen(false);
                        closedRRs.add(rr);
                    }

                } else {
                    rr.setOpen(false);
                    closedRRs.add(rr);
                }
            } catch (Exception e) {
                ErrorUtil.notify("Error preparing RRs for discovery", e);
            }
        }

        // Stored in the field as well as returned, so every filtering pass, cache hits included,
        // replaces the content the lookup methods search.
        discoveryContent = new DiscoveryContent(
                openRRs,
                closedRRs,
                discoveryResponse.getPromotedContent(),
                marketSlug,
                discoveryResponse.getMobileRedirectUrl(),
                discoveryResponse.getAndroidButtonUrl(),
                discoveryResponse.getMobileWebUrl(),
                discoveryResponse.getButtonText(),
                discoveryResponse.getMobileWebText(),
                discoveryResponse.getWebviewUrl());

        return discoveryContent;
    }

    public Observable<ResponseBody> favoriteRestaurant(final long rrId) {
        return client.favoriteRestaurant(rrId)
                .retryWhen(new RetryHTTPWithDelay(1))
                .doOnSubscribe(() -> updateFavorite(rrId, true))
                .subscribeOn(Schedulers.io());
    }

    public Observable<ResponseBody> unfavoriteRestaurant(final long rrId) {
        return client.unfavoriteRestaurant(rrId)
                .retryWhen(new RetryHTTPWithDelay(1))
                .doOnSubscribe(() -> updateFavorite(rrId, false))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Changes only the first Restaurant with the id, searching open restaurants before closed
     * ones. Does nothing if no content has been built yet.
     */
    private void updateFavorite(final long rrId, boolean isFavorite) {
        if (discoveryContent != null) {
            boolean found = false;

            // Find in Open Restaurants (most likely)
            for (int i = 0; i < discoveryContent.getOpenRestaurants().size(); i++) {
                Restaurant checkRr = discoveryContent.getOpenRestaurants().get(i);
                if (checkRr.getId() == rrId) {
                    found = true;
                    checkRr.setFavorite(isFavorite);
                    break;
                }
            }

            // Check Closed restaurants
            if (!found) {
                for (int i = 0; i < discoveryContent.getClosedRestaurants().size(); i++) {
                    Restaurant checkRr = discoveryContent.getClosedRestaurants().get(i);
                    if (checkRr.getId() == rrId) {
                        checkRr.setFavorite(isFavorite);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null when no content is loaded or the id is in neither list.
     */
    public Restaurant getRestaurant(long rrId) {
        if (discoveryContent != null) {
            // Find in Open Restaurants (most likely)
            for (int i = 0; i < discoveryContent.getOpenRestaurants().size(); i++) {
                if (discoveryContent.getOpenRestaurants().get(i).getId() == rrId)
                    return discoveryContent.getOpenRestaurants().get(i);
            }

            // Find in closed
            for (int i = 0; i < discoveryContent.getClosedRestaurants().size(); i++) {
                if (discoveryContent.getClosedRestaurants().get(i).getId() == rrId)
                    return discoveryContent.getClosedRestaurants().get(i);
            }
        }

        return null;
    }

    public DiscoveryContent getCurrentDiscoveryContent() {
        return discoveryContent;
    }


    /**
     * Each call replaces the singleton with a fresh instance, dropping all cached state.
     * getInstance returns null until init has run.
     */
    public static DiscoveryDM init(OrderUpApiV2 client) {
        instance = new DiscoveryDM();
        instance.client = client;
        return instance;
    }

    public static DiscoveryDM getInstance() {
        return instance;
    }

    private DiscoveryDM() {
        /* Hidden constructor for singleton */
    }
}
