// Stand-in for the Appboy SDK's AppboyUser (see Appboy): keeps the attributes the app sets.
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    private final String userId;
    private final Map<String, Object> attributes = new HashMap<>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** Every attribute set so far, the named ones under "first_name", "email", "home_city"... */
    public synchronized Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }

    /**
     * Keeps the value only in this in-memory map; the Appboy SDK's user also sends attributes to
     * its servers.
     */
    private synchronized boolean set(String key, Object value) {
        attributes.put(key, value);
        return true;
    }

    public boolean setFirstName(String firstName) {
        return set("first_name", firstName);
    }

    public boolean setLastName(String lastName) {
        return set("last_name", lastName);
    }

    public boolean setEmail(String email) {
        return set("email", email);
    }

    public boolean setHomeCity(String homeCity) {
        return set("home_city", homeCity);
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return set(key, value);
    }

    public boolean setCustomUserAttribute(String key, long value) {
        return set(key, value);
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return set(key, value);
    }
}
