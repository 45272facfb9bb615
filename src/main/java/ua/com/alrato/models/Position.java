/*
 * Collects a customer id and a latitude and longitude pair through setters, to be serialized into
 * a position update.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

/**
 * A customer's current position, sent to the server.
 */
public class Position {
    @SerializedName("customer_id")
    private String customerId;
    /**
     * Coordinates go out under position_lat and position_lng; any not set are serialized as 0.0.
     */
    @SerializedName("position_lat")
    private double latitude;
    @SerializedName("position_lng")
    private double longitude;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
