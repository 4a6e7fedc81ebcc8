/*
 * Carries a list of orders; getOrders returns the held list itself, not a copy.
 */
package com.velralor.android.responses;

import com.velralor.android.models.Order;

import java.util.List;

public class OrdersResponse {
    private List<Order> orders;

    public List<Order> getOrders() {
        return orders;
    }
}
