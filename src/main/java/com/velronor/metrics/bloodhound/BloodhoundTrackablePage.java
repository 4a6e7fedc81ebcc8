/*
 * Supplies the page type and optional URL suffix used for page tracking.
 */
package com.velronor.metrics.bloodhound;

public interface BloodhoundTrackablePage {
    String getPageType();
    String getPageUrlPostFix();
}
