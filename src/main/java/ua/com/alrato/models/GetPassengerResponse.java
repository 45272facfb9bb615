package ua.com.alrato.models;

import java.util.List;

/**
 * Reply listing the ids of the orders on a route.
 */
public class GetPassengerResponse {
    private List<String> error;
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private List<String> orders;

        public List<String> getOrders() {
            return orders;
        }
    }
}
