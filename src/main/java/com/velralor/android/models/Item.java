/*
 * Models a menu item with sizes, option groups and timesets; it formats the item's price range and
 * decides its menu visibility for an order type and a delivery time. determineMenuVisibility
 * writes menuVisibility, which getMenuVisibility then returns; until that method or
 * setMenuVisibility runs, the value is null.
 */
package com.velralor.android.models;

import com.velralor.android.models.availability.Timeset;
import com.velralor.android.models.availability.Timesets;

import java.util.List;

import org.joda.time.DateTime;

public class Item {
    public int id;
    public String name;
    public String description;
    public String orderType;
    public List<Timeset> timesets;
    public List<ItemSize> sizes;
    public List<OptionGroup> optionGroups;
    public boolean visible;
    public boolean available;
    public boolean supportsItemSpecialInstructions;
    private List<Double> priceRange;
    private MenuVisibility menuVisibility;

    /**
     * Uses priceRange when it has entries; otherwise it uses the prices of sizes, which then must
     * be non-empty. One entry gives "$4.50"; entries 9.0, 4.5 and 12.0 give "$4.50 - $12.00"; with
     * no priceRange, a single size priced 4.5 gives "$4.50 - $4.50".
     */
    public String getPriceRangeAsString() {
        String result = "";
        if(priceRange != null && !priceRange.isEmpty()) {
            if(priceRange.size() == 1) {
                result = String.format("$%.2f", priceRange.get(0));
            }else {
                double min = priceRange.get(0);
                double max = min;
                for(int i = 0; i < priceRange.size(); i++) {
                    double value = priceRange.get(i).doubleValue();
                    if(value < min) {
                        min = value;
                    }else if( value > max) {
                        max = value;
                    }
                    result = String.format("$%.2f - $%.2f", min, max);
                }
            }
        }else {
            double min = sizes.get(0).price;
            double max = min;
            for(int i = 1; i < sizes.size(); i++) {
                double value = sizes.get(i).price;
                if(value < min) {
                    min = value;
                }else if( value > max) {
                    max = value;
                }
            }
            result = String.format("$%.2f - $%.2f", min, max);
        }
        return result;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAvailable() {
        return available;
    }

    public MenuVisibility getMenuVisibility() {
        return menuVisibility;
    }

    public void setMenuVisibility(MenuVisibility menuVisibility) {
        this.menuVisibility = menuVisibility;
    }

    /**
     * The item's orderType string must contain the label, such as "Delivery"; otherwise the item
     * is UNAVAILABLE without the timesets being checked. The lambdas let Timesets read the visible
     * and available flags.
     */
    public void determineMenuVisibility(OrderType orderType, DateTime deliveryDate) {

        if(!this.orderType.contains(orderType.forLabel())){
            this.menuVisibility = MenuVisibility.UNAVAILABLE;
        }else {
            this.menuVisibility = Timesets.determineVisibility(timesets , orderType , deliveryDate, () -> isVisible(), () -> isAvailable());
        }
    }
}
