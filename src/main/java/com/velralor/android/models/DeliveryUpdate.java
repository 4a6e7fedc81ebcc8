/*
 * Describes one status change of a delivery and turns its status name into an enum value, a
 * driver-has-food flag and a sentence for the customer. statusName is the shared input:
 * getUpdateStatus, doesDriverHaveFood and getStatusMsg each parse it with
 * DeliveryUpdateStatus.valueOf, so it must match a constant name exactly, case included.
 * getStatusMsg fills in the driver, pronoun and restaurant names, with generic wording when they
 * are null.
 */
package com.velralor.android.models;

public class DeliveryUpdate {
    private long id;
    private long orderId;
    private String createdAt;
    private String statusName;
    private Long driverId;
    private boolean foodIsReady;
    private String driverFirstName;
    private String driverPossessivePronoun;
    private String restaurantName;
    private String driverPhotoUrl;
    /**
     * Being transient keeps this out of serialization, so a copy rebuilt from serialized data
     * formats the message again on its first call.
     */
    private transient String statusMsg; //cached so we don't have to do formatting each time this is requested

    public long getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStatusName() {
        return statusName;
    }

    public Long getDriverId() {
        return driverId;
    }

    public String getDriverPhotoUrl() {
        return driverPhotoUrl;
    }

    /**
     * Builds the message once and reuses it while it is non-null. A name that matches no constant
     * returns null without caching, so each later call parses again. Example: statusName "arrived"
     * with driverFirstName null and foodIsReady false gives "Your driver is at the restaurant, but
     * your food isn't ready yet.  We'll let you know when it is."
     */
    public String getStatusMsg() {
        if (statusMsg == null) {
            String driver = (driverFirstName != null)? driverFirstName : "Your driver";
            String theirs = (driverPossessivePronoun != null)? driverPossessivePronoun : "their";
            String restaurant = (restaurantName != null)? restaurantName : "the restaurant";

            DeliveryUpdateStatus status;
            try {
                status = DeliveryUpdateStatus.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                statusMsg = null;
                return statusMsg;
            }

            switch (status) {
                case unassigned:
                case orderPlaced:
                    statusMsg = "Thank you for your order. Your order is being processed now. Updates should begin shortly.";
                    break;
                case claimed:
                    statusMsg = "An OrderUp driver has accepted your delivery request.";
                    break;
                case sent_to_restaurant:
                    statusMsg = String.format("Your order has made its way to %s.", restaurant);
                    break;
                case en_route_to_restaurant:
                    statusMsg = String.format("%s is on the way to get your food.", driver);
                    break;
                case arrived:
                    if (foodIsReady)
                        statusMsg = String.format("%s is at the restaurant and your food is ready. Your food should be to you soon.", driver);
                    else
                        statusMsg = String.format("%s is at the restaurant, but your food isn't ready yet.  We'll let you know when it is.", driver);
                    break;
                case left:
                    statusMsg = String.format("%s just left the restaurant. Your food's a-comin'!", driver);
                    break;
                case en_route_to_customer:
                    statusMsg = String.format("Set the table! %s is on %s way with your food!", driver, theirs);
                    break;
                case near_customer:
                    statusMsg = String.format("%s is pulling up! It's food time!", driver);
                    break;
                case delivered:
                    statusMsg = "BOOM! Enjoy your food!";
                    break;
                case canceled:
                    statusMsg = "Your order has been canceled";
                    break;

                // Only the unknown constant reaches this, since every other constant has its own
                // case; it echoes the raw name between exclamation marks.
                default:
                    statusMsg = String.format("!!!!%s!!!!!", statusName);
                    break;
            }
        }
        return statusMsg;
    }

    /**
     * Unlike getStatusMsg, this maps an unrecognized name to unknown instead of returning null.
     */
    public DeliveryUpdateStatus getUpdateStatus() {
        DeliveryUpdateStatus status;
        try {
            status = DeliveryUpdateStatus.valueOf(statusName);
        } catch (IllegalArgumentException e) {
            status = DeliveryUpdateStatus.unknown;
        }
        return status;
    }

    /**
     * True for the four states from leaving the restaurant onward; every earlier state, canceled,
     * unknown and unrecognized names give false.
     */
    public boolean doesDriverHaveFood() {
        try {
            DeliveryUpdateStatus status = DeliveryUpdateStatus.valueOf(statusName);
            switch (status) {
                case left:
                case en_route_to_customer:
                case near_customer:
                case delivered:
                    return true;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return orderId + " " + statusName + " " + createdAt;
    }

    /**
     * valueOf matches status strings against these constant names, so renaming one changes
     * parsing; unknown is the fallback that getUpdateStatus uses.
     */
    public enum DeliveryUpdateStatus {
        unassigned,
        orderPlaced,
        sent_to_restaurant,
        claimed,
        en_route_to_restaurant,
        arrived,
        left,
        en_route_to_customer,
        near_customer,
        delivered,
        canceled,
        unknown
    }
}
