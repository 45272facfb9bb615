/*
 * Reads an order reply: a list of error strings and a result holding only an _id, exposed through
 * getId; each getter returns null when its key is absent.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderResponse {

    private List<String> error;
    private Result result;

    public List<String> getError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    public class Result {
        @SerializedName("_id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
