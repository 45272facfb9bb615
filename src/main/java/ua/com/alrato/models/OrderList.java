/*
 * Holds the reply to an order-list request as read by Gson: a list of error strings and a list of
 * Result entries, each describing one order. Only the result list has a getter; the error list
 * appears only in toString. Fields without @SerializedName use their own names as JSON keys.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class OrderList {
    private List<String> error;
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "OrderList {" +
                "error=" + error +
                ", result=" + result +
                "}";
    }

    /**
     * Static nested, so Gson can build it without an enclosing OrderList. location keeps the
     * coordinates as a raw array, and luggage maps into luggageAllowed.
     */
    public static class Result {

        @SerializedName("_id")
        private String id;

        @SerializedName("customer_id")
        private String customerId;

        @SerializedName("location")
        private double [] location;

        @SerializedName("luggage")
        private boolean luggageAllowed;

        @SerializedName("route_id")
        private String routeId;

        @SerializedName("seats")
        private int seats;

        @SerializedName("state")
        private String state;

        @SerializedName("created_date")
        private String createdDate;

        public String getId() {
            return id;
        }

        public String getCustomerId() {
            return customerId;
        }

        /**
         * Returns the stored array itself, not a copy, so changes made by the caller show up in
         * this object.
         */
        public double[] getLocation() {
            return location;
        }

        public boolean isLuggageAllowed() {
            return luggageAllowed;
        }

        public String getRouteId() {
            return routeId;
        }

        public int getSeats() {
            return seats;
        }

        public String getState() {
            return state;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        /**
         * Arrays.toString prints the coordinate values; concatenating the array directly would
         * print only its type and hash.
         */
        @Override
        public String toString() {
            return "Result {" +
                    "id='" + id + '\'' +
                    ", customerId='" + customerId + '\'' +
                    ", location=" + Arrays.toString(location) +
                    ", luggageAllowed=" + luggageAllowed +
                    ", routeId='" + routeId + '\'' +
                    ", seats=" + seats +
                    ", state='" + state + '\'' +
                    ", createdDate='" + createdDate + '\'' +
                    '}';
        }
    }
}
