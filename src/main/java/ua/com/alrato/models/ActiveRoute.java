/*
 * Carries a driver's new route as a body: customer id, pickup and destination text, a polyline
 * string, a price and a seat count. Callers fill it through setters before it is serialized;
 * customerId and polyline can be set but not read back here.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

/**
 * The route a driver is posting: sent as the body of a new route.
 */
public class ActiveRoute {
    /**
     * Serialized under the snake_case key customer_id.
     */
    @SerializedName("customer_id")
    private String customerId;
    private String pickup;
    private String destination;
    private String polyline;
    private int price;
    private int seats;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }
}
