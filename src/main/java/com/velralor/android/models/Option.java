/*
 * A selectable option with prices per size and nested option groups.
 */
package com.velralor.android.models;

import java.util.List;

public class Option {

    public String id;
    public String optionGroupId;
    public String name;
    public boolean standard;
    public List<Price> prices;
    public List<OptionGroup> optionGroups;

    /**
     * Returns the first price whose sizeId equals the given id, or null when none matches.
     */
    public Price priceForSize(String sizeId) {
        Price result = null;
        for(Price price : prices) {
            if(price.sizeId.equals(sizeId)) {
                result = price;
                break;
            }
        }
        return result;
    }
}
