/*
 * Plain record of a transaction's totals and its line items. Item is an inner class that is not
 * static, so each Item must be created through a Transaction instance.
 */
package com.velralor.android.models;

import java.util.List;

/**
 * Describes a transaction and its items.
 */
public class Transaction {
    public String id;
    public String affiliation;
    public double revenue;
    public double tax;
    public double shipping;
    public List<Item> items;

    public class Item {
        public String name;
        public String sku;
        public String category;
        public double price;
        public long quantity;
    }
}
