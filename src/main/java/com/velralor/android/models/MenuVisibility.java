/*
 * The three visibility outcomes that Item and MenuCategory store after determineMenuVisibility.
 */
package com.velralor.android.models;

public enum MenuVisibility {
    INVISIBLE, UNAVAILABLE, AVAILABLE;
}
