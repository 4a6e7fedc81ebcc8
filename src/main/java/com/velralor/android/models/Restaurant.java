/*
 * Models a restaurant with payment, location and menu data, and can be passed between Android
 * components through Parcelable. The parcel constructor and writeToParcel must handle the same
 * fields in the same order. marketSlug, timesets, mobileRedirectUrl, groupOrdersAccepted and
 * menuCategories are not part of the parcel, so they come back at their default values.
 * scrubCategories prunes the menu tree in place for an order type and ready time.
 * getAvailableTimeRange builds a readable hours label from the timeset in effect.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Joiner;
import com.velralor.android.models.availability.DayHours;
import com.velralor.android.models.availability.Timeset;
import com.velralor.android.models.availability.Timesets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class Restaurant implements Parcelable {

    public static final String RESTAURANT = "restaurant";

    public long id;
    public String name;
    public String logo;
    public String primaryColor;
    public long marketId;
    public String marketSlug;
    public String slug;
    public int exposure;
    public boolean acceptsVisa;
    public boolean acceptsMastercard;
    public boolean acceptsAmex;
    public boolean acceptsDiscover;
    public boolean acceptsTips;
    public boolean acceptsCash;
    public boolean acceptsCreditCards;
    public boolean acceptsSavedCards;
    public boolean acceptsCardNumber;
    public boolean active;
    public double latitude;
    public double longitude;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zipCode;
    public String phone;
    public List<Timeset> timesets;
    public String mobileRedirectUrl;
    public String mobileBackgroundImageUrl;
    public boolean groupOrdersAccepted;
    public boolean acceptsLoyaltyCash;
    public List<CampusCreditCard> campusPaymentCards;
    public String promotionalMessage;
    public String disclaimerMessage;
    public boolean supportsItemSpecialInstructions;
    public boolean supportsOrderSpecialInstructions;

    /**
     * Boxed so it can be null. The parcel writes a flag byte first to record whether a value
     * follows.
     */
    private Double randomExposure;
    public List<MenuCategory> menuCategories;
    public boolean delivery;
    public boolean takeout;
    public boolean transmitCreditCardToRestaurant;

    /**
     * Needs both the active flag and a matching timeset. An inactive restaurant is reported
     * unavailable without looking at the timesets.
     */
    public boolean isAvailable(OrderType orderType, DateTime readyTime) {
        return active && Timesets.isAvailable(timesets, orderType, readyTime);
    }

    /**
     * Joins the address parts with comma and space, dropping null parts but keeping empty strings.
     * An empty address2 therefore gives two separators in a row, as in "1 Main St, , Springfield".
     */
    public String address() {
        return Joiner.on(", ")
                .skipNulls()
                .join(address1, address2, city, state, zipCode);
    }

    @Override
    public String toString() {
        return "Restaurant<id: " + id + " name: " + name + ">";
    }

    public Restaurant() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one method must be
     * made in the other too, or every later field is read from the wrong bytes.
     */
    protected Restaurant(Parcel in) {
        id = in.readLong();
        name = in.readString();
        logo = in.readString();
        primaryColor = in.readString();
        marketId = in.readLong();
        slug = in.readString();
        exposure = in.readInt();
        // Each boolean travels as one byte, and any non-zero byte reads as true.
        acceptsVisa = in.readByte() != 0;
        acceptsMastercard = in.readByte() != 0;
        acceptsAmex = in.readByte() != 0;
        acceptsDiscover = in.readByte() != 0;
        acceptsTips = in.readByte() != 0;
        acceptsCash = in.readByte() != 0;
        acceptsCreditCards = in.readByte() != 0;
        acceptsSavedCards = in.readByte() != 0;
        acceptsCardNumber = in.readByte() != 0;
        active = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
        phone = in.readString();
        // A 0 flag byte means null and no double follows; a 1 means the double comes next.
        randomExposure = in.readByte() == 0 ? null : in.readDouble();
        delivery = in.readByte() != 0;
        takeout = in.readByte() != 0;
        transmitCreditCardToRestaurant = in.readByte() != 0;
        mobileBackgroundImageUrl = in.readString();
        acceptsLoyaltyCash = in.readByte() != 0;
        // readTypedList fills an existing list, so one is created first; the capacity of 3 is only
        // an initial size.
        campusPaymentCards = new ArrayList<CampusCreditCard>(3);
        in.readTypedList(campusPaymentCards, CampusCreditCard.CREATOR);
        promotionalMessage = in.readString();
        disclaimerMessage = in.readString();
        supportsItemSpecialInstructions = in.readByte() != 0;
        supportsOrderSpecialInstructions = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(primaryColor);
        dest.writeLong(marketId);
        dest.writeString(slug);
        dest.writeInt(exposure);
        dest.writeByte((byte) (acceptsVisa ? 1 : 0));
        dest.writeByte((byte) (acceptsMastercard ? 1 : 0));
        dest.writeByte((byte) (acceptsAmex ? 1 : 0));
        dest.writeByte((byte) (acceptsDiscover ? 1 : 0));
        dest.writeByte((byte) (acceptsTips ? 1 : 0));
        dest.writeByte((byte) (acceptsCash ? 1 : 0));
        dest.writeByte((byte) (acceptsCreditCards ? 1 : 0));
        dest.writeByte((byte) (acceptsSavedCards ? 1 : 0));
        dest.writeByte((byte) (acceptsCardNumber ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
        dest.writeString(phone);
        // Writes the presence flag that the parcel constructor checks before it reads the double.
        if (randomExposure == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(randomExposure);
        }
        dest.writeByte((byte) (delivery ? 1 : 0));
        dest.writeByte((byte) (takeout ? 1 : 0));
        dest.writeByte((byte) (transmitCreditCardToRestaurant ? 1 : 0));
        dest.writeString(mobileBackgroundImageUrl);
        dest.writeByte((byte) (acceptsLoyaltyCash ? 1 : 0));
        dest.writeTypedList(campusPaymentCards);
        dest.writeString(promotionalMessage);
        dest.writeString(disclaimerMessage);
        dest.writeByte((byte) (supportsItemSpecialInstructions ? 1 : 0));
        dest.writeByte((byte) (supportsOrderSpecialInstructions ? 1 : 0));
    }

    /**
     * Scans through the menu removing items that shouldn't be shown for the
     * given time/order type combination.
     */
    public List<MenuCategory> scrubCategories(OrderType orderType, DateTime readyTime) {
        // Removes through the iterator so categories can be dropped during the walk. This changes
        // menuCategories itself, and the same list is returned. A null menuCategories throws here.
        Iterator<MenuCategory> catItr = menuCategories.iterator();
        while (catItr.hasNext()) {
            MenuCategory category = catItr.next();
            // Top-level categories are given AVAILABLE as their parent state, so each one works
            // out its own visibility.
            scrubCategory(category, orderType, readyTime, MenuVisibility.AVAILABLE);
            if (category.getMenuVisibility() == MenuVisibility.INVISIBLE) {
                catItr.remove();
            }
        }
        return menuCategories;
    }

    /**
     * Prunes one category recursively. It first sets its own state, then prunes its subcategories
     * with that state as their parent, then prunes its items.
     */
    private void scrubCategory(MenuCategory category, OrderType orderType, DateTime readyTime, MenuVisibility parentVis) {
        if (parentVis == MenuVisibility.AVAILABLE) {
            category.determineMenuVisibility(orderType, readyTime);
        } else {
            // A parent that is not AVAILABLE forces its state down the tree. For example, under an
            // UNAVAILABLE category every kept subcategory becomes UNAVAILABLE without its own
            // hours being checked.
            category.setMenuVisibility(parentVis);
        }
        if (category.subcategories != null && category.subcategories.size() > 0) {
            Iterator<MenuCategory> subCatItr = category.subcategories.iterator();
            while (subCatItr.hasNext()) {
                MenuCategory subcategory = subCatItr.next();
                // Passing this category's state down means an INVISIBLE category makes all its
                // subcategories INVISIBLE, so they are removed.
                scrubCategory(subcategory, orderType, readyTime, category.getMenuVisibility());
                if (subcategory.getMenuVisibility() == MenuVisibility.INVISIBLE) {
                    subCatItr.remove();
                }
            }
        }
        if (category.items != null && category.items.size() > 0) {
            Iterator<Item> itemItr = category.items.iterator();
            while (itemItr.hasNext()) {
                Item item = itemItr.next();
                // Unlike subcategories, items always work out their own visibility, so an
                // INVISIBLE item is dropped even under an AVAILABLE category.
                item.determineMenuVisibility(orderType, readyTime);
                if (item.getMenuVisibility() == MenuVisibility.INVISIBLE) {
                    itemItr.remove();
                } else {
                    // A visible item in an UNAVAILABLE category is downgraded to UNAVAILABLE.
                    // Items under an INVISIBLE category keep their own state, because only
                    // UNAVAILABLE is pushed down here.
                    if (category.getMenuVisibility() == MenuVisibility.UNAVAILABLE) {
                        item.setMenuVisibility(MenuVisibility.UNAVAILABLE);
                    }
                }
            }
        }
    }

    /**
     * Creates a pretty string indicating when the restaurant is available.
     */
    public String getAvailableTimeRange(DateTime readyTime, OrderType orderType) {
        // Falls through to the unavailable message when the restaurant is inactive, when no
        // timeset is in effect, or when no day-hours entry adds any text.
        if (isAvailable(orderType, readyTime)) {
            Timeset timeset = Timesets.inEffect(timesets, orderType, readyTime);
            if (timeset != null) {
                // Entries for the ready time's day are visited in list order. The first open entry
                // in effect at the ready time starts the text, and each later open entry is
                // appended as another range, whether or not it is in effect.
                List<DayHours> hours = timeset.hours.forTime(readyTime);
                StringBuilder sb = new StringBuilder(256);
                for (DayHours dayHours : hours) {
                    if (!dayHours.isClosed() && (dayHours.isInEffect(readyTime.toLocalTime()) || sb.length() > 0)) {

                        // With an end time, the first clause reads "<label> available until
                        // 9:00PM" and a later one adds ", 5:00PM to 11:00PM", using the "h:mma"
                        // pattern.
                        if (dayHours.end != null) {
                            LocalTime endTime = dayHours.getEndTime();
                            if (sb.length() == 0) {
                                sb.append(orderType.forLabel())
                                        .append(" available until ")
                                        .append(endTime.toString("h:mma"));
                            } else {
                                sb.append(", ")
                                        .append(dayHours.getStartTime().toString("h:mma"))
                                        .append(" to ")
                                        .append(endTime.toString("h:mma"));
                            }
                        } else {
                            // A null end means the hours run on into the next day, so the end time
                            // comes from next-day entries whose start is null. Each such entry
                            // appends its own clause, so several matches give several clauses.
                            List<DayHours> nextDayHours = timeset.hours.forNextDay(readyTime);
                            for (DayHours nextDay : nextDayHours) {
                                if (nextDay.start == null) {
                                    LocalTime endTime = nextDay.getEndTime();
                                    if (sb.length() == 0) {
                                        sb.append(orderType.forLabel())
                                                .append(" available until ")
                                                .append(endTime.toString("h:mma"));
                                    } else {
                                        sb.append(", ")
                                                .append(dayHours.getStartTime().toString("h:mma"))
                                                .append(" to ")
                                                .append(endTime.toString("h:mma"));
                                    }
                                }
                            }
                        }
                    }
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
        }
        return orderType.forLabel() + " is currently unavailable";
    }

    /**
     * Android uses this to rebuild instances from a parcel through the protected constructor and
     * to allocate typed arrays.
     */
    public static final Parcelable.Creator<Restaurant> CREATOR = new Parcelable.Creator<Restaurant>() {
        @Override
        public Restaurant createFromParcel(Parcel source) {
            return new Restaurant(source);
        }

        @Override
        public Restaurant[] newArray(int size) {
            return new Restaurant[size];
        }
    };
}
