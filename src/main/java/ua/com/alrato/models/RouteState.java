/*
 * Pairs a route id with a state string for sending; the constructor takes any string.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

/**
 * New state of a route, sent to the server.
 */
public class RouteState {
    /**
     * The id field goes out under the key route_id, not id.
     */
    @SerializedName("route_id")
    private String id;
    private String state;

    public RouteState(String id, String state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    /**
     * Maps each route state to its lowercase string; for example DISABLED gives disabled.
     */
    public enum State {
        NEW("new"),
        ON_ROUTE("on_route"),
        CANCELLED("cancelled"),
        DISABLED("disabled"),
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
