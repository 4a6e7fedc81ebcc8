/*
 * Read-only holder of a driver's current point, plus the earlier points passed since the last
 * update. Coordinates pairs a latitude and longitude and is fixed by its constructor.
 */
package com.velralor.android.models;

import java.util.List;

/**
 * A driver's position from the tracker channel, with the positions passed since the last update,
 * oldest first.
 */
public class DriverUpdate {
    private double latitude;
    private double longitude;
    private List<Coordinates> recentCoordinates;

    public static class Coordinates {
        private double latitude;
        private double longitude;

        public Coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the stored list itself, not a copy; it is null when nothing set it, since the field
     * has no default.
     */
    public List<Coordinates> getRecentCoordinates() {
        return recentCoordinates;
    }
}
