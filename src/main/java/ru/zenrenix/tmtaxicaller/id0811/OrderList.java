/*
 * Process-wide cache from order id to the most recently loaded Order, filled by the polling
 * service and read by id. The lazily created singleton uses double-checked locking on a volatile
 * field, and put and get lock the instance, so putting an existing id replaces the stored order.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import java.util.HashMap;

public class OrderList {

    private static volatile OrderList mInstance;

    private HashMap<String, Order> mOrders;

    public static OrderList instance() {
        if (mInstance == null) {
            synchronized (OrderList.class) {
                if (mInstance == null) {
                    mInstance = new OrderList();
                }
            }
        }

        return mInstance;
    }

    private OrderList() {
        mOrders = new HashMap<String, Order>();
    }

    public static void put(Order order) {
        OrderList instance = instance();
        synchronized (instance) {
            instance.mOrders.put(order.getId(), order);
        }
    }

    public static Order get(String id) {
        OrderList instance = instance();
        synchronized (instance) {
            return instance.mOrders.get(id);
        }
    }
}
