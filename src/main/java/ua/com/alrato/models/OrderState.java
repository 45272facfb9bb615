/*
 * Reads a reply carrying the state of one order: an error array and a HisResult with the order's
 * _id and its state string. toString prints the array contents through Arrays.toString and nests
 * the result's own toString.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class OrderState {
    @SerializedName("error")
    String[] error;

    @SerializedName("result")
    HisResult result;

    public HisResult getResult() {
        return result;
    }

    public String[] getError() {
        return error;
    }

    @Override
    public String toString() {
        return "OrderState {" +
                "error=" + Arrays.toString(error) +
                ", result=" + result +
                '}';
    }

    /**
     * Inner class whose package-private fields Gson fills by reflection, so it needs no setters.
     */
    public class HisResult {

        @SerializedName("_id")
        String _id;

        @SerializedName("state")
        String state;


        public String get_id() {
            return _id;
        }

        public String getState() {
            return state;
        }

        @Override
        public String toString() {
            return "HisResult {" +
                    "_id='" + _id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }
}
