/*
 * Builds the body of an order request from customer id, route id, coordinates, seat count and
 * luggage flag. Fill it through the full constructor, or the empty one followed by setters; fields
 * never set keep their defaults (null, 0.0, 0, false). It has no getters.
 */
package ua.com.alrato.models;

public class PostOrder {
        private String customer_id;
        private String route_id;
        private double lat;
        private double lng;
        private int seats;
        private boolean luggage;

    public PostOrder(){
    }
    public PostOrder(String customer_id, String route_id, double lat, double lng, int seats, boolean luggage) {
        this.customer_id = customer_id;
        this.route_id = route_id;
        this.lat = lat;
        this.lng = lng;
        this.seats = seats;
        this.luggage = luggage;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setRoute_id(String route_id) {
        this.route_id = route_id;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public void setLuggage(boolean luggage) {
        this.luggage = luggage;
    }

}
