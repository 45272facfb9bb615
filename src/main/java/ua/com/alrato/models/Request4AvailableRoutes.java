/*
 * Builds a query for routes near a pickup and destination within a radius, with JSON keys taken
 * from the constants used in @SerializedName. The four-argument constructor copies only the inputs
 * that pass its checks, and the setters can overwrite any field afterwards without checks.
 */
package ua.com.alrato.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class Request4AvailableRoutes {

    public static final String PICKUP_LAT = "pickup_lat";
    public static final String PICKUP_LNG = "pickup_lng";
    public static final String DESTINATION_LAT = "destination_lat";
    public static final String DESTINATION_LNG = "destination_lng";
    public static final String RADIUS = "radius";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String LUGGAGE = "luggage";

    @SerializedName(PICKUP_LAT)
    private double pickup_lat;

    @SerializedName(PICKUP_LNG)
    private double pickup_lng;

    @SerializedName(DESTINATION_LAT)
    private double destination_lat;

    @SerializedName(DESTINATION_LNG)
    private double destination_lng;

    @SerializedName(RADIUS)
    private int radius;

    @SerializedName(CUSTOMER_ID)
    private String customer_id;

    /**
     * Starts customer_id as an empty string rather than null; all coordinates and the radius start
     * at 0.
     */
    public Request4AvailableRoutes() {
        this.customer_id = "";
    }

    /**
     * A null from or to leaves that pair at 0.0, a radius of 0 or less leaves 0, and a null id
     * leaves customer_id null, since super() runs Object's constructor rather than the no-argument
     * one above. Example: (null, to, -5, null) yields pickup 0.0/0.0, radius 0, customer_id null.
     */
    public Request4AvailableRoutes(LatLng from, LatLng to, int radius, String id) {
        super();
        if (from != null) {
            this.pickup_lat = from.latitude;
            this.pickup_lng = from.longitude;
        }
        if (to != null) {
            this.destination_lat = to.latitude;
            this.destination_lng = to.longitude;
        }
        if (radius > 0)
            this.radius = radius;
        if (id != null)
            this.customer_id = id;
    }

    public void setPickup_lat(double pickup_lat) {
        this.pickup_lat = pickup_lat;
    }

    public void setPickup_lng(double pickup_lng) {
        this.pickup_lng = pickup_lng;
    }

    public void setDestination_lat(double destination_lat) {
        this.destination_lat = destination_lat;
    }

    public void setDestination_lng(double destination_lng) {
        this.destination_lng = destination_lng;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    @Override
    public String toString() {
        return "Request4AvailableRoutes{" +
                "pickup_lat=" + pickup_lat +
                ", pickup_lng=" + pickup_lng +
                ", destination_lat=" + destination_lat +
                ", destination_lng=" + destination_lng +
                ", radius=" + radius +
                ", customer_id='" + customer_id + '\'' +
                '}';
    }
}
