/*
 * Wraps the order endpoints of an OrderUpApi client as RxJava observables. Each method takes the
 * client's observable, attaches retryWhen with a RetryHTTPWithDelay so failed subscriptions can be
 * retried, and moves subscription onto the io scheduler. The list and single order calls also
 * unwrap the response envelope. A single shared instance comes from init, and getInstance returns
 * null until init has run.
 */
package com.velralor.android.data;

import com.velralor.android.models.Delivery;
import com.velralor.android.models.Order;
import com.velralor.android.network.OrderUpApi;
import com.velralor.android.pipboy.rx.RetryHTTPWithDelay;
import com.velralor.android.responses.OrderResponse;
import com.velralor.android.responses.OrdersResponse;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OrderDM {
    private static OrderDM instance;
    private OrderUpApi client;

    public synchronized Observable<List<Order>> getOrders() {
        // synchronized only guards building the chain; the work done on subscription runs later on
        // an io thread, when a caller subscribes.
        return client.getOrders().retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(new Func1<OrdersResponse, List<Order>>() {
                    @Override
                    public List<Order> call(OrdersResponse ordersResponse) {
                        return ordersResponse.getOrders();
                    }
                });
    }

    public Observable<Order> getOrder(long orderId) {
        return client.getOrder(orderId).retryWhen(new RetryHTTPWithDelay(1))
                .subscribeOn(Schedulers.io())
                .map(new Func1<OrderResponse, Order>() {
                    @Override
                    public Order call(OrderResponse orderResponse) {
                        return orderResponse.getOrder();
                    }
                });
    }

    public Observable<Delivery> getOrderDelivery(long orderId) {
        return client.getOrderDelivery(orderId).retryWhen(new RetryHTTPWithDelay(1)).subscribeOn(Schedulers.io());
    }

    /**
     * Each call replaces the shared instance, so references taken earlier from getInstance keep
     * the old client.
     */
    public static OrderDM init(OrderUpApi client) {
        instance = new OrderDM();
        instance.client = client;
        return instance;
    }

    public static OrderDM getInstance() {
        return instance;
    }

    private OrderDM() {
    }
}
