/*
 * One size of an item; its price feeds Item's price range when priceRange is empty.
 */
package com.velralor.android.models;

public class ItemSize {
    public String id;
    public String name;
    public double price;
}
