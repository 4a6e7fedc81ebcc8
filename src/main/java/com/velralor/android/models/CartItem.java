/*
 * Describes one cart line: menu item, quantity, price, chosen size and options, participant and
 * coupon data. It is both Parcelable and JSON-serializable. Nested SelectedOption records each
 * chosen option by group and option id, and shouldShowOptionGroup walks a menu Item's option tree
 * to decide which option groups the current selections unlock. getOptionsText joins the option
 * labels once and caches the result, and CartItemSerializer drops a zero cartParticipantId from
 * the JSON.
 */
package com.velralor.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CartItem implements Parcelable {
    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        public CartItem createFromParcel(Parcel parcel) {
            return new CartItem(parcel);
        }

        public CartItem[] newArray(int i) {
            return new CartItem[i];
        }
    };
    public int id;
    public int menuItemId;
    public int quantity;
    public float price;
    public String name;
    public String labelFor;
    public String specialInstructions;
    public String sizeId;
    public List<SelectedOption> selectedOptions;
    public List<String> optionsText;
    public String couponCode;
    public long cartParticipantId;
    public CartParticipant cartParticipant;
    public List<CartItemOptions> options;
    public long customerId;

    /**
     * One chosen option, identified by group and option id, with a quantity and a half value. It
     * is parcelled in the same four-field order it is read.
     */
    public static class SelectedOption implements Parcelable {
        public static final Creator<SelectedOption> CREATOR = new Creator<SelectedOption>() {
            public SelectedOption createFromParcel(Parcel parcel) {
                return new SelectedOption(parcel);
            }

            public SelectedOption[] newArray(int i) {
                return new SelectedOption[i];
            }
        };
        public String optionGroupId;
        public String optionId;
        public int quantity;
        public int half;

        public SelectedOption() {

        }

        public SelectedOption(Parcel parcel) {
            optionGroupId = parcel.readString();
            optionId = parcel.readString();
            quantity = parcel.readInt();
            half = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(optionGroupId);
            parcel.writeString(optionId);
            parcel.writeInt(quantity);
            parcel.writeInt(half);
        }
    }

    /**
     * Transient, so Gson skips this cached join when serializing.
     */
    private transient String optionsTextString;

    public String getOptionsText() {
        // Joins only on the first call that sees a non-empty list and later changes to optionsText
        // are ignored, e.g. ["Large", "Extra cheese"] yields "Large, Extra cheese". A null or
        // empty list returns null.
        if (optionsTextString == null && optionsText != null && optionsText.size() > 0) {
            optionsTextString = Joiner.on(", ").join(optionsText);
        }

        return optionsTextString;
    }

    public CartItem() {

    }

    public CartItem(Parcel parcel) {
        this.id = parcel.readInt();
        this.menuItemId = parcel.readInt();
        this.quantity = parcel.readInt();
        this.price = parcel.readFloat();
        this.name = parcel.readString();
        this.labelFor = parcel.readString();
        this.specialInstructions = parcel.readString();
        this.sizeId = parcel.readString();
        this.selectedOptions = new ArrayList<SelectedOption>();
        parcel.readTypedList(this.selectedOptions, SelectedOption.CREATOR);
        this.optionsText = new ArrayList<String>();
        parcel.readStringList(this.optionsText);
        this.couponCode = parcel.readString();
        this.cartParticipantId = parcel.readLong();
        // readParcelable gives back null when null was written, so an item without a participant
        // round-trips.
        this.cartParticipant = parcel.readParcelable(CartParticipant.class.getClassLoader());
        // The sized list is filled below, after customerId, because writeToParcel writes
        // customerId before options. Parcel order differs from field order here, so both sides
        // must change together.
        this.options = new ArrayList<CartItemOptions>(16);
        this.customerId = parcel.readLong();
        parcel.readTypedList(options, CartItemOptions.CREATOR);
    }

    /**
     * Returns true when any selection lies directly in the target group, or when a selected
     * option, found anywhere in the item's option tree, has the target among its child groups. A
     * null selection list returns false.
     */
    public boolean shouldShowOptionGroup(Item item, OptionGroup targetOptionGroup) {
        boolean result = false;

        if (selectedOptions != null) {
            for (SelectedOption selectedOption : selectedOptions) {
                if (selectedOption.optionGroupId.equals(targetOptionGroup.id)) {
                    result = true;
                    break;
                }
                else {
                    // Looks the selected option up across all nesting levels so that its child
                    // groups can be checked.
                    Option option = getOption(item.optionGroups, selectedOption.optionId);
                    if (option != null && option.optionGroups != null) {
                        for (OptionGroup optionGroup : option.optionGroups) {
                            if (optionGroup.id.equals(targetOptionGroup.id)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Depth-first search: each option is checked before its own nested groups, and the first match
     * wins. Returns null when nothing matches or optionGroups is null.
     */
    private Option getOption(List<OptionGroup> optionGroups, String optionId) {
        Option optionLookingFor = null;
        if (optionGroups != null) {
            for (OptionGroup optionGroup : optionGroups) {
                for (Option o : optionGroup.options) {
                    if (o.id.equals(optionId)) {
                        return o;
                    }

                    // Search nested option groups recursively
                    optionLookingFor = getOption(o.optionGroups, optionId);
                    if (optionLookingFor != null) {
                        return optionLookingFor;
                    }
                }
            }
        }

        return optionLookingFor;
    }

    /**
     * Returns the first selection with the same option id, or null; selections with a null
     * optionId are skipped.
     */
    public SelectedOption detectSelectedOption(Option option) {
        if (selectedOptions != null) {
            for (SelectedOption selected : selectedOptions) {
                if (selected.optionId != null && selected.optionId.equals(option.id)) {
                    return selected;
                }
            }
        }

        return null;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must match the Parcel constructor's order, including customerId written before options.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.menuItemId);
        parcel.writeInt(this.quantity);
        parcel.writeFloat(this.price);
        parcel.writeString(this.name);
        parcel.writeString(this.labelFor);
        parcel.writeString(this.specialInstructions);
        parcel.writeString(this.sizeId);
        parcel.writeTypedList(selectedOptions);
        parcel.writeStringList(optionsText);
        parcel.writeString(this.couponCode);
        parcel.writeLong(this.cartParticipantId);
        parcel.writeParcelable(this.cartParticipant, flags);
        parcel.writeLong(this.customerId);
        parcel.writeTypedList(options);
    }

    /**
     * Converts through a new plain Gson rather than the context, so this serializer is not invoked
     * again on the same item and default field-name keys apply.
     */
    public static class CartItemSerializer implements JsonSerializer<CartItem> {

        @Override
        public JsonElement serialize(CartItem src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            Gson gson = new Gson();
            JsonObject jsonObject = (JsonObject) gson.toJsonTree(src);
            // A zero id is removed, so the key is left out of the JSON rather than sent as 0.
            if (src.cartParticipantId == 0) {
                jsonObject.remove("cartParticipantId");
            }
            return jsonObject;
        }
    }
}
