/*
 * Holds error details: message lists keyed by field, a single message, and a list of required
 * items.
 */
package com.velralor.android.models;

import java.util.List;
import java.util.Map;

public class Errors {

    public Map<String,List<String>> errors;
    public String error;
    public List<String> requiredItem;

}
