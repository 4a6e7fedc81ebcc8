/*
 * A menu category with nested subcategories and items, whose menuVisibility follows the same rule
 * as Item. An order type missing from orderType makes the category UNAVAILABLE; otherwise Timesets
 * decides from the timesets, the delivery date and the visible and available flags.
 * determineMenuVisibility does not descend into subcategories or items, so each one needs its own
 * call.
 */
package com.velralor.android.models;

import com.velralor.android.models.availability.Timeset;
import com.velralor.android.models.availability.Timesets;

import java.util.List;

import org.joda.time.DateTime;

public class MenuCategory {
    public int id;
    public String name;
    public String description;
    public String orderType;
    public List<Timeset> timesets;
    public boolean visible;
    public boolean available;
    public List<MenuCategory> subcategories;
    public List<Item> items;
    private MenuVisibility menuVisibility;

    public MenuVisibility getMenuVisibility() {
        return menuVisibility;
    }

    public void setMenuVisibility(MenuVisibility menuVisibility) {
        this.menuVisibility = menuVisibility;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isVisible() {
        return visible;
    }

    public void determineMenuVisibility(OrderType orderType, DateTime deliveryDate) {
        if(!this.orderType.contains(orderType.forLabel())){
            this.menuVisibility = MenuVisibility.UNAVAILABLE;
        }else {
            this.menuVisibility = Timesets.determineVisibility(timesets, orderType, deliveryDate, () -> isVisible(), () -> isAvailable());
        }
    }
}
