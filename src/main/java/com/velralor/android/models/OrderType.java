/*
 * The order types, each mapped by forLabel to the label that Item and MenuCategory search for in
 * their orderType strings.
 */
package com.velralor.android.models;

public enum OrderType {

    DELIVERY, TAKEOUT;

    public String forLabel() {
        String label = "";
        switch (this) {
            case DELIVERY:
                label = "Delivery";
                break;
            case TAKEOUT:
                label = "Takeout";
                break;
        }
        return label;
    }

}
