/*
 * Pairs an order id with a state string for sending; the constructor takes any string.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

/**
 * New state of an order, sent to the server.
 */
public class OrderStatus {
    /**
     * Sent under the JSON key order_id.
     */
    @SerializedName("order_id")
    private String orderId;
    private String state;

    public OrderStatus(String orderId, String state) {
        this.orderId = orderId;
        this.state = state;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Maps each named order state to its lowercase string, which a caller can pass to the
     * constructor as state; for example ON_ROUTE gives on_route.
     */
    public enum State {
        NEW("new"),
        CONFIRMED("confirmed"),
        CANCELLED("cancelled"),
        ON_ROUTE("on_route"),
        DONE("done");

        private String value;

        State(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
