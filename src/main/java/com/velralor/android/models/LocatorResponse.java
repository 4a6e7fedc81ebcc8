/*
 * Wraps a list of address suggestions, which stays null unless something fills the field.
 */
package com.velralor.android.models;

import java.util.List;

public class LocatorResponse {

    private List<LocatorAddress> suggestions;

    public LocatorResponse() {
    }

    public List<LocatorAddress> getSuggestions() {
        return suggestions;
    }

}
