/*
 * Holds the tracking data for one order's delivery: its order id, a list of status updates, and
 * the coordinates of the restaurant and of the destination, each read through a getter.
 * fakeDelivery builds an instance by setting the private fields directly.
 */
package com.velralor.android.models;

import java.util.ArrayList;

public class Delivery {
    private long orderId;
    private ArrayList<DeliveryUpdate> deliveryStatusUpdates;
    private Coordinates destinationCoordinates;
    private Coordinates restaurantCoordinates;

    public static class Coordinates {
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * Builds an instance with a fixed order id and fixed coordinates. deliveryStatusUpdates is
     * left null, so callers of getDeliveryStatusUpdates on this object must handle null.
     */
    public static Delivery fakeDelivery() {
        Delivery delivery = new Delivery();
        delivery.orderId = 20972763L;
        delivery.destinationCoordinates = new Coordinates();
        delivery.destinationCoordinates.lat = 39.28121;
        delivery.destinationCoordinates.lng = -76.588695;
        delivery.restaurantCoordinates = new Coordinates();
        delivery.restaurantCoordinates.lat = 39.288904;
        delivery.restaurantCoordinates.lng = -76.566489;

        return delivery;
    }

    public ArrayList<DeliveryUpdate> getDeliveryStatusUpdates() {
        return deliveryStatusUpdates;
    }

    public Coordinates getDestinationCoordinates() {
        return destinationCoordinates;
    }

    public Coordinates getRestaurantCoordinates() {
        return restaurantCoordinates;
    }
}
