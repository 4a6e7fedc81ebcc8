/*
 * The prices of one option for one size, looked up by sizeId in Option.priceForSize.
 */
package com.velralor.android.models;

public class Price {
    public String sizeId;
    public Double halfPrice;
    public Double wholePrice;
}
