/*
 * Reads a reply whose result key holds a list of ApiRoutes, returned by getResult.
 */
package ua.com.alrato.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoutesList {

    @SerializedName("result")
    List<ApiRoutes> result;

    public List<ApiRoutes> getResult() {
        return result;
    }
}
