/*
 * Holds a reply made of an error string array and one result, which carries a customer id,
 * coordinates and a route state. The fields are package-private and read through getters.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

public class CustomerPosition {
    @SerializedName("error")
    String[] error;
    @SerializedName("result")
    HisResult result;


    public String[] getError() {
        return error;
    }

    public HisResult getResult() {
        return result;
    }

    public class HisResult {

        @SerializedName("_id")
        private String _id;
        
        @SerializedName("position_lat")
        private double position_lat;
        
        @SerializedName("position_lng")
        private double position_lng;
        
        @SerializedName("route_state")
        private String route_state;


        public String getCustomerId() {
            return _id;
        }

        /**
         * A missing coordinate reads as 0.0, because the fields are primitive doubles.
         */
        public double getLat() {
            return position_lat;
        }

        public double getLng() {
            return position_lng;
        }

        /**
         * Returns true only when route_state is missing or null in the reply; any non-null value
         * gives false.
         */
        public boolean getState() {
            return route_state == null;
        }

        @Override
        public String toString() {
            return "Result {" +
                    "_id='" + _id + '\'' +
                    ", position_lat=" + position_lat +
                    ", position_lng=" + position_lng +
                    ", route_state=" + route_state +
                    '}';
        }
    }

}
