/*
 * Read-only view of system-wide settings with no setters. toString joins the four values with
 * single spaces and prints null strings as "null".
 */
package com.velralor.android.models;

/**
 * Handles the system settings.
 */
public class Settings {
    private int id;
    private boolean systemOnline;
    private String bannerMessage;
    private String creditCardProcessor;

    public int getId() {
        return id;
    }

    public boolean isSystemOnline() {
        return systemOnline;
    }

    public String getBannerMessage() {
        return bannerMessage;
    }

    public String getCreditCardProcessor() {
        return creditCardProcessor;
    }

    @Override
    public String toString() {
        return getId() + " "
                + isSystemOnline() + " "
                + getBannerMessage() + " "
                + getCreditCardProcessor();
    }
}
