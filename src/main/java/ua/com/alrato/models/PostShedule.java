/*
 * Builds a schedule request in one of two shapes chosen by the constructor. The passenger form
 * copies pickup and destination coordinates from LatLng points and takes its mode from
 * Customer.State.passenger; the driver form takes an encoded polyline instead and takes its mode
 * from Customer.State.driver. Whichever shape is not used keeps its defaults, a null polyline or
 * 0.0 coordinates.
 */
package ua.com.alrato.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class PostShedule {
    @SerializedName("customer_id")
    private String customerId;
    /**
     * Deprecated but still public; it starts as true and is printed by toString.
     */
    @Deprecated
    public boolean iterative = true;
    private String polyline;
    @SerializedName("pickup_lat")
    private double pickupLatitude;
    @SerializedName("pickup_lng")
    private double pickupLongitude;
    @SerializedName("destination_lat")
    private double destinationLatitude;
    @SerializedName("destination_lng")
    private double destinationLongitude;
    private String mode;
    private String days;
    @SerializedName("start_time")
    private int startTime;
    @SerializedName("end_time")
    private int endTime;

    /**
     * pickup and destination must not be null, since their latitude and longitude are read
     * directly.
     */
    public PostShedule(String customerId, LatLng pickup, LatLng destination, String days, int start, int end) {
        this.customerId = customerId;
        this.pickupLatitude = pickup.latitude;
        this.pickupLongitude = pickup.longitude;
        this.destinationLatitude = destination.latitude;
        this.destinationLongitude = destination.longitude;
        this.mode = Customer.State.passenger.toString();
        this.days = days;
        this.startTime = start;
        this.endTime = end;
    }

    /**
     * In both forms days, start and end are stored as given, with no range check.
     */
    public PostShedule(String customerId, String polyline, String days, int start, int end) {
        this.customerId = customerId;
        this.polyline = polyline;
        this.mode = Customer.State.driver.toString();
        this.days = days;
        this.startTime = start;
        this.endTime = end;
    }

    @Override
    public String toString() {
        return "PostShedule{" +
                "customerId='" + customerId + '\'' +
                ", polyline='" + polyline + '\'' +
                ", pickupLatitude=" + pickupLatitude +
                ", pickupLongitude=" + pickupLongitude +
                ", destinationLatitude=" + destinationLatitude +
                ", destinationLongitude=" + destinationLongitude +
                ", mode='" + mode + '\'' +
                ", days='" + days + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", iterative=" + iterative +
                '}';
    }
}
