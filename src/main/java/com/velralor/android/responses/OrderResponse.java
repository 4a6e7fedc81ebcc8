/*
 * Carries a single order, exposed read-only through getOrder.
 */
package com.velralor.android.responses;

import com.velralor.android.models.Order;

public class OrderResponse {
    private Order order;

    public Order getOrder() {
        return order;
    }
}
