/*
 * Holds an option-group restriction as a type phrase and an amount, with checks that compare the
 * type against fixed phrases.
 */
package com.velralor.android.models;

/**
 * Defines an option group restriction.
 */
public class Restriction {
    public String type;
    public int amount;

    /**
     * @return a string representing the restriction
     */
    @Override
    public String toString() {
        // Only the "Must choose" and "Can choose" types show the amount, as in "Must choose 2";
        // other types print the type alone.
        if (isLimited()) {
            return type + " " + amount;
        } else {
            return type;
        }
    }

    // ----------------------------------------------------------------
    // VALIDATION METHODS / ATTRIBUTES
    // ----------------------------------------------------------------

    public boolean isSingle() {
        return amount == 1;
    }

    public boolean isMust() {
        // A null type throws here, because equals is called on type.
        return type.equals("Must choose");
    }

    public boolean isLimited() {
        return (type.equals("Must choose") || type.equals("Can choose"));
    }
}
